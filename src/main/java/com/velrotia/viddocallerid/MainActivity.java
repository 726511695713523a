/*
 * Main screen that starts ServiceAllOn, asks for overlay, notification-listener and runtime
 * permissions, and shows a two-page ViewPager (theme page, then settings page) under a TabLayout
 * with icon-only tabs. onCreate binds the views in init before afterpermission and the layout code
 * use them, then sizes the bottom tab bar and the top bar through MyUtils.getParams.
 * afterpermission builds MyUtils, copies its shared preferences and editor, and wires the pager;
 * setupTabIcons swaps pressed and unpressed icons as pages change. onResume repeats the
 * notification-listener and overlay checks each time the activity returns, and a denied runtime
 * permission closes the activity.
 */
package com.velrotia.viddocallerid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotia.viddocallerid.AdapterFol.ViewPagerAdapter;
import com.velrotia.viddocallerid.Fragment.FragmentTheme;
import com.velrotia.viddocallerid.Fragment.SettingPage;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {

    Context cn = this;
    ViewPager viewPager ;
    TabLayout tabLayout ;
    RelativeLayout laytab,laytop;

    TextView settitle;
    RelativeLayout.LayoutParams layoutParams;
    Fragment themeFragment,settingFragment;

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * The runtime permissions asked for together under request code 100;
     * onRequestPermissionsResult matches that code and walks the results in the order the system
     * returns them.
     */
    String[] permission = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // init has to come first, because afterpermission and the layout code below use viewPager,
        // tabLayout, laytab and laytop, which are null until init binds them.
        init();


        Intent i=new Intent(this,ServiceAllOn.class);
        startService(i);

        checkoverlay();

        // Runtime requests exist only from API 23.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {

            // A single missing permission is enough to request the whole array again.
            if(ContextCompat.checkSelfPermission(cn, Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(cn, Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED||
                    ContextCompat.checkSelfPermission(cn, Manifest.permission.MODIFY_AUDIO_SETTINGS)!=PackageManager.PERMISSION_GRANTED||
                    ContextCompat.checkSelfPermission(cn, Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED||
                    ContextCompat.checkSelfPermission(cn, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED||
                    ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(permission, 100);
            }
        }
        // requestPermissions returns at once without waiting for the user, so the pages are built
        // here whether or not the permissions have been granted yet.
        afterpermission();

        // getParams turns the width and height pair into RelativeLayout params for the bottom tab
        // bar, and ALIGN_PARENT_BOTTOM pins it to the bottom of its parent.
        layoutParams= MyUtils.getParams(1080,185,cn);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        laytab.setLayoutParams(layoutParams);

        // New params are made for the top bar, so the bottom rule added to the tab bar's params
        // does not carry over.
        layoutParams= MyUtils.getParams(1080,220,cn);
        laytop.setLayoutParams(layoutParams);
    }


    public void checkoverlay()
    {
        // Any failure of the check, including a reflection error, counts as not allowed and opens
        // the overlay settings screen.
        if(!canDrawOverlaysUsingReflection(cn)) {
            Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivity(myIntent);
        }
    }

    /**
     * Reads the overlay app op by calling AppOpsManager.checkOp through reflection with the
     * calling uid and this package name; it returns true only for MODE_ALLOWED, and false for any
     * other mode or any thrown exception.
     */
    public static boolean canDrawOverlaysUsingReflection(Context context) {

        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOpMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);

            // AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (int) checkOpMethod.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());

            // MODE_IGNORED, MODE_ERRORED and MODE_DEFAULT all give false here.
            return mode == AppOpsManager.MODE_ALLOWED;

        } catch (Exception ex) {
        }

        return false;

    }
    void afterpermission()
    {
        // Constructing MyUtils fills its static pref and editor, which are copied into this
        // activity's fields next.
        new MyUtils(cn);
        pref =MyUtils.pref;
        editor = MyUtils.editor;


        ViewPagerAdapter vp = new ViewPagerAdapter(getSupportFragmentManager());

        themeFragment = new FragmentTheme();
        settingFragment = new SettingPage();

        // Insertion order fixes the tab indices, 0 for the theme page and 1 for the settings page,
        // which the icon switch in setupTabIcons relies on; titles are empty because the tabs show
        // only custom icon views.
        vp.addFragment(themeFragment,"");
        vp.addFragment(settingFragment,"");

        viewPager.setAdapter(vp);
        // setupWithViewPager creates one tab per adapter page, so getTabAt(0) and getTabAt(1)
        // below return tabs only after this call.
        tabLayout.setupWithViewPager(viewPager);

        View
        view = getLayoutInflater().inflate(R.layout.tab_icons, null);
        ImageView tabIcon = view.findViewById(R.id.icon);
        // Tab 0 starts with the pressed icon and tab 1 with the unpressed one, to match
        // setCurrentItem(0) below; each icon gets its own 150 by 150 params centered in its
        // parent.
        layoutParams = MyUtils.getParams(150,150,cn);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tabIcon.setLayoutParams(layoutParams);
        tabIcon.setImageResource(R.drawable.theme_press);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.setCustomView(view);


        view = getLayoutInflater().inflate(R.layout.tab_icons, null);
        tabIcon = view.findViewById(R.id.icon);
        layoutParams = MyUtils.getParams(150,150,cn);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tabIcon.setLayoutParams(layoutParams);
        tabIcon.setImageResource(R.drawable.setting_unpress);
        TabLayout.Tab tab1 = tabLayout.getTabAt(1);
        tab1.setCustomView(view);
        setupTabIcons();
        viewPager.setCurrentItem(0);
        // With only two pages, a limit of 2 keeps both fragments attached while switching, so
        // neither page is rebuilt.
        viewPager.setOffscreenPageLimit(2);
    }

    private void setupTabIcons()
    {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {


                    // Each case resets both icons, so only the selected tab shows a pressed icon;
                    // an index other than 0 or 1 leaves the icons unchanged.
                    switch (i) {
                        case 0:
                        {
                            TabLayout.Tab tab0 = tabLayout.getTabAt(0);
                            ImageView tabIcon0 = tab0.getCustomView().findViewById(R.id.icon);
                            layoutParams = MyUtils.getParams(150, 150, cn);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            tabIcon0.setLayoutParams(layoutParams);
                            tabIcon0.setImageResource(R.drawable.theme_press);

                            TabLayout.Tab tab1 = tabLayout.getTabAt(1);
                            ImageView  tabIcon1 = tab1.getCustomView().findViewById(R.id.icon);
                            layoutParams = MyUtils.getParams(150, 150, cn);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            tabIcon1.setLayoutParams(layoutParams);
                            tabIcon1.setImageResource(R.drawable.setting_unpress);


                        }
                        break;
                        case 1:
                        {
                            TabLayout.Tab tab0 = tabLayout.getTabAt(0);
                            ImageView tabIcon0 = tab0.getCustomView().findViewById(R.id.icon);
                            layoutParams = MyUtils.getParams(150, 150, cn);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            tabIcon0.setLayoutParams(layoutParams);
                            tabIcon0.setImageResource(R.drawable.theme_unpress);


                            TabLayout.Tab tab1 = tabLayout.getTabAt(1);
                            ImageView   tabIcon1 = tab1.getCustomView().findViewById(R.id.icon);
                            layoutParams = MyUtils.getParams(150, 150, cn);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            tabIcon1.setLayoutParams(layoutParams);
                            tabIcon1.setImageResource(R.drawable.setting_press);


                        }

                        break;

                    }


            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }


     /**
      * The enabled_notification_listeners setting lists the enabled listener components; a
      * substring match on the package name counts as enabled, while a null value or any exception
      * leaves enbl false so the listener settings screen opens.
      */
     void getPermission()
    {
        String pkgName = getPackageName();
        boolean enbl =  false ;
        try {
             String flat = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
             enbl = flat != null && flat.contains(pkgName);

        }catch (Exception e){}
        if ( !enbl) {
            Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity(i);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        String pkgName = getPackageName();
        boolean enbl =  false ;
        try {
            // Same check as getPermission, repeated on every resume with a toast, so the user is
            // sent back to the listener settings each time until the package shows up in the list.
            String flat = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
            enbl = flat != null && flat.contains(pkgName);

        }catch (Exception e){}
        if ( !enbl) {
            MyUtils.Toast(cn,"Need to Give Permission");
            Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        // Also checked on every resume, so coming back from the overlay settings without granting
        // opens them again.
        checkoverlay();

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode==100)
        {
            // The first result that is not granted finishes the activity and ends the loop; an
            // empty results array leaves the activity open.
            for(int i=0;i<grantResults.length;i++)
            {
                Log.e("Pr",permissions[i]+"  "+grantResults[i]);
                if(grantResults[i]!=PackageManager.PERMISSION_GRANTED)
                {
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Must run after setContentView, since findViewById returns null until the layout is set.
     */
    void init()
    {

        viewPager = findViewById(R.id.viewpager);
        tabLayout  = findViewById(R.id.tablayout);

        settitle = findViewById(R.id.settitle);


        laytab= findViewById(R.id.laytab);
        laytop= findViewById(R.id.laytop);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is passed to themeFragment, whichever page started the request.
        themeFragment.onActivityResult(requestCode, resultCode, data);
    }
}
