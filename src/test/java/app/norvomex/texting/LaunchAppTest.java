/*
 * Resolves the activity the manifest marks as launcher from the package's launch intent and starts
 * it under Robolectric. It prints every text that activity's window shows, then checks that the
 * verify button's label is among them. Tapping that button must open phone verification and close
 * the first screen.
 */
package app.norvomex.texting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.norvomex.texting.Activities.PhoneVerificationActivity;

/**
 * Starts the app the way the launcher does: the activity the manifest names for MAIN/LAUNCHER,
 * and prints what its first screen shows. `mvn -B test -Dtest=LaunchAppTest` runs just this.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {
    @Test
    public void launcherOpensWelcomeWithItsVerifyButton() throws Exception {
        android.app.Application context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is looked up by name from the resolved component, so the test follows whatever
        // activity the manifest names rather than a fixed class.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // and its views can be read.
        Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();

        String shown = TestSupport.texts(welcome.getWindow().getDecorView());
        System.out.println("First screen (" + launcher.getSimpleName() + "):\n" + shown);

        Button verify = welcome.findViewById(R.id.verify_button);
        assertTrue(shown.contains(verify.getText()));
        verify.performClick();
        TestSupport.next(welcome, PhoneVerificationActivity.class);
        assertTrue(welcome.isFinishing());
    }
}
