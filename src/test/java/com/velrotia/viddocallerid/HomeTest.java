/*
 * Launches ThemeAct and the default-video screen and checks what they start, save and show. The
 * tests cover access missing against access granted, a gallery pick from the media store against
 * one from another authority, a cancelled pick, and taps on grid items. The chooser result goes
 * back through receiveResult, and the saved choice is read from MyUtils.pref.
 */
package com.velrotia.viddocallerid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.GridView;

import com.velrotia.viddocallerid.AdapterFol.PreviewPage;
import com.velrotia.viddocallerid.Fragment.Default_videos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.velrotia.viddocallerid.Fakes.CLIP;
import static com.velrotia.viddocallerid.Fakes.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, the gallery pick and the default videos. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() {
        Fakes.install();
    }

    @Test
    public void launchShowsTheClipStartsTheServiceAndAsksForAccess() {
        // Removes the enabled-listener setting that install() wrote, so notification access reads
        // as missing.
        Settings.Secure.putString(Fakes.app().getContentResolver(), "enabled_notification_listeners", null);
        shadowOf(Fakes.app()).denyPermissions(Manifest.permission.CAMERA);
        // withoutOverlay makes the overlay check fail before setup runs onCreate.
        ThemeAct home = Fakes.withoutOverlay(ThemeAct.class).setup().get();

        GridView grid = home.findViewById(R.id.grid);
        assertEquals(1, grid.getCount());
        // The home grid holds one clip, the URI built from CLIP and this number.
        assertEquals(CLIP + 2131492864, grid.getItemAtPosition(0));
        ShadowActivity shadow = shadowOf(home);
        assertEquals(ServiceAllOn.class.getName(), started(shadow.getNextStartedService()));
        // The permission request made at launch carries six permissions.
        assertEquals(6, shadow.getLastRequestedPermission().requestedPermissions.length);
        List<String> opened = new ArrayList<>();
        // Drains every started activity, so the checks below do not depend on the order the
        // settings screens were opened in.
        for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
            opened.add(i.getAction());
        }
        assertTrue(opened.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertTrue(opened.contains(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        assertEquals("Need to Give Permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchWithAccessGrantedOpensNoSettings() {
        // install() granted everything and no overlay check is overridden, so there is no settings
        // screen, no permission request and no toast.
        ThemeAct home = Robolectric.buildActivity(ThemeAct.class).setup().get();

        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(shadowOf(home).getLastRequestedPermission());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void galleryPickIsSavedAndPreviewed() {
        ThemeAct home = Robolectric.buildActivity(ThemeAct.class).setup().get();
        home.findViewById(R.id.selvideo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(777, chooser.requestCode);
        assertEquals("video/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri picked = Uri.parse("content://media/external/video/media/7");
        // The media store answers with a "_data" path, and that path is both saved as "sel" and
        // sent to the preview.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("/sdcard/DCIM/7.mp4", MyUtils.pref.getString("sel", null));
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewPage.class.getName(), started(preview));
        assertEquals("/sdcard/DCIM/7.mp4", preview.getStringExtra("selvideo"));

        // Registers the same provider under "cloud", whose queries return "_display_name" but no
        // "_data".
        Robolectric.setupContentProvider(Fakes.class, "cloud");
        Uri cloud = Uri.parse("content://cloud/video/8");
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(cloud));
        // With no file path available, the preview gets the URI string itself.
        assertEquals(cloud.toString(), shadowOf(home).getNextStartedActivity().getStringExtra("selvideo"));
    }

    @Test
    public void cancelledGalleryPickChangesNothing() {
        ThemeAct home = Robolectric.buildActivity(ThemeAct.class).setup().get();
        home.findViewById(R.id.selvideo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();

        // A cancelled result writes nothing, and the only activity on record is the chooser
        // itself.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertFalse(MyUtils.pref.contains("sel"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void defaultVideosListFiveClipsAndPreviewTheTappedOne() {
        ThemeAct home = Robolectric.buildActivity(ThemeAct.class).setup().get();
        GridView homeGrid = home.findViewById(R.id.grid);
        // Tapping position 0 on the home grid opens the preview with that clip's URI.
        homeGrid.performItemClick(null, 0, 0);
        assertEquals(CLIP + 2131492864, shadowOf(home).getNextStartedActivity().getStringExtra("selvideo"));
        home.findViewById(R.id.choose).performClick();
        assertEquals(Default_videos.class.getName(), started(shadowOf(home).getNextStartedActivity()));

        Default_videos videos = Robolectric.buildActivity(Default_videos.class).setup().get();
        GridView grid = videos.findViewById(R.id.grid);
        // The default grid holds five clips, and the last one sits at position 4.
        assertEquals(5, grid.getCount());
        assertEquals(CLIP + 2131492868, grid.getItemAtPosition(4));
        // Tapping position 2 saves that clip as "sel" and also opens the preview with it.
        grid.performItemClick(null, 2, 2);
        assertEquals(CLIP + 2131492866, MyUtils.pref.getString("sel", null));
        Intent preview = shadowOf(videos).getNextStartedActivity();
        assertEquals(PreviewPage.class.getName(), started(preview));
        assertEquals(CLIP + 2131492866, preview.getStringExtra("selvideo"));
    }
}
