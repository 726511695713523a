/*
 * Acts as a ContentProvider for the contacts and media store authorities and answers every query
 * from static data the tests fill in. query() picks its answer from the first path segment, or
 * from the authority for media and other URIs. install() must run before each test. It clears the
 * contact map and CallReceiver.pc, registers this provider, enables ServiceDemo and grants the
 * permissions. It then binds MyUtils' static preferences. The static helpers build pick intents
 * and read back the names of started components and the resources that drawables came from.
 */
package com.velrotia.viddocallerid;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;

import com.android.internal.app.IAppOpsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test data behind the system providers the app reads: contacts by id (a name and a number, or
 * no number), the phone lookup by number, and the media store's "_data" path of a picked video,
 * a column that any other authority, a cloud gallery, lacks.
 * install() also grants the permissions and notification-listener access, as a set-up phone has them.
 */
public class Fakes extends ContentProvider {
    /**
     * The prefix of the app's android.resource URIs; the tests add a number to the end of it.
     */
    static final String CLIP = "android.resource://com.velrotia.viddocallerid/";
    /**
     * Maps a contact id to {name, number}. A null number means the contact has no phone, and the
     * map is static, so install() clears it.
     */
    static final Map<String, String[]> contacts = new HashMap<>();
    static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void install() {
        Application app = app();
        contacts.clear();
        // CallReceiver.pc is static and would otherwise keep the value a previous test left in it.
        CallReceiver.pc = null;
        // The same class serves both authorities; query() tells them apart by path and authority.
        Robolectric.setupContentProvider(Fakes.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Fakes.class, MediaStore.AUTHORITY);
        // Lists ServiceDemo as an enabled notification listener, which is what lets the app read
        // media sessions.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + ServiceDemo.class.getName());
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Constructing MyUtils points MyUtils.pref and editor at this application's default
        // preferences, which the tests read and write.
        new MyUtils(app);
    }

    /** An activity about to start on a phone that has not given overlay access. */
    static <T extends Activity> ActivityController<T> withoutOverlay(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity);
        // Replaces the AppOpsManager's binder with a proxy, so every op check through this method
        // returns MODE_IGNORED and overlay access reads as not given.
        ReflectionHelpers.setField(controller.get().getSystemService(AppOpsManager.class), "mService",
                ReflectionHelpers.createDelegatingProxy(IAppOpsService.class, new Object() {
                    public int checkOperationForDevice(int op, int uid, String pkg, int device) {
                        return AppOpsManager.MODE_IGNORED;
                    }
                }));
        return controller;
    }

    static Intent pick(String id) {
        // Builds the result of a contact pick: the contacts URI with the id as its last segment,
        // which query() reads back.
        return new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
    }

    static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static int drawn(ImageView image) {
        // Returns the resource id the drawable was created from, which lets a test check which
        // icon is shown.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String kind = uri.getPathSegments().get(0);
        MatrixCursor cursor;
        if (kind.equals("contacts")) {
            cursor = new MatrixCursor(new String[]{"_id", "has_phone_number"});
            String id = uri.getLastPathSegment();
            // has_phone_number is "0" when the stored number is null and "1" otherwise.
            cursor.addRow(new Object[]{id, contacts.get(id)[1] == null ? "0" : "1"});
        } else if (kind.equals("data")) {
            cursor = new MatrixCursor(new String[]{"data1"});
            // Takes the id from args[0], or else from the digits of the selection; for example
            // "contact_id=3" gives "3".
            cursor.addRow(new Object[]{contacts.get(args != null ? args[0] : selection.replaceAll("\\D", ""))[1]});
        } else if (kind.equals("phone_lookup")) {
            cursor = new MatrixCursor(new String[]{"display_name"});
            for (String[] person : contacts.values()) {
                // Matches when the stored number's digits end with the looked-up digits, so "+91
                // 98765-43210" matches a lookup for 9876543210.
                if (person[1] != null && person[1].replaceAll("\\D", "").endsWith(uri.getLastPathSegment().replaceAll("\\D", ""))) {
                    cursor.addRow(new Object[]{person[0]});
                }
            }
        } else {
            // Only the media store authority offers a "_data" column; any other authority, such as
            // "cloud", offers "_display_name" only.
            cursor = new MatrixCursor(new String[]{uri.getAuthority().equals(MediaStore.AUTHORITY) ? "_data" : "_display_name"});
            // The path comes from the last segment, so .../video/media/7 gives
            // "/sdcard/DCIM/7.mp4".
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".mp4"});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true tells the system that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
