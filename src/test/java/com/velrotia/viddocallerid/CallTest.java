/*
 * Drives the call flow from outside, the way the phone would. It puts the call state into the
 * telephony service and then sends the PHONE_STATE broadcast or calls the registered listener
 * directly. It checks the call screen service, the ringer, the volume, the torch and the key
 * events that reach a media session. The stored numbers, videos and switches are written through
 * MyUtils.editor, which is bound to the app's preferences in Fakes.install().
 */
package com.velrotia.viddocallerid;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static com.velrotia.viddocallerid.Fakes.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An incoming call shows the call screen, its buttons answer or end it, blocked numbers end. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Formatted with a country code, spaces and a dash, while the stored numbers hold only ten
     * digits, so matching has to work across that difference.
     */
    static final String CALLER = "+91 98765-43210";
    TelephonyManager telephony;

    @Before
    public void setUp() {
        Fakes.install();
        // Contact id "1" is Asha. The phone lookup in Fakes compares digits only: "919876543210"
        // ends with the looked-up digits, so this number resolves to her name.
        Fakes.contacts.put("1", new String[]{"Asha", CALLER});
        telephony = (TelephonyManager) Fakes.app().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The phone rings and Android sends PHONE_STATE, which reaches CallReceiver. */
    void ring() {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        // Telephony already reports ringing with CALLER before the broadcast goes out, so
        // CallReceiver can read the number.
        Fakes.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Runs the work the broadcast posted to the main looper before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    /** The call ends: Android tells the listener, with an empty number as it gives for idle. */
    void hangUp() {
        // Calls the listener that the receiver registered directly, in the same way Android
        // reports a call going idle.
        shadowOf(telephony).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
    }

    /** Asha's number has a video of its own; every other caller gets "sel". */
    void storeVideos() {
        // pcN holds a number and indN holds its video, with psize as the count; commit() is
        // synchronous, so the call flow reads these values at once.
        MyUtils.editor.putString("pc0", "9876543210").putString("ind0", "/sdcard/own.mp4").putInt("psize", 1)
                .putString("sel", "/sdcard/sel.mp4").commit();
    }

    @Test
    public void ringingShowsTheContactsOwnVideoUntilTheCallEnds() {
        storeVideos();
        AudioManager audio = Fakes.app().getSystemService(AudioManager.class);
        // A known volume of 4, so that the test can later check that the volume is put back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        ring();
        assertEquals(MyCallScreenService.class.getName(), started(shadowOf(Fakes.app()).getNextStartedService()));

        // Robolectric only records that a service was started, so the screen service is built and
        // created here by hand.
        ServiceController<MyCallScreenService> controller = Robolectric.buildService(MyCallScreenService.class).create();
        MyCallScreenService screen = controller.get();
        assertTrue(screen.view.isAttachedToWindow());
        assertEquals("Asha", screen.setName.getText().toString());
        assertEquals(CALLER, screen.setnumber.getText().toString());
        assertEquals("/sdcard/own.mp4", shadowOf(screen.videoView).getVideoPath());
        // Playback setup runs on prepare; that is where the ringer goes silent and the music
        // stream goes to its maximum.
        shadowOf(screen.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        hangUp();
        assertEquals(MyCallScreenService.class.getName(), started(shadowOf(Fakes.app()).getNextStoppedService()));
        // stopService is only recorded, so the test destroys the service itself; after that the
        // view is detached and the ringer and the volume of 4 are back.
        controller.destroy();
        assertFalse(screen.view.isAttachedToWindow());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void anotherCallerGetsTheSelectedVideoThroughServiceAllOn() {
        storeVideos();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // ServiceAllOn's onStartCommand runs the receiver logic itself, so the call screen starts
        // with no broadcast sent.
        Robolectric.buildService(ServiceAllOn.class).create().startCommand(0, 1);
        assertEquals(MyCallScreenService.class.getName(), started(shadowOf(Fakes.app()).getNextStartedService()));

        MyCallScreenService screen = Robolectric.buildService(MyCallScreenService.class).create().get();
        assertEquals(View.GONE, screen.setName.getVisibility());
        assertEquals("5550100", screen.setnumber.getText().toString());
        assertEquals("/sdcard/sel.mp4", shadowOf(screen.videoView).getVideoPath());
    }

    @Test
    public void switchedOffNothingHappens() {
        // With "onoff" false, a ringing call starts no service at all.
        MyUtils.editor.putBoolean("onoff", false).commit();
        ring();
        assertNull(shadowOf(Fakes.app()).getNextStartedService());
    }

    @Test
    public void broadcastsKeepOneListenerThatSwitchingOffRemoves() {
        ring();
        ring();
        // Reads the shadow's private registration map through reflection; after two broadcasts it
        // still holds one listener.
        Map<?, ?> listeners = ReflectionHelpers.getField(shadowOf(telephony), "phoneStateRegistrations");
        assertEquals(1, listeners.size());

        MyUtils.editor.putBoolean("onoff", false).commit();
        // Once "onoff" is false, the next broadcast unregisters the listener, and the same map
        // object turns out empty.
        ring();
        assertTrue(listeners.isEmpty());
    }

    @Test
    public void torchBlinksWhileRingingAndStopsAfter() {
        MyUtils.editor.putBoolean("flash", true).commit();
        ring();
        Camera torch = MyCallScreenService.cam;
        // The starting torch state is recorded, and each later check expects that state or its
        // opposite.
        boolean lit = MyCallScreenService.isLighOn;
        // Each 500 ms tick flips the torch, and the camera preview follows that flag.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!lit, MyCallScreenService.isLighOn);
        assertEquals(!lit, shadowOf(torch).isPreviewing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(lit, MyCallScreenService.isLighOn);
        assertEquals(lit, shadowOf(torch).isPreviewing());

        hangUp();
        // After the call ends, a further 1500 ms leaves the flag as it was and the camera
        // released.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(lit, MyCallScreenService.isLighOn);
        assertTrue(shadowOf(torch).isReleased());
    }

    @Test
    public void acceptAnswersThroughTelecomsSessionAndEndEndsTheCall() throws Exception {
        // A thread-safe list, because the key events arrive off the test thread while the loop
        // below waits for them.
        List<KeyEvent> keys = new CopyOnWriteArrayList<>();
        MediaSession session = new MediaSession(Fakes.app(), "telecom");
        MediaController telecom = new MediaController(Fakes.app(), session.getSessionToken());
        // Swaps the controller's binder for a proxy that records every media-button event instead
        // of sending it.
        ReflectionHelpers.setField(telecom, "mSessionBinder", ReflectionHelpers.createDelegatingProxy(ISessionController.class, new Object() {
            public boolean sendMediaButton(String caller, KeyEvent event) {
                keys.add(event);
                return true;
            }
        }));
        // The session carries the telecom package name, so the app's search through the active
        // sessions picks this controller.
        shadowOf(telecom).setPackageName("com.android.server.telecom");
        // Access to the sessions comes from ServiceDemo being enabled as a listener in
        // Fakes.install().
        shadowOf((MediaSessionManager) Fakes.app().getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(telecom);
        ring();
        MyCallScreenService screen = Robolectric.buildService(MyCallScreenService.class).create().get();

        screen.btncallaccept.performClick();
        // Polls at most 100 times with 20 ms between polls, about 2 s in all, until a key down and
        // a key up have both arrived.
        for (int i = 0; i < 100 && keys.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, keys.get(1).getKeyCode());

        ShadowLog.clear();
        screen.btncallend.performClick();
        // Pressing end leaves a log under "Err Call End", and the test takes that log as the sign
        // that the end path ran.
        assertFalse(ShadowLog.getLogsForTag("Err Call End").isEmpty());
    }

    @Test
    public void blockedNumberIsEndedAtOnce() {
        // cN and csize hold the blocked numbers; a ring from Asha's number gets ended straight
        // away.
        MyUtils.editor.putString("c0", "9876543210").putInt("csize", 1).commit();
        ShadowLog.clear();
        ring();
        assertFalse(ShadowLog.getLogsForTag("Err Call End").isEmpty());

        MyUtils.editor.putString("c1", "5550100123").putInt("csize", 2).commit();
        ShadowLog.clear();
        // Calls the listener directly with a formatted number whose digits match the stored
        // "5550100123".
        shadowOf(telephony).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "1 555 010 0123");
        assertFalse(ShadowLog.getLogsForTag("Err Call End").isEmpty());
    }
}
