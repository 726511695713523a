/*
 * Opens PreviewPage with a clip in its "selvideo" extra and drives the surface callbacks, the
 * player, the apply button and the contact-pick result. The tests check the saved "sel", the
 * per-contact pcN/indN/psize slots, the ringer mode and whether the page finishes. setUp registers
 * the clip with ShadowMediaPlayer and captures the player the page creates.
 */
package com.velrotia.viddocallerid;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velrotia.viddocallerid.AdapterFol.PreviewPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static com.velrotia.viddocallerid.Fakes.CLIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preview plays the clip, applies it, or sets it for one contact. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    String clip = CLIP + 2131492865;
    MediaPlayer player;

    @Before
    public void setUp() {
        Fakes.install();
        // Registers the clip with a 2000 ms duration and no preparation delay, so the player can
        // load this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Fakes.app(), Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Keeps the MediaPlayer the page creates, so the test can check its state and trigger
        // prepare.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    PreviewPage open() {
        return Robolectric.buildActivity(PreviewPage.class, new Intent().putExtra("selvideo", clip)).setup().get();
    }

    ShadowActivity.IntentForResult pickContact(PreviewPage preview) {
        // The button for a single contact starts a pick for a result, and the test reads back what
        // was started.
        preview.findViewById(R.id.btnparticular).performClick();
        return shadowOf(preview).getNextStartedActivityForResult();
    }

    @Test
    public void playsTheClipLoopedAndApplyKeepsIt() {
        PreviewPage preview = open();
        SurfaceView surface = preview.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The holder does not report surface creation by itself, so the test calls each callback
        // to create the surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Once prepared, the clip loops and plays and the ringer goes silent; destroying the
        // surface sets the ringer back to normal.
        shadowOf(player).invokePreparedListener();
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
        AudioManager audio = preview.getSystemService(AudioManager.class);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        preview.findViewById(R.id.btnapply).performClick();
        // Apply saves the clip as "sel" and closes the page.
        assertEquals(clip, MyUtils.pref.getString("sel", null));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void setsTheClipForPickedContactsKeepingEachNumbersSlot() {
        // Asha's digits already hold slot 0, with "old" as its video.
        MyUtils.editor.putString("pc0", "9876543210").putString("ind0", "old").putInt("psize", 1).commit();
        Fakes.contacts.put("1", new String[]{"Asha", "+91 98765-43210"});
        Fakes.contacts.put("2", new String[]{"Ravi", "555 0100"});
        Fakes.contacts.put("3", new String[]{"Lee", "1 555 010 0123"});
        PreviewPage preview = open();
        ShadowActivity.IntentForResult pick = pickContact(preview);
        assertEquals(10, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, Fakes.pick("1"));
        // Picking Asha writes the clip into her existing slot 0, and psize stays at 1.
        assertEquals(clip, MyUtils.pref.getString("ind0", null));
        assertEquals(1, MyUtils.pref.getInt("psize", 0));
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, Fakes.pick("2"));
        // Ravi is new, so "555 0100" is stored as "5550100" in slot 1.
        assertEquals("5550100", MyUtils.pref.getString("pc1", null));
        assertEquals(clip, MyUtils.pref.getString("ind1", null));
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, Fakes.pick("3"));
        // "1 555 010 0123" is stored as the ten digits "5550100123" in slot 2, which brings psize
        // to 3.
        assertEquals("5550100123", MyUtils.pref.getString("pc2", null));
        assertEquals(3, MyUtils.pref.getInt("psize", 0));
        // "sel" ends up as the URI built from CLIP and this number.
        assertEquals(CLIP + 2131492864, MyUtils.pref.getString("sel", null));
        assertEquals("Set For Individual Contact...", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void contactWithoutNumberStoresNothing() {
        // A contact with no number gets has_phone_number "0" from the provider, so nothing is
        // stored and the page stays open.
        Fakes.contacts.put("3", new String[]{"Nobody", null});
        PreviewPage preview = open();
        ShadowActivity.IntentForResult pick = pickContact(preview);

        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, Fakes.pick("3"));
        assertFalse(MyUtils.pref.contains("psize"));
        assertFalse(MyUtils.pref.contains("sel"));
        assertFalse(preview.isFinishing());
    }
}
