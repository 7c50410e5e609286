/*
 * Lets the user pick a country and an optional area code and buys a new phone number with them.
 * The two rows start SelCountryActivity and SelAreaCodeActivity for a result, and onActivityResult
 * copies the picked value into the country or areaCode field and its label. The purchase button
 * disables itself, shows a progress dialog and runs PurchaseNumberTask. On an ok status that task
 * adds the number to DashboardActivity, subtracts 10 credits there and selects the number. onStart
 * resets both fields to defaults unless the previous result came from a picker.
 */
package app.norvomex.texting.buy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.norvomex.texting.R;
import app.norvomex.texting.Activities.DashboardActivity;
import app.norvomex.texting.Activities.SelAreaCodeActivity;
import app.norvomex.texting.Activities.SelCountryActivity;
import app.norvomex.texting.Misc.AppUtils;

import shared.app.core.Analytics;
import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NewNumberFragment extends Fragment implements View.OnClickListener
{
	private View rootView = null;
	private RelativeLayout countryRow = null;
	private RelativeLayout areaCodeRow = null;
	private TextView countryText = null;
	private TextView areaCodeText = null;
	private TextView hintText = null;
	private Button purchaseButton = null;
	private ProgressDialog progressDialog = null;

	/**
	 * Sent with the purchase; onStart defaults them to United States and an empty area code.
	 */
	private String country = null;
	private String areaCode = null;

	private PurchaseNumberTask purchaseTask = null;

	/**
	 * Set by onActivityResult for either picker code, even when no data comes back, and consumed
	 * by the next onStart, which then keeps the current choice instead of resetting it.
	 */
	private boolean returnedFromPicker = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 4096:

			{
				returnedFromPicker = true;

				if (data == null)
				{
					break;
				}

				if (data.hasExtra("AreaCode"))
				{
					this.areaCode = data.getStringExtra("AreaCode");

					// An empty area code means none was chosen; the label then shows the none text
					// in hint color.
					if (this.areaCode.isEmpty())
					{
						areaCodeText.setText(getString(R.string.none));
						areaCodeText.setTextColor(getResources().getColor(R.color.hint_text));
					}
					else
					{
						areaCodeText.setText(this.areaCode);
						areaCodeText.setTextColor(Color.BLACK);
					}
				}

				break;
			}

			case 4097:

			{
				returnedFromPicker = true;

				if (data == null)
				{
					break;
				}

				if (data.hasExtra("Country"))
				{
					this.country = data.getStringExtra("Country");
					countryText.setText(this.country);
					countryText.setTextColor(Color.BLACK);
				}

				break;
			}

			default:

				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		DashboardActivity dashActivity = (DashboardActivity) getActivity();

		if (v == countryRow)
		{
			Intent intent = new Intent(dashActivity, SelCountryActivity.class);
			intent.putExtra("FromTag", "NewNumberFragment");
			startActivityForResult(intent, 4097);
			dashActivity.overridePendingTransition(R.anim.sliding_left_house_activity_enter, R.anim.sliding_left_house_activity_exit);
		}
		else if (v == areaCodeRow)
		{
			Intent intent = new Intent(dashActivity, SelAreaCodeActivity.class);
			intent.putExtra("FromTag", "NewNumberFragment");
			startActivityForResult(intent, 4096);
			dashActivity.overridePendingTransition(R.anim.sliding_left_house_activity_enter, R.anim.sliding_left_house_activity_exit);
		}
		else if (v == purchaseButton)
		{
			// Disabled so a second tap cannot start a parallel purchase; onPostExecute re-enables
			// it after network failure, an error status or success.
			purchaseButton.setEnabled(false);
			progressDialog.show();
			purchaseTask = new PurchaseNumberTask();
			purchaseTask.execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Analytics.getInstance().start(getActivity());
		rootView = inflater.inflate(R.layout.fragment_new_number, container, false);
		initViews();

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		Analytics.getInstance().stop(getActivity());

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Analytics.getInstance().track("View New Number");
		Analytics.getInstance().logStep("New Number");

		// Keep the picked values when coming back from a picker
		if (!returnedFromPicker)
		{
			country = "United States";
			areaCode = "";
			countryText.setText(country);
			countryText.setTextColor(Color.BLACK);
			areaCodeText.setText(getString(R.string.none));
			areaCodeText.setTextColor(getResources().getColor(R.color.hint_text));
		}
		else
		{
			returnedFromPicker = false;
		}

		// The hint text depends on whether the activity already holds any numbers.
		List<String> numbers = ((DashboardActivity)getActivity()).getPhoneNumbers();

		if (numbers.isEmpty())
		{
			hintText.setText(R.string.select_country_number);
		}
		else
		{
			hintText.setText(R.string.select_blocked_calls);
		}
	}

	public void initViews()
	{
		countryRow = (RelativeLayout) rootView.findViewById(R.id.countryRow);
		countryRow.setOnClickListener(this);

		areaCodeRow = (RelativeLayout) rootView.findViewById(R.id.areaCodeRow);
		areaCodeRow.setOnClickListener(this);

		purchaseButton = (Button) rootView.findViewById(R.id.purchaseButton);
		purchaseButton.setOnClickListener(this);

		countryText = (TextView) rootView.findViewById(R.id.countryText);
		areaCodeText = (TextView) rootView.findViewById(R.id.areaCodeText);
		hintText = (TextView) rootView.findViewById(R.id.hintText);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.purchasing));
	}

	private class PurchaseNumberTask extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(String... args)
		{
			ApiRequest apiRequest = new ApiRequest("https://api.textline.example/phone/new");
			apiRequest.addParam("country", country);

			// With the empty-string default from onStart, area_code is still sent, just empty.
			if (areaCode != null)
			{
				apiRequest.addParam("area_code", areaCode);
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

			return apiRequest.getResponse();
		}

		/**
		 * Runs instead of onPostExecute if the task is cancelled; it closes the dialog and shows a
		 * generic error.
		 */
		@Override
		protected void onCancelled()
		{
			progressDialog.cancel();

			purchaseTask = null;

			AppUtils.showGenericError(getActivity());
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			// Cleared before the finishing check so the field never keeps a completed task.
			purchaseTask = null;

			if (getActivity().isFinishing())
			{
				return;
			}

			if (result == null)
			{
				progressDialog.dismiss();
				Log.d("NewNumberFragment", getString(R.string.failed_needs_network));
				Toast.makeText(getActivity(), getString(R.string.failed_needs_network), Toast.LENGTH_LONG).show();
				purchaseButton.setEnabled(true);

				return;
			}

			if (result.optString("status").equals("ok"))
			{
				String phoneNumber = result.optString("number");
				HashMap<String, String> contents = new HashMap<>();
				contents.put("country", country);
				contents.put("area_code", areaCode);
				Analytics.getInstance().trackWithProperties("Purchase Number", contents);

				DashboardActivity dashActivity = (DashboardActivity) getActivity();
				dashActivity.addNumber(phoneNumber);
				// After success the activity gets the new number, a credit count lowered by 10 and
				// the new number as its selection.
				dashActivity.addCredits(-10);
				dashActivity.selectNumber(phoneNumber);

				progressDialog.dismiss();
			}
			else
			{
				progressDialog.dismiss();
				// show_buy only chooses the analytics reason: true is logged as not enough
				// credits, anything else as a common error; the user sees the server's own
				// message.
				boolean showBuy = result.optBoolean("show_buy");
				HashMap<String, String> contents = new HashMap<>();
				contents.put("failure reason", showBuy ? "not enough credits" : "common error");
				Analytics.getInstance().trackWithProperties("Error purchasing new number", contents);

				purchaseButton.setEnabled(true);

				AppUtils.showApiMessage(getActivity(), result);

				return;
			}

			purchaseButton.setEnabled(true);
		}
	}
}
