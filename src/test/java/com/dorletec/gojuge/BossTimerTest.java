/*
 * Drives the boss page through MainActivity's options menu. Helper methods open a dialog, fill it,
 * press its buttons and idle the main looper so posted work runs before the next check. Rows are
 * read from the countdown list by position, and settings go through UserData keys such as "type",
 * "minute", "ishalf" and "paixu". Each test builds a new activity with openBossPage and moves
 * countdowns forward only by idling the paused looper.
 */
package com.dorletec.gojuge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The boss page: adding bosses, both lists, countdown alerts, settings, the floating window. The
 * app's own package is instrumented so its System.currentTimeMillis() follows the paused looper
 * clock (otherwise it reads the real wall clock and idleFor cannot move the countdowns).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorletec.gojuge")
public class BossTimerTest {
    /**
     * Set by openBossPage; every helper that reads views needs that call first.
     */
    private MainActivity activity;

    private void openBossPage() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_boss);
    }

    /**
     * Advances the paused main-looper clock and runs each task that falls due; idle(0) runs only
     * what is already due.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The idle lets the dialog show before getLatestDialog reads it, so the result is the dialog
     * this item opened.
     */
    private Dialog menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(0);
    }

    /** Menu 添加BOSS, fills the fields that are given, presses 确定; returns the dialog. */
    private Dialog addBoss(String map, String name, String interval, boolean seconds) {
        // Null fields are left blank so the validation cases can omit them; the unit radio button
        // is pressed before 确定.
        Dialog dialog = menu(R.id.action_add_boss);
        String[] values = {map, name, interval};
        int[] ids = {R.id.et_map, R.id.et_boss, R.id.et_time};
        for (int i = 0; i < 3; i++) {
            if (values[i] != null) {
                ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
            }
        }
        click(dialog, seconds ? R.id.rbsecond : R.id.rbminute);
        click(dialog, R.id.btn_connect);
        return dialog;
    }

    /**
     * Only clicks the given radio buttons; the caller presses btn_connect to apply them, and
     * settings() with no arguments just opens the dialog to read its state.
     */
    private Dialog settings(int... choices) {
        Dialog dialog = menu(R.id.action_setting);
        for (int id : choices) {
            click(dialog, id);
        }
        return dialog;
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    /**
     * getChildAt counts laid-out child views, which match adapter positions here because the list
     * holds only a few rows.
     */
    private <T extends View> T row(int index, int id) {
        return list(R.id.lv_countdown).getChildAt(index).findViewById(id);
    }

    private String countdown(int index, int id) {
        return ((TextView) row(index, id)).getText().toString();
    }

    @Test
    public void addBossChecksFieldsAndShowsItInBothLists() throws Exception {
        openBossPage();
        // Each case fills one more field than the one before and the last uses interval "0", so
        // the four toasts check the fields in order.
        String[][] refused = {{null, null, null, "地图名称不能为空"}, {"比奇", null, null, "BOSS名字不能为空"},
                {"比奇", "沃玛教主", null, "刷新间隔时间不能为空"}, {"比奇", "沃玛教主", "0", "刷新间隔设置错误"}};
        for (String[] r : refused) {
            Dialog dialog = addBoss(r[0], r[1], r[2], false);
            assertEquals(r[3], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            // A refused add keeps the dialog open, so it is dismissed here for the next menu()
            // call to find a new one.
            dialog.dismiss();
        }
        assertEquals(0, list(R.id.lv_boss).getAdapter().getCount());

        assertFalse(addBoss("比奇", "沃玛教主", "30", false).isShowing());
        TestSupport.screenshot(activity.getWindow().getDecorView(), "boss_added");
        View item = list(R.id.lv_boss).getChildAt(0);
        assertEquals("沃玛教主", ((TextView) item.findViewById(R.id.details)).getText().toString());
        assertEquals("LED弹幕模式", ((TextView) item.findViewById(R.id.title)).getText().toString());
        assertEquals(1, list(R.id.lv_countdown).getAdapter().getCount());
        assertEquals("沃玛教主", countdown(0, R.id.tv_boss_name));
        // Whether a tick has run yet decides between 29:59 and 30:00.
        assertTrue(countdown(0, R.id.tv_boss_countdown).matches("(29:59|30:00)"));
    }

    @Test
    public void filterKeepsOnlyMatchingBoss() {
        openBossPage();
        addBoss("比奇", "沃玛教主", "30", false);
        addBoss("盟重", "赤月恶魔", "60", false);
        ((EditText) activity.findViewById(R.id.et_filter)).setText("赤月");
        // The filtered list updates after the text change rather than at once, so the count is
        // polled.
        TestSupport.waitFor(() -> list(R.id.lv_boss).getAdapter().getCount() == 1);
        assertEquals("赤月恶魔", ((Collection) list(R.id.lv_boss).getAdapter().getItem(0)).getBossName());
    }

    @Test
    public void countdownAlertsByTypeAndExpiresOrRestartsInAutoMode() throws Exception {
        openBossPage();
        addBoss("盟重", "赤月恶魔", "90", true);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Each pass picks one alert type, applies it, clears the shadows' records and restarts the
        // 90-second timer.
        int[] types = {R.id.rbmusic, R.id.rbvibrate, R.id.rbmute, R.id.rbsmart};
        for (int type : types) {
            click(settings(type), R.id.btn_connect);
            ShadowToneGenerator.reset();
            ShadowVibrator.reset();
            tts.clearLastSpokenText();
            row(0, R.id.btn_start_timer).performClick();
            // After 25 s, 65 or 64 s remain, so no alert has fired yet.
            idle(25);
            assertTrue(countdown(0, R.id.tv_boss_countdown).matches("01:0[45]"));
            assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
            assertNull(tts.getLastSpokenText());
            idle(10); // 60 s left passed: the lead-time alert
            assertEquals(0xFFFF4B13, ((TextView) row(0, R.id.tv_boss_countdown)).getCurrentTextColor());
            // Only the chosen type alerts: a tone for music, 1000 ms of vibration for vibrate,
            // speech for smart, nothing for mute.
            assertEquals(type == R.id.rbmusic, !ShadowToneGenerator.getPlayedTones().isEmpty());
            assertEquals(type == R.id.rbvibrate ? 1000 : 0, shadowOf(vibrator).getMilliseconds());
            assertEquals(type == R.id.rbsmart ? "赤月恶魔还有1分钟刷新" : null, tts.getLastSpokenText());
        }
        // The last run had 55 s left, so 60 s more reaches zero with auto mode off, and the row
        // shows the refreshed text.
        idle(60);
        assertEquals("赤月恶魔已经刷新", tts.getLastSpokenText());
        assertEquals("已刷新", countdown(0, R.id.tv_boss_countdown));

        row(0, R.id.tv_boss_countdown).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("自动轮轴：已关闭", shadowOf(dialog).getMessage().toString());
        // The positive button turns auto mode on, which the restart below depends on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(0, R.id.btn_start_timer).performClick();
        tts.clearLastSpokenText();
        // 95 s passes the 90 s refresh, then the timer restarts itself from 90 s, leaving 85 or 84
        // s, shown as 01:25 or 01:24.
        idle(95);
        assertEquals("赤月恶魔已经刷新", tts.getLastSpokenText());
        assertTrue(countdown(0, R.id.tv_boss_countdown).matches("01:2[45]"));
        TestSupport.screenshot(activity.getWindow().getDecorView(), "boss_auto_restarted");
    }

    @Test
    public void settingsAreSavedAndSortByRefreshTime() {
        openBossPage();
        addBoss("比奇", "沃玛教主", "10", false);
        addBoss("盟重", "赤月恶魔", "2", false);
        // Before any sort setting is applied, rows keep the order they were added in.
        assertEquals("沃玛教主", countdown(0, R.id.tv_boss_name));
        Dialog dialog = settings(R.id.rbvibrate, R.id.rb5, R.id.rbhalf, R.id.rbpaixu2);
        UserData data = new UserData(activity);
        // Each radio button writes its setting to UserData as soon as it is clicked, before the
        // dialog is confirmed.
        assertEquals("vibrate 5 1 1", data.getDate("type", "") + " " + data.getDate("minute", "") + " "
                + data.getDate("ishalf", "") + " " + data.getDate("paixu", ""));
        // The list reorders only when the confirm button applies the settings.
        assertEquals("沃玛教主", countdown(0, R.id.tv_boss_name));
        click(dialog, R.id.btn_connect);
        assertFalse(dialog.isShowing());
        // Sorted by refresh time, the 2-minute boss now comes before the 10-minute one.
        assertEquals("赤月恶魔", countdown(0, R.id.tv_boss_name));
        assertEquals("沃玛教主", countdown(1, R.id.tv_boss_name));
        dialog = settings();
        for (int id : new int[] {R.id.rbvibrate, R.id.rb5, R.id.rbhalf, R.id.rbpaixu2}) {
            assertTrue(((RadioButton) dialog.findViewById(id)).isChecked());
        }
    }

    @Test
    public void rowTapAsksOverlayPermissionThenRunsFloatingWindow() throws Exception {
        openBossPage();
        addBoss("比奇", "沃玛教主", "30", false);
        ListView bosses = list(R.id.lv_boss);
        // Without overlay permission a tap only shows a toast and opens the system overlay
        // settings; no service starts.
        bosses.performItemClick(bosses.getChildAt(0), 0, 0);
        assertEquals("请允许显示悬浮窗", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        bosses.performItemClick(bosses.getChildAt(0), 0, 0);
        // With permission the tap starts FloatingWindowService, passing the row's text in the "nr"
        // extra.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), intent.getComponent().getClassName());
        String nr = intent.getStringExtra("nr");
        assertTrue(nr, nr.startsWith("比奇 沃玛教主 "));

        FloatingWindowService service = Robolectric.buildService(FloatingWindowService.class, intent)
                .create().startCommand(0, 1).get();
        idle(0);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(service.getSystemService(WindowManager.class));
        List<View> views = windows.getViews();
        View window = views.get(views.size() - 1);
        assertEquals(nr, ((TextView) window.findViewById(R.id.txt)).getText().toString());
        TestSupport.screenshot(window, "boss_floating_window");

        // Minimising swaps the window for a small ball view.
        window.findViewById(R.id.imgmini).performClick();
        views = windows.getViews();
        View ball = views.get(views.size() - 1);
        assertFalse(views.contains(window));
        // Down and up at the same point with no move between them count as a tap, which restores
        // the window and removes the ball.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        views = windows.getViews();
        assertTrue(views.contains(window));
        assertFalse(views.contains(ball));

        window.findViewById(R.id.imgclosesss).performClick();
        assertFalse(windows.getViews().contains(window));
        // Closing removes the window, and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Restarted by the system with no intent, then stopped while minimised: no ball is left.
        ServiceController<FloatingWindowService> restarted = Robolectric.buildService(FloatingWindowService.class).create();
        // A null intent, as on a system restart, must still bring up a window that can be
        // minimised.
        restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        views = windows.getViews();
        views.get(views.size() - 1).findViewById(R.id.imgmini).performClick();
        views = windows.getViews();
        ball = views.get(views.size() - 1);
        restarted.destroy();
        // Destroying the service while minimised removes the ball too.
        assertFalse(windows.getViews().contains(ball));
    }

    @Test
    public void intervalIsInMinutesOrSecondsAndHalvedOnFirstRefresh() {
        openBossPage();
        // Five minutes is 300000 ms and five seconds 5000 ms; with "ishalf" at "1" the first
        // interval is halved to 150000 ms, and for 5 s the expected value is 2000 ms, not 2500.
        long[] expected = {300000, 5000, 150000, 2000};
        for (int i = 0; i < 4; i++) {
            // The first two bosses are added with halving off and the last two with it on; odd
            // indices use seconds.
            new UserData(activity).saveDate("ishalf", i < 2 ? "0" : "1");
            addBoss("比奇", "B" + i, "5", i % 2 == 1);
            Collection c = RealmHelper.getInstance().getCollectionList().get(i);
            assertEquals(expected[i], c.getRefreshTime() - c.getTime());
            // Time type 1 goes with minutes and 2 with seconds.
            assertEquals(i % 2 == 1 ? 2 : 1, c.getTimeType());
        }
        assertEquals("B2", countdown(2, R.id.tv_boss_name));
        // B2's halved 150 s shows as 02:30, or as 02:29 once a tick has run.
        assertTrue(countdown(2, R.id.tv_boss_countdown).matches("02:(29|30)"));
    }
}
