package app.norvomex.texting;

import android.app.Application;

import app.norvomex.texting.Contacts.ContactLookup;

/**
 * Application subclass whose onCreate defers to the platform, then readies the contact lookup.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContactLookup.init(this);
    }
}
