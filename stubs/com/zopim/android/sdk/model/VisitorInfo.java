// Stand-in for the Zopim chat SDK's visitor details (com.zopim.android.sdk.model.VisitorInfo); the
// SDK is not served by any registry.
package com.zopim.android.sdk.model;

public class VisitorInfo {
    private final String name;
    private final String phoneNumber;

    private VisitorInfo(String name, String phoneNumber) {
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "name=" + name + ", phone=" + phoneNumber;
    }

    public static class Builder {
        private String name;
        private String phoneNumber;

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(name, phoneNumber);
        }
    }
}
