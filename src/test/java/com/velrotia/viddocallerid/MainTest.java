/*
 * Exercises MainActivity's two tabs: their icons swap between pressed and unpressed as the pager
 * moves, and each fragment's buttons work. Activity results for the theme page go through the
 * activity. It also checks that Trans_Ac is translucent, adds one view and finishes during setup.
 */
package com.velrotia.viddocallerid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.velrotia.viddocallerid.AdapterFol.PreviewPage;
import com.velrotia.viddocallerid.Fragment.FragmentTheme;
import com.velrotia.viddocallerid.Fragment.SettingPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static com.velrotia.viddocallerid.Fakes.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabbed screen and the transparent activity. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Before
    public void setUp() {
        Fakes.install();
    }

    /**
     * Returns the resource id behind the icon in the given tab's custom view.
     */
    static int icon(TabLayout tabs, int tab) {
        return Fakes.drawn(tabs.getTabAt(tab).getCustomView().findViewById(R.id.icon));
    }

    @Test
    public void tabsSwapIconsAndThePagesWork() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertTrue(main.themeFragment instanceof FragmentTheme);
        assertTrue(main.settingFragment instanceof SettingPage);
        // The selected tab shows its pressed icon and the other tab shows its unpressed one.
        assertEquals(R.drawable.theme_press, icon(tabs, 0));
        assertEquals(R.drawable.setting_unpress, icon(tabs, 1));
        pager.setCurrentItem(1);
        // Idling the looper lets the page-change callbacks run before the icons are checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.theme_unpress, icon(tabs, 0));
        assertEquals(R.drawable.setting_press, icon(tabs, 1));
        // The on/off button in settings writes "onoff" as false.
        main.settingFragment.getView().findViewById(R.id.btnonoff).performClick();
        assertFalse(MyUtils.pref.getBoolean("onoff", true));
        pager.setCurrentItem(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.theme_press, icon(tabs, 0));
        assertEquals(R.drawable.setting_unpress, icon(tabs, 1));

        main.themeFragment.getView().findViewById(R.id.selvideo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser was started by the activity, so its result is delivered there and then
        // reaches the theme page's handling.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/9")));
        assertEquals("/sdcard/DCIM/9.mp4", MyUtils.pref.getString("sel", null));
        assertEquals(PreviewPage.class.getName(), started(shadowOf(main).getNextStartedActivity()));
        main.themeFragment.getView().findViewById(R.id.btnsettings).performClick();
        assertEquals(SettinAct.class.getName(), started(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void transparentActivityClosesAtOnce() {
        Trans_Ac trans = Robolectric.buildActivity(Trans_Ac.class).setup().get();
        assertTrue(trans.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        // The content root holds exactly one child view.
        assertEquals(1, ((ViewGroup) trans.findViewById(android.R.id.content)).getChildCount());
        // The activity is already finishing by the time setup ends.
        assertTrue(trans.isFinishing());
    }
}
