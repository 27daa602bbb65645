/*
 * Exercises the Go clock page in MainActivity and its preset screens, passing each
 * startActivityForResult intent and result back by hand between activities that Robolectric builds
 * separately. Game settings come from the "GoTimerPrefs" file, which prefs writes before the
 * activity is created, with one minute of main time. The clock advances only when the paused main
 * looper is idled. Displayed seconds round up, so 58.95 s shows as 00:59.
 */
package com.dorletec.gojuge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClockPresetsTest {
    private MainActivity main;
    private View clock;

    private void openClock() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_clock);
        // The clock page is the fragment tagged "page1"; text and tap read views inside it.
        clock = main.getSupportFragmentManager().findFragmentByTag("page1").getView();
    }

    private String text(int id) {
        return ((TextView) clock.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        clock.findViewById(id).performClick();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Must run before openClock so the clock reads these values on creation; commit writes
     * synchronously.
     */
    private static void prefs(String method, int periods, long byoyomi, long increment) {
        RuntimeEnvironment.getApplication().getSharedPreferences("GoTimerPrefs", Context.MODE_PRIVATE).edit()
                .putString("timingMethod", method).putLong("mainTime", 60000).putInt("byoyomiPeriods", periods)
                .putLong("byoyomiTime", byoyomi).putLong("incrementTime", increment).commit();
    }

    /**
     * The method radio button is clicked first so the form checks the right fields; byoyomi
     * seconds are always 5.
     */
    private static void save(Activity form, int method, String name, String main, String periods, String inc) {
        form.findViewById(method).performClick();
        int[] ids = {R.id.et_name, R.id.et_main_minutes, R.id.et_byoyomi_periods, R.id.et_increment_seconds};
        String[] values = {name, main, periods, inc};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        ((EditText) form.findViewById(R.id.et_byoyomi_seconds)).setText("5");
        form.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void addedByoyomiPresetIsSelectedInListAndSetsTheClock() throws Exception {
        openClock();
        // With no saved prefs the clock shows ten minutes.
        assertEquals("10:00", text(R.id.timer_player1));
        tap(R.id.button_setting);
        IntentForResult toList = shadowOf(main).getNextStartedActivityForResult();
        TimerListActivity list = Robolectric.buildActivity(TimerListActivity.class, toList.intent).setup().get();

        list.findViewById(R.id.fab_add_preset).performClick();
        IntentForResult toForm = shadowOf(list).getNextStartedActivityForResult();
        AddEditPresetActivity form = Robolectric.buildActivity(AddEditPresetActivity.class, toForm.intent).setup().get();
        // Cases fail on name, main time, periods, then increment; the increment is checked only
        // for the Fischer method, so the last case switches to rb_fischer.
        String[][] refused = {{"", "2", "2", "0", "名称不能为空"}, {"快棋", "0", "2", "0", "主时间必须大于0"},
                {"快棋", "2", "0", "0", "读秒次数和时间必须大于0"}, {"快棋", "2", "2", "0", "加秒必须大于0"}};
        for (String[] r : refused) {
            save(form, r[4].startsWith("加") ? R.id.rb_fischer : R.id.rb_byoyomi, r[0], r[1], r[2], r[3]);
            assertEquals(r[4], ShadowToast.getTextOfLatestToast());
            // A refused save leaves the form open.
            assertTrue(!form.isFinishing());
        }
        save(form, R.id.rb_byoyomi, "快棋", "2", "2", "0");
        assertTrue(form.isFinishing());
        // The form's result is handed to the list, which then shows the new preset first and marks
        // it selected.
        shadowOf(list).receiveResult(toForm.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle(100);

        RecyclerView rows = list.findViewById(R.id.recyclerView_presets);
        View added = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("快棋", ((TextView) added.findViewById(R.id.tv_preset_name)).getText().toString());
        assertEquals(View.VISIBLE, added.findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.INVISIBLE,
                rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_selected).getVisibility());
        TestSupport.screenshot(list.getWindow().getDecorView(), "clock_preset_list");

        // Tapping a preset finishes the list; its result sets both clocks to 02:00 and two
        // periods.
        added.performClick();
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("02:00", text(R.id.timer_player1));
        assertEquals("02:00", text(R.id.timer_player2));
        assertEquals("2P", text(R.id.counter_player2_right));
        TestSupport.screenshot(main.getWindow().getDecorView(), "clock_preset_set");
    }

    @Test
    public void byoyomiGameHandsOverPausesWarnsAndEndsWhenPeriodsRunOut() throws Exception {
        prefs("BYOYOMI", 2, 5000, 0);
        openClock();
        tap(R.id.player1_area);
        // The first tap starts player 1's clock; after 1.05 s it shows 00:59.
        idle(1050);
        assertEquals("00:59", text(R.id.timer_player1));
        tap(R.id.player2_area);
        // Only the running player's area hands over; tapping the other side is refused with a
        // toast.
        assertEquals("请先完成当前回合！", ShadowToast.getTextOfLatestToast());
        idle(1000);
        // After 2.05 s player 1 hands over at 57.95 s, shown as 00:58, and both move counters read
        // 1.
        tap(R.id.player1_area);
        idle(1050);
        assertEquals("00:58|00:59|1|1", text(R.id.timer_player1) + "|" + text(R.id.timer_player2) + "|"
                + text(R.id.counter_player1_left) + "|" + text(R.id.counter_player2_left));

        tap(R.id.button_pause_resume);
        // Five paused seconds and a tap on player 2's area change nothing.
        idle(5000);
        tap(R.id.player2_area);
        assertEquals("00:59|1", text(R.id.timer_player2) + "|" + text(R.id.counter_player2_left));
        tap(R.id.button_pause_resume);
        idle(1050);
        assertEquals("00:58", text(R.id.timer_player2));

        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // After 48 s player 2 has just under 10 s left and no vibration yet; 2 s later the 400 ms
        // warning has fired.
        idle(48000);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        idle(2000);
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        idle(10000);
        // Main time ran out 2 s ago, so the first 5 s period shows 3 s with two periods left; each
        // further 5 s uses one period, and when the last runs out Black (P1) wins.
        assertEquals("03 (2)|2P", text(R.id.timer_player2) + "|" + text(R.id.counter_player2_right));
        idle(5000);
        assertEquals("03 (1)|1P", text(R.id.timer_player2) + "|" + text(R.id.counter_player2_right));
        idle(5000);
        assertEquals("时间到! Black (P1) 胜利.", ShadowToast.getTextOfLatestToast());
        assertEquals("00 (0)|0P", text(R.id.timer_player2) + "|" + text(R.id.counter_player2_right));
        TestSupport.screenshot(main.getWindow().getDecorView(), "clock_game_over");
    }

    @Test
    public void everyMoveInByoyomiRefillsThePeriod() {
        prefs("BYOYOMI", 2, 5000, 0);
        openClock();
        tap(R.id.player1_area);
        // 61.05 s uses the 60 s main time and 1.05 s of the first period, shown as 04 with both
        // periods left.
        idle(61050);
        assertEquals("04 (2)", text(R.id.timer_player1));
        tap(R.id.player1_area);
        idle(1050);
        tap(R.id.player2_area);
        // Player 1's move refilled the period, so it shows 05 again and no period was used.
        assertEquals("05 (2)", text(R.id.timer_player1));
    }

    @Test
    public void fischerAddsIncrementOnHandOverAndResetRestoresTheClock() {
        prefs("FISCHER", 0, 0, 5000);
        openClock();
        tap(R.id.player1_area);
        // Player 1 hands over at 49.95 s and gains the 5 s increment, 54.95 s shown as 00:55.
        idle(10050);
        tap(R.id.player1_area);
        assertEquals("00:55", text(R.id.timer_player1));
        idle(1050);
        // Player 2 moves at 58.95 s and gains 5 s, 63.95 s shown as 01:04.
        tap(R.id.player2_area);
        assertEquals("01:04", text(R.id.timer_player2));
        // Player 1's 54.95 s run out within 56 s, so White wins.
        idle(56000);
        assertEquals("时间到! White (P2) 胜利.", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00", text(R.id.timer_player1));

        // Reset restores both clocks and counters, and after it player 2's tap starts player 2's
        // own clock.
        tap(R.id.button_reset);
        assertEquals("01:00|01:00|0|0", text(R.id.timer_player1) + "|" + text(R.id.timer_player2) + "|"
                + text(R.id.counter_player1_left) + "|" + text(R.id.counter_player2_left));
        tap(R.id.player2_area);
        idle(1050);
        assertEquals("00:59", text(R.id.timer_player2));
    }
}
