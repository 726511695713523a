/*
 * Runs the main theme screen. It starts ServiceAllOn, fills a grid with one bundled video, and
 * sizes the logo and the pick button from the screen size. A grid tap, the settings button and a
 * returned video pick all pass through canDrawOverlaysUsingReflection. When that check fails, the
 * system overlay-permission screen opens instead of the next screen. A video chosen with request
 * code 777 is turned into a path by getPath, committed under "sel" and previewed. pref and editor
 * come from MyUtils, which afterpermission sets up, and they must be set before any result
 * arrives.
 */
package com.velrotia.viddocallerid.Fragment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrotia.viddocallerid.AdapterFol.Adapter_Module_List;
import com.velrotia.viddocallerid.AdapterFol.PreviewPage;
import com.velrotia.viddocallerid.MyUtils;
import com.velrotia.viddocallerid.R;
import com.velrotia.viddocallerid.ServiceAllOn;
import com.velrotia.viddocallerid.SettinAct;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class FragmentTheme extends Fragment {
    Context cn = getActivity();
    ArrayList<String> almp4 = new ArrayList();

    ImageView selvideo, btnsettings;
    Adapter_Module_List adapter_module_list;
    GridView grid;

    ImageView logo;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.theme_lay, container, false);
        init(v);

        // Runs on every view creation; starting a service that is already running just delivers
        // another start request to it.
        Intent intent = new Intent(getActivity(),ServiceAllOn.class);
        getActivity().startService(intent);
        // Must follow init, because it binds the adapter to grid.
        afterpermission();

        // Scales a 800x912 design size from a 1080x1920 reference, so a 720x1280 screen gives
        // 533x608 pixels after integer division.
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 800 / 1080,getResources().getDisplayMetrics().heightPixels * 912 / 1920);
        logo.setLayoutParams(logoParams);


        // The same scaling for a 506x164 button: on 720x1280 it gives 337x109.
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 506 / 1080),(getResources().getDisplayMetrics().heightPixels * 164 / 1920));
        selvideo.setLayoutParams(buttonParams);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (canDrawOverlaysUsingReflection(getActivity())) {
                    Intent intement = new Intent(getActivity(), PreviewPage.class);
                    // almp4 holds only what addArray put in, so position i indexes that list.
                    intement.putExtra("selvideo", almp4.get(i));
                    startActivity(intement);
                } else {
                    checkoverlay();

                }

            }
        });

        selvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_PICK);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult under code 777.
                startActivityForResult(Intent.createChooser(intent,"Select Video"),777);
            }
        });

        btnsettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canDrawOverlaysUsingReflection(getActivity())) {
                    startActivity(new Intent(getActivity(), SettinAct.class));
                } else {
                    checkoverlay();

                }
            }
        });


        return v;
    }

    public void checkoverlay() {


        if (!canDrawOverlaysUsingReflection(getActivity())) {

            // This string is the action of the system screen where the user grants drawing over
            // other apps. Nothing waits for the outcome, so the user must repeat the tap after
            // granting.
            Intent myIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");

            startActivity(myIntent);


        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (777 == 777) {
                // Any RESULT_OK is treated as a video pick, and its data Uri is resolved into a
                // path.
                Uri selectedVideoUri = data.getData();
                // The value may be a file path or, when the provider has no DATA column, the Uri
                // text itself.
                String selectedVideoPath = getPath(selectedVideoUri);
                editor.putString("sel", selectedVideoPath);
                editor.commit();

                if (canDrawOverlaysUsingReflection(getActivity())) {
                    Intent intement = new Intent(getActivity(), PreviewPage.class);
                    intement.putExtra("selvideo", selectedVideoPath);
                    startActivity(intement);
                } else {
                    checkoverlay();

                }
            }
        }
    }

    /**
     * Checks the draw-over-apps app-op by calling AppOpsManager.checkOp(int, int, String) through
     * reflection with op 24, this process's calling uid and the package name. Only MODE_ALLOWED
     * counts as granted; any other mode returns false, and so does any exception from lookup or
     * invocation.
     */
    public static boolean canDrawOverlaysUsingReflection(Context context) {

        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOpMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);

            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (int) checkOpMethod.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());

            return AppOpsManager.MODE_ALLOWED == mode;

        } catch (Exception e) {

            return false;

        }
    }



    /**
     * Resolves a content Uri to a file path through the DATA column, reading only the first row.
     * Returns null when the query gives no cursor, and the Uri itself when it has no DATA column.
     */
    public String getPath(Uri uri) {
        // Images.Media.DATA names the shared MediaColumns DATA column, so the same projection
        // serves video Uris.
        String[] projection = {MediaStore.Images.Media.DATA};
        String result = null;
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            int column_index =
                    cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = column_index < 0 ? uri.toString() : cursor.getString(column_index);
            cursor.close();
        }
        return result;
    }
    /**
     * Clearing first keeps a single entry when the view is created again.
     */
    void addArray(){
        almp4.clear();
        almp4.add("android.resource://" + getActivity().getPackageName() + "/" + R.raw.video_caller);


    }
    void afterpermission(){

        // Sets up MyUtils for this activity before its static pref and editor are copied into this
        // fragment's fields.
        new MyUtils(getActivity());
        pref = MyUtils.pref;
        editor = MyUtils.editor;

        addArray();
        adapter_module_list = new Adapter_Module_List(getActivity(), R.layout.adapter_module_list, almp4);
        grid.setAdapter(adapter_module_list);
    }

    void init(View v){
        grid = v.findViewById(R.id.grid);
        btnsettings = v.findViewById(R.id.btnsettings);
        selvideo = v.findViewById(R.id.selvideo);
        logo = v.findViewById(R.id.logo);
    }
}
