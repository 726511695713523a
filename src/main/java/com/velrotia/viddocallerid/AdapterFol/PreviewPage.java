/*
 * Plays a chosen video on a surface view and lets the user set it either as the video in "sel" or
 * as the video for one picked contact. The path arrives in the "selvideo" extra. "Apply" stores it
 * under "sel"; the contact button picks a contact, shortens its first phone number and records the
 * video under the index-matched keys "pc"+i and "ind"+i, with the count in "psize". The player
 * lives only while the surface does: surfaceCreated makes it, and surfaceDestroyed releases it and
 * puts the ringer mode back.
 */
package com.velrotia.viddocallerid.AdapterFol;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotia.viddocallerid.MyUtils;
import com.velrotia.viddocallerid.R;

import java.io.IOException;
import java.util.ArrayList;

public class PreviewPage extends AppCompatActivity {
    Context cn = this;
    MediaPlayer mp;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;
    TextView btnapply, btnparticular;
    ImageView setgif;
    ImageView imgcenter, imgend, imgrec;
    RelativeLayout laybottom;
    RelativeLayout.LayoutParams layoutParams;
    String path, ext;
    AudioManager am;
    /**
     * Ringer mode read just before silencing, so that surfaceDestroyed can restore it.
     */
    int ringer;
    /**
     * Numbers that already have their own video, in stored order, so an index here is also the i
     * of their "pc"+i and "ind"+i keys.
     */
    ArrayList<String> alparcon = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_page);
        init();
        // Must run before any contact is picked, because onActivityResult uses indexes in alparcon
        // to choose between overwriting and appending.
        getalparcon();
        ImageView profile = findViewById(R.id.imgprofile);
        layoutParams = MyUtils.getParams(475, 478, cn);
        profile.setLayoutParams(layoutParams);

        layoutParams = MyUtils.getParams(1080, 180, cn);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        laybottom.setLayoutParams(layoutParams);

        layoutParams = MyUtils.getParams(15, 95, cn);
        imgcenter.setLayoutParams(layoutParams);


        btnapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the path is stored. Finishing tears the surface down, which releases the
                // player and restores the ringer.
                MyUtils.editor.putString("sel", path);
                MyUtils.editor.commit();
                finish();
            }
        });
        btnparticular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 10);
            }
        });
        // With ext fixed to "mp4", the surface is shown and setgif hidden.
        path = getIntent().getStringExtra("selvideo");
        ext = "mp4";
        if (ext.equalsIgnoreCase("mp4")) {
            mSurfaceView.setVisibility(View.VISIBLE);
            setgif.setVisibility(View.GONE);
            // Player setup waits for the surface, because setDisplay needs a holder whose surface
            // exists.
            mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDisplay(mSurfaceHolder);
                    am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Switches the device ringer to silent while the surface lives;
                    // surfaceDestroyed sets it back. Without do-not-disturb access Android
                    // refuses, and the ringer stays as it is.
                    ringer = am.getRingerMode();
                    try {
                        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    } catch (SecurityException e) {
                    }
                    try {
                        mMediaPlayer.setDataSource(cn, Uri.parse(path));
                        mMediaPlayer.setLooping(true);
                        // prepare() runs synchronously on this thread. An unreadable source throws
                        // IOException, which is only printed, and the player is left for
                        // surfaceDestroyed to release.
                        mMediaPlayer.prepare();
                        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mMediaPlayer.start();
                            }
                        });
                        mMediaPlayer.setVolume(10, 10);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Releases the player first, then restores the ringer mode saved in
                    // surfaceCreated; am is also set there, so this relies on surfaceCreated
                    // having run.
                    releaseMediaPlayer();
                    am.setRingerMode(ringer);

                }
            });
        } else {
            mSurfaceView.setVisibility(View.GONE);
            setgif.setVisibility(View.VISIBLE);
        }
    }

    private void releaseMediaPlayer() {
        // The null check and the reset to null make a repeated call do nothing.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10 is the contact picker's request code. A cancelled pick does nothing and leaves the
        // preview open.
        if (requestCode == 10 && resultCode == RESULT_OK) {

            if (data != null) {
                Uri contactData = data.getData();
                // managedQuery leaves the cursor to the activity to manage, which is why it is not
                // closed here.
                Cursor c = managedQuery(contactData, null,
                        null, null, null);
                if (c.moveToFirst()) {

                    String id = c.getString(c
                            .getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    String hasPhone = c
                            .getString(c
                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // Only contacts flagged with a phone number go on; others are ignored without
                    // any message.
                    if (hasPhone.equalsIgnoreCase("1")) {
                        // The contact id is joined straight into the selection. Only the first
                        // row, and so the first number, is used.
                        Cursor phones = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + " = " + id, null, null);
                        phones.moveToFirst();
                        String cNumber = phones.getString(phones.getColumnIndex("data1"));
                        phones.close();
                        // Strips separators, then keeps the last ten characters of anything
                        // longer. "+44 (20) 1234-5678" becomes "442012345678", then
                        // "2012345678".
                        cNumber = cNumber.replaceAll("[-+.^:,() ]", "");
                        if (cNumber.length() > 10) {
                            cNumber = cNumber.substring(cNumber.length() - 10, (cNumber.length()));
                        }

                        // A number already listed keeps its index, and only its video is replaced.
                        // A new number is appended at psize: with psize 2 it writes "ind2" and
                        // "pc2", and psize becomes 3.
                        int alreadypos = alparcon.indexOf(cNumber);
                        if (alreadypos >= 0) {
                            MyUtils.editor.putString("ind" + alreadypos, path);
                        } else {
                            int psize = MyUtils.pref.getInt("psize", 0);
                            MyUtils.editor.putString("ind" + psize, path);
                            MyUtils.editor.putString("pc" + psize, cNumber);

                            alparcon.add(cNumber);
                            MyUtils.editor.putInt("psize", alparcon.size());

                        }
                        // After a per-contact choice, "sel" is set to the bundled video_caller
                        // resource rather than to this preview's path.
                        String cmn = "android.resource://" + getPackageName() + "/" + R.raw.video_caller;

                        MyUtils.editor.putString("sel", cmn);
                        MyUtils.editor.commit();
                        finish();
                        // finish() only schedules the close, so the toast still shows after it.
                        MyUtils.Toast(cn, "Set For Individual Contact...");

                    }
                }
            }
        }
    }

    void init() {
        mSurfaceView = findViewById(R.id.surface_view);
        mSurfaceHolder = mSurfaceView.getHolder();
        btnapply = findViewById(R.id.btnapply);
        btnparticular = findViewById(R.id.btnparticular);
        setgif = findViewById(R.id.setgif);
        imgcenter = findViewById(R.id.imgcenter);
        laybottom = findViewById(R.id.laybottom);
        imgrec = findViewById(R.id.imgrec);
        imgend = findViewById(R.id.imgend);
    }

    void getalparcon() {
        // Cleared first so a repeat call adds no duplicates. A missing "pc" key reads as an empty
        // string, which keeps the indexes aligned.
        alparcon.clear();
        int psize = MyUtils.pref.getInt("psize", 0);
        for (int i = 0; i < psize; i++) {
            String parcontact = MyUtils.pref.getString("pc" + i, "");
            alparcon.add(parcontact);
        }
    }
}
