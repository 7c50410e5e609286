/*
 * Shows one text conversation between myNumber and otherNumber, or a 'New Message' composer when
 * the launching intent carries no other number, and sends text and images to that recipient.
 * Messages reach the list only through incomingQueue: processIncomingQueue moves one at a time
 * into messages and waits, using the imageLoading flag, until ImageLoadListener has fetched all of
 * that message's images. Outgoing messages wait in outgoingQueue, and sendNextOutgoing sends one
 * at a time under the sendingMessage flag, text through SendMessageTask and images as an OkHttp
 * multipart upload. LoadConvosTask loads history pages on start and on pull-to-refresh, and then
 * replays broadcasts held in pendingIntents. onResume and onPause publish and clear the open
 * conversation in AppUtils statics.
 */
package app.norvomex.texting.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.norvomex.texting.R;
import app.norvomex.texting.Contacts.ContactLookup;
import app.norvomex.texting.Library.PullToRefreshListView.PullToRefreshBase;
import app.norvomex.texting.Library.PullToRefreshListView.PullToRefreshListView;
import app.norvomex.texting.Messages.ConversationRequest;
import app.norvomex.texting.Messages.MessageParser;
import app.norvomex.texting.Messages.MessagesAdapter;
import app.norvomex.texting.Misc.AppUtils;
import app.norvomex.texting.Views.Adapters.OptionsAdapter;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.TlsVersion;

import org.json.JSONObject;

import shared.app.core.Analytics;
import shared.app.core.ApiRequest;
import shared.app.core.ChatSessionManager;
import shared.app.core.HttpMethod;

/**
 * The activity is its own click listener, and onClick tells the contact, send and expand views
 * apart by identity.
 */
