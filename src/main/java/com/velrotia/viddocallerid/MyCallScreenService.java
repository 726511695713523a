/*
 * Shows a full-screen overlay that loops a video over the incoming-call screen, and it can also
 * answer or end the call. The nested PhoneStateChange listener reads its settings from
 * MyUtils.pref whenever the call state changes. When the on/off setting is true, it ends calls
 * from blocked numbers and stores the caller in the static phonenumber and Name fields. On ringing
 * it may start the torch blinking and then starts this service; on idle or off-hook it stops the
 * service. onCreate reads those static fields, picks a video for that contact, adds the overlay
 * window and starts playback. onDestroy removes the window and puts the audio settings back.
 */
package com.velrotia.viddocallerid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Started and stopped by PhoneStateChange through startService and stopService, and has no binding
 * clients. Each instance owns one overlay view from onCreate until onDestroy.
 */
public class MyCallScreenService extends Service {

    // Declaring views

    ImageView imgend, imgrec, imgprofile;
    TextView setnumber, setName;

    VideoView videoView;
    View btncallaccept, btncallend;
    Context context;

    public static int callEnded = 0;

    AudioManager audioManager;
    int previousVolume, previousRinger;

    /**
     * Static so the listener, which has no reference to the service instance, can pass the caller
     * to the onCreate that startService triggers. The listener therefore writes both fields before
     * it starts the service.
     */
    static String phonenumber = "", Name = "";

    View view;
    ImageView setgif;

    /**
     * Chosen in three steps: the bundled raw video_caller resource, then the "sel" preference,
     * then the "ind<index>" preference for a listed contact.
     */
    String path;
    String ext;

    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;

    int yz;

