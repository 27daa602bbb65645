/*
 * Checks MainActivity's navigation. The activity opens on the judge page with the board shown, and
 * each bottom navigation item brings up its fragment under tags page1 to page3 while hiding the
 * judge page. Each toolbar menu entry starts the expected activity or shows the expected dialog.
 * setUp and tearDown start and stop TestSupport's server around the test.
 */
package com.dorletec.gojuge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsOnJudgePageAndOpensEveryPageAndMenuEntry() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The judge page is looked up once and checked again after every switch below.
        Fragment judge = activity.getSupportFragmentManager().findFragmentByTag("page0");
        assertTrue(judge instanceof BossListFragment);
        assertTrue(judge.isVisible());
        View root = activity.getWindow().getDecorView();
        assertTrue(root.findViewById(R.id.goBoardview).isShown());
        TestSupport.screenshot(root, "main");

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // items, pages and the tag "page" + (i + 1) line up by index: nav_clock opens page1 with
        // TimerFragment, nav_bottle page2 with Card1Fragment, nav_boss page3 with BossFragment.
        int[] items = {R.id.nav_clock, R.id.nav_bottle, R.id.nav_boss};
        Class<?>[] pages = {TimerFragment.class, Card1Fragment.class, BossFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("page" + (i + 1));
            assertEquals(pages[i], page.getClass());
            assertTrue(page.isVisible());
            assertFalse(judge.isVisible());
        }

        shadowOf(activity).clickMenuItem(R.id.action_history);
        // getNextStartedActivity removes the intent from the shadow's queue, so each menu click is
        // checked before the next one.
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_terms);
        assertEquals(TermsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_add_boss);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BossDialog);
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingDialog);
    }
}
