/*
 * Settings screen with two persisted toggles, "onoff" (default true) and "flash" (default false),
 * plus a text button that opens BlockAct. Each toggle keeps a boolean field, its checkbox image
 * and its stored value in step: a tap picks the image from the old value, flips the field and
 * commits it. The static flash(Boolean) method switches the camera torch through the static Camera
 * held in cam. The only caller shown is the method itself.
 */
package com.velrotia.viddocallerid.Fragment;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotia.viddocallerid.BlockAct;
import com.velrotia.viddocallerid.MyUtils;
import com.velrotia.viddocallerid.R;

public class SettingPage extends Fragment {
    ImageView btnonoff, btnflash;
    RelativeLayout.LayoutParams layoutParams;
    boolean bon, bflash;
    RelativeLayout serv1, serv2;
    TextView btnblock;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_page, container, false);
        init(v);

        // Row size comes from a 1022x151 design on a 1080x1920 reference, so 720x1280 gives
        // 681x100 pixels; the top margin of 30 is raw pixels.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 1022 / 1080),(getResources().getDisplayMetrics().heightPixels * 151 / 1920));
        rowParams.gravity = Gravity.CENTER_HORIZONTAL;
        rowParams.topMargin = 30;
        serv1.setLayoutParams(rowParams);

        // Each row gets its own params object, though both start with the same values.
        LinearLayout.LayoutParams rowParams2 = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 1022 / 1080),(getResources().getDisplayMetrics().heightPixels * 151 / 1920));
        rowParams2.gravity = Gravity.CENTER_HORIZONTAL;
        rowParams2.topMargin = 30;
        serv2.setLayoutParams(rowParams2);

        // One params object is shared by both toggle buttons, so any later change to it moves
        // both.
        layoutParams = MyUtils.getParams(110,110, getActivity());
        // Pins each button to the right edge of its row, centred vertically.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = 30;

        btnonoff.setLayoutParams(layoutParams);
        btnflash.setLayoutParams(layoutParams);

        new MyUtils(getActivity());
        // With nothing saved, the service switch shows on and the flash shows off.
        bon = MyUtils.pref.getBoolean("onoff",true);
        bflash = MyUtils.pref.getBoolean("flash",false);

        int flashid;
        if (bflash){
            flashid = R.drawable.check_presed;
        }else {
            flashid = R.drawable.check_unpresed;
        }
        btnflash.setImageResource(flashid);

        int id ;
        if (bon){
            id = R.drawable.check_presed;
        }else {
            id = R.drawable.check_unpresed;
        }
        btnonoff.setImageResource(id);

        btnonoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id ;
                // The image is chosen from the value before the flip, so it shows the new state
                // once bon is negated.
                if (bon){
                    id = R.drawable.check_unpresed;
                }else {
                    id = R.drawable.check_presed;
                }
                btnonoff.setImageResource(id);
                bon = !bon;
                // Committed on each tap, so the stored value always matches the image.
                MyUtils.editor.putBoolean("onoff",bon);
                MyUtils.editor.commit();
            }
        });
        btnflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id ;
                if (bflash){
                    id = R.drawable.check_unpresed;
                }else {
                    id = R.drawable.check_presed;
                }
                btnflash.setImageResource(id);
                bflash = !bflash;
                MyUtils.editor.putBoolean("flash",bflash);
                MyUtils.editor.commit();
            }
        });
        btnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BlockAct.class));
            }
        });
        return v;
    }

    /**
     * Non-null only between an on call and the next off call; shared by every caller because it is
     * static.
     */
    static Camera cam;

    /**
     * The on branch opens the Camera and leaves it open with preview running so the torch stays
     * lit. The off branch turns off, stops and releases that same instance, opening one only when
     * none is held. Camera.open() throws a RuntimeException if the camera is in use.
     */
    public static void flash(Boolean checked) {
        if (checked) {
            cam = Camera.open();
            Camera.Parameters para;
            para = cam.getParameters();
            para.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(para);
            cam.startPreview();
        } else {
            if (cam == null)
                cam = Camera.open();
            Camera.Parameters para;
            para = cam.getParameters();
            para.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(para);
            cam.stopPreview();
            cam.release();
            // Cleared after release so the next off call knows no camera is held.
            cam = null;
        }
    }

    /**
     * Every id must exist in setting_page, since onCreateView uses each view without a null check.
     */
    void init(View v){
        serv1 = v.findViewById(R.id.serv1);
        serv2 = v.findViewById(R.id.serv2);
        btnonoff = v.findViewById(R.id.btnonoff);
        btnflash = v.findViewById(R.id.btnflash);
        btnblock = v.findViewById(R.id.btnblock);
    }
}