public class ConvosActivity extends AppCompatActivity
        implements View.OnClickListener {

    static final String TAG = "ConvosActivity";
    /**
     * Request codes for results and permission prompts; onActivityResult and
     * onRequestPermissionsResult branch on them, so each must differ from the others in its group.
     */
    private static final int REQUEST_IMAGE_PICK = 1;
    private static final int REQUEST_CONTACT_PICK = 0x1002;
    static final int REQUEST_READ_EXTERNAL_STORAGE = 0x02;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0x03;

    // list items
    private ArrayList<ConversationRequest> messages;
    /**
     * Staging queue for every message bound for the list: loaded history, broadcast arrivals and
     * messages the server accepted from SendMessageTask all pass through here before
     * processIncomingQueue moves them into messages.
     */
    ArrayList<ConversationRequest> incomingQueue;
    /**
     * Holds composed messages until sendNextOutgoing takes them one by one from index 0, so they
     * go out in the order they were queued.
     */
    private ArrayList<ConversationRequest> outgoingQueue;
    /**
     * Broadcast intents held here are fed back to notificationReceiver by replayPendingIntents
     * once a LoadConvosTask ends, and the list is then emptied.
     */
    ArrayList<Intent> pendingIntents;
    /**
     * Zero-based index of the last page loaded; it stays -1 until the first successful load, which
     * stores the server's 1-based page minus one.
     */
    int currentPage = -1;
    /**
     * Stays 0 until a page is loaded, so any LoadConvosTask run with an explicit page number
     * before that counts as exhausted.
     */
    private int totalPages = 0;

    // numbers and name passed by the launching intent
    String myNumber = null;
    /**
     * Stays null in 'New Message' mode until sendText or sendFile builds it from the prefix label
     * and the typed recipient.
     */
    String otherNumber = null;
    private String otherName = null;
    /**
     * Chooses between conversation mode and 'New Message' mode; initViews sets it from
     * otherNumber, and the first valid send switches it to true.
     */
    private boolean convoStarted = false;

    OptionsAdapter optionsAdapter = null;
    MessagesAdapter convosAdapter = null;

    // views
    PullToRefreshListView convosList;
    private RelativeLayout progressLayout;
    private RelativeLayout inputLayout;
    private EditText recipientEdit;
    /**
     * Its text is prefixed to recipientEdit's text to form the full recipient number in sendText
     * and sendFile.
     */
    TextView prefixView;
    EditText messageEdit;
    private View snackbarAnchor;
    TextView hintView;
    private ListView optionsList;
    private ImageButton contactButton;
    private ImageButton expandButton;
    TextView expandView;
    /**
     * A tap sends the typed text, or opens the image picker when the field is empty.
     */
    ImageButton sendButton;

    // progress dialog
    private ProgressDialog loadingDialog = null;

    // async tasks
    LoadConvosTask loadConvosTask = null;
    /**
     * Both task fields are set back to null by their tasks' onPostExecute and onCancelled, and
     * onDestroy cancels whichever are still running.
     */
    private SendMessageTask sendTask = null;
    private DeleteMessageTask deleteTask = null;

    // broadcast receiver
    private BroadcastReceiver notificationReceiver;

    /**
     * Built once in onCreate and passed to every ImageLoader call, so images are cached in memory
     * and on disk and EXIF orientation is applied.
     */
    private DisplayImageOptions displayOptions;
    /**
     * Used only for multipart image uploads; text sends, deletes and page loads go through
     * ApiRequest instead.
     */
    private OkHttpClient httpClient;
    /**
     * True while one message's images are downloading; processIncomingQueue returns at once while
     * it is set, so messages keep their order.
     */
    private boolean imageLoading;

    // constructor
    public ConvosActivity() {
        // The receiver is built in the constructor so it already exists when onCreate registers it
        // and when onDestroy unregisters it.
        notificationReceiver = new IncomingMessageReceiver(this);
    }

    /**
     * Image picks are used only when the result is RESULT_OK and carries data, while contact picks
     * check only that data is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (REQUEST_IMAGE_PICK == requestCode) {
            if (resultCode != Activity.RESULT_OK) return;
            if (resultData == null) return;
            // Any exception from sendFile, such as a failed media query or path lookup, is logged,
            // reported to Crashlytics and shown as a toast instead of ending the activity.
            try {
                Uri uri = resultData.getData();
                sendFile(uri);
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
                Toast.makeText(this, "Sorry, but an error sending the file occurred.", Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == REQUEST_CONTACT_PICK) {
            if (resultData == null) return;

            // handle contact selected from the address book
            Uri uri = resultData.getData();
            if (uri != null) {
                Cursor cursor = null;
                try {
                    // The projection lists NUMBER first, which is why the first row is read at
                    // column index 0 below; DISPLAY_NAME is queried but not read.
                    cursor = getContentResolver().query(uri,
                            new String[]{
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                            null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String phone = cursor.getString(0);
                        // Only the number fills the recipient field; sendText or sendFile later
                        // looks up the contact name again from the full number.
                        recipientEdit.setText(phone);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // exit activity when the back button is pressed
        exitActivity();
    }

    @Override
    public void onClick(View view) {
        // The options list is hidden before the picker opens, so it is closed when the activity
        // comes back.
        if (view == contactButton) {
            setListVisible(false);

            // the following intent goes to the native contact picker
            Intent contactPickerIntent =
                    new Intent(Intent.ACTION_PICK);
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(contactPickerIntent, REQUEST_CONTACT_PICK);
        }
        else if (view == sendButton) {
            String msg = messageEdit.getText().toString();
            // An empty field turns the send button into an attach button, which starts the
            // storage-permission and picker flow.
            if (!TextUtils.isEmpty(msg)) {
                sendText(msg);
            } else {
                openImagePicker();
            }
        }
        else if (view == expandView || view == expandButton) {
            // Toggles the options list; showing it also hides the keyboard through setListVisible.
            if (optionsList.getVisibility() == View.VISIBLE) {
                setListVisible(false);
            } else {
                setListVisible(true);
            }
        }
    }

    /**
     * readIntentExtras must run before initViews, because initViews builds MessagesAdapter over
     * the messages list created there and uses otherNumber to choose the mode and start loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convos);

        Analytics.getInstance().start(this);
        readIntentExtras();
        initViews();

        // start receiving incoming broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("ActionConvosNotification"));

        // initialize universal image loader
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        // Images saved to the disk cache are limited to 480 by 800 pixels, and no extra processor
        // is applied (the null argument).
        configBuilder.diskCacheExtraOptions(480, 800, null);
        // A 2 MB LRU memory cache is set, and the same 2 MB size is given to the builder as the
        // memory cache size.
        configBuilder.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024));
        configBuilder.memoryCacheSize(2 * 1024 * 1024);
        // The disk cache is capped at 50 MB and 100 files, whichever limit is reached first.
        configBuilder.diskCacheSize(50 * 1024 * 1024);
        configBuilder.diskCacheFileCount(100);
        ImageLoaderConfiguration config = configBuilder.build();
        ImageLoader.getInstance().init(config);

        DisplayImageOptions.Builder optBuilder = new DisplayImageOptions.Builder();
        optBuilder.cacheInMemory(true);
        optBuilder.cacheOnDisk(true);
        optBuilder.considerExifParams(true);
        displayOptions = optBuilder.build();

        // Starts from OkHttp's MODERN_TLS spec and narrows it to TLS 1.2, 1.1 and 1.0 and to four
        // AES-GCM suites.
        ConnectionSpec.Builder spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
        spec.tlsVersions(
                TlsVersion.TLS_1_2,
                TlsVersion.TLS_1_1,
                TlsVersion.TLS_1_0
        );
        spec.cipherSuites(
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384
        );
        ConnectionSpec cs = spec.build();
        // Because this is the only spec in the list, a server that supports none of these versions
        // or suites fails the handshake; the 25-second limit applies only to connecting.
        httpClient = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(cs))
                .connectTimeout(25, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Unregistering here matches the registration in onCreate; each unfinished task is cancelled
     * with interruption so that its onCancelled runs instead of onPostExecute.
     */
    @Override
    public void onDestroy() {
        Analytics.getInstance().stop(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (loadConvosTask != null && loadConvosTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadConvosTask.cancel(true);
            loadConvosTask = null;
        }
        if (sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED) {
            sendTask.cancel(true);
            sendTask = null;
        }
        if (deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED) {
            deleteTask.cancel(true);
            deleteTask = null;
        }

        super.onDestroy();
    }

    /**
     * Every menu item, including the home arrow enabled in initViews, closes the activity, and
     * false is returned after finishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // exit activity when the back arrow is clicked
        exitActivity();
        return false;
    }

    /**
     * Clears the statics set in onResume, so the rest of the app treats no conversation as open
     * while this activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        AppUtils.conversationOpen = false;
        AppUtils.activeConversationPhone = null;
        AppUtils.activeConversationOther = null;
    }

    /**
     * Only the first grant result is checked, since each request asks for a single permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(TAG, "onRequestPermissionsResult");
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.length > 0) {
                Boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                Log.d(TAG, "read storage permission change to " + granted);
                if (granted) {
                    // A read grant reopens the picker at once, which continues the attach that
                    // started the permission prompt.
                    openImagePicker();
                }
            }
        }
        else if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0) {
                Boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    // A write grant does not repeat the earlier action, so the user is asked to do
                    // it again.
                    Toast.makeText(this, "Please select the image and save it again.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Publishes which conversation is on screen; sendText and sendFile update
        // activeConversationOther when a new conversation gets its number.
        AppUtils.conversationOpen = true;
        AppUtils.activeConversationPhone = myNumber;
        AppUtils.activeConversationOther = otherNumber;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each held intent goes to the receiver with a null context, and the list is cleared after the
     * loop so each intent is replayed once.
     */
    private void replayPendingIntents() {
        for (Intent intent : pendingIntents) {
            notificationReceiver.onReceive(null, intent);
        }
        pendingIntents.clear();
    }

    /**
     * Called again after each message is placed and by ImageLoadListener after the last image of a
     * message, so the queue drains one message at a time.
     */
    final void processIncomingQueue() {
        if (imageLoading) {
            return;
        }
        // The message leaves the queue before it is placed, so a later call cannot pick it up
        // again.
        if (incomingQueue.size() > 0) {
            imageLoading = true;
            ConversationRequest msg = incomingQueue.get(0);
            incomingQueue.remove(0);

            // when downloading images, set the state of the request to loading
            if (msg.hasImages())
                msg.setLoading(true);

            // pick location to add the message object
            if (msg.isOlder() && !messages.isEmpty()) {
                // Older-page messages go to the top. LoadConvosTask queues an older page in
                // reverse, so a server page [a, b, c] arrives as c, b, a; inserting each at index
                // 0 gives [a, b, c, ...] and keeps the server order at the top.
                messages.add(0, msg);
            } else {
                // When the list is empty, an older message is appended, which gives the same
                // result as inserting at the top.
                messages.add(msg);
            }
            convosAdapter.notifyDataSetChanged();

            if (msg.hasImages()) {
                // load the message's images one by one
                loadImage(msg);
            } else {
                // load the next object in the queue
                imageLoading = false;
                // Text-only messages need no download, so the flag is cleared and the next message
                // is placed through a direct recursive call.
                processIncomingQueue();
            }

            // queue a command to scroll to the bottom of the view
            convosList.getRefreshableView().post(
                    new ScrollToBottomTask(this)
            );
        }
    }

    /**
     * Only one send runs at a time: sendingMessage stays true until SendMessageTask finishes, and
     * a successful text send calls back here for the next message.
     */
    final void sendNextOutgoing() {
        if (!sendingMessage) {
            if (!outgoingQueue.isEmpty()) {
                sendingMessage = true;
            } else {
                return;
            }

            ConversationRequest message = outgoingQueue.get(0);
            // remove(Object) takes out the first equal element, which is the message just read
            // from index 0.
            outgoingQueue.remove(message);
            if (message.hasImages()==false) {
                // if there isn't a file in the message, assume it's a text message
                sendMessage(message);
                return;
            }

            // if the message is an image, prepare to upload it to the server
            String filePath = message.getImageUrls().get(0);
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Sending file...");
            progressDialog.show();

            String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
            String mimetype = "binary/octet-stream";
            if (extension != null) {
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimetype == null) {
                    mimetype = "binary/octet-stream";
                }
            }
            Log.d(TAG, "Mimetype:"+mimetype);

            // get the session id
            SharedPreferences prefs =
                    getApplicationContext().getSharedPreferences("App-Preference", MODE_PRIVATE);
            // The session id is read from the "App-Preference" store and added as a query
            // parameter, with an empty value when it is missing.
            String url = "https://api.messaging-host.example/message/media?session_id="+
                    prefs.getString("SessionID", "");

            // build the multipart file upload; the session id is left out of the log
            Log.d(TAG, "Posting to "+url.split("\\?")[0]);
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);
            multipartBuilder.addFormDataPart("from", myNumber);
            multipartBuilder.addFormDataPart("to", otherNumber);
            // The uploaded part is the File object stored on the message by sendFile, sent under
            // its own file name with the MIME type found above.
            multipartBuilder.addFormDataPart("filename", message.getFile().getName(),
                    RequestBody.create(message.getFile(),
                            MediaType.get(mimetype))
            );

            MultipartBody multipartBody = multipartBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(multipartBody);
            Request request = requestBuilder.build();
            // The upload is asynchronous; SendCallback receives the progress dialog and the
            // message, so the outcome of the upload is handled there.
            httpClient.newCall(request).enqueue(new SendCallback(
                            this,
                            progressDialog,
                            message
                    )
            );
        }
    }

    /**
     * The keyboard is hidden and the options list closed before finish, and the custom exit
     * animation is set right after finish so it applies to this transition.
     */
    private void exitActivity() {
        // close the keyboard to avoid system messages
        AppUtils.hideKeyboard(this);

        // close list view
        setListVisible(false);

        // start the previous activity
        finish();

        overridePendingTransition(R.anim.anim_exit, R.anim.anim_leave);
    }

    /**
     * Searches only messages already in the list and skips entries with an empty id. A status for
     * an id not found there, such as a sent message still waiting in incomingQueue, is dropped.
     */
    void updateMessageStatus(Bundle bundle) {
        String smsId = bundle.getString("sms_id");
        String status = bundle.getString("status");
        ConversationRequest matching = null;

        // find the message with the sms id
        for (ConversationRequest current : messages) {
            String curId = current.getId();
            if (!TextUtils.isEmpty(curId)) {
                if (TextUtils.equals(curId, smsId)) {
                    matching = current;
                    break;
                }
            }
        }
        if (matching == null) return;

        matching.setStatus(status);
        convosAdapter.notifyDataSetChanged();
    }

    /**
     * The loaded-image count is the index of the next URL. For example, with three URLs and one
     * already loaded, index 1, the second URL, is fetched next.
     */
    private void loadImage(ConversationRequest msg) {
        String url = msg.getImageUrls().get(msg.getLoadedImageCount());
        ImageLoadListener listener =
                new ImageLoadListener();
        listener.message = msg;
        ImageLoader.getInstance().loadImage(url, displayOptions, listener);
    }

    /**
     * A bundle with an "img_url_count" key is treated as an image message, and its "text" value is
     * then ignored.
     */
    void onIncomingMessage(Bundle bundle) {
        String pNumber = bundle.getString("p");
        String oNumber = bundle.getString("o");
        boolean textOnly = !bundle.containsKey("img_url_count");

        // In 'New Message' mode there is no conversation to match, so every broadcast is ignored.
        if (TextUtils.isEmpty(otherNumber)) {
            return;
        }
        // if the message is from a different conversation, ignore it
        if (!pNumber.equals(myNumber) || !oNumber.equals(otherNumber)) {
            return;
        }
        // add the object to the internal queue
        ConversationRequest message = new ConversationRequest();
        message.setIncoming(true);        // the message is incoming
        message.setDate(new Date());
        if (textOnly) {
            message.setText(bundle.getString("text"));
        }
        else {
            String k;
            // The count arrives as a string. For example, "2" reads the keys img_url_0 and
            // img_url_1, and any missing key is skipped rather than added as an empty URL.
            int count = Integer.valueOf(bundle.getString("img_url_count"));
            for (int i=0; i<count; i++) {
                k = String.format("img_url_%d", i);
                if (bundle.containsKey(k)) {
                    message.addImageUrl(bundle.getString(k));
                }
            }
        }

        // add the message to the queue of incoming messages
        incomingQueue.add(message);
        // Arrivals go through the same queue as history, so they wait behind any message whose
        // images are still loading.
        processIncomingQueue();
    }

    /**
     * Binds the views and listeners, then either shows the loading dialog and starts
     * LoadConvosTask for page 0, or sets up the empty 'New Message' screen.
     */
    public void initViews() {
        // relative layout
        snackbarAnchor = findViewById(R.id.snackbar_wrapper);

        // layouts
        progressLayout = (RelativeLayout) findViewById(R.id.layout_progress);

        // text views
        prefixView = (TextView) findViewById(R.id.recipient_label);
        recipientEdit = (EditText) findViewById(R.id.recipient_edit);

        // buttons
        contactButton = (ImageButton) findViewById(R.id.contacts_button);
        expandView = (TextView) findViewById(R.id.expand_label);
        expandButton = (ImageButton) findViewById(R.id.expand_button);

        // convos list
        convosList =
                (PullToRefreshListView) findViewById(R.id.list_convos);
        optionsList = (ListView) findViewById(R.id.list_options);
        inputLayout = (RelativeLayout) findViewById(R.id.layout_input);
        messageEdit = (EditText) findViewById(R.id.message_edit);
        sendButton = (ImageButton) findViewById(R.id.send_button);
        sendButton.setImageLevel(0);
        hintView = (TextView) findViewById(R.id.upload_hint);
        hintView.setVisibility(View.GONE);

        // initiate the adapter
        optionsAdapter = new OptionsAdapter(this);
        optionsList.setAdapter(optionsAdapter);
        // listener for list item click events
        optionsList.setOnItemClickListener(new ContactPickListener(this));

        // The adapter wraps the same messages list that processIncomingQueue and DeleteMessageTask
        // change, so they only need to call notifyDataSetChanged.
        convosAdapter = new MessagesAdapter(this, messages);
        ListView listView = convosList.getRefreshableView();
        listView.setAdapter(convosAdapter);
        listView.setSmoothScrollbarEnabled(true);
        listView.setScrollingCacheEnabled(false);
        listView.setAnimationCacheEnabled(false);
        listView.setSelector(android.R.color.transparent);

        // initialize the settings for refreshable view
        convosList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Pull-from-start only: pulling down at the top of the list asks for older pages through
        // LoadMoreListener.
        convosList.setOnRefreshListener(
                new LoadMoreListener(this)
        );

        // touch and text listeners for the input fields
        recipientEdit.setOnTouchListener(
                new ListTouchListener(this)
        );
        messageEdit.setOnTouchListener(
                new InputTouchListener(this)
        );
        messageEdit.addTextChangedListener(
                new MessageTextWatcher(this)
        );

        // listeners for button click events
        contactButton.setOnClickListener(this);
        expandView.setOnClickListener(this);
        expandButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // initialize and hide the progress bar
        // set the visibility of 'New Message' views
        convoStarted = otherNumber != null;
        setListVisible(false);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.convos_loading_dialog_text));

        // configure the action bar
        ActionBar actionBar = getSupportActionBar();
        if (convoStarted) {
            // load recent messages in the conversation
            if (!TextUtils.isEmpty(otherName) && !otherName.equals("")) {
                actionBar.setTitle(otherName);
            } else {
                actionBar.setTitle(otherNumber);
            }

            progressLayout.setVisibility(View.INVISIBLE);
            loadingDialog.show();

            // initiate loading of conversations
            if (loadConvosTask == null) {
                // Run with no arguments, so doInBackground loads page 0; the null check stops a
                // second load from starting.
                loadConvosTask = new LoadConvosTask();
                loadConvosTask.execute();
            }
        } else {
            actionBar.setTitle("New Message");
            // hide the list
            convosList.setVisibility(View.INVISIBLE);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reads "p", "o" and "OtherName" from the launching intent and creates the four lists; it must
     * run before initViews and before any broadcast arrives.
     */
    public void readIntentExtras() {
        // get intent extras
        Intent launcher = getIntent();
        if (launcher != null) {
            Bundle data = launcher.getExtras();
            if (data != null) {
                if (data.containsKey("p"))
                    myNumber = data.getString("p");
                if (data.containsKey("o"))
                    otherNumber = data.getString("o");
                if (data.containsKey("OtherName"))
                    otherName = data.getString("OtherName");
            }
        }

        messages = new ArrayList<>();
        incomingQueue = new ArrayList<>();
        outgoingQueue = new ArrayList<>();
        pendingIntents = new ArrayList<>();
    }

    /**
     * INVISIBLE rather than GONE, so the options list keeps its layout space while hidden.
     */
    void setListVisible(boolean visible) {
        // make sure the keyboard is hidden before showing the options list
        if (visible) {
            AppUtils.hideKeyboard(this);
            optionsList.setVisibility(View.VISIBLE);
        }
        else {
            optionsList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Without read permission it shows a rationale snackbar or asks directly; the answer comes
     * back through onRequestPermissionsResult, which calls this method again on a grant.
     */
    private void openImagePicker() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        Log.d(TAG, "read external storage permission = " + String.valueOf(result));
        if (result == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Snackbar.make(snackbarAnchor,
                        R.string.read_storage_access_required,
                        Snackbar.LENGTH_INDEFINITE
                )
                        .setAction(R.string.ok, new StoragePermissionClickListener(this))
                        .show();
            } else {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and 'Never ask again' is set
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_EXTERNAL_STORAGE
                );
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});

            // select a file to send from the device storage
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            // Tries ACTION_OPEN_DOCUMENT first, then ACTION_GET_CONTENT, then a gallery pick; the
            // last is started only if some activity resolves it, so with none available the tap
            // does nothing.
            try {
                startActivityForResult(intent, REQUEST_IMAGE_PICK);
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "Couldn't find activity for open document");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                try {
                    startActivityForResult(intent, REQUEST_IMAGE_PICK);
                } catch (ActivityNotFoundException ex2) {
                    Log.w(TAG, "Can't find activity still");

                    // try opening the gallery instead
                    intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_IMAGE_PICK);
                    }
                }
            }
        }
    }

    /**
     * Text made only of whitespace is dropped without sending or clearing the field.
     */
    private void sendText(String msg) {
        // validate message first
        if (msg.trim().length() == 0) {
            return;
        }

        // this is where the recipient is verified
        if (!convoStarted) {
            setListVisible(false);

            String recipient = prefixView.getText().toString() +
                    recipientEdit.getText().toString();
            String formatted = AppUtils.formatPhoneNumber(recipientEdit.getText().toString());
            if (formatted == null || formatted.isEmpty()) {
                AppUtils.showAlert(this, getString(R.string.invalid_phone_number));
                return;
            }

            // look up the contact name for the number
            // no need to worry if the contact doesn't exist
            otherName = ContactLookup.findName(recipient);
            otherNumber = recipient;
            AppUtils.activeConversationOther = otherNumber;

            if (otherName == null || otherName.isEmpty()) {
                otherName = formatted;
            }
            getSupportActionBar().setTitle(otherName);

            convoStarted = true;
            progressLayout.setVisibility(View.INVISIBLE);
            convosList.setVisibility(View.VISIBLE);
        }

        // The message is queued before the field is cleared, and it appears in the list only after
        // the server accepts it, through incomingQueue.
        ConversationRequest message = new ConversationRequest();
        message.setIncoming(false);
        message.setText(msg);
        // set the time stamp as the current time
        message.setDate(new Date());

        outgoingQueue.add(message);
        sendNextOutgoing();

        // clear the message
        messageEdit.setText("");
    }

    /**
     * Set when sendNextOutgoing takes a message and cleared when SendMessageTask finishes or is
     * cancelled.
     */
    boolean sendingMessage = false;

    /**
     * Takes the same first-send steps as sendText, then turns the picked URI into a file path the
     * uploader can read.
     */
    private void sendFile(Uri uri) {
        if (!convoStarted) {
            setListVisible(false);

            String recipient = prefixView.getText().toString() +
                    recipientEdit.getText().toString();
            String formatted = AppUtils.formatPhoneNumber(recipientEdit.getText().toString());
            if (formatted == null || formatted.isEmpty()) {
                AppUtils.showAlert(this, getString(R.string.invalid_phone_number));
                return;
            }

            // look up the contact name for the number
            // no need to worry if the contact doesn't exist
            otherName = ContactLookup.findName(recipient);
            otherNumber = recipient;
            AppUtils.activeConversationOther = otherNumber;

            if (otherName == null || otherName.isEmpty()) {
                otherName = formatted;
            }
            getSupportActionBar().setTitle(otherName);

            convoStarted = true;
            progressLayout.setVisibility(View.INVISIBLE);
            convosList.setVisibility(View.VISIBLE);
        }

        // if file is from gallery, the uri is in a different format
        String filePath = uri.getPath();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // A document id has the form "type:number"; for "image:42" the part after the colon,
            // "42", is used as the MediaStore _ID when looking up the file path.
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[1];
            String[] column = { MediaStore.Images.Media.DATA };
            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{ id }, null);
            cursor.moveToFirst();
            try {
                filePath = cursor.getString(cursor.getColumnIndex(column[0]));
            } finally {
                cursor.close();
            }
        } else if ("content".equals(uri.getScheme())) {
            // the gallery answers with a media uri, whose row holds the file path
            Cursor cursor = getContentResolver().query(uri,
                    new String[]{ MediaStore.Images.Media.DATA }, null, null, null);
            cursor.moveToFirst();
            try {
                filePath = cursor.getString(0);
            } finally {
                cursor.close();
            }
        }

        Log.d(TAG, "Path: "+filePath);
        // The path is recorded as a Crashlytics key so later crash reports show which file was
        // being sent.
        Crashlytics.setString("send_file_path", filePath);
        File file = new File(filePath);
        ConversationRequest message = new ConversationRequest();
        message.setIncoming(false);
        message.addImageUrl("file://" + filePath);
        message.setFile(file);
        message.setDate(new Date());
        outgoingQueue.add(message);
        sendNextOutgoing();
    }

    /**
     * Sends one text message through ApiRequest and, on success, moves it into the list and starts
     * the next queued send.
     */
    private class SendMessageTask extends AsyncTask<ConversationRequest, Void, JSONObject> {
        private ConversationRequest message;
        /**
         * Marks a call with no arguments, so onPostExecute can tell it apart from a network
         * failure and skip the error toast.
         */
        boolean emptyRequest = false;

        @Override
        protected JSONObject doInBackground(ConversationRequest... msg) {
            // check first to see that the number of arguments are valid
            if (msg.length == 0) {
                emptyRequest = true;
                return null;
            }

            // Send HTTP request to send message
            message = msg[0];

            ApiRequest request = new ApiRequest(
                    "https://api.messaging-host.example/message");
            request.addParam("from", myNumber);
            request.addParam("to", otherNumber);
            request.addParam("text", message.getText());
            try {
                request.send(HttpMethod.POST, ConvosActivity.this);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A send failure returns null, and onPostExecute shows a connection error.
                return null;
            }
            return request.getResponse();
        }

        /**
         * Clears the task field and the sending flag, so a later sendNextOutgoing call can start a
         * new send.
         */
        @Override
        protected void onCancelled() {
            sendTask = null;
            sendingMessage = false;

            if (isFinishing()) {
                return;
            }
            AppUtils.showGenericError(ConvosActivity.this);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            sendTask = null;
            sendingMessage = false;

            if (isFinishing()) {
                return;
            }
            // On failure the rest of outgoingQueue stays queued until something calls
            // sendNextOutgoing again.
            if (result == null) {
                if (!emptyRequest) {
                    Log.d(TAG, getString(R.string.error_connection));
                    Toast.makeText(ConvosActivity.this, getString(R.string.error_connection),
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            String status = result.optString("status");
            if (status.equals("ok")) {
                ChatSessionManager sessionManager =
                        new ChatSessionManager(ConvosActivity.this);
                // Each accepted message adds 1 to the ChatSessionManager count.
                sessionManager.increment(1);

                // store the server id and mark the message as pending
                message.setId(result.optString("id"));
                // The server's id is stored so later status broadcasts can find this message
                // through updateMessageStatus.
                message.setStatus("pending");

                // push the message to the bottom of the list
                incomingQueue.add(message);
                processIncomingQueue();

                // send the next message
                sendNextOutgoing();
            } else if (result.has("buy_credits")) {
                // when the user does not have enough credits to send the message
                // show the dialog asking them to buy credits

                // get the flag whether to offer an option to buy credits, or show an ok button only
                boolean showBuyButton = result.optBoolean("buy_credits");
                String message = result.optString("message");
                showBuyCreditsDialog(message, showBuyButton);
            }
            else {
                // display the error message from the server
                AppUtils.showApiMessage(ConvosActivity.this, result);
            }
        }
    }

    /**
     * Records which variant is shown as an analytics property, then builds the dialog. The full
     * variant adds a neutral buy button and a positive offer-wall button, and both variants have a
     * cancel button that only closes the dialog.
     */
    private void showBuyCreditsDialog(String message, boolean showBuyButton) {
        // update analytics
        HashMap<String, String> params = new HashMap<>();
        params.put("show buy button", showBuyButton ? "buy" : "no button");
        Analytics.getInstance().trackWithProperties("Show buy credits alert", params);

        // show alert dialogue
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        if (showBuyButton) {
            alertBuilder.setTitle(getString(R.string.buy_credits_dialog_title))
                    .setMessage(message)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setNeutralButton(getString(R.string.buy_credits_dialog_title),
                            new BuyCreditsClickListener(this)
                    )
                    .setPositiveButton(getString(R.string.offer_wall),
                            new OfferWallClickListener(this)
                    );
        } else {
            alertBuilder.setTitle(getString(R.string.buy_credits_dialog_title))
                    .setMessage(message)
                    .setNegativeButton(getString(R.string.cancel), null);
        }
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Asks the server to delete one message by id and removes it from the list only when the reply
     * status is "ok".
     */
    private class DeleteMessageTask extends AsyncTask<ConversationRequest, Void, JSONObject> {
        private ConversationRequest message;

        @Override
        protected JSONObject doInBackground(ConversationRequest... params) {
            // check first to see that the number of arguments are valid
            if (params.length == 0) {
                return null;
            }

            // get the call parameters
            message = params[0];
            ApiRequest request = new ApiRequest(
                    String.format("https://api.messaging-host.example/message/%s/delete", message.getId()));
            try {
                request.send(HttpMethod.POST, ConvosActivity.this);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return request.getResponse();
        }

        @Override
        protected void onCancelled() {
            deleteTask = null;
            if (isFinishing()) {
                return;
            }
            AppUtils.showGenericError(ConvosActivity.this);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            deleteTask = null;

            if (isFinishing()) {
                return;
            }

            // check to see if there's an error message
            if (result == null) {
                Log.d(TAG, getString(R.string.error_connection));
                // display failure message
                Toast.makeText(
                        ConvosActivity.this,
                        getString(R.string.error_connection),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // get the status of the request
            String status = result.optString("status");
            if (status.equals("ok")) {
                // The message is removed from the list only after the server confirms, so a failed
                // delete leaves the list unchanged.
                messages.remove(message);
                convosAdapter.notifyDataSetChanged();
            } else {
                // display the error message from the server
                AppUtils.showApiMessage(ConvosActivity.this, result);
            }
        }
    }

    /**
     * A new task is created only when the field is null; because sendNextOutgoing allows one send
     * at a time and the task clears the field when it ends, each send normally gets a fresh task.
     */
    public void sendMessage(ConversationRequest message) {
        if (sendTask == null) {
            sendTask = new SendMessageTask();
        }
        sendTask.execute(message);
    }

    public void deleteMessage(ConversationRequest conversationRequest) {
        // A task runs once, so a delete asked while another runs gets a new one.
        if (deleteTask == null || deleteTask.getStatus() != AsyncTask.Status.PENDING) {
            deleteTask = new DeleteMessageTask();
        }
        deleteTask.execute(conversationRequest);
    }

    /**
     * Loads a message's images one after another and releases the incoming queue after the last
     * one.
     */
    private class ImageLoadListener implements ImageLoadingListener {
        public ConversationRequest message;

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // a failed image counts as done, so the message stops loading and its other images load
            onLoadingComplete(imageUri, view, null);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // nothing to do here
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            // Counts up until it matches the URL count. For example, with two URLs the first
            // completion makes the count 1 and loads index 1, and the second makes it 2 and
            // finishes the message.
            message.setLoadedImageCount(message.getLoadedImageCount() + 1);
            if (message.getLoadedImageCount() == message.getImageUrls().size()) {
                // if this is the last image to be loaded, finish up
                message.setLoading(false);
                convosAdapter.notifyDataSetChanged();
                // Clearing the flag before processIncomingQueue lets the next queued message be
                // placed.
                imageLoading = false;

                processIncomingQueue();
            } else {
                // if there are more images to be loaded, process them
                loadImage(message);
            }
            // scroll to the bottom of the view after the image load is complete
            convosList.getRefreshableView().setSelection(convosAdapter.getCount() - 1);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // nothing to do here
        }
    }

    /**
     * Fetches one page of the conversation: no argument means page 0, for the first load from
     * initViews, and an argument asks for that zero-based page.
     */
    class LoadConvosTask extends AsyncTask<Integer, Void, JSONObject> {
        final ConvosActivity activity = ConvosActivity.this;
        boolean pageExhausted = false;
        int pageNumber;

        @Override
        protected JSONObject doInBackground(Integer... params) {
            // check first to see that the number of arguments are valid
            if (params.length == 0) {
                pageNumber = 0;
            } else {
                pageNumber = params[0];

                // check to make sure we haven't reached the last page
                if (pageNumber >= totalPages) {
                    pageExhausted = true;

                    ConvosActivity.this.runOnUiThread(new PullRefreshRunnable(this));
                    return null;
                }
            }

            // add all required parameters
            ApiRequest request =
                    new ApiRequest(String.format("https://api.messaging-host.example/convos/%s/%s",
                            myNumber, otherNumber));
            // need to send 1 based page number to the server
            request.addParam("page",
                    String.valueOf(pageNumber + 1));
            try {
                request.send(HttpMethod.GET, ConvosActivity.this);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return request.getResponse();
        }

        /**
         * Besides clearing the dialog and the field, a cancelled load still replays held
         * broadcasts so none are left waiting.
         */
        @Override
        protected void onCancelled() {
            if (loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
            loadConvosTask = null;

            if (!isFinishing()) {
                AppUtils.showGenericError(ConvosActivity.this);
            }

            // replay intents received while loading
            replayPendingIntents();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
            loadConvosTask = null;

            // When the activity is finishing, it returns before replayPendingIntents, so held
            // intents are not replayed.
            if (isFinishing()) {
                return;
            }
            if (result == null) {
                // show an error unless there were no more pages to load
                if (!pageExhausted) {
                    Log.d(TAG, getString(R.string.error_connection));
                    Toast.makeText(ConvosActivity.this, getString(R.string.error_connection),
                            Toast.LENGTH_SHORT).show();
                }

                // replay intents received while loading
                replayPendingIntents();
                return;
            }

            // get the status of the request
            String status = result.optString("status");
            if (status.equals("ok")) {
                // store the current page (server pages are 1 based) and the number of pages
                currentPage = result.optInt("page") - 1;
                totalPages = result.optInt("total_pages");

                ArrayList<ConversationRequest> msgs = MessageParser.parse(
                        result.optJSONArray("convos"),
                        true
                );
                if (msgs != null) {
                    // need to check page number to see if we should append
                    // all messages at the bottom of the list or not
                    if (pageNumber == 0) {
                        // The first page is appended in server order; later pages are queued in
                        // reverse and marked older, so processIncomingQueue inserts them at the
                        // top in order.
                        incomingQueue.addAll(msgs);
                    } else {
                        ConversationRequest message;
                        for (int x = msgs.size()-1; x >= 0; x--) {
                            message = msgs.get(x);
                            message.setOlder(true);
                            incomingQueue.add(message);
                        }
                        // The pull-to-refresh indicator is ended only for older-page loads, since
                        // the first load starts from initViews and not from a pull.
                        ConvosActivity.this.convosList.onRefreshComplete();
                    }

                    // process images in the queue
                    processIncomingQueue();
                }
            } else {
                // display the error message from the server
                AppUtils.showApiMessage(ConvosActivity.this, result);
            }

            // replay intents received while loading
            replayPendingIntents();
        }
    }
}
