/*
 * Builds the settings screen from its XML resource and handles two link entries. show_expired is
 * made persistent so its value is stored in the default shared preferences, where the dashboard
 * reads it to hide expired numbers. Clicking terms or privacy opens a browser view and reports the
 * click as handled.
 */
package app.norvomex.texting.buy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.norvomex.texting.R;

public class SettingsFragment extends PreferenceFragmentCompat
{
	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey)
	{
		setPreferencesFromResource(R.xml.fragment_settings, rootKey);

		Preference showExpired = getPreferenceScreen().findPreference("show_expired");
		showExpired.setPersistent(true);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference pref)
	{
		if (pref.getKey().equals("terms"))
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.textline.example/terms.html")));

			return true;
		}

		if (pref.getKey().equals("privacy"))
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID")));

			return true;
		}

		// Any other key returns false so the default preference handling applies.
		return false;
	}
}