    /**
     * Numbers read from the preferences "pc0" to "pc<psize-1>". A number's position in this list
     * is the index of its "ind<index>" video, so the two key sets must use the same numbering.
     */
    ArrayList<String> alparcon = new ArrayList<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }

    WindowManager windowManager;

    @SuppressLint({"ClickableViewAccessibility", "WrongConstant"})
    @Override
    public void onCreate() {
        super.onCreate();
        context = MyCallScreenService.this;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes the root of its own window through
        // WindowManager.addView.
        view = layoutInflater.inflate(R.layout.my_call_screen, null);
        init(view);


        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        int LAYOUT_FLAG;
        // From Android O, apps can no longer use TYPE_PHONE for overlays and must use
        // TYPE_APPLICATION_OVERLAY. Both types need the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

        }

        // Fills the screen and shows over the lock screen, so the video also appears when a call
        // rings on a locked device.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.screenBrightness = 100.0F;
        // Sticky immersive mode hides the navigation bar; a swipe from the edge shows it only for
        // a short time.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        view.setSystemUiVisibility(uiOptions);

        // Every addView needs a matching removeView, which onDestroy makes; otherwise the window
        // would outlive the service.
        windowManager.addView(view, params);

        // A single params object is shared by imgend and imgrec, so both get the same size. A new
        // object is then made for imgprofile.
        RelativeLayout.LayoutParams lp = MyUtils.getParams(248, 248, context);
        imgend.setLayoutParams(lp);
        imgrec.setLayoutParams(lp);
        lp = MyUtils.getParams(262, 262, context);
        imgprofile.setLayoutParams(lp);

        // Has to run before the lookup at the indexOf call, which searches alparcon.
        getalparcon();

        new MyUtils(context);

        // Falls back to the bundled video when no "sel" value is stored.
        path = MyUtils.pref.getString("sel", "android.resource://" + getPackageName() + "/" + R.raw.video_caller);
        Log.e("Path", path);

        // Strip separators and keep the last ten digits of long numbers
        String spn = phonenumber.replaceAll("[-+.^:,() ]", "");
        // Worked example: "+1 (555) 123-4567" becomes "15551234567" (11 characters), and the last
        // ten give "5551234567". The same rule is used for the block list, so stored numbers must
        // be in this ten-digit form to match.
        if (spn.length() > 10)
            spn = spn.substring(spn.length() - 10, spn.length());

        // indexOf returns -1 for a caller who is not listed, and the global selection is kept. If
        // a number appears twice, the first index wins.
        int parindex = alparcon.indexOf(spn);
        if (parindex >= 0) {
            // If no "ind<index>" key exists, the path chosen so far is kept.
            path = MyUtils.pref.getString("ind" + parindex, path);
        }

        ext = "mp4";
        if (ext.equalsIgnoreCase("mp4")) {
            videoView.setVisibility(View.VISIBLE);
            setgif.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.GONE);
            setgif.setVisibility(View.VISIBLE);
            imgend.setVisibility(View.GONE);
            imgrec.setVisibility(View.GONE);
        }

        // Name equals the number, for example after the contact lookup failed and Name was set to
        // the number. The name line is then hidden so the number does not show twice.
        if (Name.equalsIgnoreCase(phonenumber)) {
            setName.setVisibility(View.GONE);
        }
        setName.setText(Name);
        setnumber.setText(phonenumber);

        btncallaccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptCall();
            }
        });

        btncallend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the call by reflection. Once the phone reports idle, the listener stops
                // this service, and that removes the overlay.
                disconnectCall();
            }
        });

        if (ext.equalsIgnoreCase("mp4")) {
            videoView.setVisibility(View.VISIBLE);
            setgif.setVisibility(View.GONE);
            // Moves imgend to the top of its parent's drawing order, so it draws over any sibling
            // such as the video.
            imgend.bringToFront();

            // setVideoPath parses the string as a URI, so the android.resource form of the default
            // and a plain file path both work.
            videoView.setVideoPath(path);
            Log.e("vdo path",path);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // previousVolume and previousRinger record the music volume and ringer mode
                    // before they change; onDestroy sets them back. The changes wait until the
                    // video is prepared and can start.
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    previousRinger = audioManager.getRingerMode();
                    // Silence the ringer. Without do-not-disturb access Android refuses, and the
                    // ringer keeps sounding.
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    } catch (SecurityException e) {
                    }
                    // The last argument, 0, sets the volume to its maximum without showing the
                    // volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    videoView.start();
                    // Looping means the video repeats until onDestroy removes the window.
                    mp.setLooping(true);
                    Log.e("VIDEO PREPARED","Video View Prepare.");
                }
            });
        }

    }

    /**
     * Rebuilds alparcon from the preferences. If "psize" is missing or 0 the list is empty, and
     * every caller gets the global video. A missing "pc<i>" adds an empty string, which keeps the
     * indexes aligned.
     */
    void getalparcon() {
        alparcon.clear();
        int psize = MyUtils.pref.getInt("psize", 0);
        for (int i = 0; i < psize; i++) {
            String pc = MyUtils.pref.getString("pc" + i, "");
            alparcon.add(pc);
        }
    }

    /**
     * Clears the field after release, so a second call finds null and does nothing.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Shared by the listener and Blink_Falsh. isLighOn tracks the torch state, blinking is the
     * signal to stop, and cam is the single open camera.
     */
    static boolean isLighOn = false;
    static boolean blinking = true;
    static Camera cam;

    /**
     * Toggles the torch every 500 ms. Each run flips the state and then calls this method again to
     * schedule the next toggle. The Handler binds to the calling thread's Looper, so the caller
     * needs one. The camera is opened once and released when blinking stops.
     */
    public static void Blink_Falsh() {

        // Only the first call opens the camera; each later call made from the scheduled run reuses
        // it.
        if (cam == null)
            cam = Camera.open();
        final Camera.Parameters finalP = cam.getParameters();

        // The run executes on this Handler's thread, so the call to Blink_Falsh inside it binds
        // the next Handler to the same Looper. Example: the torch goes on at 500 ms and off at
        // 1000 ms, a full cycle of one second.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // Once blinking is false, the next scheduled run releases the camera, which puts the
                // torch out, and the cycle stops.
                if (blinking) {
                    try {
                        if (isLighOn) {
                            finalP.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            cam.setParameters(finalP);
                            cam.stopPreview();
                            isLighOn = false;
                        } else {
                            finalP.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            cam.setParameters(finalP);
                            cam.startPreview();
                            isLighOn = true;
                        }
                        Blink_Falsh();
                    } catch (Exception e) {
                        // An exception skips the reschedule, so the cycle ends at this step.
                        e.toString();
                    }
                } else if (cam != null) {
                    cam.release();
                    cam = null;
                }
            }
        }, 500);

    }

    /**
     * Chooses by API level. From O, down and up events go to the telecom media session. On
     * Lollipop to N, only an up event is sent. Earlier versions broadcast headset-hook intents.
     * The first two paths run on a new thread, off the main thread.
     */
    private void acceptCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new Thread(new MediaKeyDownUpTask(this)).start();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                new Thread(new MediaKeyUpTask(this)).start();
            } else {

                // simulates a button action directly to the telephony service
                Intent headsetIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_HEADSETHOOK);
                headsetIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                // Ordered broadcasts reach only receivers that hold CALL_PRIVILEGED, one after
                // another. A down event is sent, then an up event, like a full press.
                sendOrderedBroadcast(headsetIntent, "android.permission.CALL_PRIVILEGED");

                // release
                headsetIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                headsetIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                sendOrderedBroadcast(headsetIntent, "android.permission.CALL_PRIVILEGED");
                Intent i = new Intent(getApplicationContext(), MyCallScreenService.class);
                // Only this branch stops the service itself. In the other branches the overlay
                // stays until the listener sees off-hook.
                stopService(i);
            }
        }

    }


    /**
     * Reaches the phone service's endCall by reflection: ServiceManagerNative.asInterface(null),
     * then getService("phone") for the binder, then the first public member class of ITelephony as
     * its Stub, then asInterface and endCall. Any failure is logged and the call goes on. It is
     * static so the listener can call it without a service instance.
     */
    public static void disconnectCall() {
        try {

            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";

            Class<?> telephonyClass = Class.forName(telephonyName);
            Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
            Class<?> serviceManagerClass = Class.forName(serviceManagerName);
            Class<?> serviceManagerNativeClass = Class.forName(serviceManagerNativeName);

            Method getService = serviceManagerClass.getMethod("getService", String.class);

            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

            Object binderArgument = null;
            Object serviceManagerObject = tempInterfaceMethod.invoke(null, binderArgument);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);

            Object telephonyObject = serviceMethod.invoke(null, retbinder);
            Method disconnectCallMethod = telephonyClass.getMethod("endCall");

            disconnectCallMethod.invoke(telephonyObject);

        } catch (Exception e) {

            e.printStackTrace();
            Log.e("Err Call End", "Exception object: " + e);
        }

    }


    /**
     * A second route to endCall, through TelephonyManager's private getITelephony. setAccessible
     * is needed because that method is not public.
     */
    private void rejectCall() {
        try {

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String telephonyManagerName = telephonyManager.getClass().getName();

            Class<?> telephonyClass = Class.forName(telephonyManagerName);
            Method getITelephonyMethod = telephonyClass.getDeclaredMethod("getITelephony");

            getITelephonyMethod.setAccessible(true);
            Object telephony = getITelephonyMethod.invoke(telephonyManager);
            Method endCallMethod = Class.forName(telephony.getClass().getName()).getDeclaredMethod("endCall");
            endCallMethod.invoke(telephony);

        } catch (Exception e) {
            e.printStackTrace();

            Log.e("Err Call End", "Exception object: " + e.toString());
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay that onCreate added, and sets back the volume and ringer that
        // onPrepared changed.
        if (view != null) {
            // view is set in onCreate before addView, so it is non-null here once onCreate has
            // finished.
            windowManager.removeView(view);
        }
        // audioManager stays null until onPrepared runs. If the video never prepared, nothing was
        // changed and nothing is restored.
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
            audioManager.setRingerMode(previousRinger);
        }
    }

    /**
     * Each id must exist in my_call_screen; a missing one leaves its field null, and onCreate then
     * fails when it uses it.
     */
    void init(View view) {
        btncallend = view.findViewById(R.id.btnendcall);
        setnumber = view.findViewById(R.id.setnumber);
        setName = view.findViewById(R.id.setName);

        btncallaccept = view.findViewById(R.id.btncallreceived);
        setgif = view.findViewById(R.id.setgif);
        imgrec = view.findViewById(R.id.imgrec);
        imgend = view.findViewById(R.id.imgend);
        imgprofile = view.findViewById(R.id.imgprofile);
        videoView = view.findViewById(R.id.videoView);
    }

    /**
     * Looks for the active media session owned by the telecom package and sends it a headset-hook
     * down and up, which answers a ringing call. getActiveSessions throws SecurityException unless
     * the named component is an enabled notification listener; that exception is logged and the
     * call is not answered.
     */
    class MediaKeyDownUpTask implements Runnable {
        final MyCallScreenService service;

        MediaKeyDownUpTask(MyCallScreenService service) {
            this.service = service;
        }

        @Override
        public void run() {
            try {
                MediaSessionManager sessionManager = (MediaSessionManager) service.getApplicationContext().getSystemService(MEDIA_SESSION_SERVICE);
                ComponentName componentName = new ComponentName(service.getApplicationContext(), ServiceDemo.class);

                for (MediaController controller : sessionManager.getActiveSessions(componentName)) {
                    if ("com.android.server.telecom".equals(controller.getPackageName())) {
                        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        // Stops after the first telecom session, so the press is sent only once.
                        return;
                    }
                }

            } catch (SecurityException e) {
                Log.e("ErrCallACc", e.toString());
            }
        }
    }

    /**
     * Same search as MediaKeyDownUpTask, but it sends only the up event.
     */
    class MediaKeyUpTask implements Runnable {
        final MyCallScreenService service;

        MediaKeyUpTask(MyCallScreenService service) {
            this.service = service;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            try {
                MediaSessionManager sessionManager = (MediaSessionManager) service.getApplicationContext().getSystemService(MEDIA_SESSION_SERVICE);
                ComponentName componentName = new ComponentName(service.getApplicationContext(), ServiceDemo.class);
                for (MediaController controller : sessionManager.getActiveSessions(componentName)) {
                    if ("com.android.server.telecom".equals(controller.getPackageName())) {
                        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        return;
                    }
                }

            } catch (SecurityException e) {
                Log.e("ErrCallACc", e.toString());
            }

        }
    }

