package com.velrotia.viddocallerid;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * Shared helpers. Constructing it points the static pref and editor at the app's preferences.
 */
public class MyUtils {
    public static SharedPreferences pref;
    public static SharedPreferences.Editor editor;

    public MyUtils(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();
    }

    /**
     * Sizes scale from a 1080x1920 design to the screen, multiplying before dividing.
     */
    public static RelativeLayout.LayoutParams getParams(int w, int h, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new RelativeLayout.LayoutParams(metrics.widthPixels * w / 1080, metrics.heightPixels * h / 1920);
    }

    public static void Toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The display name of the contact with this number, or the number itself when none matches.
     */
    public static String getContactName(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        String name = number;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }
}
