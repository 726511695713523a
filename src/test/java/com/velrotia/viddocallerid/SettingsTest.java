/*
 * Robolectric tests for the settings screen, the block list and the flash helpers. setUp installs
 * the Fakes test doubles and seeds three contacts, keyed "1" to "3", that the block-list tests
 * pick by id. blockWith drives the contact picker on a fresh BlockAct, returning each id as a
 * picker result, so the tests can check the stored preferences, the list rows and the toasts. Each
 * test reads the shared MyUtils.pref store to confirm that clicks were saved, not only redrawn.
 */
package com.velrotia.viddocallerid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotia.viddocallerid.Fragment.SettingPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.velrotia.viddocallerid.Fakes.started;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings toggles and the block list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        Fakes.install();
        // The numbers mix spaces, dashes and a leading country or trunk digit, so the stored forms
        // can be compared with the raw ones.
        Fakes.contacts.put("1", new String[]{"Asha", "+91 98765-43210"});
        Fakes.contacts.put("2", new String[]{"Ravi", "022 555 0100"});
        Fakes.contacts.put("3", new String[]{"Lee", "1 555 010 0123"});
    }

    BlockAct blockWith(String... ids) {
        BlockAct block = Robolectric.buildActivity(BlockAct.class).setup().get();
        block.findViewById(R.id.btncontact).performClick();
        // The click must have launched a picker for a result; its intent is reused for every
        // returned id.
        ShadowActivity.IntentForResult pick = shadowOf(block).getNextStartedActivityForResult();
        assertEquals(10, pick.requestCode);
        for (String id : ids) {
            // Each id is a separate result against the same request, so repeated ids model picking
            // one contact twice.
            shadowOf(block).receiveResult(pick.intent, Activity.RESULT_OK, Fakes.pick(id));
        }
        return block;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void togglesShowAndStoreTheirStateAndBackGoesHome() {
        ThemeAct home = Robolectric.buildActivity(ThemeAct.class).setup().get();
        home.findViewById(R.id.settg).performClick();
        // Both the settg and btnsettings views are expected to open SettinAct.
        assertEquals(SettinAct.class.getName(), started(shadowOf(home).getNextStartedActivity()));
        home.findViewById(R.id.btnsettings).performClick();
        assertEquals(SettinAct.class.getName(), started(shadowOf(home).getNextStartedActivity()));

        SettinAct settings = Robolectric.buildActivity(SettinAct.class).setup().get();
        // By default onoff shows as pressed and flash as unpressed.
        assertEquals(R.drawable.check_presed, Fakes.drawn(settings.findViewById(R.id.btnonoff)));
        assertEquals(R.drawable.check_unpresed, Fakes.drawn(settings.findViewById(R.id.btnflash)));
        settings.findViewById(R.id.btnonoff).performClick();
        settings.findViewById(R.id.btnflash).performClick();
        // Each default is the opposite of the expected value, so a key that was never written
        // makes the check fail.
        assertFalse(MyUtils.pref.getBoolean("onoff", true));
        assertTrue(MyUtils.pref.getBoolean("flash", false));
        assertEquals(R.drawable.check_unpresed, Fakes.drawn(settings.findViewById(R.id.btnonoff)));
        assertEquals(R.drawable.check_presed, Fakes.drawn(settings.findViewById(R.id.btnflash)));

        settings.onBackPressed();
        assertEquals(ThemeAct.class.getName(), started(shadowOf(settings).getNextStartedActivity()));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void blockListAddsNamesAndRemovesNumbers() {
        SettinAct settings = Robolectric.buildActivity(SettinAct.class).setup().get();
        settings.findViewById(R.id.btnblock).performClick();
        assertEquals(BlockAct.class.getName(), started(shadowOf(settings).getNextStartedActivity()));

        BlockAct block = blockWith("1", "2", "3");
        assertEquals(3, MyUtils.pref.getInt("csize", 0));
        // The assertions expect the last ten digits: "+91 98765-43210" gives 9876543210 and "1 555
        // 010 0123" gives 5550100123.
        assertEquals("9876543210", MyUtils.pref.getString("c0", null));
        assertEquals("5550100123", MyUtils.pref.getString("c2", null));
        ListView list = block.findViewById(R.id.list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("0225550100", text(row, R.id.settxt));
        assertEquals("Ravi", text(row, R.id.setName));

        // Deleting row 0 (Asha) should move Ravi's number up to c0 and drop csize from 3 to 2.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btndelete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work posted to the main looper by the dialog click before the preferences are
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, MyUtils.pref.getInt("csize", 0));
        assertEquals("0225550100", MyUtils.pref.getString("c0", null));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void torchGoesOutOnTheCameraThatLitIt() {
        SettinAct.flash(true);
        // The camera is read while lit, so the release check targets the instance that flash(true)
        // opened.
        Camera lit = SettinAct.camera;
        SettinAct.flash(false);
        assertTrue(shadowOf(lit).isReleased());
        SettingPage.flash(true);
        // SettingPage keeps its camera in a static field named cam, which is read by reflection.
        lit = ReflectionHelpers.getStaticField(SettingPage.class, "cam");
        SettingPage.flash(false);
        assertTrue(shadowOf(lit).isReleased());
    }

    @Test
    public void numberAlreadyBlockedIsRefused() {
        // The second pick of contact "1" must be rejected with a toast, leaving csize at 1.
        blockWith("1", "1");
        assertEquals(1, MyUtils.pref.getInt("csize", 0));
        assertEquals("Already In Block List...", ShadowToast.getTextOfLatestToast());
    }
}
