/*
 * Robolectric tests drive the dashboard the way a user reaches it from the launcher, against one
 * backend server started for the whole class and reached through the same ApiRequest client the
 * app uses. Each test makes a fresh account with user, stores its session where the app reads it,
 * then shapes server state with send, buy and the server's setters before calling launch. The view
 * helpers read results straight from the view tree, and toggle, pick and settle move the drawer by
 * advancing the main looper and forcing scroll frames. The phone field set by user is what later
 * setCredits calls target, so user must run first in each test.
 */
package app.norvomex.texting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import app.norvomex.texting.Activities.*;
import app.norvomex.texting.Misc.AppUtils;
import app.norvomex.texting.buy.*;
import backend.ApiServer;
import com.zopim.android.sdk.prechat.ZopimChatActivity;
import net.mediavrog.irr.IrrLayout;
import shared.app.core.ApiRequest;
import shared.app.core.ChatSessionManager;
import shared.app.core.HttpMethod;

/** Jobs 7, 8, 9, 14, 16, 23: the dashboard from the launcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The drawer's fixed rows after the number rows, each label followed by a newline, in the form
     * TestSupport.texts returns them; assertions put the formatted number rows ahead of it.
     */
    static final String MENU = "Get New Number\nBuy Credits\nSettings\nNeed Help?\n";
    static ApiServer server;
    /**
     * Static so account numbers stay distinct across every test in the run, since the server keeps
     * its state between tests; the first user is 5550441000, the next 5550441001.
     */
    static int seq;
    /**
     * Account phone of the latest user, not its claimed number; setCredits calls use it.
     */
    String phone;
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * One server serves all tests, so every test starts with a new user rather than resetting it.
     */
    @BeforeClass public static void up() throws Exception { server = TestSupport.startBackend(); }
    @AfterClass public static void down() { TestSupport.stopBackend(); }

    @Test
    public void loadShowsCreditsDrawerConversationsAndLowCreditBanner() throws Exception {
        // A claimed account starts at 3 credits and each sent text costs one, so after one send
        // the subtitle reads 2, under the 3 at which the banner hides.
        String mine = user(true);
        send(mine, "5550990001", "hello one");
        DashboardActivity d = launch();
        assertEquals("2 Credits", d.getSupportActionBar().getSubtitle());
        assertEquals(fmt(mine), d.getSupportActionBar().getTitle());
        assertEquals(fmt(mine) + "\n" + MENU, TestSupport.texts(drawer(d)));
        assertEquals(0, selectedRow(d));
        assertEquals(1, list(d).getCount());
        // (?s) lets the dots match newlines; the row must hold the formatted number, a non-empty
        // middle line and the last text, in that order.
        assertTrue(row(d, 0).matches("(?s).*\\(555\\) 099-0001\n.+\nhello one\n"));
        assertTrue(d.findViewById(R.id.lowCreditsLayout).isShown());
        d.findViewById(R.id.secondButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        d.findViewById(R.id.firstButton).performClick();
        TestSupport.idle();
        assertTrue(shown(d) instanceof BuyFragment);
    }

    @Test
    public void expiredHiddenWhenSettingOffSelectionAndDividerFollowShownRows() throws Exception {
        String a = user(true);
        server.setCredits(phone, 20);
        String b = buy(), c = buy();
        // Expired a minute ago; with show_expired at its default the drawer still lists it, and
        // the selection lands on c, the last number row.
        server.setNumberExpiry(b, Instant.now().minusSeconds(60));
        DashboardActivity d = launch();
        assertEquals(fmt(a) + "\n" + fmt(b) + "\n" + fmt(c) + "\n" + MENU, TestSupport.texts(drawer(d)));
        assertEquals(2, selectedRow(d));
        // The divider shows only under the last listed number, separating the numbers from the
        // menu.
        assertEquals(View.GONE, divider(d, 1));
        assertEquals(View.VISIBLE, divider(d, 2));

        // commit writes synchronously, so the next launch already reads the setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_expired", false).commit();
        d = launch();
        assertEquals(fmt(a) + "\n" + fmt(c) + "\n" + MENU, TestSupport.texts(drawer(d)));
        assertEquals(1, selectedRow(d));
        assertEquals(View.GONE, divider(d, 0));
        assertEquals(View.VISIBLE, divider(d, 1));

        // the selected number expires too: hidden, it keeps its list when the dashboard resumes
        server.setCredits(phone, 5);
        send(c, "5550990002", "on c");
        server.setNumberExpiry(c, Instant.now().minusSeconds(60));
        // Built directly, without the welcome screen, so the dashboard restores c even though c is
        // now expired and hidden.
        ActivityController<DashboardActivity> e = Robolectric.buildActivity(DashboardActivity.class).setup();
        TestSupport.waitFor("c's list", () -> list(e.get()).getAdapter().getCount() == 1);
        e.pause().resume();
        TestSupport.waitFor("c's list again", () -> list(e.get()).getAdapter().getCount() == 1);
        assertTrue(row(e.get(), 0).contains("on c"));
    }

    @Test
    public void bannerHidesAtThreeCreditsAndUserWithoutNumberGoesToClaim() throws Exception {
        user(true);
        DashboardActivity d = launch();
        assertEquals("3 Credits", d.getSupportActionBar().getSubtitle());
        assertFalse(d.findViewById(R.id.lowCreditsLayout).isShown());
        user(false);
        d = launch();
        TestSupport.next(d, ClaimNumberActivity.class);
        assertTrue(d.isFinishing());
    }

    @Test
    public void drawerPicksNumbersOpensScreensOnceTogglesAndGatesNewConversation() throws Exception {
        String a = user(true);
        send(a, "5550990011", "from a");
        // Ten credits pay for exactly one purchased number.
        server.setCredits(phone, 10);
        String b = buy();
        // started for a number before the numbers have loaded
        Intent second = new Intent(app, DashboardActivity.class).putExtra("open_fragment", 513).putExtra("fragment_data", 1);
        // The extras ask for a screen before any number has loaded; the dashboard must still show
        // its conversation fragment.
        assertTrue(shown(Robolectric.buildActivity(DashboardActivity.class, second).setup().get()) instanceof DashboardFragment);
        DashboardActivity d = launch();
        // The new-conversation action shows only while the drawer is closed.
        assertTrue(newConversationShown(d));
        toggle(d);
        assertTrue(drawerOpen(d));
        assertFalse(newConversationShown(d));
        toggle(d);
        assertFalse(drawerOpen(d));
        assertTrue(newConversationShown(d));

        pick(d, 0);
        assertEquals(1, list(d).getCount());
        assertFalse(drawerOpen(d));
        assertEquals(fmt(a), d.getSupportActionBar().getTitle());
        assertEquals(0, selectedRow(d));
        // With two number rows, drawer rows 2 to 4 are the first three menu items; each shows its
        // screen, title and selection and hides the new-conversation action.
        Class<?>[] screens = {NewNumberFragment.class, BuyFragment.class, SettingsFragment.class};
        String[] titles = {"Get New Number", "Buy Credits", "Settings"};
        for (int k = 0; k < 3; k++) {
            pick(d, 2 + k);
            assertTrue(screens[k].isInstance(shown(d)));
            assertEquals(titles[k], d.getSupportActionBar().getTitle());
            assertEquals(2 + k, selectedRow(d));
            assertFalse(newConversationShown(d));
        }
        // Index 1 holds the first screen added after the dashboard fragment; picking it again must
        // reuse that instance, so the manager ends with four fragments, one per screen.
        Fragment newNumber = d.getSupportFragmentManager().getFragments().get(1);
        pick(d, 2);
        assertSame(newNumber, shown(d));
        assertEquals(4, d.getSupportFragmentManager().getFragments().size());
        // Row 5 is the help entry, which starts the chat activity instead of a fragment.
        pick(d, 5);
        assertEquals(ZopimChatActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

        // A number with no conversations opens ConvosActivity for a new message: p carries the
        // number and no o is set.
        pick(d, 1); // b has no conversations: a new message opens
        Intent newMessage = TestSupport.next(d, ConvosActivity.class).getIntent();
        assertEquals(b, newMessage.getStringExtra("p"));
        assertFalse(newMessage.hasExtra("o"));
    }

    @Test
    public void conversationRowsOpenDeleteBySwipeAndTakeIncomingTexts() throws Exception {
        String a = user(true);
        send(a, "5550990021", "one");
        send(a, "5550990022", "two");
        DashboardActivity d = launch();
        ListView l = list(d);
        // Delivered through the async path, then the looper is idled; the text to another
        // account's number must not reach this list.
        incoming(a, "5550990021", "reply one", false);
        incoming(a, "5550990023", "hi three", false);
        incoming("5550000000", "5550990024", "not shown", false);
        // Rows after the texts: 0022 first, 0021 with its reply, then the new 0023 appended.
        assertEquals(3, l.getCount());
        assertTrue(row(d, 0).contains("(555) 099-0022\n"));
        assertTrue(row(d, 1).matches("(?s).*\\(555\\) 099-0021\n.+\nreply one\n"));
        assertTrue(row(d, 2).matches("(?s).*\\(555\\) 099-0023\n.+\nhi three\n"));
        l.getChildAt(2).findViewById(R.id.swipe_front).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(ConvosActivity.class.getName(), open.getComponent().getClassName());
        // The opened conversation carries the account number, the other number and that number
        // formatted as its name.
        assertEquals(a + " 5550990023 (555) 099-0023",
                open.getStringExtra("p") + " " + open.getStringExtra("o") + " " + open.getStringExtra("OtherName"));

        View front = l.getChildAt(0).findViewById(R.id.swipe_front);
        float y = l.getChildAt(0).getTop() + 10;
        // A leftward drag of 260 px, down at x 300 then moves to 200 and 40 and up at 40, all at
        // one height inside the first row; each event is recycled after dispatch.
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 40}}) {
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), (int) e[0], e[1], y, 0);
            l.dispatchTouchEvent(event);
            event.recycle();
        }
        // One second of looper time lets the settle animation finish, so the front view stays slid
        // left past 100 px, exposing its delete button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(front.getTranslationX() < -100);
        // Always deletes the first row and confirms, waiting until the count falls to 2, then 1,
        // then 0; n is a final copy so the lambda can read it.
        for (int left = 2; left >= 0; left--) {
            l.getChildAt(0).findViewById(R.id.convo_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final int n = left;
            TestSupport.waitFor("a deleted row", () -> l.getAdapter().getCount() == n);
        }
        assertTrue(d.findViewById(R.id.emptyLayout).isShown());
        // The deletes reach the server too: its conversation list for a is empty.
        assertEquals(0, api(HttpMethod.GET, "convos/" + a).getJSONArray("convos").length());
    }

    @Test
    public void incomingTextsWhileTheListLoadsAreAppliedAfterIt() throws Exception {
        String a = user(true);
        send(a, "5550990031", "old");
        DashboardActivity d = launch();
        // Picking the number again starts a reload of its list.
        drawer(d).performItemClick(drawer(d).getChildAt(0), 0, 768);
        // sendBroadcastSync delivers at once, while the reload is still running, so the adapter is
        // still empty right after.
        incoming(a, "5550990031", "newer", true);
        incoming(a, "5550990035", "fresh", true);
        assertEquals(0, list(d).getAdapter().getCount());
        TestSupport.waitFor("the list", () -> list(d).getAdapter().getCount() > 0);
        // Once loaded the texts are applied: the existing 0031 row shows newer and 0035 is added.
        assertEquals(2, list(d).getCount());
        assertTrue(row(d, 0).matches("(?s).*\\(555\\) 099-0031\n.+\nnewer\n"));
        assertTrue(row(d, 1).endsWith("fresh\n"));
    }

    @Test
    public void newNumberFromThePickersJoinsTheDrawerSelectedAndCostsTen() throws Exception {
        String a = user(true);
        // Twelve credits pay for one number, leaving 2, so a second purchase is refused.
        server.setCredits(phone, 12);
        DashboardActivity d = launch();
        // With one number row, row 1 is the new-number entry.
        pick(d, 1);
        View root = shown(d).getView();
        root.findViewById(R.id.countryRow).performClick();
        SelCountryActivity countries = TestSupport.next(d, SelCountryActivity.class);
        ListView rows = countries.findViewById(R.id.countryListView);
        // Picks the row at position 1, which the later assertion expects to be Canada.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Robolectric does not hand a picker's result back by itself, so answer does.
        answer(d, countries);
        root.findViewById(R.id.areaCodeRow).performClick();
        SelAreaCodeActivity areaCode = TestSupport.next(d, SelAreaCodeActivity.class);
        ((EditText) areaCode.findViewById(R.id.editAreaCode)).setText("416");
        areaCode.findViewById(R.id.doneButton).performClick();
        answer(d, areaCode);
        assertTrue(TestSupport.texts(root).contains("Country\nCanada\nArea code\n416\n"));

        root.findViewById(R.id.purchaseButton).performClick();
        // Six rows are the two numbers plus the four menu entries.
        TestSupport.waitFor("the new number", () -> drawer(d).getCount() == 6);
        String added = d.getPhoneNumbers().get(1);
        assertTrue(added, added.startsWith("416"));
        assertEquals(fmt(a) + "\n" + fmt(added) + "\n" + MENU, TestSupport.texts(drawer(d)));
        assertEquals(1, selectedRow(d));
        assertEquals("2 Credits", d.getSupportActionBar().getSubtitle());
        assertEquals(fmt(added), d.getSupportActionBar().getTitle());
        assertTrue(shown(d) instanceof DashboardFragment);

        // With two number rows, row 2 is now the new-number entry, reusing the fragment whose root
        // is still held.
        pick(d, 2);
        root.findViewById(R.id.purchaseButton).performClick();
        // Waits until a dialog other than the progress dialog is latest, then reads its text.
        TestSupport.waitFor("the refusal", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("A new number costs 10 credits. Please buy more credits.", TestSupport.dialogText());
    }

    @Test
    public void settingsSwitchPersistsForTheNextLoadAndLinksOpenTheBrowser() throws Exception {
        String a = user(true);
        // Expired, but listed while show_expired is still at its default.
        server.setNumberExpiry(a, Instant.now().minusSeconds(60));
        DashboardActivity d = launch();
        assertEquals(fmt(a) + "\n" + MENU, TestSupport.texts(drawer(d)));
        pick(d, 3);
        RecyclerView prefs = ((SettingsFragment) shown(d)).getListView();
        // Drains activities queued by earlier steps so each later read reflects only one click.
        while (shadowOf(d).getNextStartedActivity() != null) { }
        String[] urls = {null, "https://www.textline.example/terms.html", "https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID"};
        // The first row is the switch, which starts nothing and turns show_expired off; the next
        // two open the browser with ACTION_VIEW.
        for (int i = 0; i < 3; i++) {
            prefs.getChildAt(i).performClick();
            Intent browser = shadowOf(d).getNextStartedActivity();
            assertEquals(urls[i], browser == null ? null : browser.getDataString());
            assertTrue(browser == null || browser.getAction().equals(Intent.ACTION_VIEW));
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_expired", true));
        // The fresh launch hides the expired number, leaving only the menu.
        assertEquals(MENU, TestSupport.texts(drawer(launch())));
    }

    @Test
    public void ratingRowShowsByTheCountsRowsAfterItOpenTheirOwnAndRatingOpensTheStore() throws Exception {
        String a = user(true);
        send(a, "5550990041", "text 1");
        send(a, "5550990042", "text 2");
        DashboardActivity d = rated();
        ListView l = list(d);
        // The rating row sits at position 1 between the two conversations; the row after it still
        // opens its own conversation.
        assertEquals(3, l.getCount());
        assertTrue(l.getChildAt(1) instanceof IrrLayout);
        l.getChildAt(2).findViewById(R.id.swipe_front).performClick();
        assertEquals("5550990041", shadowOf(d).getNextStartedActivity().getStringExtra("o"));

        answer(l, "Rate now");
        // Rating starts a store intent for a result with request code 140; after RESULT_OK the row
        // goes and stays gone on the next launch.
        ShadowActivity.IntentForResult store = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(140, store.requestCode);
        assertEquals("market://details?id=" + app.getPackageName(), store.intent.getDataString());
        shadowOf(d).receiveResult(store.intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        assertEquals(2, l.getCount());
        assertEquals(2, list(launch()).getCount());
    }

    @Test
    public void ratingRowPutOffByLaterAndHiddenAfterPurchaseAndDecline() throws Exception {
        send(user(true), "5550990051", "one");
        DashboardActivity d = rated();
        // Later hides the row only until the next rated start.
        answer(list(d), "Later");
        assertEquals(1, list(d).getCount());
        d = rated();
        assertEquals(2, list(d).getCount());
        // Hiding through the chat manager removes the row now, yet the next launch shows it again.
        d.getChatManager().setVisibility(View.GONE); // as the dashboard does after a purchase
        TestSupport.idle();
        assertEquals(1, list(d).getCount());
        d = launch();
        assertEquals(2, list(d).getCount());
        // No, thanks hides the row, and it stays hidden on later launches.
        answer(list(d), "No, thanks");
        assertEquals(1, list(d).getCount());
        assertEquals(1, list(launch()).getCount());
    }

    /**
     * params come as name, value pairs; an odd count reads past the end and throws.
     */
    JSONObject api(HttpMethod method, String path, String... params) throws Exception {
        ApiRequest r = new ApiRequest("https://api.textline.example/" + path);
        for (int i = 0; i < params.length; i += 2)
            r.addParam(params[i], params[i + 1]);
        r.send(method, app);
        return r.getResponse();
    }

    /** A new user (auth/signup, the code "texted", auth/verify), its session stored as the app stores it. */
    String user(boolean claim) throws Exception {
        // The account phone also becomes phone, which setCredits calls then use.
        phone = "555044" + (1000 + seq++);
        api(HttpMethod.POST, "auth/signup", "phone_number", phone, "verify_method", "sms");
        // pendingCode gives the code the server would have texted for this phone.
        JSONObject v = api(HttpMethod.POST, "auth/verify", "phone_number", phone, "code", server.pendingCode(phone));
        // Stored under the keys the app reads its session from; commit finishes before launch.
        app.getSharedPreferences("App-Preference", 0).edit().putString("SessionID", v.getString("session"))
                .putString("UserID", v.getString("user_id")).putString("MyPhoneNo", phone).commit();
        // An empty area code leaves the choice to the server; without a claim the account phone is
        // returned.
        return claim ? api(HttpMethod.POST, "user/claim", "country", "United States", "area_code", "").getString("number") : phone;
    }

    void send(String from, String to, String text) throws Exception {
        assertEquals("ok", api(HttpMethod.POST, "message", "from", from, "to", to, "text", text).getString("status"));
    }

    /**
     * Buys a further number for the current session; each costs 10 credits.
     */
    String buy() throws Exception {
        return api(HttpMethod.POST, "phone/new", "country", "United States", "area_code", "").getString("number");
    }

    DashboardActivity launch() {
        // Uses the package's launch intent so the welcome screen routes to the dashboard as on a
        // real start.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        DashboardActivity d = TestSupport.next(welcome, DashboardActivity.class);
        // The subtitle is set once credits load; finishing covers a redirect to the claim screen.
        TestSupport.waitFor("the dashboard", () -> d.getSupportActionBar().getSubtitle() != null || d.isFinishing());
        return d;
    }

    /** The dashboard at the 5th app start from now, 3 more texts counted as ConvosActivity counts a sent one. */
    DashboardActivity rated() {
        // Counts three texts and makes four created-only dashboards, so launch is the fifth start.
        for (int i = 0; i < 3; i++)
            new ChatSessionManager(app).increment(1);
        for (int i = 1; i < 5; i++)
            Robolectric.buildActivity(DashboardActivity.class).create();
        return launch();
    }

    static String fmt(String number) {
        return AppUtils.formatPhoneNumber(number);
    }

    static ListView drawer(Activity d) {
        return d.findViewById(R.id.drawer_list);
    }

    static ListView list(Activity d) {
        return d.findViewById(R.id.swipeList);
    }

    static String row(Activity d, int i) {
        return TestSupport.texts(list(d).getChildAt(i).findViewById(R.id.swipe_front));
    }

    static int divider(Activity d, int row) {
        return drawer(d).getChildAt(row).findViewById(R.id.drawer_item_divider).getVisibility();
    }

    /**
     * Idles first so pending updates reach the rows, then returns the first row whose background
     * matches that color, or -1.
     */
    static int selectedRow(Activity d) {
        TestSupport.idle();
        for (int i = 0; i < drawer(d).getChildCount(); i++)
            if (((ColorDrawable) drawer(d).getChildAt(i).getBackground()).getColor() == 0xFFD6E4F0)
                return i;
        return -1;
    }

    /**
     * First visible fragment in the manager's order, or null when none is visible.
     */
    static Fragment shown(DashboardActivity d) {
        for (Fragment f : d.getSupportFragmentManager().getFragments())
            if (f.isVisible())
                return f;
        return null;
    }

    static boolean drawerOpen(Activity d) {
        return ((DrawerLayout) d.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    static boolean newConversationShown(Activity d) {
        // The action view can be absent from the toolbar, which counts as not shown.
        View action = d.findViewById(R.id.action_new_conversation);
        return action != null && action.isShown();
    }

    static void toggle(DashboardActivity d) {
        // The home item drives the drawer toggle, as tapping its icon does.
        d.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(d);
    }

    /** Lets the drawer slide: frames pass, each moving it as drawing does (computeScroll). */
    static void settle(Activity d) {
        // Forty 20 ms frames give 800 ms of looper time; computeScroll is called by hand since
        // nothing draws.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            d.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    /** Opens the drawer with its toggle and picks a row, as the user does. */
    static void pick(DashboardActivity d, int row) {
        toggle(d);
        drawer(d).performItemClick(drawer(d).getChildAt(row), row, drawer(d).getItemIdAtPosition(row));
        settle(d);
        // Picking a number shows a progress dialog while its list loads; this waits for it to
        // close.
        TestSupport.waitFor("a loaded list", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The push service's broadcast of an incoming text; now = delivered at once. */
    static void incoming(String p, String o, String text, boolean now) {
        // The broadcast carries the account number p, the other number o and the text.
        Intent push = new Intent("ActionConvosNotification").putExtra("p", p).putExtra("o", o).putExtra("text", text);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // sendBroadcastSync delivers on the calling thread before returning; sendBroadcast only
        // queues, so the looper is idled.
        if (now) {
            broadcasts.sendBroadcastSync(push);
        } else {
            broadcasts.sendBroadcast(push);
            TestSupport.idle();
        }
    }

    /** Hands a finished picker's result back to the dashboard, as Android does. */
    static void answer(DashboardActivity d, Activity picker) {
        // The picker must have finished; its own intent, result code and result data are passed
        // back.
        assertTrue(picker.isFinishing());
        shadowOf(d).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Clicks the rating row's button with that text. */
    static void answer(ListView list, String button) {
        // Assumes the rating row is at list position 1.
        find(list.getChildAt(1), button).performClick();
        TestSupport.idle();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string; returns the first
     * match, or null.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (find(((ViewGroup) v).getChildAt(i), text) != null)
                return find(((ViewGroup) v).getChildAt(i), text);
        return null;
    }
}
