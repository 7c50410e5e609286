/*
 * Walks the sign-up screens as a user does, against a backend started once for the class. The path
 * runs from welcome through phone entry and its confirm dialog to code entry, the country and area
 * pickers, and the claim that opens the dashboard. Helpers chain those steps, each tapping a
 * button and then taking the screen that was started. typePhone and submit note the latest dialog
 * before tapping, so newAlert can tell a fresh reply from an older dialog. Stored sign-in state is
 * read straight from the App-Preference shared preferences.
 */
package app.norvomex.texting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.test.platform.app.InstrumentationRegistry;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.norvomex.texting.Activities.ClaimNumberActivity;
import app.norvomex.texting.Activities.DashboardActivity;
import app.norvomex.texting.Activities.EnterVerificationCodeActivity;
import app.norvomex.texting.Activities.PhoneVerificationActivity;
import app.norvomex.texting.Activities.SelAreaCodeActivity;
import app.norvomex.texting.Activities.SelCountryActivity;
import app.norvomex.texting.Activities.WelcomeActivity;
import app.norvomex.texting.Misc.AppPreferences;
import app.norvomex.texting.Misc.AppUtils;
import app.norvomex.texting.Misc.TermsPrivacyTask;
import backend.ApiServer;
import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

/** Jobs 1-6 and 21: start, phone sign-up, terms, code entry, pickers, claim, logout by the server. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * The backend the helpers read pending codes from.
     */
    static ApiServer server;

    @BeforeClass
    public static void up() throws Exception {
        server = TestSupport.startBackend();
    }

    @AfterClass
    public static void down() {
        TestSupport.stopBackend();
    }

    @Test
    public void job1_startRoutesBySession() throws Exception {
        // With no stored session the launcher stays open until the verify row is tapped.
        Activity welcome = launch();
        assertTrue(welcome instanceof WelcomeActivity);
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.verify_layout).performClick();
        assertStarted(welcome, PhoneVerificationActivity.class);
        assertTrue(welcome.isFinishing());

        // A stored SessionID alone makes the launcher hand over to the dashboard and finish.
        prefs().edit().putString("SessionID", "stored-session-3").commit();
        Activity again = launch();
        assertStarted(again, DashboardActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void job2_phoneSignUp() throws Exception {
        PhoneVerificationActivity phone = toPhone();
        // Nine digits are refused with the invalid-number warning; ten digits get a confirm dialog
        // quoting the formatted number.
        assertEquals(str(R.string.warn_invalid_number), message(typePhone(phone, "303555031")));
        AlertDialog confirm = typePhone(phone, "3035550312");
        assertTrue(message(confirm), message(confirm).contains("(303) 555-0312"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the backend holds a pending code for the number. The code screen's
        // extra p is compared after stripNonDigits, so any formatting in it doesn't matter.
        waitStarted(phone);
        EnterVerificationCodeActivity code = TestSupport.next(phone, EnterVerificationCodeActivity.class);
        assertEquals("3035550312", AppUtils.stripNonDigits(code.getIntent().getStringExtra("p")));
        assertNotNull(server.pendingCode("3035550312"));
        assertTrue(phone.isFinishing());

        // Both Back and the Up arrow return to welcome and finish; each is tried on a fresh copy
        // of the screen because the first one has already finished.
        PhoneVerificationActivity back = reopen(phone);
        back.onBackPressed();
        assertStarted(back, WelcomeActivity.class);
        assertTrue(back.isFinishing());
        PhoneVerificationActivity up = reopen(phone);
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertStarted(up, WelcomeActivity.class);
        assertTrue(up.isFinishing());
    }

    @Test
    public void job3_termsAndPrivacyLoadOnceIntoAWebViewDialog() throws Exception {
        // Loaded text is kept in these statics; clearing them forces the first tap on each link to
        // fetch it, which is why no dialog appears at once.
        TermsPrivacyTask.termsContent = null;
        TermsPrivacyTask.privacyContent = null;
        PhoneVerificationActivity phone = toPhone();
        int[] links = {R.id.termsOfService, R.id.privacyPolicy};
        String[] titles = {"Terms of Service", "Privacy Policy"};
        for (int i = 0; i < 2; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            phone.findViewById(links[i]).performClick();
            assertTrue("not loaded yet, so no dialog at once", ShadowDialog.getLatestDialog() == before);
            AlertDialog shown = waitAlert(before);
            assertEquals(titles[i], shadowOf(shown).getTitle().toString());
            assertTrue(webText(shown).contains("<h2>" + titles[i] + "</h2>"));
            shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestSupport.idle();
            assertFalse(shown.isShowing());
            // loaded once: the next tap shows the kept text without asking the server again
            phone.findViewById(links[i]).performClick();
            AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(again != shown && again.isShowing());
            assertEquals(webText(shown), webText(again));
        }
    }

    @Test
    public void job4_codeEntry() throws Exception {
        // A three-character code is refused with the local warning, while four letters reach the
        // server, which says the code is incorrect.
        EnterVerificationCodeActivity code = toCode("3035550314");
        assertEquals(str(R.string.warn_no_verification_code), message(submit(code, "123")));
        assertEquals("The code you entered is incorrect.", message(submit(code, "abcd")));

        // The resend's call shows up on standard output, so output is captured into a buffer while
        // the button runs and restored in finally even if the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            code.findViewById(R.id.resendButton).performClick();
            assertEquals("Calling...", ShadowToast.getTextOfLatestToast());
            TestSupport.waitFor("the call", () -> log.toString().contains("Call to 3035550314"));
        } finally {
            System.setOut(out);
        }

        // Change number is tried on a second instance so the first stays usable for the correct
        // code below.
        EnterVerificationCodeActivity other = Robolectric.buildActivity(
                EnterVerificationCodeActivity.class, code.getIntent()).setup().get();
        other.findViewById(R.id.changeNumberButton).performClick();
        assertStarted(other, PhoneVerificationActivity.class);
        assertTrue(other.isFinishing());

        // The right code leads to the claim screen. It stores a non-empty SessionID matching what
        // AppPreferences holds in memory, the phone from extra p, and a user id starting with u.
        submit(code, server.pendingCode("3035550314"));
        waitStarted(code);
        assertStarted(code, ClaimNumberActivity.class);
        SharedPreferences p = prefs();
        assertTrue(p.getString("SessionID", "").length() > 0);
        assertEquals(p.getString("SessionID", ""), AppPreferences.getSessionId());
        assertEquals(code.getIntent().getStringExtra("p"), p.getString("MyPhoneNo", null));
        assertTrue(p.getString("UserID", "").startsWith("u"));
    }

    @Test
    public void job5_pickersReturnTheirExtras() throws Exception {
        ClaimNumberActivity claim = toClaim("3035550315");
        // Request codes are 0x1001 (4097) for country and 0x1000 (4096) for area, and each picker
        // answers with its request code as the result code.
        IntentForResult asked = ask(claim, R.id.country_layout, 0x1001);
        SelCountryActivity countries = Robolectric.buildActivity(SelCountryActivity.class, asked.intent).setup().get();
        ListView list = countries.findViewById(R.id.countryListView);
        // Row 5 of the country list yields Spain.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        assertEquals(4097, shadowOf(countries).getResultCode());
        assertEquals("Spain", shadowOf(countries).getResultIntent().getStringExtra("Country"));
        assertTrue(countries.isFinishing());
        // receiveResult calls the claim screen's onActivityResult with the picker's answer, after
        // which it shows the chosen country.
        shadowOf(claim).receiveResult(asked.intent, 4097, shadowOf(countries).getResultIntent());
        assertEquals("Spain", this.<TextView>view(claim, R.id.country_txt).getText().toString());

        // The area picker shows its intro text and returns 720 with result code 4096.
        SelAreaCodeActivity area = pickArea(claim, "720");
        assertEquals(str(R.string.msg_area_code_intro), this.<TextView>view(area, R.id.messageTextView).getText().toString());
        assertEquals(4096, shadowOf(area).getResultCode());
        assertEquals("720", this.<TextView>view(claim, R.id.area_code_txt).getText().toString());

        // the screen closes while a claim runs: its dialog goes with it
        claim.findViewById(R.id.claim_now_btn).performClick();
        Dialog claiming = ShadowDialog.getLatestDialog();
        assertTrue(claiming.isShowing());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(claim);
        assertFalse(claiming.isShowing());
    }

    @Test
    public void job6_claimOpensDashboardAndConvertsTheReferral() throws Exception {
        ClaimNumberActivity claim = toClaim("3035550316");
        AppPreferences.saveReferral(claim, "referrer-3", "invitation-3");
        // 7a0 is passed back as the area, but the claim refuses it with a digits-only alert.
        pickArea(claim, "7a0");
        Dialog before = ShadowDialog.getLatestDialog();
        claim.findViewById(R.id.claim_now_btn).performClick();
        assertEquals("Please enter an area code of digits only.", message(waitAlert(before)));

        // An empty area puts back the select-area prompt, and the claim still goes through: the
        // dashboard opens and the stored referral is converted.
        pickArea(claim, "");
        assertEquals(str(R.string.claim_number_select_area_code), this.<TextView>view(claim, R.id.area_code_txt).getText().toString());
        claim.findViewById(R.id.claim_now_btn).performClick();
        waitStarted(claim);
        assertStarted(claim, DashboardActivity.class);
        assertTrue(claim.isFinishing());
        TestSupport.waitFor("the referral converted", () -> AppPreferences.getInvitationId(claim).isEmpty());

        // signing in again with the claimed number, after a fresh install, leads straight to the dashboard
        prefs().edit().clear().commit();
        // With the preferences cleared, the number claimed above gets a code again, and entering
        // it goes straight to the dashboard, skipping the claim screen.
        EnterVerificationCodeActivity code = toCode("3035550316");
        submit(code, server.pendingCode("3035550316"));
        waitStarted(code);
        assertStarted(code, DashboardActivity.class);
    }

    @Test
    public void job21_logoutReplyClearsSessionAndReturnsToWelcome() throws Exception {
        // An expired session is kept locally, so the launcher opens the dashboard, and the
        // server's logout reply shows as an alert.
        prefs().edit().putString("SessionID", "expired-session-3").commit();
        DashboardActivity dashboard = TestSupport.next(launch(), DashboardActivity.class);
        AlertDialog alert = waitAlert(null);
        assertEquals("Your session has expired. Please sign in again.", message(alert));
        // Nothing is cleared until the alert is confirmed. Then the session is gone from memory
        // and preferences, the dashboard finishes and welcome starts.
        assertEquals("expired-session-3", AppPreferences.getSessionId());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNull(AppPreferences.getSessionId());
        assertNull(prefs().getString("SessionID", null));
        assertTrue(dashboard.isFinishing());
        Activity welcome = TestSupport.next(dashboard, WelcomeActivity.class);
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void rule_phoneLengthAndFormat() throws Exception {
        // Inputs with 0, 9, 12 and 13 digits get the warning with no negative button. Ten digits,
        // or eleven with a leading 1, get the confirm dialog with its negative button.
        PhoneVerificationActivity phone = toPhone();
        for (String bad : new String[] {"", "303-555-031", "303 555 03123 4", "+44 20 7946 09581"}) {
            AlertDialog d = typePhone(phone, bad);
            assertEquals(bad, str(R.string.warn_invalid_number), message(d));
            assertFalse(bad, d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
            d.dismiss();
        }
        for (String good : new String[] {"(303) 555-0319", "1 303 555 0319"}) {
            AlertDialog d = typePhone(phone, good);
            assertTrue(good, d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
            d.dismiss();
        }
        // formatPhoneNumber drops non-digits and groups as it goes: 7 digits give (303) 555-0, 5
        // give (303) 55, 3 stay 303, and empty stays empty.
        String[][] formats = {{"3035550319", "(303) 555-0319"}, {"303.555.0319", "(303) 555-0319"},
                {"3035550", "(303) 555-0"}, {"30355", "(303) 55"}, {"303", "303"}, {"", ""}};
        for (String[] f : formats)
            assertEquals(f[1], AppUtils.formatPhoneNumber(f[0]));
    }

    @Test
    public void rule_serverRepliesAndCodeLength() throws Exception {
        EnterVerificationCodeActivity code = toCode("3035550320");
        // Empty input and 1 2 also get the local warning.
        for (String shortCode : new String[] {"", "1 2"})
            assertEquals(str(R.string.warn_no_verification_code), message(submit(code, shortCode)));

        // A real signup request with 8 digits provides a server refusal to show. The two
        // hand-built replies cover an error without a message, which falls back to the general
        // error text, and one with its own message and logout false.
        ApiRequest signup = new ApiRequest("https://api.messaging-service.example/auth/signup");
        signup.addParam("phone_number", "30355503");
        signup.send(HttpMethod.POST, null);
        JSONObject[] replies = {signup.getResponse(), new JSONObject("{\"status\":\"error\"}"),
                new JSONObject("{\"status\":\"error\",\"message\":\"m3\",\"logout\":false}")};
        String[] shown = {"Please enter a valid 10 or 11 digit phone number.", str(R.string.general_error_message), "m3"};
        for (int i = 0; i < replies.length; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            AppUtils.showApiMessage(code, replies[i]);
            AlertDialog d = waitAlert(before);
            assertEquals(shown[i], message(d));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            // None of these replies logs out, so the code screen stays open after OK.
            assertFalse(code.isFinishing());
        }
    }

    // ---- helpers: the app's own screens, followed as a user moves through them

    /** Starts the launcher activity; screens started before it can't answer for the ones after it. */
    static Activity launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity pops one intent per call; looping until null empties the
        // application's queue.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent, not a fixed class.
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
    }

    static PhoneVerificationActivity toPhone() throws Exception {
        Activity welcome = launch();
        welcome.findViewById(R.id.verify_button).performClick();
        return TestSupport.next(welcome, PhoneVerificationActivity.class);
    }

    static EnterVerificationCodeActivity toCode(String phoneNumber) throws Exception {
        PhoneVerificationActivity phone = toPhone();
        typePhone(phone, phoneNumber).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitStarted(phone);
        return TestSupport.next(phone, EnterVerificationCodeActivity.class);
    }

    static ClaimNumberActivity toClaim(String phoneNumber) throws Exception {
        EnterVerificationCodeActivity code = toCode(phoneNumber);
        // Uses the backend's pending code; the claim screen follows only for a number not yet
        // claimed, since a claimed one goes to the dashboard, as job6 shows.
        submit(code, server.pendingCode(phoneNumber));
        waitStarted(code);
        return TestSupport.next(code, ClaimNumberActivity.class);
    }

    static AlertDialog typePhone(PhoneVerificationActivity phone, String typed) {
        // The dialog present before the tap is kept, so waitAlert accepts only one shown after it.
        Dialog before = ShadowDialog.getLatestDialog();
        ((TextView) phone.findViewById(R.id.editPhoneNumber)).setText(typed);
        phone.findViewById(R.id.nextButton).performClick();
        return waitAlert(before);
    }

    static AlertDialog submit(EnterVerificationCodeActivity code, String typed) {
        Dialog before = ShadowDialog.getLatestDialog();
        ((TextView) code.findViewById(R.id.editVerificationCode)).setText(typed);
        code.findViewById(R.id.submitButton).performClick();
        // Waits for any of three outcomes, then returns the new alert, or null when the screen
        // moved on instead.
        TestSupport.waitFor("an answer", () -> code.isFinishing() || shadowOf(code).peekNextStartedActivity() != null
                || newAlert(before) != null);
        return newAlert(before);
    }

    static SelAreaCodeActivity pickArea(ClaimNumberActivity claim, String typed) {
        // The picker is built from the intent the claim screen asked with, then typed into and
        // closed with Done.
        IntentForResult asked = ask(claim, R.id.area_code_layout, 0x1000);
        SelAreaCodeActivity area = Robolectric.buildActivity(SelAreaCodeActivity.class, asked.intent).setup().get();
        ((TextView) area.findViewById(R.id.editAreaCode)).setText(typed);
        area.findViewById(R.id.doneButton).performClick();
        assertEquals(typed, shadowOf(area).getResultIntent().getStringExtra("AreaCode"));
        shadowOf(claim).receiveResult(asked.intent, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        return area;
    }

    /** Taps a picker's row on the claim screen; the picker it asks for, with the request code. */
    static IntentForResult ask(ClaimNumberActivity claim, int row, int requestCode) {
        claim.findViewById(row).performClick();
        // The tap also queued the intent as a plain started activity; popping it stops a later
        // assertStarted on this screen from being handed the picker.
        shadowOf(claim).getNextStartedActivity();
        IntentForResult asked = shadowOf(claim).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // Both pickers learn they were opened from ClaimNumberActivity through the FromTag extra.
        assertEquals("ClaimNumberActivity", asked.intent.getStringExtra("FromTag"));
        return asked;
    }

    /** The newest alert (not a progress dialog) shown after `before`, or null. */
    static AlertDialog newAlert(Dialog before) {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog is an AlertDialog subclass, so it is excluded to keep loading dialogs
        // from counting as answers. The dialog must also be showing and differ from before, which
        // may be null.
        return d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                ? (AlertDialog) d : null;
    }

    static AlertDialog waitAlert(Dialog before) {
        TestSupport.waitFor("an alert", () -> newAlert(before) != null);
        return newAlert(before);
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static String webText(AlertDialog d) {
        // The dialog's view is the WebView; its last loadData holds the HTML shown.
        return shadowOf((WebView) shadowOf(d).getView()).getLastLoadData().data;
    }

    static void waitStarted(Activity from) {
        // Uses peek, so the intent stays queued for assertStarted or TestSupport.next.
        TestSupport.waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
    }

    static void assertStarted(Activity from, Class<?> expected) {
        // Pops the intent, so each started screen can be asserted only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    static PhoneVerificationActivity reopen(PhoneVerificationActivity phone) {
        // A new instance from the same intent, needed because the original has already finished.
        return Robolectric.buildActivity(PhoneVerificationActivity.class, phone.getIntent()).setup().get();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("App-Preference", 0);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Unchecked cast; a wrong T fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    <T> T view(Activity a, int id) {
        return (T) a.findViewById(id);
    }
}
