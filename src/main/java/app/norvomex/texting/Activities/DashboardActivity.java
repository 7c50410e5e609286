/*
 * Hosts the main screen: a navigation drawer that lists the user's phone numbers and then four
 * fixed menu entries, and a content frame that shows one of four reusable fragments
 * (conversations, new number, buy credits, settings) or starts the help chat activity. Drawer
 * clicks reach selectMenuItem, which maps item ids to screen codes for showFragment. showFragment
 * creates each fragment once through addFragment and later toggles visibility through
 * switchFragment; both record currentFragment. setNumbers rebuilds the drawer list and the credit
 * subtitle whenever the numbers or the balance change. onCreate also wires billing, Tapjoy offers,
 * chat visitor data, analytics, referrals and the FCM token.
 */
package app.norvomex.texting.Activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import app.norvomex.texting.R;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.api.ZopimChatApi;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import app.norvomex.texting.PurchaseCallback;
import app.norvomex.texting.Misc.AppPreferences;
import app.norvomex.texting.Misc.AppUtils;
import app.norvomex.texting.Misc.ReferralConvertTask;
import app.norvomex.texting.Misc.SaveTokenTask;
import app.norvomex.texting.analytics.AnalyticsHolder;
import app.norvomex.texting.analytics.StubHolder;
import app.norvomex.texting.billing.BillingHelper;
import app.norvomex.texting.billing.Purchase;
import app.norvomex.texting.buy.BuyFragment;
import app.norvomex.texting.buy.DashboardFragment;
import app.norvomex.texting.buy.NewNumberFragment;
import app.norvomex.texting.buy.SettingsFragment;
import app.norvomex.texting.ui.list.ListItem;
import app.norvomex.texting.ui.list.ListItemAdapter;
import com.squareup.otto.Subscribe;
import rating.rules.engine.SessionInfo;
import net.mediavrog.irr.AppStartCounter;
import shared.app.core.Analytics;
import shared.app.core.ChatSessionManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class DashboardActivity extends AppCompatActivity implements PurchaseCallback
{
	private DrawerLayout drawerLayout;
	private ListView menuList;
	/**
	 * Drives the home-button drawer icon; it must receive configuration changes, the post-create
	 * sync and option item clicks for the icon and the drawer to stay in step.
	 */
	private androidx.legacy.app.ActionBarDrawerToggle drawerToggle;
	
	/**
	 * Numbers shown at the top of the drawer, in the order given to setNumbers; drawer position i
	 * and item id 768 + i both refer to phoneNumbers.get(i).
	 */
	private ArrayList<String> phoneNumbers;
	/**
	 * Fixed drawer entries from initMenuItems; entry i gets item id 1024 + i and sits after all
	 * phone numbers in the list.
	 */
	private ArrayList<String> menuItems;

	CharSequence title;
	CharSequence drawerTitle;
	
	private Fragment buyFragment;
	private Fragment newNumberFragment;
	Fragment convoFragment;
	private Fragment settingsFragment;
	/**
	 * The fragment now shown in content_frame, compared by reference with convoFragment to decide
	 * whether the new-conversation action applies.
	 */
	Fragment currentFragment;
	private RelativeLayout drawerPanel;
	/**
	 * Backing array for the drawer adapter, built as numbers first and then menu entries; click
	 * positions index straight into it.
	 */
	private ListItem[] listItems;
	private ListItemAdapter listAdapter;

	Context appContext;
	
	ChatSessionManager chatManager;
	
	TJPlacement offerWall;
	TJPlacementListener offerWallListener;
	
	private BillingHelper billingHelper;
	
	/**
	 * Set false in onCreate; while it is false, onActivityResult never offers results to
	 * billingHelper.
	 */
	boolean billingEnabled;
	
	/**
	 * Guards refreshInventory: a query starts only while this is false, and the flag is set before
	 * the query is made.
	 */
	boolean inventoryQueried;
	
	/**
	 * Balance shown in the action bar subtitle, e.g. 25 shows as "25 Credits"; setNumbers replaces
	 * it and addCredits adds to it.
	 */
	private int creditBalance;
	
	/**
	 * True between onResume and onPause.
	 */
	boolean resumed;

	private SessionInfo sessionInfo;
	
	public DashboardActivity()
	{
		currentFragment = null;
		convoFragment = null;
		
		buyFragment = null;
		newNumberFragment = null;
		settingsFragment = null;
		
		zopimLaunched = false;
		lastTimestamp = 0l;
	}
	
	/**
	 * Registered for ActionConvosNotification local broadcasts in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver convoReceiver = new ServiceBroadcastReceiver(this);
	/**
	 * Created in setupZopimChat and removed from the chat data source in onDestroy.
	 */
	private UnreadMessageObserver chatLogObserver;
	
	/**
	 * The bus delivers StubHolder events here only while this activity is registered, that is,
	 * between onResume and onPause.
	 */
	@Subscribe
	public void creditChange(StubHolder status)
	{
		status.getStatus();
		throw null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.d("DashboardActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
		
		// Request code 1 carries the result of an app invitation; after the invitations are sent,
		// control still falls through to the billing check below.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// Get the invitation IDs of all sent messages
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode,
						intent);
				if (ids != null) {
					for (String id : ids) {
						Log.d("DashboardActivity", "onActivityResult: sent invitation " + id);
					}

					sendInvitations(ids);
				}
			}
		}
		else if (requestCode == 140)
		{
			// Request code 140 reports the chat session as rated and returns before billing sees
			// the result.
			if (chatManager != null)
				chatManager.onResult(SessionInfo.STATE_RATED);
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		// Billing results are consumed here when billingHelper handles them, so the base class
		// only sees requests that billing does not claim.
		if (billingEnabled)
		{
			// Pass on the activity result to the helper for handling
			if (billingHelper == null || billingHelper.handleActivityResult(requestCode, resultCode, intent))
			{
				Log.d("DashboardActivity", "onActivityResult handled by IABUtil");
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Keeps the drawer toggle icon correct after rotation and other configuration changes.
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_dashboard);
		
		appContext = this.getApplicationContext();
		Analytics.getInstance().start(this);

		billingEnabled = false;
		
		// Preferences are loaded before setupZopimChat and the referral check read values through
		// AppPreferences.
		AppPreferences.loadPreferences(this);

		// menuItems must exist before the listItems loop below reads its size.
		initMenuItems();
		initViews();

		SharedPreferences pref = getSharedPreferences(
				"App-Preference", MODE_PRIVATE);
		// The stored user id, or "nouser" when none is saved, is used for crash reports and as the
		// Tapjoy user id.
		String userId = pref.getString("UserID", "nouser");
		
        // Register to receive conversation notifications.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(convoReceiver,
		          new IntentFilter("ActionConvosNotification"));
		
		setUserId(userId);
		initTapjoy(userId);
		setupZopimChat();
		
		AppStartCounter.countAppStart(this);
	    
		chatManager = new ChatSessionManager(this);
		// sessionInfo is taken from the chat session manager once here and is returned by
		// getSessionInfo.
		sessionInfo = chatManager.getSession();

		// Marks the inventory as queried, so refreshInventory in onStart returns without querying
		// until the flag is cleared.
		inventoryQueried = true;
		billingHelper = new BillingHelper(this, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApZiuNsoZ1kX5hk54/juMADcrhxScY7Bzhm1OJnW3HqeMvlCVV5Na91OHvk+uRjawdGcspi4fKRfHJ0O3uemMJY5IAiMt9Il+ysHYkTvUsPOy2M86S3Z83cPskLnmDNHj6FpOEPiwqoeZnBZygbc6pNtBhXQcB3VoygJFpo4DvgAuJt5PKhkqQuSjpneab192NXpNal/OAX9zbJtXldo6HpVmjMOcX96/t50oUf5Df26ooNYl1KDOUm17LzfEPMSiGFKMZMxh/Ho0OOCs/aV3Ly3bxV0t61RVqTu8g6DvxFpO75s3/BEWmt4wRLZiWVJX0XYsWCCKtCxUivz/mFm0sQIDAQAB");
		
		// Billing setup reports to a BillingSetupListener that holds this activity.
		billingHelper.startSetup(new BillingSetupListener(this));

		// Until setNumbers runs, the drawer shows only the four menu entries, with ids 1024 to
		// 1027.
		listItems = new ListItem[menuItems.size()];

		for (int i = 0; i < menuItems.size(); i++)
		{
			final ListItem item = new ListItem(1024 + i, menuItems.get(i), ListItem.TYPE_MENU);
			item.setShowDivider(true);
			listItems[i] = item;
		}
		
		String referrer = AppPreferences.getReferrer(getApplicationContext());
		String uuid = AppPreferences.getInvitationId(getApplicationContext());

		// A referral claim is sent only when a referrer has been stored, and the stored invitation
		// id goes with it.
		if (referrer.length() > 0)
		{
			Log.d("DashboardActivity", "Sending referral claim");

			new ReferralConvertTask(appContext).execute(uuid, referrer);
		}
		
		listAdapter = new ListItemAdapter(this, listItems, 1);
		menuList.setAdapter(listAdapter);
				
		// Extras may name a screen with open_fragment (default 513, conversations) and pass
		// fragment_data, which code 513 reads as a phone number index.
		final Bundle extras = getIntent().getExtras();

		// Open the screen requested by the launching intent, or the conversations
		if (extras != null)
			showFragment(extras.getInt("open_fragment", 513), true, extras.get("fragment_data"), 512);
		else
			showFragment(513, true, null, 512);
		
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("DashboardActivity", "Refreshed token: " + refreshedToken);

        // Send the FCM registration token to the server if it has changed
        String savedToken = AppPreferences.getFcmToken();
        if (refreshedToken != null && (savedToken == null || !refreshedToken.equals(savedToken)))
        {
        	SaveTokenTask task = new SaveTokenTask();
        	task.setContext(this);
        	task.execute(new String[]{refreshedToken});
        }
		
		// Create the notification channel, but only on API 26+ because
        // the NotificationChannel class is not available before that
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Incoming Messages";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Notifications must name the channel id "incoming" to post on this channel on API 26
            // and later.
            NotificationChannel channel = new NotificationChannel("incoming", name, importance);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_dashboard, menu);

		return true;
	}

	@Override
	public void onDestroy()
	{
		// Releases what onCreate registered (analytics, the conversation receiver and the chat log
		// observer) before the base call.
		Analytics.getInstance().stop(this);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(convoReceiver);
		ZopimChatApi.getDataSource().deleteChatLogObserver(chatLogObserver);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle gets the first chance at the item, so the home button opens and closes
		// the drawer.
		if (drawerToggle.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
		{
			// "New conversation" action
			case R.id.action_new_conversation:
			{
				// The action opens a blank conversation only while the conversations screen is
				// current, but it reports the item as handled either way.
				if (currentFragment == convoFragment)
				{
					Analytics.getInstance().track("Start new convo");
					((DashboardFragment)convoFragment).openConversation(null, null);
				}
				return true;
			}
	
			default:
			{
				AppUtils.hideKeyboard(this);
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pairs with the registration in onResume, so bus events stop while the screen is not in
		// the foreground.
		resumed = false;
		AnalyticsHolder.getBus().unregister(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Syncs the toggle icon with the drawer's open state once the layout has been restored.
		drawerToggle.syncState();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The new-conversation action is shown only on the conversations screen and only while the
		// drawer is closed.
		boolean drawerOpen = drawerLayout.isDrawerOpen(drawerPanel);
		if (currentFragment == convoFragment && !drawerOpen)
			menu.findItem(R.id.action_new_conversation).setVisible(true);
		else
			menu.findItem(R.id.action_new_conversation).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		AnalyticsHolder.getBus().register(this);

		// Cleared on each resume; selectMenuItem and showFragment set it when they start the help
		// chat.
		zopimLaunched = false;
		resumed = true;
		
		checkPlayServices();

		// The offer wall placement is requested once Tapjoy is connected; later resumes re-request
		// it only while its content is not ready.
		if (offerWall == null && Tapjoy.isConnected())
		{
			Log.d("DashboardActivity", "Getting Tapjoy content");
			
			offerWall = Tapjoy.getPlacement("OfferWall", offerWallListener);
			offerWall.requestContent();
		} else if (offerWall != null && !offerWall.isContentReady())
		{
			offerWall.requestContent();
		}
		
		
		// The launching intent's extras are applied again here, so for fragment screens the second
		// showFragment call reuses the fragment that onCreate created.
		Bundle bundle = getIntent().getExtras();
		
		if (bundle != null)
			showFragment(bundle.getInt("open_fragment", 513), true, bundle.get("fragment_data"), 512);

	}


	@Override
	public void onStart()
	{
		super.onStart();
		
		try
		{
			// Exceptions from the inventory refresh are logged to Crashlytics instead of ending
			// start-up.
			if (billingHelper != null)
				refreshInventory();
		} catch (Exception ex)
		{
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}

	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// The title is kept in the field and set on both the action bar and the window.
		this.title = title;
		getSupportActionBar().setTitle(title);
		super.setTitle(title);
	}

	/**
	 * Maps a drawer item id to a screen: 1024 and up are menu entries, and 768 and up are phone
	 * numbers, turned back into a list index. For example, id 1025 becomes 1 and opens buy
	 * credits, and id 769 becomes index 1 and opens conversations for the second number. The
	 * drawer is closed in every case.
	 */
	private void selectMenuItem(int id)
	{
		SharedPreferences pref = getSharedPreferences(
				"App-Preference", MODE_PRIVATE);
		String userId = pref.getString("UserID", "");
		
		// Ids from 1024 are menu entries, ids from 768 are phone numbers
		if (id >= 1024)
		{
			id -= 1024;

			if (id == 0)
			{
				showFragment(514, true, null, 512);
			} else if (id == 1)
			{
				showFragment(515, true, null, 512);
			} else if (id == 2)
			{
				showFragment(518, true, null, 512);
			} else if (id == 3)
			{
				// Menu index 3, "Need Help?", starts the chat activity instead of showing a
				// fragment.
				final Intent intent = new Intent(this, ZopimChatActivity.class);
				startActivity(intent);
				zopimLaunched = true;
			}
		} else if (id >= 768)
		{
			id -= 768;
			showFragment(513, true, id, 512);
		}
		
		drawerLayout.closeDrawer(drawerPanel);
	}

	/**
	 * Starts an inventory query that reports to a DashboardInventoryListener, only while
	 * inventoryQueried is false; because the flag is set first, a failing call is not retried
	 * until the flag is cleared.
	 */
	final void refreshInventory()
	{
		if (inventoryQueried) return;
		inventoryQueried = true;

		try
		{
			billingHelper.queryInventoryAsync(false, new DashboardInventoryListener(this));
		} catch (Exception ex)
		{
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true when Play services are available. Otherwise it shows the library's recovery
	 * dialog with request code 9000 if the user can fix the problem, or finishes the activity if
	 * not, and returns false.
	 */
	private boolean checkPlayServices()
	{
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else
			{
				Log.i("DashboardActivity", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Sends the stored phone number and user id as chat visitor info and starts watching the chat
	 * log; the observer stays registered until onDestroy.
	 */
	private void setupZopimChat()
	{
		VisitorInfo.Builder builder = new VisitorInfo.Builder()
				.phoneNumber("NorvoMex: " + AppPreferences.getMyPhoneNo())
				.name(AppPreferences.getUserId());
		
		ZopimChat.setVisitorInfo(builder.build());
		
		chatLogObserver = new UnreadMessageObserver(this, this);
		ZopimChatApi.getDataSource().addChatLogObserver(chatLogObserver);		
	}

	/**
	 * The order here fixes the menu ids: index i gets id 1024 + i, which selectMenuItem and the
	 * setSelectedItem offsets in showFragment depend on.
	 */
	public void initMenuItems()
	{
		menuItems = new ArrayList<>();
		menuItems.add("Get New Number");
		menuItems.add("Buy Credits");
		menuItems.add("Settings");
		menuItems.add("Need Help?");

		phoneNumbers = new ArrayList<>();
	}

	public void initViews()
	{
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerPanel = (RelativeLayout) findViewById(R.id.drawer_panel);
		menuList = (ListView) findViewById(R.id.drawer_list);

		drawerTitle = getTitle();

		menuList.setOnItemClickListener(new MenuItemClickListener());	

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// The toggle uses the same string for its open and closed descriptions and is installed as
		// the drawer's listener.
		drawerToggle = new DrawerToggleListener(this, this, drawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name);

		drawerLayout.setDrawerListener(drawerToggle);
	}
	
	/**
	 * Shows the preloaded offer wall when its content is ready. Otherwise it shows a progress
	 * dialog and requests a fresh placement whose listener receives that dialog; the fresh
	 * placement is held in a local variable, so the offerWall field is not replaced.
	 */
	public void showOfferWall()
	{
		if (offerWall != null && offerWall.isContentReady())
		{
			offerWall.showContent();
		}
		else
		{
			ProgressDialog dialog = ProgressDialog.show(this, "Loading", "Loading free credits... please wait a moment.", true);

			TJPlacementListener listener = new DashboardPlacementListener(this, dialog);
			
			TJPlacement offerWall = Tapjoy.getPlacement("OfferWall", listener);
			offerWall.requestContent();
		}
	}

	public ArrayList<String> getPhoneNumbers()
	{
		return phoneNumbers;
	}

	/**
	 * Positions count numbers first, so menu entries are offset by phoneNumbers.size(); nothing
	 * happens before the adapter exists.
	 */
	private void setSelectedItem(int pos)
	{
		if (listAdapter != null)
			listAdapter.setSelected(pos);
	}

	/**
	 * Opens conversations for the first stored number that equals number ignoring case, passing id
	 * 768 + its index through selectMenuItem; an unknown number changes nothing.
	 */
	public void selectNumber(String number)
	{
		for (String phoneNumber : phoneNumbers)
		{

			if (phoneNumber.equalsIgnoreCase(number))
			{
				selectMenuItem(768 + phoneNumbers.indexOf(phoneNumber));
				break;
			}
		}
 
	}

	private class MenuItemClickListener implements
				AdapterView.OnItemClickListener
	{
			
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// position indexes listItems directly; this matches the adapter because both were
			// built from the same array.
			final ListItem item = listItems[position];
			selectMenuItem(item.getId());
		}
		
	}
	
	private void sendInvitations(String[] ids)
	{
		new ReferralSendTask(this, ids).execute();
	}
	
	Long lastTimestamp;
	
	private void setUserId(String userId)
	{
		Crashlytics.setUserIdentifier(userId);
	}
	
	/**
	 * Set when the help chat activity is started and cleared in onResume.
	 */
	boolean zopimLaunched;
	
	@Override
	public void onPurchaseResult(Purchase purchase, String result)
	{
		Log.d("DashboardActivity", "onPurchaseSendComplete: " + result + ", purchase: " + purchase.getSku());
		
		try
		{
			// Each purchase result leads to consuming the purchase; the outcome goes to a
			// PurchaseFinishedListener, and failures are only logged.
			billingHelper.consumePurchase(purchase, new PurchaseFinishedListener(this));
		} catch (Exception ex)
		{
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}
	}

	public SessionInfo getSessionInfo() 
	{
		return sessionInfo;
	}
	
	/**
	 * Case-insensitive membership check against the stored numbers; returns false for an empty
	 * list.
	 */
	public boolean containsNumber(String number)
	{
		for (String phoneNumber : phoneNumbers)
		{
			if (phoneNumber.equalsIgnoreCase(number))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Creates the listener that onResume later uses for the offer wall, then connects Tapjoy with
	 * persistent ids disabled and the user id set; connection results go to a
	 * TapjoyConnectListener.
	 */
	private void initTapjoy(String userId)
	{
		offerWallListener = new OfferWallListener(this);
		
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
		connectFlags.put("TJC_OPTION_USER_ID", userId);
		
		Tapjoy.setDebugEnabled(false);
		Tapjoy.connect(this.getApplicationContext(),"",
				connectFlags, new TapjoyConnectListener(this, userId));
	}
	
	/**
	 * Rebuilds the drawer from scratch: numbers first, each with id 768 + i and a divider only
	 * after the last one, then the menu entries from id 1024. With two numbers, the six slots hold
	 * the numbers at 0 and 1 and Buy Credits at 3. The subtitle is refreshed, and a new adapter is
	 * installed with defaultSelection.
	 */
	public void setNumbers(int balance, ArrayList<String> list, int defaultSelection)
	{
		creditBalance = balance;

		listItems = new ListItem[list.size() + menuItems.size()];

		// Because phoneNumbers is cleared before the add, list must not be phoneNumbers itself or
		// the numbers would be lost; addNumber passes a copy for this reason.
		phoneNumbers.clear();
		phoneNumbers.addAll(list);

		for (int i = 0; i < phoneNumbers.size(); i++)
		{
			final String phoneNo = phoneNumbers.get(i);
			final String formatted = AppUtils.formatPhoneNumber(phoneNo);
			
			final ListItem item = new ListItem(768 + i, formatted, ListItem.TYPE_NUMBER);
			if (i == phoneNumbers.size() - 1)
				item.setShowDivider(true);
			else
				item.setShowDivider(false);

			listItems[i] = item;

		}

		for (int i = 0; i < menuItems.size(); i++)
		{
			final ListItem item = new ListItem(1024 + i, menuItems.get(i), ListItem.TYPE_MENU);
			item.setShowDivider(true);
			listItems[phoneNumbers.size() + i] = item;
		}
	
		this.getSupportActionBar().setSubtitle(String.valueOf(creditBalance) + " Credits");
		
		listAdapter = new ListItemAdapter(this, listItems, defaultSelection);
		menuList.setAdapter(listAdapter);
	}
	
	public ChatSessionManager getChatManager()
	{
		return chatManager;
	}

	/**
	 * Appends to a copy of the numbers and rebuilds the drawer, keeping the current balance and
	 * passing 0 as the default selection.
	 */
	public void addNumber(String activatedNumber)
	{
		ArrayList<String> numbers = new ArrayList<>(phoneNumbers);
		
		numbers.add(activatedNumber);
		
		setNumbers(creditBalance, numbers, 0);
	}

	/**
	 * Adds amount to the balance and refreshes the subtitle; a negative amount lowers the balance.
	 */
	public void addCredits(int amount)
	{
		creditBalance += amount;
		this.getSupportActionBar().setSubtitle(String.valueOf(creditBalance) + " Credits");
	}
	
	// 513: conversations, 514: new number, 515: buy credits, 516: help chat, 518: settings
	public void showFragment(int fragmentId, boolean canAnimate, Object args, int selected)
	{
		if (fragmentId == 514)
		{
			// Drawer positions follow setNumbers: new number, buy credits, settings and help chat
			// sit at phoneNumbers.size() plus 0, 1, 2 and 3.
			setSelectedItem(phoneNumbers.size());
			setTitle(getString(R.string.title_get_new_number));

			// Each screen is created and added once, then reused through switchFragment.
			if (newNumberFragment == null)
			{
				newNumberFragment = new NewNumberFragment();
				addFragment(newNumberFragment);
			} else
			{
				switchFragment(newNumberFragment, canAnimate);
			}
		} else if (fragmentId == 515)
		{
			setSelectedItem(phoneNumbers.size() + 1);
			setTitle(getString(R.string.title_buy_credits));
			
			if (buyFragment == null)
			{
				buyFragment = new BuyFragment();
				addFragment(buyFragment);
			} else
			{
				switchFragment(buyFragment, canAnimate);
			}
		} else if (fragmentId == 516)
		{
			// The help chat is a separate activity, so currentFragment and the fragment visibility
			// stay unchanged.
			final Intent intent = new Intent(this, ZopimChatActivity.class);
			startActivity(intent);
			setSelectedItem(phoneNumbers.size() + 3);
			zopimLaunched = true;
		} else if (fragmentId == 513)
		{
			String selectedNumber = null;
			// args is an Integer index into phoneNumbers; null, or an index that the list does not
			// hold yet, opens conversations with no number selected.
			if (args != null && (Integer)args < phoneNumbers.size())
			{
				final int index = (Integer)args;
				selectedNumber = phoneNumbers.get(index);
				setSelectedItem(index);
			}
			
			// A new conversations fragment gets the number before it is added; an existing one
			// gets the number, is shown and then reloaded.
			if (convoFragment == null)
			{
				convoFragment = new DashboardFragment();
				((DashboardFragment)convoFragment).setSelectedNumber(selectedNumber);
				addFragment(convoFragment);
			} else
			{
				((DashboardFragment)convoFragment).setSelectedNumber(selectedNumber);
				switchFragment(convoFragment, canAnimate);
				((DashboardFragment)convoFragment).reload();
			}
		} else if (fragmentId == 518)
		{
			setSelectedItem(phoneNumbers.size() + 2);
			setTitle("Settings");
			
			if (settingsFragment == null)
			{
				settingsFragment = new SettingsFragment();
				addFragment(settingsFragment);
			} else
				switchFragment(settingsFragment, canAnimate);
		}
	}
	
	/**
	 * Hides every fragment created so far and shows the given one in a single transaction. commit
	 * can throw, for example once the activity state has been saved; the exception is logged and
	 * currentFragment is still updated.
	 */
	public void switchFragment(Fragment fragment, boolean canAnimate)
	{

		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (convoFragment != null)
			ft.hide(convoFragment);

		if (newNumberFragment != null)
			ft.hide(newNumberFragment);

		if (buyFragment != null)
			ft.hide(buyFragment);

		if (settingsFragment != null)
			ft.hide(settingsFragment);
		
		ft.show(fragment);
		
		try
		{
			ft.commit();
		} catch (Exception ex)
		{
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}
		
		currentFragment = fragment;
	}

	/**
	 * Adds the fragment to content_frame and hides the previous current one in a single
	 * transaction; null is ignored, and unlike in switchFragment, a failing commit is not caught
	 * here.
	 */
	public void addFragment(Fragment fragment)
	{
		if (fragment == null)
			return;

		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.add(R.id.content_frame, fragment);

		if (currentFragment != null)
			ft.hide(currentFragment);

		ft.commit();

		currentFragment = fragment;
	}

	public BillingHelper  getBillingHelper()
	{
		return this.billingHelper;
	}
}
