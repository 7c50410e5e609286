/*
 * Shows the conversation list for the selected phone number and keeps it in step with the server
 * and with incoming messages. reload, run from every onResume, starts one of two background loads.
 * DashboardLoadTask fetches credits, owned and expired numbers and, on a full load, the last used
 * number with its conversations. LoadConvosTask fetches conversations for a number the activity
 * already knows. Messages that arrive during a load wait in pendingConvos until convosLoaded turns
 * true, then upsertConvo merges them. Each task field also guards against starting a second copy,
 * and is cleared when its task finishes or when onPause cancels it.
 */
package app.norvomex.texting.buy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.norvomex.texting.R;
import app.norvomex.texting.Activities.ClaimNumberActivity;
import app.norvomex.texting.Activities.ConvosActivity;
import app.norvomex.texting.Activities.DashboardActivity;
import app.norvomex.texting.Library.SwipeListView.SwipeListView;
import app.norvomex.texting.Library.SwipeListView.SwipeListViewListener;
import app.norvomex.texting.Misc.AppUtils;
import app.norvomex.texting.convos.ConvoAdapter;
import app.norvomex.texting.Messages.ConversationRequest;
import app.norvomex.texting.Messages.MessageParser;
import app.norvomex.texting.Contacts.ContactLookup;

import com.google.android.material.snackbar.Snackbar;

import shared.app.core.Analytics;
import shared.app.core.ApiRequest;
import shared.app.core.ChatSessionManager;
import shared.app.core.HttpMethod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.mediavrog.irr.IrrAdapter;
import net.mediavrog.irr.IrrLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import rating.rules.engine.SessionInfo;

public class DashboardFragment extends Fragment implements ConvoAdapter.DeleteRequestListener
{
	ConvoAdapter convoAdapter;
	/**
	 * Number whose conversations are shown; null means none chosen yet, so reload runs a full
	 * dashboard load that fills it from the server's last_number.
	 */
	String selectedNumber;
	/**
	 * Created in initViews, so reload and the tasks must only run after onCreateView.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Row waiting for delete confirmation; -1 means none.
	 */
	int pendingDeletePosition = -1;

	LinearLayout contentLayout, emptyLayout;
	/**
	 * Handed to convoAdapter in initViews; reload clears it in place and it is never reassigned
	 * after initLists.
	 */
	List<ConversationRequest> convos;
	SwipeListView swipeList;
	private Button firstButton;
	private Button secondButton;
	private Button thirdButton;
	private LoadConvosTask convosTask;
	/**
	 * False from reload until a load has filled convos; while false, handleIncomingMessage buffers
	 * into pendingConvos instead of touching the list.
	 */
	private boolean convosLoaded;
	private List<ConversationRequest> pendingConvos;
	DeleteConvoTask deleteTask;
	private DashboardLoadTask dashboardTask;
	/**
	 * Last credit count from the dashboard response; any value below 3 shows the low-credits
	 * banner.
	 */
	private int credits = 0;
	private LinearLayout lowCreditsLayout;
	private View rootView;
	/**
	 * Set in onStart and updated by the permission result; it decides whether contact names are
	 * looked up in handleIncomingMessage and MessageParser.parse.
	 */
	private boolean hasContactPermission;

