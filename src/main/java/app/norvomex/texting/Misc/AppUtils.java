/*
 * Groups static UI helpers for alerts, keyboard hiding and pixel conversion with text helpers that
 * format phone numbers and parse UTC timestamps. Server replies go through showApiMessage, which
 * picks a plain alert or a logout alert. The logout alert parks its context in dialogContext for
 * LogoutClickListener to use when OK is tapped. The public conversation fields are shared state
 * that the messaging service reads to tell whether a conversation is on screen.
 */
package app.norvomex.texting.Misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;

import app.norvomex.texting.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AppUtils {
    /**
     * Set by showLogoutAlert and cast to Activity by the logout listener, so it must hold an
     * Activity.
     */
    static Context dialogContext;
    public static boolean conversationOpen;
    public static String activeConversationPhone;
    public static String activeConversationOther;

    private static Pattern partialPhonePattern = Pattern.compile("(\\d{3})(\\d+)");
    private static Pattern fullPhonePattern = Pattern.compile("(\\d{3})(\\d{3})(\\d+)");

    public static void showGenericError(final Activity activity) {
        final String message = activity.getString(R.string.general_error_message);
        showAlert(activity, message);
    }

    public static String stripNonDigits(String str) {
        return str.replaceAll("\\D", "");
    }

    public static void showApiMessage(Activity context, final JSONObject result) {
        final String message = result.optString("message");

        boolean logout;
        // The flag counts only when the key is present and true; an absent key means a plain
        // alert.
        if (result.has("logout")) {
            logout = result.optBoolean("logout");
        } else {
            logout = false;
        }

        if (!logout) {
            // optString yields an empty string for a missing message, so that case falls back to
            // the generic error text.
            showAlert(context, message != null && !message.equals("") ? message : context.getString(R.string.general_error_message));
        } else {
            showLogoutAlert(context, message);
        }
    }

    /**
     * Expects a non-null string. Only digits are kept, capped at ten: "555-123-4567 x89" becomes
     * "5551234567" and then "(555) 123-4567", while "12345" becomes "(123) 45". Three or fewer
     * digits match neither pattern and are returned bare, and seven digits give "(123) 456-7".
     */
    public static String formatPhoneNumber(final String phone) {
        if (phone.length() == 0)
            return "";

        String transformed = stripNonDigits(phone);
        if (transformed.length() > 10)
            transformed = transformed.substring(0, 10);

        if (transformed.length() < 7) {
            Matcher matcher = partialPhonePattern.matcher(transformed);
            if (matcher.find()) {
                transformed = String.format("(%s) %s", matcher.group(1), matcher.group(2));
            }
        } else {
            Matcher matcher = fullPhonePattern.matcher(transformed);
            if (matcher.find()) {
                transformed = String.format("(%s) %s-%s", matcher.group(1), matcher.group(2), matcher.group(3));
            }
        }

        return transformed;
    }

    public static void showLogoutAlert(Context context, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        dialogContext = context;

        builder.setTitle(context.getString(R.string.title_activity_welcome))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new LogoutClickListener());

        final Dialog alert = builder.create();
        alert.show();
    }

    public static void showAlert(final Activity activity, final String message) {
        // Skips the dialog once the activity is finishing, since its window may already be going
        // away.
        if (activity.isFinishing())
            return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.title_activity_welcome))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);

        final Dialog alert = builder.create();
        alert.show();
    }

    public static void hideKeyboard(final Activity activity) {
        final InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (inputManager.isAcceptingText() && activity.getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(activity
                            .getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static Date parseDate(String createdAtRaw) {
        Date dateCreated = null;

        if (createdAtRaw == null || createdAtRaw.isEmpty())
            return null;

        String timeStr = createdAtRaw.replace("T", " ");
        // After T becomes a space, the last five characters are cut off, so the input must carry
        // exactly five characters past the seconds field to fit yyyy-MM-dd HH:mm:ss. Unparsable
        // text yields null after the stack trace is printed.
        timeStr = timeStr.substring(0, timeStr.length() - 5);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            dateCreated = formatter.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateCreated;
    }

    public static int dpToPixels(int dp) {
        // Uses the system display density and truncates the result: 3 dp at density 1.5 is 4.5,
        // which is returned as 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
