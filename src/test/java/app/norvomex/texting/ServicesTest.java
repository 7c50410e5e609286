/*
 * Runs the billing, support chat, offer wall, push, token and referral flows end to end against
 * one backend that serves the whole class. Each test signs a fresh user up through the real
 * screens with signUp, which returns the claim screen once that screen has started the dashboard.
 * open then takes that dashboard and waits for it to load. Pushes go straight into the messaging
 * service, and notifications are read back by id from the shadowed notification manager. Log lines
 * are read by tag through ShadowLog. Static fields and app-wide statics outlive a test, so several
 * tests undo what they or earlier ones leave behind.
 */
package app.norvomex.texting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.widget.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.Fragment;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zopim.android.sdk.api.ZopimChatApi;
import com.zopim.android.sdk.model.items.*;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.lang.reflect.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.norvomex.texting.Activities.*;
import app.norvomex.texting.Library.PullToRefreshListView.PullToRefreshListView;
import app.norvomex.texting.Messages.ConversationRequest;
import app.norvomex.texting.Misc.*;
import app.norvomex.texting.adapters.CreditPackage;
import app.norvomex.texting.billing.*;
import app.norvomex.texting.buy.BuyFragment;

/** Jobs 15, 17-20, 22: billing, help chat, offer wall, pushes, token, referrals on their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Counts sign-ups in this class so each one gets its own number; see signUp.
     */
    static int users;
    /**
     * The number of the latest sign-up, which the referral test uses to ask the server about that
     * user.
     */
    static String phone;

    @BeforeClass
    public static void start() throws Exception {
        // One backend serves every test here; it stays up until stop runs after the last one.
        TestSupport.startBackend();
    }

    @AfterClass
    public static void stop() {
        TestSupport.stopBackend();
    }

    @Test
    public void buyCreditsTapFailsUnpaidAndALeftoverPurchaseIsVerifiedConsumedAndCompleted() throws Exception {
        DashboardActivity d = open(signUp());
        ((ListView) d.findViewById(R.id.drawer_list)).performItemClick(null, d.getPhoneNumbers().size() + 1, 0);
        // The drawer row at index phone-number count plus one opens the buy list; idling lets the
        // fragment change run before its view is read.
        TestSupport.idle();
        ListView list = visible(d).getView().findViewById(R.id.l_buy_list);
        // Nine packages are listed, the last one (index 8) with SKU app.norvomex.1000.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("app.norvomex.1000", ((CreditPackage) list.getAdapter().getItem(8)).getSku());
        // Tapping a package with nothing paid ends in a logged user-cancelled error and no payment
        // call to the server.
        list.performItemClick(null, 3, 3);
        TestSupport.idle();
        assertEquals(1, logged("BuyFragment", "Error purchases: User cancelled"));
        assertEquals(0, logged("ApiRequest", "payment/in-app-google"));

        // The rest replays a purchase that is still owned. It is put in the store's owned list and
        // in an Inventory filled through the private addPurchase. That Inventory then goes
        // straight to the dashboard's inventory listener, whose class is loaded by name and built
        // through make.
        String json = "{\"productId\":\"app.norvomex.25\",\"purchaseToken\":\"tok6b\"}";
        PlayStore.addOwnedPurchase(json, "c2lnbmVk");
        Inventory inventory = new Inventory();
        Method add = Inventory.class.getDeclaredMethod("addPurchase", Purchase.class);
        add.setAccessible(true);
        add.invoke(inventory, make(Purchase.class, json, "c2lnbmVk"));
        BillingHelper.InventoryListener listener = (BillingHelper.InventoryListener)
                make(Class.forName("app.norvomex.texting.Activities.DashboardInventoryListener"), d);
        // The result is built with code 0 and message ok. The test then waits for the Purchase
        // Completed dialog, expects exactly one payment call, and expects the store to no longer
        // list the purchase.
        listener.onInventoryFinished((BillingResult) make(BillingResult.class, 0, "ok"), inventory);
        TestSupport.waitFor("Purchase Completed", () -> shown("Purchase Completed") != null);
        assertEquals(1, logged("ApiRequest", "payment/in-app-google"));
        assertFalse(owned().contains(json));
    }

    @Test
    public void signatureCheckRefusesAPurchaseTheKeyDidNotSign() throws Exception {
        // Only the store holds this purchase, so the dashboard's startup query passes it through
        // BillingHelper's verification, which rejects it: nothing is reported and it stays owned.
        String json = "{\"productId\":\"app.norvomex.5\",\"purchaseToken\":\"tok6a\"}";
        PlayStore.addOwnedPurchase(json, "c2lnbmVk");
        open(signUp());
        assertEquals(1, logged("BillingHelper", "verification failed, not reported"));
        assertEquals(0, logged("DashboardActivity", "left over purchase"));
        assertEquals(0, logged("ApiRequest", "payment/in-app-google"));
        assertTrue(owned().contains(json));
        // Consumed here so the dashboards of later tests don't find it still owned.
        PlayStore.consumePurchase("tok6a");
    }

    @Test
    public void unreadAgentMessagesNotifyUntilNeedHelpOpensTheChat() throws Exception {
        // chatLogObservers is a private field, reached by reflection and emptied before this
        // test's dashboard adds its own observer.
        Field observers = ZopimChatApi.getDataSource().getClass().getDeclaredField("chatLogObservers");
        observers.setAccessible(true);
        ((List<?>) observers.get(ZopimChatApi.getDataSource())).clear(); // dashboards of earlier tests
        DashboardActivity d = open(signUp());
        // An agent message in the chat log makes the dashboard post notification 1001, titled New
        // Message from Support.
        agentSays(System.currentTimeMillis());
        Notification n = note(1001);
        assertEquals("New Message from Support", shadowOf(n).getContentTitle());
        assertNotNull(nm().getNotificationChannel(n.getChannelId())); // Android 8+ drops it without one
        // Cleared so the later check for 1001 sees only what the second agent message posts; the
        // drawer row at phone-number count plus three opens the chat screen.
        nm().cancelAll();
        ((ListView) d.findViewById(R.id.drawer_list)).performItemClick(null, d.getPhoneNumbers().size() + 3, 0);
        TestSupport.next(d, ZopimChatActivity.class);
        Robolectric.buildActivity(DashboardActivity.class).setup().destroy(); // a closed one stops watching
        // A second agent message one second later, after the chat was opened, posts no
        // notification.
        agentSays(System.currentTimeMillis() + 1000);
        assertNull(note(1001));
    }

    @Test
    public void earnButtonAndBuyDialogRequestTheOfferWall() {
        // Opening a conversation from the dashboard fragment starts ConvosActivity for that
        // number.
        DashboardActivity d = open(signUp());
        ((app.norvomex.texting.buy.DashboardFragment) visible(d)).openConversation("2025550606", null);
        ConvosActivity c = TestSupport.next(d, ConvosActivity.class);
        // After a short message comes a 1000-character one (1000 NUL characters turned into 'a'),
        // which brings up the buy-credits dialog; its positive button makes the offer wall
        // request.
        send(c, "hi");
        send(c, new String(new char[1000]).replace('\0', 'a'));
        String title = c.getString(R.string.buy_credits_dialog_title);
        TestSupport.waitFor("the buy-credits dialog", () -> shown(title) != null);
        shown(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // closesOnTheAnswer checks that the Loading dialog shown for that request has closed once
        // the looper is idle.
        closesOnTheAnswer();

        // A fresh launch lands on a dashboard showing the low-credits layout; its second button
        // makes the same request.
        DashboardActivity again = open(launch());
        assertTrue(again.findViewById(R.id.lowCreditsLayout).isShown());
        again.findViewById(R.id.secondButton).performClick();
        closesOnTheAnswer();
    }

    @Test
    public void incomingPushNotifiesThenReachesTheOpenConversationAndTheDashboard() {
        // An incoming push for the user's own number posts notification 5. Its stack is the
        // dashboard followed by the conversation, with extra o set to the other party, and the
        // dashboard's list gains the message.
        DashboardActivity d = open(signUp());
        String my = d.getPhoneNumbers().get(0);
        push("type", "incoming", "p", my, "o", "2025550616", "title", "New text", "text", "hello six");
        Notification n = note(5);
        assertEquals("hello six", shadowOf(n).getContentText());
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(DashboardActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals("2025550616", stack[1].getStringExtra("o"));
        TestSupport.waitFor("the dashboard's row", () -> rows(((ListView) visible(d).getView()
                .findViewById(R.id.swipeList)).getAdapter()).contains("hello six"));

        // With the conversation screen open, the next push for it posts no notification and
        // appears as a bubble there; once that screen is destroyed, the third push no longer
        // reaches its list.
        nm().cancelAll();
        ActivityController<ConvosActivity> open = Robolectric.buildActivity(ConvosActivity.class, stack[1]).setup();
        push("type", "incoming", "p", my, "o", "2025550616", "title", "New text", "text", "second six");
        assertNull(note(5));
        TestSupport.waitFor("the conversation's bubble", () -> rows(((PullToRefreshListView) open.get()
                .findViewById(R.id.list_convos)).getRefreshableView().getAdapter()).contains("second six"));
        open.pause().stop().destroy();
        push("type", "incoming", "p", my, "o", "2025550616", "title", "New text", "text", "third six");
        assertFalse(rows(((PullToRefreshListView) open.get().findViewById(R.id.list_convos))
                .getRefreshableView().getAdapter()).contains("third six"));
    }

    @Test
    public void eachPushTypeTakesItsBranchByTheActiveConversation() {
        // Collects the in-app broadcasts sent under ActionConvosNotification, to count which
        // pushes are broadcast.
        List<Intent> inApp = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { inApp.add(i); }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter("ActionConvosNotification"));
        // Ids as checked below: generic-message uses 1, low-credits 2, undelivered-sms 3, incoming
        // 5. A plain generic message opens a one-intent stack, while goto-buy adds a second intent
        // carrying open_fragment 515.
        push("type", "generic-message", "title", "T", "text", "plain");
        assertEquals(1, stack(1).length);
        push("type", "generic-message", "goto-buy", "true", "text", "buy");
        assertEquals(515, stack(1)[1].getIntExtra("open_fragment", 0));
        // low-credits also carries 515; the plain generic message after it shows a one-intent
        // stack again, visible only because stack() resets each call.
        push("type", "low-credits", "text", "low");
        push("type", "generic-message", "title", "T", "text", "plain");
        assertEquals(515, stack(2)[1].getIntExtra("open_fragment", 0));
        assertEquals(1, stack(1).length);
        // With img_url_count and no text, the text counts images: 3 gives You have received 3
        // images, and 1 gives You have received an image.
        push("type", "incoming", "p", "6065550001", "o", "2025550626", "img_url_count", "3");
        assertEquals("You have received 3 images", shadowOf(note(5)).getContentText());
        push("type", "incoming", "p", "6065550001", "o", "2025550626", "img_url_count", "1");
        assertEquals("You have received an image", shadowOf(note(5)).getContentText());
        // undelivered-sms posts id 3 with its text. Each notification's second intent names its
        // other party: 2025550626 for the incoming one and 2025550627 for the undelivered one.
        push("type", "sent-sms", "p", "6065550001", "o", "2025550626");
        push("type", "undelivered-sms", "p", "6065550001", "o", "2025550627", "text", "failed");
        assertEquals("failed", shadowOf(note(3)).getContentText());
        assertEquals("2025550626", stack(5)[1].getStringExtra("o"));
        assertEquals("2025550627", stack(3)[1].getStringExtra("o"));
        assertEquals(2, inApp.size()); // the two incoming

        AppUtils.conversationOpen = true; // as ConvosActivity.onResume sets them
        AppUtils.activeConversationPhone = "6065550001";
        AppUtils.activeConversationOther = "2025550999";
        // With a conversation marked open for a different other party, the undelivered notice
        // still posts id 3 and is not broadcast.
        nm().cancelAll();
        push("type", "undelivered-sms", "p", "6065550001", "o", "2025550626", "text", "other convo");
        assertNotNull(note(3));
        // Once the active conversation matches, undelivered, sent and incoming pushes post nothing
        // and are all broadcast. The two earlier incoming pushes plus these three make 5, with
        // sent-sms at index 3.
        AppUtils.activeConversationOther = "2025550626";
        nm().cancelAll();
        push("type", "undelivered-sms", "p", "6065550001", "o", "2025550626", "text", "failed");
        push("type", "sent-sms", "p", "6065550001", "o", "2025550626");
        push("type", "incoming", "p", "6065550001", "o", "2025550626", "text", "hi");
        // Reset here because the AppUtils statics outlive this test.
        AppUtils.conversationOpen = false;
        broadcasts.unregisterReceiver(receiver);
        assertEquals(0, shadowOf(nm()).size());
        assertEquals(5, inApp.size());
        assertEquals("sent-sms", inApp.get(3).getStringExtra("type"));
    }

    @Test
    public void dashboardSendsAChangedTokenAndRefreshSendsOnlyWithASession() {
        Application app = RuntimeEnvironment.getApplication();
        // The token the library reports; after sign-up the dashboard sends it and it ends up
        // stored.
        String token = FirebaseInstanceId.getInstance().getToken();
        open(signUp());
        TestSupport.waitFor("the token stored", () -> token.equals(storedToken()));
        // A second launch with that same token stored sends nothing, so one log line stays. After
        // a different token (old6) is stored, the next launch sends and stores the current one
        // again, making two.
        open(launch());
        assertEquals(1, logged("SaveFCMTokenTask", token));
        AppPreferences.setFcmToken(app, "old6");
        open(launch());
        TestSupport.waitFor("the changed token stored", () -> token.equals(storedToken()));
        assertEquals(2, logged("SaveFCMTokenTask", token));

        // onTokenRefresh sends only with a session: without one the stored old6 stays, and with
        // the session put back the current token replaces it. The session is saved first so
        // restoring it keeps later steps signed in.
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        String session = AppPreferences.getSessionId();
        AppPreferences.setFcmToken(app, "old6");
        AppPreferences.setSessionId(app, null);
        service.onTokenRefresh();
        assertEquals("old6", storedToken());
        AppPreferences.setSessionId(app, session);
        service.onTokenRefresh();
        assertEquals(token, storedToken());
    }

    @Test
    public void inviteIdsAreSentAndAStoredReferralIsConvertedAfterClaimAndAtDashboardStart() {
        Application app = RuntimeEnvironment.getApplication();
        // A referral stored before sign-up is converted when the claim finishes, which empties the
        // stored values; the server records it as invitation id then referrer.
        AppPreferences.saveReferral(app, "ref6", "inv6");
        Activity claim = signUp();
        TestSupport.waitFor("the claim's conversion", () -> AppPreferences.getReferrer(app).isEmpty());
        assertEquals(List.of("inv6 ref6"), TestSupport.server.referralsConverted(phone));
        DashboardActivity d = open(claim);
        // Request code 1 with invitation ids is how the invite result reaches the dashboard, which
        // sends the ids to the server for this phone.
        d.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] {"inv-a", "inv-b"}));
        TestSupport.waitFor("the ids sent", () -> TestSupport.server.referralsSent(phone).equals(List.of("inv-a", "inv-b")));

        // A second stored referral is converted by the dashboard at start. The single Sending
        // referral claim line shows that the earlier conversion after the claim did not log under
        // DashboardActivity's tag.
        AppPreferences.saveReferral(app, "ref6b", "inv6b");
        open(launch());
        TestSupport.waitFor("the dashboard's conversion", () -> AppPreferences.getInvitationId(app).isEmpty());
        assertEquals(List.of("inv6 ref6", "inv6b ref6b"), TestSupport.server.referralsConverted(phone));
        assertEquals(1, logged("DashboardActivity", "Sending referral claim"));
    }

    // ---- helpers

    static Activity launch() {
        // Builds WelcomeActivity directly with the manifest's launch intent and runs it to
        // resumed.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    /** Signs a new user up from the launcher; returns the claim screen once it started the dashboard. */
    static Activity signUp() {
        // users is bumped before use, so the first sign-up uses 6065550111 and the second
        // 6065550112, each new to the backend.
        phone = "60655501" + (10 + ++users);
        Activity welcome = launch();
        welcome.findViewById(R.id.verify_button).performClick();
        Activity verify = TestSupport.next(welcome, PhoneVerificationActivity.class);
        ((EditText) verify.findViewById(R.id.editPhoneNumber)).setText(phone);
        verify.findViewById(R.id.nextButton).performClick();
        // The confirm dialog for the number; its positive button sends the number off for a code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The code typed in next is the backend's pending code for this number.
        Activity code = TestSupport.next(started(verify), EnterVerificationCodeActivity.class);
        ((EditText) code.findViewById(R.id.editVerificationCode)).setText(TestSupport.server.pendingCode(phone));
        code.findViewById(R.id.submitButton).performClick();
        Activity claim = TestSupport.next(started(code), ClaimNumberActivity.class);
        // Claims with the screen's default choices; the claim screen is returned only once it has
        // started the next screen, for open to follow.
        claim.findViewById(R.id.claim_now_btn).performClick();
        return started(claim);
    }

    static Activity started(Activity a) {
        // peek leaves the intent queued, so the caller can still take it.
        TestSupport.waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return a;
    }

    static DashboardActivity open(Activity from) {
        DashboardActivity d = TestSupport.next(started(from), DashboardActivity.class);
        // A set action-bar subtitle is what the test waits on as the sign that the dashboard has
        // loaded.
        TestSupport.waitFor("the dashboard", () -> d.getSupportActionBar().getSubtitle() != null);
        return d;
    }

    static Fragment visible(DashboardActivity d) {
        // The first visible fragment, or null when none is.
        for (Fragment f : d.getSupportFragmentManager().getFragments())
            if (f.isVisible())
                return f;
        return null;
    }

    static void send(ConvosActivity c, String text) {
        ((EditText) c.findViewById(R.id.message_edit)).setText(text);
        c.findViewById(R.id.send_button).performClick();
    }

    static void closesOnTheAnswer() {
        // Idles so the request can answer, then expects the newest dialog to be the Loading one,
        // no longer showing.
        TestSupport.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Loading", String.valueOf(shadowOf(progress).getTitle()));
        assertFalse(progress.isShowing());
    }

    static void agentSays(long time) {
        // The log is keyed 1 then 2, with the visitor message 5 ms after the agent's; delivering
        // it reaches every observer registered on the data source.
        TreeMap<String, RowItem> log = new TreeMap<>();
        log.put("1", new VisitorMessage(time + 5));
        log.put("2", new AgentMessage(time));
        ZopimChatApi.getDataSource().deliver(log);
        TestSupport.idle();
    }

    static void push(String... kv) {
        // Arguments pair up as key then value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            data.put(kv[i], kv[i + 1]);
        // A new service instance per push; idling lets the work it posts run before the caller
        // checks.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        TestSupport.idle();
    }

    static Intent[] stack(int id) {
        // note(id) must exist, or reading contentIntent throws NullPointerException.
        Intent[] saved = shadowOf(note(id).contentIntent).getSavedIntents();
        ShadowPendingIntent.reset(); // Robolectric keeps the first stack of a PendingIntent it reuses
        return saved;
    }

    static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification note(int id) {
        // null when no notification with that id is posted.
        return shadowOf(nm()).getNotification(id);
    }

    static AlertDialog shown(String title) {
        // The first shown AlertDialog whose title equals the given text, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                return (AlertDialog) dialog;
        return null;
    }

    static String rows(Adapter adapter) {
        StringBuilder out = new StringBuilder();
        // Only ConversationRequest items add text, one per line, so contains() matches on message
        // text alone.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof ConversationRequest)
                out.append(((ConversationRequest) adapter.getItem(i)).getText()).append('\n');
        return out.toString();
    }

    static long logged(String tag, String text) {
        // Counts log entries under the tag whose message contains the text.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    static List<String> owned() {
        // The purchase JSON strings the store still lists as owned in-app.
        return PlayStore.getPurchases("inapp").getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    static String storedToken() {
        // Mode 0 is MODE_PRIVATE; this is the same file and key that AppPreferences.setFcmToken
        // writes, as the token test shows.
        return RuntimeEnvironment.getApplication().getSharedPreferences("App-Preference", 0).getString("fcm_token", null);
    }

    static Object make(Class<?> type, Object... args) throws Exception {
        // Takes the first declared constructor, so args must fit that one in order and type;
        // setAccessible lets private and package-private constructors run.
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }
}
