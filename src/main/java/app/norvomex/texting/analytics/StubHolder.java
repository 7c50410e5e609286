package app.norvomex.texting.analytics;

public class StubHolder {
    // Placeholder; always throws.
    public int getStatus() {
        // Throwing null raises a NullPointerException, so no status is ever returned.
        throw null;
    }
}