// Phone state change listener

    public static class PhoneStateChange extends PhoneStateListener {
        Context context;
        /**
         * Copies of the TelephonyManager state values, compared with the state argument in
         * onCallStateChanged.
         */
        int CALLRECEIVE = TelephonyManager.CALL_STATE_RINGING;
        int CALLEND = TelephonyManager.CALL_STATE_IDLE;

        PhoneStateChange(Context ctx) {
            context = ctx;
        }

        int CALLPICK = TelephonyManager.CALL_STATE_OFFHOOK;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Built again on every state change from the keys "c0" to "c<csize-1>", so edits to
            // the block list take effect on the next call.
            ArrayList<String> alblock = new ArrayList<>();
            int size = MyUtils.pref.getInt("csize", 0);
            new MyUtils(context);
            // When "onoff" is not stored, it is true. When it is false, every state change is
            // ignored, including the stop on idle.
            boolean bon = MyUtils.pref.getBoolean("onoff", true);
            boolean bflash = MyUtils.pref.getBoolean("flash", false);
            if (bon) {
                for (int i = 0; i < size; i++) {
                    String num = MyUtils.pref.getString("c" + i, "");
                    alblock.add(num);
                }
                // Normalize the number format before matching the block list
                String cNumber = incomingNumber.replaceAll("[-+.^:,() ]", "");
                if (cNumber.length() > 10) {
                    cNumber = cNumber.substring(cNumber.length() - 10, cNumber.length());
                }

                // On ringing, a blocked call is ended, but the branch below still starts the
                // overlay service.
                if (alblock.contains(cNumber)) {
                    disconnectCall();
                }

                // Stored on every state change so the next onCreate shows this caller. If the
                // lookup throws, Name is the number, as for a caller with no contact.
                MyCallScreenService.phonenumber = incomingNumber;
                try {
                    MyCallScreenService.Name = MyUtils.getContactName(context, MyCallScreenService.phonenumber);
                } catch (Exception e) {
                    MyCallScreenService.Name = incomingNumber;
                }

                if (state == CALLRECEIVE) {
                    // Set true before Blink_Falsh so its first scheduled run toggles instead of
                    // releasing the camera.
                    blinking = true;
                    if (bflash)
                        Blink_Falsh();
                    // callEnded is 0 after ringing and 1 after idle; off-hook leaves it unchanged.
                    callEnded = 0;
                    Intent i = new Intent(context, MyCallScreenService.class);
                    context.startService(i);
                } else if (state == CALLEND) {
                    if (bflash)
                        blinking = false;
                    callEnded = 1;
                    Intent i = new Intent(context, MyCallScreenService.class);

                    // stopService leads to onDestroy, which removes the overlay and restores the
                    // audio.
                    context.stopService(i);
                } else if (state == CALLPICK) {
                    if (bflash)
                        blinking = false;
                    Intent i = new Intent(context, MyCallScreenService.class);
                    context.stopService(i);
                }
            }
        }
    }
}
