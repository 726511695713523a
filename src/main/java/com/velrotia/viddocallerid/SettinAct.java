/*
 * Settings screen with two toggles, stored as "onoff" and "flash" in the MyUtils preferences, and
 * a button that opens BlockAct. Row and button sizes are scaled from the display size. The toggles
 * read their stored values on create, then flip both the image and the stored value on each tap.
 * Back opens ThemeAct. The static flash method turns the camera torch on or off on its own, apart
 * from the toggles.
 */
package com.velrotia.viddocallerid;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettinAct extends Activity {

    RelativeLayout serv1,serv2;
    ImageView btnonoff,btnflash;
    TextView btnblock;
    boolean bon,bflash;

    RelativeLayout.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_page);

        init();

        // Integer arithmetic scales the row from the display size. A 1080 by 1920 screen gives
        // 1022 by 151. A 720 by 1280 screen gives 735840 / 1080 = 681 and 193280 / 1920 = 100,
        // truncated.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 1022 / 1080, getResources().getDisplayMetrics().heightPixels * 151 / 1920);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = 30;
        serv1.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 1022 / 1080, getResources().getDisplayMetrics().heightPixels * 151 / 1920);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = 30;
        serv2.setLayoutParams(lp);

        // One params object is shared by both buttons, so they get the same size and position
        // rules.
        layoutParams = MyUtils.getParams(110, 110, this);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = 30;
        btnonoff.setLayoutParams(layoutParams);
        btnflash.setLayoutParams(layoutParams);
        // Creating MyUtils here gives MyUtils.pref and MyUtils.editor their values before they are
        // read below.
        new MyUtils(this);
        bon = MyUtils.pref.getBoolean("onoff", true);
        bflash = MyUtils.pref.getBoolean("flash", false);
        int id = bflash ? R.drawable.check_presed : R.drawable.check_unpresed;
        btnflash.setImageResource(id);

        id = bon ? R.drawable.check_presed : R.drawable.check_unpresed;
        btnonoff.setImageResource(id);

        btnonoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The image shows the old value flipped. commit writes at once, so the listener
               // reads the new value on the next call-state change.
               if(bon) btnonoff.setImageResource(R.drawable.check_unpresed);
               else btnonoff.setImageResource(R.drawable.check_presed);
               bon = !bon;
                MyUtils.editor.putBoolean("onoff",bon);
                MyUtils.editor.commit();
            }
        });



        btnflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bflash) btnflash.setImageResource(R.drawable.check_unpresed);
                else btnflash.setImageResource(R.drawable.check_presed);
                bflash = !bflash;
                MyUtils.editor.putBoolean("flash",bflash);
                MyUtils.editor.commit();
            }
        });


        btnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettinAct.this, BlockAct.class));
            }
        });

    }

    /**
     * Holds the camera opened by flash(true) until flash(false) releases it.
     */
    static Camera camera;

    /**
     * Torch mode needs a running preview, so preview starts with the torch on and stops with it
     * off. The camera opened for on is kept, so off can release it.
     */
    public static void flash(Boolean isChecked){
        if (isChecked) {
            //flash light on
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
            camera.startPreview();
        } else {
            //flash light off
            if (camera == null)
                camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    void init() {
        serv1 = findViewById(R.id.serv1);
        serv2 = findViewById(R.id.serv2);
        btnonoff = findViewById(R.id.btnonoff);
        btnflash = findViewById(R.id.btnflash);
        btnblock = findViewById(R.id.btnblock);
    }

    /**
     * Always opens ThemeAct and finishes, so Back leads there rather than to whatever screen came
     * before.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent s = new Intent(this,ThemeAct.class);
        startActivity(s);
        finish();
    }
}
