/*
 * Looks up the contact display name for a phone number. init must run first: it keeps only the
 * application context, in a static field shared by every caller, and until then findName returns
 * null. findName checks the READ_CONTACTS permission, then queries the phone-lookup filter URI and
 * reads the first row's name, closing the cursor on every path.
 */
package app.norvomex.texting.Contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Finds the address book name of a phone number.
 */
public class ContactLookup {
    private static final String TAG = "ContactLookup";
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * Returns null when there is no matching contact or the contacts can't be read.
     */
    public static String findName(String number) {
        if (context == null || number == null || number.isEmpty()) {
            return null;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // The number is URI-encoded so that characters such as + or spaces stay inside one path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (SecurityException ex) {
            Log.w(TAG, "Contacts can't be read", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
