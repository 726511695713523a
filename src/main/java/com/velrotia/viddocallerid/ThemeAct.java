/*
 * Runs the home screen. It starts ServiceAllOn, asks for overlay, notification-listener and six
 * runtime permissions, and shows a grid holding the bundled video_caller video. Choosing a grid
 * item, or a video from the system picker, opens PreviewPage with that video as "selvideo"; a
 * picked video is also stored under "sel" straight away. Other buttons open SettinAct or
 * Default_videos, and the overlay-gated ones open the overlay settings instead when
 * canDrawOverlaysUsingReflection returns false. Preferences come from MyUtils' static pref and
 * editor, copied in afterpermission, which has to run before any handler writes through editor.
 */
package com.velrotia.viddocallerid;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotia.viddocallerid.AdapterFol.Adapter_Module_List;
import com.velrotia.viddocallerid.AdapterFol.PreviewPage;
import com.velrotia.viddocallerid.Fragment.Default_videos;

import java.lang.reflect.Method;
import java.util.ArrayList;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class ThemeAct extends Activity {
    Context cn = this;
    RelativeLayout btmlays;
    RelativeLayout.LayoutParams layoutParams;
    ImageView btnsettings, selvideo, Settng,logo,choose;
    Fragment f2, f3;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    GridView grid;
    /**
     * Video URIs behind the grid; only addArray fills it, with one entry, the raw video_caller
     * resource.
     */
    ArrayList<String> almp4 = new ArrayList<>();
    Adapter_Module_List adapter_module_list;
    TextView settitle;
    RelativeLayout laytop;
    /**
     * The same six permissions onCreate checks one by one; they are all requested together.
     */
    String[] permission = {CALL_PHONE, READ_PHONE_STATE, READ_CONTACTS, CAMERA,
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE};
    /**
     * Set to 1 just before the video picker opens and to 2 before Default_videos starts; this
     * class writes it but never reads it.
     */
    public static int flg;

    void addArray() {
        almp4.clear();
        almp4.add("android.resource://" + getPackageName() + "/" + R.raw.video_caller);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_lay);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        init();
        // Runs on every creation of this screen; starting a service that is already running calls
        // its onStartCommand again instead of making a second instance.
        Intent i = new Intent(this, ServiceAllOn.class);
        startService(i);
        checkoverlay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int callPhone = ContextCompat.checkSelfPermission(cn, CALL_PHONE);
            int phoneState = ContextCompat.checkSelfPermission(cn, READ_PHONE_STATE);
            int contacts = ContextCompat.checkSelfPermission(cn, READ_CONTACTS);
            int camera = ContextCompat.checkSelfPermission(cn, CAMERA);
            int readStorage = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);
            int writeStorage = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);


            // If any one of the six is missing, all six are requested together under code 100.
            if (callPhone != PackageManager.PERMISSION_GRANTED || phoneState != PackageManager.PERMISSION_GRANTED || camera != PackageManager.PERMISSION_GRANTED || contacts != PackageManager.PERMISSION_GRANTED || readStorage != PackageManager.PERMISSION_GRANTED || writeStorage != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permission, 100);
            }
        }
        // requestPermissions returns at once, so afterpermission runs before the user answers. A
        // denial arrives later in onRequestPermissionsResult, which closes the screen.
        afterpermission();
        layoutParams = MyUtils.getParams(1080, 185, cn);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btmlays.setLayoutParams(layoutParams);

        layoutParams = MyUtils.getParams(150, 150, cn);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        Settng.setLayoutParams(layoutParams);

        // Sizes are fractions of a 1080x1920 layout applied to the real screen. Multiplying first
        // keeps integer division useful: on 720x1280 the logo gets 720*800/1080 = 533 by
        // 1280*912/1920 = 608, while dividing first would give 800/1080 = 0.
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 800 / 1080, getResources().getDisplayMetrics().heightPixels * 912 / 1920);
        logo.setLayoutParams(logoParams);

        // Both buttons share this one params object; on 720x1280 each is 337 by 109 pixels.
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 506 / 1080, getResources().getDisplayMetrics().heightPixels * 164 / 1920);
        choose.setLayoutParams(buttonParams);
        selvideo.setLayoutParams(buttonParams);

        Settng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ThemeAct.this, SettinAct.class);
                startActivity(i);
            }
        });
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canDrawOverlaysUsingReflection(ThemeAct.this)) {
                    flg = 2;
                    Intent i = new Intent(ThemeAct.this, Default_videos.class);
                    startActivity(i);

                } else {
                    checkoverlay();
                }
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The grid adapter holds almp4 itself, so position indexes straight into it.
                if (canDrawOverlaysUsingReflection(ThemeAct.this)) {
                    Intent i = new Intent(ThemeAct.this, PreviewPage.class);
                    i.putExtra("selvideo", almp4.get(position));
                    startActivity(i);
                } else {
                    checkoverlay();
                }
            }
        });
        selvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flg = 1;
                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_PICK);
                // 777 is the request code here, but onActivityResult never checks it, so any
                // successful result is handled as a picked video.
                startActivityForResult(Intent.createChooser(intent, "Select Video"), 777);
            }
        });
        btnsettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canDrawOverlaysUsingReflection(ThemeAct.this)) {
                    startActivity(new Intent(ThemeAct.this, SettinAct.class));
                } else {
                    checkoverlay();
                }
            }
        });
    }

    public void checkoverlay() {
        // Only opens the settings screen. Permission is checked again later, for example in
        // onResume.
        if (!canDrawOverlaysUsingReflection(this)) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivity(myIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The constant is compared with itself, so every RESULT_OK result comes here.
            if (777 == 777) {
                Uri selectedVideoUri = data.getData();
                // The picked content URI is turned into a file path where the provider has one.
                // That path, or else the URI, is stored under "sel" and passed to the preview.
                String selectedVideoPath = getPath(selectedVideoUri);
                // When the provider gives no cursor, getPath returns null, and that null is stored
                // and passed on unchanged.
                editor.putString("sel", selectedVideoPath);
                editor.commit();

                if (canDrawOverlaysUsingReflection(ThemeAct.this)) {
                    Intent i = new Intent(ThemeAct.this, PreviewPage.class);
                    i.putExtra("selvideo", selectedVideoPath);
                    startActivity(i);
                } else {
                    checkoverlay();
                }

            }
        }
    }

    /**
     * Reads the app-op mode by reflection on checkOp(int, int, String). Only MODE_ALLOWED counts as
     * allowed; any other mode, or any exception from the lookup or invoke, returns false.
     */
    public static boolean canDrawOverlaysUsingReflection(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOpMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (int) checkOpMethod.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignored) {
            return false;
        }
    }

    void afterpermission() {
        // MyUtils is constructed before its static pref and editor are copied, and both are read
        // right after. Adapter_Block and PreviewPage also write through MyUtils.editor.
        new MyUtils(this);
        pref = MyUtils.pref;
        editor = MyUtils.editor;

        addArray();
        // The adapter is given almp4 itself, so addArray has to fill it before this line.
        adapter_module_list = new Adapter_Module_List(this, R.layout.adapter_module_list, almp4);
        grid.setAdapter(adapter_module_list);


    }

    void getPermission() {
        String pkg = this.getPackageName();
        boolean enabled = false;
        try {
            String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
            // The setting is one string listing the enabled listener components, and only a
            // substring match on the package name is tested. If the setting is absent, getString
            // returns null, and the exception that follows is caught, leaving enabled false.
            String flat = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
            enabled = flat.contains(pkg);
        } catch (Exception e) {
        }

        if (!enabled) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
    }

    /**
     * Repeats the listener check on every resume. Coming back from the settings screen without
     * granting access shows the toast and opens that screen again.
     */
    @Override
    protected void onResume() {
        super.onResume();


        String pkg = this.getPackageName();
        boolean enabled = false;
        try {
            String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
            String flat = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
            enabled = flat.contains(pkg);
        } catch (Exception e) {
        }


        if (!enabled) {
            MyUtils.Toast(cn, "Need to Give Permission");
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }

        // The overlay check also runs on each resume, after the listener check, so both may start
        // a settings screen one after the other.
        checkoverlay();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any single denial in the batch closes this screen. The loop logs each result up to and
        // including the first one denied.
        if (requestCode == 100) {
            for (int i = 0; i < grantResults.length; i++) {
                Log.e("Pr", permissions[i] + "  " + grantResults[i]);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the activities below this one in the task that share its
        // affinity.
        finishAffinity();
    }

    void init() {
        grid = findViewById(R.id.grid);
        btnsettings = findViewById(R.id.btnsettings);
        selvideo = findViewById(R.id.selvideo);
        logo=findViewById(R.id.logo);
        btmlays = findViewById(R.id.btmlays);
        Settng = findViewById(R.id.settg);
        choose = findViewById(R.id.choose);
    }

    /**
     * Only the first row is read. Returns null when the provider gives no cursor; a provider
     * without the column gives the URI itself, which the preview and call screen play as well.
     */
    public String getPath(Uri uri) {
        // resolve the file path through the "_data" column of the content provider
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = column_index < 0 ? uri.toString() : cursor.getString(column_index);
            cursor.close();
            return path;
        }
        return null;
    }
}
