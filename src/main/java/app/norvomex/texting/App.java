package app.norvomex.texting;

import android.app.Application;

/**
 * Application subclass whose onCreate only defers to the platform.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
