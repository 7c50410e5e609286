/*
 * Robolectric tests that run the conversation screen end to end against a backend TestSupport
 * starts once for the class. users() creates two accounts and seeds A's thread with B with 22
 * messages, which two tests page through; the other tests create their own users so their data
 * cannot collide. Each test reaches ConvosActivity from the dashboard, either through its first
 * conversation row or through its new message button. It then drives views, simulated pushes and
 * activity results, and checks both the bubbles and what call() reads back from the backend.
 */
package app.norvomex.texting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import okhttp3.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.norvomex.texting.Activities.*;
import app.norvomex.texting.Messages.*;
import app.norvomex.texting.Misc.*;
import app.norvomex.texting.buy.BuyFragment;
import common.utils.core.CreditCalculator;
import shared.app.core.*;

/** Jobs 10-13: the conversation screen, opened from the dashboard, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * Base URL that call() and sendPicture append paths to; one test also builds unreachable media
     * URLs from it.
     */
    static final String API = "https://api.messaging-host.example/";
    /**
     * Each holds {session, number} from user(): index 0 goes into session_id, and index 1 is the
     * claimed number used as from and to.
     */
    static String[] a, b;

    @BeforeClass
    public static void users() throws Exception {
        TestSupport.startBackend();
        a = user("2025550501");
        b = user("2025550502");
        // A's thread with B: a picture from B, 20 texts from A, a text from B (22 = two pages)
        sendPicture(b, a[1]);
        // The seeding order fixes the thread's order: the picture is oldest, then t1 to t20, then
        // B's reply newest. The newest 20 are therefore t2 to t20 plus hi A.
        for (int i = 1; i <= 20; i++)
            call("message", a[0], "from", a[1], "to", b[1], "text", "t" + i);
        call("message", b[0], "from", b[1], "to", a[1], "text", "hi A");
    }

    @AfterClass
    public static void stop() {
        TestSupport.stopBackend();
    }

    @Test
    public void loadsNewestPageThenOlderOnPull() {
        ConvosActivity convos = openRow(a);
        // The title is the other party's number in display format, not the raw digits.
        assertEquals(AppUtils.formatPhoneNumber(b[1]), convos.getSupportActionBar().getTitle());
        MessagesAdapter bubbles = bubbles(convos);
        TestSupport.waitFor("the newest page", () -> bubbles.getCount() == 20);
        // The adapter is ordered oldest first: index 0 is t2 because the newest page leaves out
        // the picture and t1.
        assertEquals("t2", bubbles.getItem(0).getText());
        assertEquals("hi A", bubbles.getItem(19).getText());
        // Index 18 is t20, A's newest text, which has no delivery status yet; texts() ends each
        // line with a newline.
        assertEquals("Sending\u2026\n", TestSupport.texts(bubble(convos, 18).findViewById(R.id.bubble_status)));
        // Outgoing t20 and incoming hi A sit on opposite sides, so their row gravities differ.
        assertNotEquals(gravity(convos, 18), gravity(convos, 19));

        pull(convos);
        // The older page is prepended, which moves the picture to index 0 and t1 to index 1.
        // Waiting on isLoading also covers the image fetch.
        TestSupport.waitFor("the older page", () -> bubbles.getCount() == 22 && !bubbles.getItem(0).isLoading());
        assertEquals(1, bubbles.getItem(0).getLoadedImageCount());
        // the bubble shows the 4 x 4 picture the image loader fetched from the backend's media/<id>
        TestSupport.waitFor("the picture in its bubble", () -> shown(convos) != null);
        assertEquals(4, shown(convos).getBitmap().getWidth());
        assertEquals("t1", bubbles.getItem(1).getText());

        pull(convos); // past the last page: nothing is asked, the pull just ends
        // Child 0 of list_convos is the pull header: it is shown while the pull runs and hidden
        // once it ends, with no request made.
        View header = ((ViewGroup) convos.findViewById(R.id.list_convos)).getChildAt(0);
        assertTrue(header.isShown());
        TestSupport.waitFor("the pull to end", () -> !header.isShown());
        assertEquals(22, bubbles.getCount());
        // No toast means the empty pull raised no error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newConversationSendsTextThenOffersBuyCredits() throws Exception {
        // A fresh user whose balance is cut to 2, so a 1-credit text fits but a following 2-credit
        // text does not.
        String[] c = user("2025550503");
        TestSupport.server.setCredits("2025550503", 2);
        DashboardActivity dashboard = dashboard(c);
        ConvosActivity convos = newMessage(dashboard);
        assertEquals("New Message", convos.getSupportActionBar().getTitle());

        // Opens the country options and picks row 2; the label shows that country's calling code
        // with a plus.
        convos.findViewById(R.id.expand_button).performClick();
        ((ListView) convos.findViewById(R.id.list_options)).performItemClick(null, 2, 2);
        assertEquals("+32", ((TextView) convos.findViewById(R.id.recipient_label)).getText().toString());
        ((EditText) convos.findViewById(R.id.recipient_edit)).setText("470123456");
        // Typing twice checks that the hint follows the latest text: hello costs 1 credit.
        type(convos, "hello, again");
        type(convos, "hello");
        TextView hint = convos.findViewById(R.id.upload_hint);
        assertEquals("1 credit required\n", TestSupport.texts(hint));
        convos.findViewById(R.id.send_button).performClick();
        MessagesAdapter bubbles = bubbles(convos);
        TestSupport.waitFor("the sent bubble", () -> bubbles.getCount() == 1);
        assertEquals("pending", bubbles.getItem(0).getStatus());
        // After the first send, the title changes from New Message to the recipient's number in
        // display format.
        assertEquals("(470) 123-456", convos.getSupportActionBar().getTitle());

        // 161 GSM characters need two segments per CreditCalculator: (161 + 152) / 153 = 2.
        type(convos, "x".repeat(161));
        assertEquals("2 credits required\n", TestSupport.texts(hint));
        convos.findViewById(R.id.send_button).performClick();
        // With one credit spent, 2 exceeds the balance, so the send is refused with an offer
        // dialog.
        assertEquals("You don't have enough credits to send this message.", TestSupport.dialogText());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Earn Free Credits", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The neutral choice finishes this screen with a result. Handing that result to the
        // dashboard, as the framework would, must bring up BuyFragment.
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertTrue(convos.isFinishing());
        shadowOf(dashboard).receiveResult(convos.getIntent(), shadowOf(convos).getResultCode(),
                shadowOf(convos).getResultIntent());
        TestSupport.idle();
        assertTrue(ScreensOpenTest.visible(dashboard) instanceof BuyFragment);
    }

    @Test
    public void sendsAPictureToAPickedContact() throws Exception {
        String[] d = user("2025550504");
        // Registers the contacts provider first so the picker result below can be resolved to a
        // number.
        contacts();
        ConvosActivity convos = newMessage(dashboard(d));
        convos.findViewById(R.id.contacts_button).performClick();
        // Answers the contact picker with a data row; the provider returns its number column,
        // which fills the recipient field.
        shadowOf(convos).receiveResult(shadowOf(convos).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("2025550998", ((TextView) convos.findViewById(R.id.recipient_edit)).getText().toString());

        File png = File.createTempFile("pic", ".png");
        Files.write(png.toPath(), png());
        // The first pick names a file that does not exist, so the upload fails with the send
        // error. askFirst is true because the storage permission is asked only on this first pick.
        pickPicture(convos, new File(png.getPath() + ".gone"), true);
        TestSupport.waitFor("the failed upload", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(convos.getString(R.string.error_send_message), TestSupport.dialogText());
        // Even after the failure, the title shows the contact's name from the provider rather than
        // the number.
        assertEquals("Ada", convos.getSupportActionBar().getTitle());

        // The permission is already granted, so the picker opens at once.
        pickPicture(convos, png, false);
        MessagesAdapter bubbles = bubbles(convos);
        TestSupport.waitFor("the sent picture", () -> bubbles.getCount() == 1 && !bubbles.getItem(0).isLoading());
        assertEquals(1, bubbles.getItem(0).getLoadedImageCount());
        // the gallery's answer: a media uri whose row holds the path
        picked = png.getPath();
        Robolectric.buildContentProvider(Contacts.class).create(MediaStore.AUTHORITY);
        // The text is empty again, so send opens the picker instead of sending.
        convos.findViewById(R.id.send_button).performClick();
        shadowOf(convos).receiveResult(shadowOf(convos).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7").build()));
        TestSupport.waitFor("the gallery picture", () -> bubbles.getCount() == 2 && !bubbles.getItem(1).isLoading());
        // sent as +1 2025550998: listed under the 10-digit number
        JSONObject sent = call("convos/" + d[1], d[0]).getJSONArray("convos").getJSONObject(0);
        assertEquals("2025550998", sent.getString("other_number"));
        String media = sent.getJSONArray("images").getString(0);
        // The stored media must equal the PNG byte for byte, so the upload did not alter it.
        byte[] stored = new OkHttpClient().newCall(new Request.Builder().url(media).build()).execute().body().bytes();
        assertArrayEquals(png(), stored);
    }

    @Test
    public void livePushesAndDelete() throws Exception {
        String[] e = user("2025550505");
        // B writes to e through the backend before e opens the row, so the first page holds one
        // message.
        call("message", b[0], "from", b[1], "to", e[1], "text", "one");
        ConvosActivity convos = openRow(e);
        MessagesAdapter bubbles = bubbles(convos);
        TestSupport.waitFor("the page", () -> bubbles.getCount() == 1);

        // The backend receives the message and the push is delivered separately, as a real push
        // would follow it.
        call("message", b[0], "from", b[1], "to", e[1], "text", "two");
        push("incoming", e[1], b[1], "text", "two");
        TestSupport.waitFor("the incoming text", () -> bubbles.getCount() == 2);
        assertTrue(bubbles.getItem(1).isIncoming());
        assertEquals("two", bubbles.getItem(1).getText());

        type(convos, "three");
        convos.findViewById(R.id.send_button).performClick();
        TestSupport.waitFor("the sent text", () -> bubbles.getCount() == 3);
        // The push names the sent bubble's own id, so only bubble 2 changes status.
        push("sent-sms", e[1], b[1], "sms_id", bubbles.getItem(2).getId(), "status", "delivered");
        TestSupport.waitFor("the new status", () -> "delivered".equals(bubbles.getItem(2).getStatus()));

        // Both views are taken before any delete, since removing bubble 0 shifts the later
        // positions.
        View third = bubble(convos, 2), first = bubble(convos, 0);
        assertTrue(first.findViewById(R.id.bubble).performLongClick());
        assertEquals("Delete this message?", TestSupport.dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // a second delete, confirmed before the first one runs
        assertTrue(third.findViewById(R.id.bubble).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Of one, two and three, both deletes ran: only two is left, in the adapter and on the
        // backend.
        TestSupport.waitFor("the deleted bubbles", () -> bubbles.getCount() == 1);
        assertEquals("two", bubbles.getItem(0).getText());
        JSONArray left = call("convos/" + e[1] + "/" + b[1], e[0]).getJSONArray("convos");
        assertEquals(1, left.length());
        assertEquals("two", left.getJSONObject(0).getString("text"));

        // pictures that fail to download: the bubble stops loading after trying each
        push("incoming", e[1], b[1], "img_url_count", "2", "img_url_0", API + "media/gone0", "img_url_1", API + "media/gone1");
        TestSupport.waitFor("the failed pictures", () -> bubbles.getCount() == 2 && !bubbles.getItem(1).isLoading());
        // The count is 2 though neither picture downloaded, because failed attempts are counted
        // too.
        assertEquals(2, bubbles.getItem(1).getLoadedImageCount());
    }

    // ---- rules

    @Test
    public void creditsAreSmsSegments() {
        // Worked cases: 160 GSM units fit one segment, 161 and 306 need 2, and 307 needs 3. A
        // Cyrillic letter forces UCS-2, so 70 units fit one segment and 71 need 2. The euro sign
        // counts as 2 GSM units, so with it 160 units fit one segment and 161 need 2.
        String x = "x".repeat(400);
        assertEquals(1, CreditCalculator.countCredits(x.substring(0, 160)));
        assertEquals(2, CreditCalculator.countCredits(x.substring(0, 161)));
        assertEquals(2, CreditCalculator.countCredits(x.substring(0, 306)));
        assertEquals(3, CreditCalculator.countCredits(x.substring(0, 307)));
        assertEquals(1, CreditCalculator.countCredits("\u0436" + x.substring(0, 69)));
        assertEquals(2, CreditCalculator.countCredits("\u0436" + x.substring(0, 70)));
        assertEquals(1, CreditCalculator.countCredits("\u20ac" + x.substring(0, 158)));
        assertEquals(2, CreditCalculator.countCredits("\u20ac" + x.substring(0, 159)));
    }

    @Test
    public void parserReadsTextsPicturesAndNames() throws Exception {
        // org.json accepts these unquoted keys and single quotes. Row 0 is an incoming text with a
        // date; row 1 is an outgoing picture with two URLs and no text.
        JSONArray rows = new JSONArray("[{id:'m1',other_number:'2025550998',text:'hi',incoming:true,"
                + "status:'received',created_at:'2026-01-02T03:04:05.000Z'},"
                + "{id:'m2',other_number:'2025550998',text:'',status:'pending',images:['u1','u2']}]");
        // Before contacts() no name can be found, so the name is the formatted number.
        assertEquals("(202) 555-0998", MessageParser.parse(rows, true).get(0).getOtherName());
        contacts();
        // With contacts registered and true passed, the name comes from the provider.
        ConversationRequest text = MessageParser.parse(rows, true).get(0);
        assertEquals("Ada", text.getOtherName());
        assertTrue(text.isIncoming() && !text.hasImages());
        // created_at ends in Z, so it is read as UTC into the epoch milliseconds asserted.
        assertEquals(1767323045000L, text.getDate().getTime());
        // With false, row 1 keeps the formatted number even though contacts are now readable.
        ConversationRequest picture = MessageParser.parse(rows, false).get(1);
        assertEquals("(202) 555-0998", picture.getOtherName());
        assertFalse(picture.isIncoming());
        assertEquals("[u1, u2]", picture.getImageUrls().toString());
        // A null array gives null, not an empty list.
        assertNull(MessageParser.parse(null, true));
    }

    @Test
    public void invalidRecipientIsRefused() {
        // the intent DashboardFragment.openConversation(null, null) builds
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConvosActivity.class).putExtra("p", a[1]);
        ConvosActivity convos = Robolectric.buildActivity(ConvosActivity.class, intent).setup().get();
        // An empty recipient and a non-digit recipient must hit the same refusal. The dialog is
        // dismissed so the next round reads a new one.
        for (String typed : new String[] {"", "abc"}) {
            ((EditText) convos.findViewById(R.id.recipient_edit)).setText(typed);
            type(convos, "hello");
            convos.findViewById(R.id.send_button).performClick();
            assertEquals("Please enter a valid phone number.", TestSupport.dialogText());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Nothing was sent, and the title still shows no recipient.
        assertEquals("New Message", convos.getSupportActionBar().getTitle());
        assertEquals(0, bubbles(convos).getCount());
    }

    @Test
    public void pushesWaitWhileAPageLoads() {
        ConvosActivity convos = openRow(a);
        MessagesAdapter bubbles = bubbles(convos);
        TestSupport.waitFor("the newest page", () -> bubbles.getCount() == 20);
        // Index 18 is t20, A's newest text, which is still pending.
        String t20 = bubbles.getItem(18).getId();
        pull(convos);
        // sendBroadcastSync delivers both notifications on this thread before it returns, while
        // the older page is still loading.
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(convos);
        local.sendBroadcastSync(new Intent("ActionConvosNotification").putExtra("type", "incoming")
                .putExtra("p", a[1]).putExtra("o", b[1]).putExtra("text", "late"));
        local.sendBroadcastSync(new Intent("ActionConvosNotification").putExtra("type", "sent-sms")
                .putExtra("p", a[1]).putExtra("o", b[1]).putExtra("sms_id", t20).putExtra("status", "delivered"));
        // Neither notification applies yet: there is no new bubble and t20 is still pending.
        assertEquals(20, bubbles.getCount());
        assertEquals("pending", bubbles.getItem(18).getStatus());
        // After the page loads, 20 + 2 older + late = 23. late is last, at index 22, and t20 has
        // moved from 18 to 20 with the queued status applied.
        TestSupport.waitFor("the older page and the replay", () -> bubbles.getCount() == 23);
        assertEquals("late", bubbles.getItem(22).getText());
        assertEquals("delivered", bubbles.getItem(20).getStatus());
    }

    // ---- helpers

    static DashboardActivity dashboard(String[] user) {
        // Stores the session before the activity is built, so the dashboard loads this user's
        // data.
        AppPreferences.setSessionId(RuntimeEnvironment.getApplication(), user[0]);
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /** No conversations yet: the dashboard's new message button. */
    static ConvosActivity newMessage(DashboardActivity dashboard) {
        View button = dashboard.findViewById(R.id.thirdButton);
        // Waits because the button appears only once the empty conversation list has loaded.
        TestSupport.waitFor("the empty dashboard", button::isShown);
        button.performClick();
        return TestSupport.next(dashboard, ConvosActivity.class);
    }

    static ConvosActivity openRow(String[] user) {
        DashboardActivity dashboard = dashboard(user);
        // Clicks the front view of the swipe row, the part that opens the conversation.
        ListView rows = dashboard.findViewById(R.id.swipeList);
        TestSupport.waitFor("a conversation row", () -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.swipe_front).performClick();
        return TestSupport.next(dashboard, ConvosActivity.class);
    }

    static MessagesAdapter bubbles(ConvosActivity convos) {
        // Reads the adapter straight from the list, so tests see the same data the screen shows.
        return (MessagesAdapter) ((ListView) convos.findViewById(android.R.id.list)).getAdapter();
    }

    static View bubble(ConvosActivity convos, int position) {
        ListView list = convos.findViewById(android.R.id.list);
        // Scrolls so the row exists. ListView keeps children only for visible rows, hence the
        // offset by the first visible position.
        list.setSelection(position);
        TestSupport.idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static BitmapDrawable shown(ConvosActivity convos) {
        // Null until the image loader sets a drawable on the first image of bubble 0.
        return (BitmapDrawable) ((ImageView) ((ViewGroup) bubble(convos, 0).findViewById(R.id.bubble_images))
                .getChildAt(0)).getDrawable();
    }

    static int gravity(ConvosActivity convos, int position) {
        return ((LinearLayout) bubble(convos, position)).getGravity();
    }

    static void type(ConvosActivity convos, String text) {
        ((EditText) convos.findViewById(R.id.message_edit)).setText(text);
    }

    static void pull(ConvosActivity convos) {
        // The drag goes to the list_convos wrapper, after the inner list is scrolled to its top.
        ViewGroup widget = convos.findViewById(R.id.list_convos);
        ((ListView) convos.findViewById(android.R.id.list)).setSelection(0);
        TestSupport.idle();
        // A synthetic drag at x 100: down at y 50, moves to 80 and then 400, up at 400, giving a
        // 350 px downward pull. All events share one timestamp.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 80},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
            widget.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
    }

    /** Empty text + send: the storage permission (asked once), then the picker answers with the file. */
    static void pickPicture(ConvosActivity convos, File file, boolean askFirst) {
        convos.findViewById(R.id.send_button).performClick();
        if (askFirst) {
            // The request must name READ_EXTERNAL_STORAGE first. Request code 2 and result 0,
            // which is PERMISSION_GRANTED, are fed back by hand.
            String[] asked = shadowOf(convos).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            convos.onRequestPermissionsResult(2, asked, new int[] {0} /* granted */);
        }
        // The picker must be the document picker; its result is the given file's URI, which need
        // not exist.
        Intent picker = shadowOf(convos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(convos).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void push(String type, String p, String o, String... more) {
        // Map.of is immutable, so it is copied before the extra pairs are added. more must hold
        // key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        Map<String, String> data = new HashMap<>(Map.of("type", type, "p", p, "o", o, "title", "B"));
        for (int i = 0; i < more.length; i += 2)
            data.put(more[i], more[i + 1]);
        // A fresh service instance receives the message directly, as if Firebase Cloud Messaging
        // had delivered it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Static so the provider instance Robolectric creates can read it; it must be set before a
     * gallery pick resolves.
     */
    static String picked;

    /** An address book with one contact, Ada, readable by the app; as media, the picked file. */
    static void contacts() {
        // Grants the permission before registering the provider, so the app can read it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Any query returns one row with whatever columns were asked for: display_name gives the
         * contact name, _data the picked path, and every other column the number. It therefore
         * serves both contact and media lookups.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals("display_name") ? "Ada" : columns[i].equals("_data") ? picked : "2025550998";
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
    }

    static JSONObject call(String path, String session, String... params) throws Exception {
        ApiRequest request = new ApiRequest(API + path);
        for (int i = 0; i < params.length; i += 2)
            request.addParam(params[i], params[i + 1]);
        // send is called with a null context, so the session has to be added here as a param.
        if (session != null)
            request.addParam("session_id", session);
        // Paths starting with convos are reads and go as GET; all others POST a form.
        request.send(path.startsWith("convos") ? HttpMethod.GET : HttpMethod.POST, null);
        return request.getResponse();
    }

    /** Signs up and claims a number: {session, number}, with 100 credits. */
    static String[] user(String phone) throws Exception {
        // Signs up, verifies with the code the server holds pending, then claims a United States
        // number with no area code. The claimed number is returned, not phone.
        call("auth/signup", null, "phone_number", phone, "verify_method", "sms");
        String session = call("auth/verify", null, "phone_number", phone,
                "code", TestSupport.server.pendingCode(phone)).getString("session");
        String number = call("user/claim", session, "country", "United States", "area_code", "")
                .getString("number");
        // Credits are set only after the claim, so each user starts from exactly 100.
        TestSupport.server.setCredits(phone, 100);
        return new String[] {session, number};
    }

    /** A red 4 x 4 PNG. */
    static byte[] png() {
        // Decoded fresh on each call, so callers compare by content.
        return Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==");
    }

    static void sendPicture(String[] from, String to) throws Exception {
        // A multipart upload made directly through OkHttp, since ApiRequest only sends
        // form-encoded bodies. The session goes in the query string, and the response is closed
        // unread.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("from", from[1]).addFormDataPart("to", to)
                .addFormDataPart("filename", "p.png", RequestBody.create(png(), MediaType.get("image/png")))
                .build();
        new OkHttpClient().newCall(new Request.Builder().url(API + "message/media?session_id=" + from[0])
                .post(body).build()).execute().close();
    }
}