	private SwipeListViewListener swipeListener = new DashboardSwipeListener(this);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 4099 is the request code openConversation uses, so this runs when that conversation
		// screen returns RESULT_OK.
		if (requestCode == 4099 && resultCode == Activity.RESULT_OK)
		{
			DashboardActivity activity = (DashboardActivity) getActivity();
			activity.showFragment(515, true, null, 512);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Analytics.getInstance().start(getActivity());
		rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
		// initLists must run first because initViews passes convos to the ConvoAdapter.
		initLists();
		initViews();

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		Analytics.getInstance().stop(getActivity());

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Once cancelled, AsyncTask does not call onPostExecute, so no callback touches the views
		// after pause; nulling the field lets the next reload start a fresh task instead of
		// treating the old one as still in flight.
		if (dashboardTask != null && dashboardTask.getStatus() != DashboardLoadTask.Status.FINISHED)
		{
			dashboardTask.cancel(true);
			dashboardTask = null;
		}

		if (convosTask != null && convosTask.getStatus() != LoadConvosTask.Status.FINISHED)
		{
			convosTask.cancel(true);
			convosTask = null;
		}

		if (deleteTask != null && deleteTask.getStatus() != DeleteConvoTask.Status.FINISHED)
		{
			deleteTask.cancel(true);
			deleteTask = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Log.d("DashboardFragment", "onRequestPermissionsResult");

		// Code 1 matches the request made in onStart; an empty grant array leaves the flag
		// unchanged.
		if (requestCode == 1 && grantResults.length > 0)
		{
			hasContactPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;

			Log.d("DashboardFragment", "contact permission change to " + String.valueOf(hasContactPermission));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		reload();

		SessionInfo info = ((DashboardActivity) getActivity()).getSessionInfo();

		if (info != null)
		{
			info.resume();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		hasContactPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

		Log.d("DashboardFragment", "contact permission = " + String.valueOf(hasContactPermission));

		if (!hasContactPermission)
		{
			// When a rationale is due, an indefinite snackbar waits for the user to act; otherwise
			// the permission is requested right away with code 1.
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS))
			{
				Snackbar.make(rootView, R.string.message_contact_access, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new ContactsPermissionListener(this)).show();
			}
			else
			{
				ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_CONTACTS}, 1);
			}
		}
	}

	public void reload()
	{
		Analytics.getInstance().logStep("Dashboard");

		// Reset before the lists are cleared so messages arriving during this load go to
		// pendingConvos.
		convosLoaded = false;

		// Messages buffered before this reload are discarded along with the list.
		pendingConvos.clear();
		convos.clear();

		progressDialog.setMessage(getActivity().getString(R.string.loading));
		progressDialog.show();
		contentLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		swipeList.closeOpenItems();

		String title;

		// Three cases: with no number a full dashboard load runs (false); a number the activity
		// already has loads only its conversations; an unknown number refreshes the dashboard
		// (true), which then starts the conversation load itself.
		if (selectedNumber == null)
		{
			// A non-null task field means a load is already in flight, so a repeated reload does
			// not start a duplicate.
			if (dashboardTask == null)
			{
				dashboardTask = new DashboardLoadTask();
				dashboardTask.execute(false);
			}

			title = getString(R.string.app_name);
		}
		else
		{
			if (((DashboardActivity) getActivity()).containsNumber(selectedNumber))
			{
				if (convosTask == null)
				{
					convosTask = new LoadConvosTask();
					convosTask.execute();
				}
			}
			else if (dashboardTask == null)
			{
				dashboardTask = new DashboardLoadTask();
				dashboardTask.execute(true);
			}

			title = AppUtils.formatPhoneNumber(selectedNumber);
		}

		getActivity().setTitle(title);
	}

	public void initViews()
	{
		contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLayout);
		lowCreditsLayout = (LinearLayout) rootView.findViewById(R.id.lowCreditsLayout);
		swipeList = (SwipeListView) rootView.findViewById(R.id.swipeList);
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyLayout);

		thirdButton = (Button) rootView.findViewById(R.id.thirdButton);

		firstButton = (Button) rootView.findViewById(R.id.firstButton);
		BuyWarningListener buyListener = new BuyWarningListener(this);
		firstButton.setOnClickListener(buyListener);

		secondButton = (Button) rootView.findViewById(R.id.secondButton);
		EarnWarningListener earnListener = new EarnWarningListener(this);
		secondButton.setOnClickListener(earnListener);

		NewMessageClickListener newListener = new NewMessageClickListener(this);
		thirdButton.setOnClickListener(newListener);

		SessionInfo info = ((DashboardActivity) getActivity()).getSessionInfo();
		ChatSessionManager sessionManager = ((DashboardActivity) getActivity()).getChatManager();

		IrrLayout layoutIrr = (IrrLayout) LayoutInflater.from(getActivity()).inflate(R.layout.convo_swipe_layout_irr, null, false);
		layoutIrr.setRuleEngine(info);
		layoutIrr.setOnUserActionListener(sessionManager);
		layoutIrr.setOnUserDecisionListener(sessionManager);

		swipeList.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		// Left offset is the display width minus swipe_padding; for example 1080 - 120 = 960.
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int padding = (int) getResources().getDimension(R.dimen.swipe_padding);
		swipeList.setOffsetLeft(width - padding);

		convoAdapter = new ConvoAdapter(getActivity(), convos, this);
		IrrAdapter irrAdapter = new IrrAdapter(convoAdapter, 1, layoutIrr, info);
		swipeList.setAdapter(irrAdapter);
		swipeList.setSwipeListViewListener(swipeListener);

		// Not cancelable by the user; it is closed by each task's onPostExecute and, if still
		// showing, in onDestroy.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
	}

	public void initLists()
	{
		convos = new ArrayList<>();
		pendingConvos = new ArrayList<>();
	}

	public void setSelectedNumber(String number)
	{
		selectedNumber = number;
	}

	public void openConversation(String number, String otherName)
	{
		Intent intent = new Intent(getActivity(), ConvosActivity.class);
		Bundle extras = new Bundle();
		// p is always the selected number; o and OtherName are added only when non-null, so
		// openConversation(null, null) sends just p.
		extras.putString("p", selectedNumber);

		if (number != null)
		{
			extras.putString("o", number);
		}

		if (otherName != null)
		{
			extras.putString("OtherName", otherName);
		}

		intent.putExtras(extras);
		// Started from the fragment so the result returns to this fragment's onActivityResult
		// under code 4099.
		this.startActivityForResult(intent, 4099);
		getActivity().overridePendingTransition(R.anim.sliding_left_house_activity_enter, R.anim.sliding_left_house_activity_exit);
	}

	public void handleIncomingMessage(Intent intent)
	{
		Bundle extras = intent.getExtras();
		String pNumber = extras.getString("p");
		String oNumber = extras.getString("o");
		String bodyText = extras.getString("text");

		// Messages for any number other than the one on screen are ignored; with no selection at
		// all, every message is ignored.
		if (TextUtils.isEmpty(selectedNumber) || !pNumber.equals(selectedNumber))
		{
			return;
		}

		String otherName = null;

		if (hasContactPermission)
		{
			otherName = ContactLookup.findName(oNumber);
		}

		// Falls back to the formatted number when permission is missing or the lookup gives null.
		if (otherName == null)
		{
			otherName = AppUtils.formatPhoneNumber(oNumber);
		}

		ConversationRequest convo = new ConversationRequest();
		convo.setOtherNumber(oNumber);
		convo.setOtherName(otherName);
		convo.setText(bodyText);
		convo.setIncoming(true);
		convo.setDate(new Date());

		// Messages that arrive before the list has loaded are applied once it has
		if (convosLoaded)
		{
			upsertConvo(convo);
		}
		else
		{
			pendingConvos.add(convo);
		}
	}

	/**
	 * Merges one message by other number: every entry with that number gets the new text and date,
	 * and if none matches the message is appended. Example: with rows for A and B, a message from
	 * B updates B's row, while one from C adds a third row.
	 */
	private void upsertConvo(ConversationRequest convo)
	{
		boolean found = false;

		for (ConversationRequest existingConvo: convos)
		{
			if (existingConvo.getOtherNumber().equals(convo.getOtherNumber()))
			{
				// Update existing convo
				existingConvo.setText(convo.getText());
				existingConvo.setDate(convo.getDate());
				found = true;
			}
		}

		if (!found)
		{
			convos.add(convo);
		}

		convoAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDeleteRequested(int position)
	{
		// The position is kept on the fragment because the Yes listener receives only the fragment
		// itself; No just closes the dialog.
		this.pendingDeletePosition = position;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.delete_conversation));
		builder.setMessage(getString(R.string.delete_convo_long));
		builder.setPositiveButton(android.R.string.yes, new ConfirmDialogListener(this));
		builder.setNegativeButton(android.R.string.no, null);
		builder.create().show();
	}

	/**
	 * Fetches the selected number's conversations; isCancelled is checked before and after the
	 * blocking send so a task cancelled in onPause returns early.
	 */
	private class LoadConvosTask extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(String... args)
		{
			String url = String.format("https://api.textline.example/convos/%s", selectedNumber);
			ApiRequest apiRequest = new ApiRequest(url);

			if (isCancelled())
			{
				return null;
			}

			try
			{
				apiRequest.send(HttpMethod.GET, getActivity());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}

			if (isCancelled())
			{
				return null;
			}

			return apiRequest.getResponse();
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			// Skips all view work when the host activity is finishing.
			if (getActivity().isFinishing())
			{
				return;
			}

			progressDialog.cancel();
			convosTask = null;

			// null covers both a thrown send and an early cancelled return; a non-ok status shows
			// the server's message instead.
			if (result == null)
			{
				Log.d("DashboardFragment", getString(R.string.failed_needs_network));
				Toast.makeText(getActivity(), getString(R.string.failed_needs_network), Toast.LENGTH_SHORT).show();

				return;
			}

			if (!result.optString("status").equals("ok"))
			{
				AppUtils.showApiMessage(getActivity(), result);

				return;
			}

			List<ConversationRequest> convoList = MessageParser.parse(result.optJSONArray("convos"), hasContactPermission);

			if (convoList != null)
			{
				for (ConversationRequest convo: convoList)
				{
					convos.add(convo);
				}
			}

			convoAdapter.notifyDataSetChanged();
			contentLayout.setVisibility(View.VISIBLE);

			// The flag is set before the buffer is replayed, so buffered messages merge into the
			// loaded list and later arrivals go straight to upsertConvo.
			convosLoaded = true;

			for (ConversationRequest tempConvo: pendingConvos)
			{
				upsertConvo(tempConvo);
			}

			pendingConvos.clear();

			// With no conversations at all, the conversation screen is opened with only p set.
			if (convos.isEmpty())
			{
				openConversation(null, null);
			}
		}
	}

	/**
	 * Deletes the conversation at the position given as the first argument. A missing argument,
	 * -1, or a position at or past the end of convos sets badPosition and returns null with no
	 * request; onPostExecute then skips the network-error toast. Example: with 3 conversations,
	 * position 3 is rejected and position 2 deletes the last one.
	 */
	class DeleteConvoTask extends AsyncTask<Integer, Void, JSONObject>
	{
		private int position = -1;
		private boolean badPosition = false;

		@Override
		protected JSONObject doInBackground(Integer... args)
		{
			if (args.length > 0)
			{
				position = args[0];
			}

			if (position == -1 || position >= convos.size())
			{
				badPosition = true;

				return null;
			}

			ConversationRequest convo = convos.get(position);
			String otherNumber = convo.getOtherNumber();

			String url = String.format("https://api.textline.example/convos/%s/%s/delete", selectedNumber, otherNumber);
			ApiRequest apiRequest = new ApiRequest(url);

			if (isCancelled())
			{
				return null;
			}

			try
			{
				apiRequest.send(HttpMethod.POST, getActivity());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}

			if (isCancelled())
			{
				return null;
			}

			return apiRequest.getResponse();
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (getActivity().isFinishing())
			{
				return;
			}

			progressDialog.cancel();
			deleteTask = null;

			if (result == null)
			{
				if (!badPosition)
				{
					Log.d("DashboardFragment", getString(R.string.failed_needs_network));
					Toast.makeText(getActivity(), getString(R.string.failed_needs_network), Toast.LENGTH_SHORT).show();
				}

				return;
			}

			if (result.optString("status").equals("ok"))
			{
				Analytics.getInstance().track("Delete conversation");
				// The row is removed only after the server answers ok.
				swipeList.dismiss(position);
			}
			else
			{
				AppUtils.showApiMessage(getActivity(), result);
			}
		}
	}

	class DashboardLoadTask extends AsyncTask<Boolean, Void, JSONObject>
	{
		final DashboardFragment fragment = DashboardFragment.this;
		// When set, only the number list is refreshed; the selected number is kept and its convos
		// load on their own
		private boolean refreshOnly;

		private DashboardLoadTask()
		{
		}

		@Override
		protected JSONObject doInBackground(Boolean... args)
		{
			// Exactly one flag is required; reload passes false when no number is selected and
			// true when the selected number is unknown to the activity.
			refreshOnly = args[0];
			ApiRequest apiRequest = new ApiRequest("https://api.textline.example/dashboard");

			try
			{
				apiRequest.send(HttpMethod.GET, getActivity());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}

			if (isCancelled())
			{
				return null;
			}

			return apiRequest.getResponse();
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (getActivity().isFinishing())
			{
				return;
			}

			progressDialog.cancel();
			dashboardTask = null;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The preference defaults to true, so expired numbers are hidden only after
			// show_expired is turned off in settings.
			Boolean hideExpired = !preferences.getBoolean("show_expired", true);

			Log.d("DashboardFragment", "onPostExecute: hideExpired: " + hideExpired);

			if (result == null)
			{
				Log.d("DashboardFragment", getString(R.string.failed_needs_network));
				Toast.makeText(getActivity(), getString(R.string.failed_needs_network), Toast.LENGTH_SHORT).show();

				return;
			}

			if (!result.optString("status").equals("ok"))
			{
				AppUtils.showApiMessage(getActivity(), result);

				return;
			}

			// optInt gives 0 when credits is missing, which then shows the low-credits banner.
			credits = result.optInt("credits");
			JSONArray numArray = result.optJSONArray("numbers");
			JSONArray jsonArray = result.optJSONArray("convos");
			JSONArray expiredArray = result.optJSONArray("expired");
			List<String> expired = new ArrayList<>();

			// An account with no numbers never reaches the list: without a past claim it opens
			// ClaimNumberActivity and finishes this activity, otherwise it calls showFragment with
			// 514.
			if (numArray.length() == 0)
			{
				if (!result.optBoolean("has_claimed", false))
				{
					Intent intent = new Intent(getActivity(), ClaimNumberActivity.class);
					DashboardFragment.this.startActivity(intent);
					DashboardFragment.this.getActivity().finish();
				}
				else
				{
					DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
					dashboardActivity.showFragment(514, true, null, 512);
				}

				return;
			}

			if (expiredArray != null)
			{
				for (int i = 0; i < expiredArray.length(); i++)
				{
					expired.add(expiredArray.optString(i));
				}
			}

			// Threshold example: 2 credits show the banner, 3 hide it.
			if (credits < 3)
			{
				lowCreditsLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				lowCreditsLayout.setVisibility(View.GONE);
			}

			if (!refreshOnly)
			{
				// A full load takes the selected number from the server's last used number.
				selectedNumber = result.optString("last_number");
				List<ConversationRequest> convoList = MessageParser.parse(jsonArray, hasContactPermission);

				if (convoList != null)
				{
					for (ConversationRequest convo: convoList)
					{
						convos.add(convo);
					}
				}

				convoAdapter.notifyDataSetChanged();

				getActivity().runOnUiThread(new ShowViewRunnable(this));

				String title = AppUtils.formatPhoneNumber(selectedNumber);

				if (title != null)
				{
					getActivity().runOnUiThread(new SetTitleRunnable(this, title));
				}
			}
			else if (convosTask == null)
			{
				// reload emptied the list, so the kept number's convos load on their own. That load
				// applies the buffered messages and shows the list.
				convosTask = new LoadConvosTask();
				convosTask.execute();
			}

			// Only a full load marks the list loaded and replays the buffer here; in refresh-only
			// mode LoadConvosTask does both.
			if (!refreshOnly)
			{
				convosLoaded = true;

				for (ConversationRequest tempConvo: pendingConvos)
				{
					upsertConvo(tempConvo);
				}

				pendingConvos.clear();

				if (convos.isEmpty())
				{
					emptyLayout.setVisibility(View.VISIBLE);
				}
			}

			// listPosition indexes the filtered list, not numArray, and stays -1 when the selected
			// number is hidden or absent. Example: numbers A, B, C with B expired and hidden and C
			// selected give the list A, C and position 1.
			int listPosition = -1;
			ArrayList<String> numbers = new ArrayList<>();

			if (numArray.length() > 0)
			{
				int numbersPosition = 0;

				for (int i = 0; i < numArray.length(); i++)
				{
					String number = numArray.optString(i);

					if (hideExpired && expired.contains(number))
					{
						Log.d("DashboardFragment", "onPostExecute: skipping expired number: " + number);

						continue;
					}

					if (selectedNumber.equalsIgnoreCase(number))
					{
						listPosition = numbersPosition;
					}

					numbers.add(number);
					numbersPosition++;
				}
			}

			((DashboardActivity)getActivity()).setNumbers(credits, numbers, listPosition);
		}
	}
}
