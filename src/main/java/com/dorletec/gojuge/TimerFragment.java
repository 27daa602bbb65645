/*
 * Runs a two-player game clock where each player taps their own screen area to end their turn and
 * hand the countdown to the opponent, with absolute, Fischer-increment and byo-yomi timing.
 * Settings come from the "GoTimerPrefs" preferences through loadGeneralSettings, and resetTimers
 * must run after it because it copies those values into the per-player state. Taps go through
 * handlePlayerTap into stopTimer and startTimer, which build CountDownTimers whose callbacks write
 * the remaining time back into fields, redraw the text and move on to byo-yomi or gameOver. Only
 * one clock runs at a time, so a single byo-yomi remaining-time field serves both players.
 */
package com.dorletec.gojuge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimerFragment extends Fragment {

    private static final String TAG = "timefragment";
    /**
     * Request code passed to startActivityForResult for the settings list; onActivityResult acts
     * only on results carrying this code.
     */
    private static final int TIMERSET = 99; // 设置Timer的requestCode
    // --- 玩家枚举 ---
    private enum Player {NONE, PLAYER1, PLAYER2}

    // --- UI 组件 ---
    private TextView timerPlayer1TextView, counterP1Left, counterP1Right;
    private TextView timerPlayer2TextView, counterP2Left, counterP2Right;
    /**
     * Tap targets for each player; resetTimers enables them and gameOver disables them, so no tap
     * is accepted once the game has ended.
     */
    private ConstraintLayout player1Area, player2Area;
    private ImageButton pauseResumeButton, button_reset, button_setting;
    /**
     * Each player has a main-time timer and a byo-yomi timer, and at most one of them runs. A
     * field holds a timer only while it is running, because stopTimer and
     * resetCurrentByoyomiPeriod cancel it and set it to null.
     */
    private CountDownTimer mainTimer1, byoyomiTimer1, mainTimer2, byoyomiTimer2;
    /**
     * adjustPlayerAreaSize moves this guideline to resize the two player areas around whoever's
     * turn it is.
     */
    Guideline guideline;

    // --- 状态与数据存储 ---
    private TimerPreset.TimingMethod currentTimingMethod = TimerPreset.TimingMethod.ABSOLUTE;
    /**
     * Default used until loadGeneralSettings runs. It is also the fallback when the "mainTime" key
     * is missing.
     */
    private long currentMainTimeMillis = TimeUnit.MINUTES.toMillis(10); // 默认10分钟
    private int currentByoyomiPeriods = 0;
    private long currentByoyomiTimeMillis = 0;
    private long currentIncrementMillis = 0;
    /**
     * Remaining main time per player, rewritten on every 100 ms tick. startTimer builds each new
     * main timer from this value, which is how a turn or a pause resumes where the clock stopped.
     */
    private long mainTimeLeftPlayer1 = 0;
    private long mainTimeLeftPlayer2 = 0;
    /**
     * Whose clock is running. It is NONE before the first tap, while paused and after game over,
     * and updateActivePlayerHighlight and the pause button both read it.
     */
    private Player activePlayer = Player.NONE;
    /**
     * Holds the player whose clock pauseTimer stopped, so resumeTimer knows whom to restart.
     * startTimer clears it.
     */
    private Player pausedPlayer = Player.NONE;
    private boolean isPaused = false;
    private boolean isGameStarted = false;
    private boolean isGameOver = false;
    /**
     * Set when a player's main time is gone and byo-yomi begins. Only resetTimers clears it again,
     * so every later startTimer for that player goes straight to a byo-yomi timer.
     */
    private boolean isInByoyomiPlayer1 = false;
    private boolean isInByoyomiPlayer2 = false;
    private int byoyomiPeriodsLeftPlayer1 = 0;
    private int byoyomiPeriodsLeftPlayer2 = 0;
    /**
     * Shared by both players, since only one byo-yomi timer runs at once. Each tap handoff and
     * each new period refill it to a full period. A pause keeps it at its last tick value so the
     * same player can resume from there.
     */
    private long byoyomiTimeLeftMillis = 0;
    /**
     * Counts turns started, not moves finished: the counter goes up when a player's clock starts.
     * After the first tap by P1, P1 shows 1 and P2 shows 0.
     */
    private int movesPlayer1 = 0;
    private int movesPlayer2 = 0;
    // --- 设置、音效和震动相关变量 ---
    private SharedPreferences sharedPreferences;
    private boolean prefLandscapeMode;
    private boolean prefClickSound;
    private boolean prefLowTimeWarning;
    private boolean prefVibrateWarning;
    /**
     * Low-time threshold in seconds, 9 by default. checkLowTimeWarning turns it into milliseconds.
     */
    private int prefWarningTimeSeconds;

    private SoundPool soundPool;
    /**
     * -1 means no usable sound. playClickSound plays only when the ID is positive, and a failed
     * load resets it to -1.
     */
    private int clickSoundId = -1; // 点击音效 ID (raw)
    private Vibrator vibrator;

    // --- 用于跟踪是否已触发警告的标志 ---
    private boolean warningTriggeredP1 = false;
    /**
     * Makes the low-time vibration fire once per turn or byo-yomi period instead of on every tick.
     * startTimer clears them, and so do each byo-yomi entry and the end of each period.
     */
    private boolean warningTriggeredP2 = false;

    // 存储实际拿第一步行的用户

    private Player firstPlayer = Player.NONE;

    /**
     * The settings are loaded before the views are found, but the views must exist before
     * resetTimers, because resetting writes to the TextViews, counters and buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 加载保存的首选项
        sharedPreferences = getActivity().getSharedPreferences("GoTimerPrefs", Context.MODE_PRIVATE);

        // 加载设置
        loadGeneralSettings();

        // --- 查找视图引用 ---
        View view = inflater.inflate(R.layout.timer_fragment, container, false);
        timerPlayer1TextView = view.findViewById(R.id.timer_player1);
        timerPlayer2TextView = view.findViewById(R.id.timer_player2);
        counterP1Left = view.findViewById(R.id.counter_player1_left);
        counterP1Right = view.findViewById(R.id.counter_player1_right);
        counterP2Left = view.findViewById(R.id.counter_player2_left);
        counterP2Right = view.findViewById(R.id.counter_player2_right);
        player1Area = view.findViewById(R.id.player1_area);
        player2Area = view.findViewById(R.id.player2_area);
        pauseResumeButton = view.findViewById(R.id.button_pause_resume);
        button_setting = view.findViewById(R.id.button_setting);
        button_reset = view.findViewById(R.id.button_reset);
        guideline = view.findViewById(R.id.guideline_center);

        // --- 初始化 SoundPool 和 Vibrator ---
        initializeSoundPool(); // <--- 调用初始化 SoundPool
        // Turns the vibration preference off when there is no vibrator. triggerVibration checks
        // the hardware again anyway, so a later settings reload that turns the preference back on
        // still cannot vibrate.
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            prefVibrateWarning = false;
        }

        // --- 设置初始状态 ---
        resetTimers();

        // Each area's tap means "my turn is done" once the game runs. Before the first move it
        // starts the tapper's own clock.
        player1Area.setOnClickListener(v -> handlePlayerTap(Player.PLAYER1));
        player2Area.setOnClickListener(v -> handlePlayerTap(Player.PLAYER2));

        button_setting.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), TimerListActivity.class);
            // The result comes back in onActivityResult under TIMERSET.
            startActivityForResult(intent, TIMERSET);
        });

        button_reset.setOnClickListener(v -> {
            loadGeneralSettings(); // 重新加载一下可能变更过的设置
            // Reloading before resetting matters because resetTimers copies the current* values
            // loaded here into each player's clock.
            resetTimers();        // 这会根据新设置或默认值重设时间
        });

        // Pause acts only while a clock is running. Before the first tap and after game over, taps
        // on this button do nothing.
        pauseResumeButton.setOnClickListener(v -> {
            if (!isGameOver) {
                if (isPaused) {
                    resumeTimer();
                } else if (activePlayer != Player.NONE) {
                    pauseTimer();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("requestCode==" + requestCode + ",requestCode==" + resultCode);
        // Only a confirmed result from the settings list resets the clocks, which also discards a
        // game in progress. A cancelled result leaves the game as it was.
        if (requestCode == TIMERSET && resultCode == Activity.RESULT_OK) {
            loadGeneralSettings(); // 重新加载一下可能变更过的设置
            resetTimers();        // 这会根据新设置或默认值重设时间
        }
    }

    private void adjustPlayerAreaSize(Player activePlayer) {

        // guidePercent places the guideline at a fraction of the parent: 0.66 when P1 is active,
        // 0.33 when P2 is active, and the 0.5 midpoint for NONE.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
        if (activePlayer == Player.PLAYER1) {
            params.guidePercent = 0.66f;
        } else if (activePlayer == Player.PLAYER2) {
            params.guidePercent = 0.33f;
        } else {
            params.guidePercent = 0.5f;
        }
        guideline.setLayoutParams(params);
        // Changing the params object alone does not move the guideline; it moves once the params
        // are set and a layout pass runs.
        guideline.requestLayout(); // 请求重新布局，使改变生效

    }

    // --- 加载通用设置 ---
    private void loadGeneralSettings() {

        sharedPreferences = getContext().getSharedPreferences("GoTimerPrefs", Context.MODE_PRIVATE);
        prefLandscapeMode = sharedPreferences.getBoolean("PREF_LANDSCAPE_MODE", false);
        prefClickSound = sharedPreferences.getBoolean("PREF_CLICK_SOUND", true);
        prefLowTimeWarning = sharedPreferences.getBoolean("PREF_LOW_TIME_WARNING", true);
        prefVibrateWarning = sharedPreferences.getBoolean("PREF_VIBRATE_WARNING", true);
        prefWarningTimeSeconds = sharedPreferences.getInt("PREF_WARNING_TIME_SECONDS", 9);

        // Enum valueOf throws IllegalArgumentException if the stored string is not the name of a
        // TimingMethod constant.
        currentTimingMethod = TimerPreset.TimingMethod.valueOf(sharedPreferences.getString("timingMethod", TimerPreset.TimingMethod.ABSOLUTE.name()));
        // The defaults give a 10-minute main time with no byo-yomi and no increment when no preset
        // has been saved.
        currentMainTimeMillis = sharedPreferences.getLong("mainTime", TimeUnit.MINUTES.toMillis(10));
        currentByoyomiPeriods = sharedPreferences.getInt("byoyomiPeriods", 0);
        currentByoyomiTimeMillis = sharedPreferences.getLong("byoyomiTime", 0);
        currentIncrementMillis = sharedPreferences.getLong("incrementTime", 0);

    }

    // --- 音效和震动 ---

    private void initializeSoundPool() {

        // API 21 and later use the builder with game and sonification attributes, and older
        // devices use the legacy constructor. Both allow two sounds to overlap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }

        // 设置加载完成监听器，用于调试
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            // Status 0 means the sample decoded. The load runs asynchronously, so a failure
            // arrives here after initializeSoundPool has returned, and the ID is cleared so
            // playClickSound stops trying to play it.
            if (status == 0) {
                Log.i(TAG, "Sound loaded successfully, ID: " + sampleId);
            } else {
                Log.e(TAG, "Error loading sound ID: " + sampleId + " Status: " + status);
                // 如果点击音效加载失败，清除其 ID
                if (sampleId == clickSoundId) clickSoundId = -1;
            }
        });

        // --- 加载音效 ---
        try {
            // 加载点击音效
            clickSoundId = soundPool.load(getContext(), R.raw.tap, 1);
            Log.d(TAG, "Attempting to load click sound...");
        } catch (Exception e) {
            Log.e(TAG, "Error loading sounds from resource: " + e.getMessage());
            // A thrown load leaves no sound, so later taps only log that the click sound cannot
            // play.
            clickSoundId = -1; // 标记为加载失败
        }
    }

    // --- 播放点击音效 ---
    private void playClickSound() {

        // Needs the preference, a live pool and a positive sample ID. onDestroy sets the pool to
        // null, so a tap after that only logs a warning.
        if (prefClickSound && soundPool != null && clickSoundId > 0) {
            try {
                // 获取系统当前音量比例 (0.0 to 1.0)
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Scales the click by the media volume: with a current level of 6 and a
                    // maximum of 15 it plays at 0.4 on both channels. A maximum of 0 plays it
                    // silently.
                    float volume = (maxVolume > 0) ? (currentVolume / maxVolume) : 0;
                    // 使用获取的音量播放
                    soundPool.play(clickSoundId, volume, volume, 1, 0, 1.0f);
                    Log.d(TAG, "Played click sound");
                } else {
                    // 无法获取 AudioManager，使用固定较低音量
                    Log.w(TAG, "AudioManager not available to get volume.");
                    // The arguments are left and right volume, priority 1, loop 0 (play once) and
                    // rate 1.0.
                    soundPool.play(clickSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error playing sound", e);
            }
        } else if (prefClickSound) {
            Log.w(TAG, "Click sound enabled but not playable (SoundPool:" + (soundPool != null) + ", ID:" + clickSoundId + ")");
        }
    }

    // --- 触发震动 ---

    private void triggerVibration() {

        // Gives a single 400 ms buzz, through VibrationEffect on API 26 and later and through the
        // older duration call below that.
        if (prefVibrateWarning && vibrator != null && vibrator.hasVibrator()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26+
                    vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    // API < 26
                    vibrator.vibrate(400); // 震动 400ms (已弃用但仍需处理旧版本)
                }
                Log.d(TAG, "Triggered vibration");
            } catch (Exception e) {
                Log.e(TAG, "Error triggering vibration", e);
            }
        }
    }

    // --- 玩家点击处理 ---
    private void handlePlayerTap(Player tappedPlayer) {

        // Taps are ignored while paused or after game over, so a paused game can only continue
        // through the pause button.
        if (isGameOver || isPaused) return;
        Player otherPlayer = (tappedPlayer == Player.PLAYER1) ? Player.PLAYER2 : Player.PLAYER1;
        // The first tap starts the tapper's own clock and records them as firstPlayer. After that,
        // only the running player's tap passes the turn.
        if (activePlayer == Player.NONE) {
            // 第一手
            playClickSound();

            isGameStarted = true;
            firstPlayer = tappedPlayer; // 设定玩家

            activePlayer = tappedPlayer;
            startTimer(tappedPlayer);
            adjustPlayerAreaSize(tappedPlayer);
            incrementCounter(tappedPlayer);
        } else if (activePlayer == tappedPlayer) {
            // 点击了当前计时的玩家（下一手或读秒前点击）
            playClickSound();

            // The increment goes to the player finishing the turn, before their clock stops: with
            // 5 000 ms left and a 10 000 ms increment the stored time becomes 15 000 and shows
            // 00:15.
            if (currentTimingMethod == TimerPreset.TimingMethod.FISCHER && currentIncrementMillis > 0) {
                applyFischerIncrement(tappedPlayer);
            }

            // Called for every timing method. It refills the shared byo-yomi value to a full
            // period, so if the opponent is already in byo-yomi, their startTimer begins from a
            // full period instead of the time this player left over.
            resetCurrentByoyomiPeriod(tappedPlayer); // 落子后读秒重新计满
            stopTimer(activePlayer); // 停止当前计时器

            activePlayer = otherPlayer;
            startTimer(otherPlayer); // 启动对手计时
            adjustPlayerAreaSize(otherPlayer);
            incrementCounter(otherPlayer);

        } else {
            // Tapping the idle player's area during someone else's turn changes nothing; it only
            // shows a notice.
            Toast.makeText(getContext(), "请先完成当前回合！", Toast.LENGTH_SHORT).show();
        }
    }

    private void incrementCounter(Player player) {

        if (player == Player.PLAYER1) {
            movesPlayer1++;
        } else {
            movesPlayer2++;
        }
        updateCountersDisplay();
    }

    private void applyFischerIncrement(Player player) {
        if (player == Player.PLAYER1) {
            mainTimeLeftPlayer1 += currentIncrementMillis;
            Log.d(TAG, "Applied Fischer increment to P1. New time: " + mainTimeLeftPlayer1);
            updateTimerDisplay(timerPlayer1TextView, mainTimeLeftPlayer1, false); // 立即更新显示
        } else {
            mainTimeLeftPlayer2 += currentIncrementMillis;
            Log.d(TAG, "Applied Fischer increment to P2. New time: " + mainTimeLeftPlayer2);
            updateTimerDisplay(timerPlayer2TextView, mainTimeLeftPlayer2, false); // 立即更新显示
        }
    }

    // --- 计时器逻辑 ---
    private void startTimer(Player playerToStart) {

        Log.d(TAG, "startTimer for " + playerToStart);
        // Resuming also comes through here. startTimer clears the pause flag itself so that any
        // caller leaves the game unpaused.
        if (isPaused) {
            // 如果是从暂停状态启动
            isPaused = false;        // 解除暂停状态
        }
        activePlayer = playerToStart;
        pausedPlayer = Player.NONE;

        // 重置警告标志 (如果从暂停恢复，也应重置，因为可能已经过了一段时间)
        if (playerToStart == Player.PLAYER1) warningTriggeredP1 = false;
        else warningTriggeredP2 = false;

        // A player in byo-yomi restarts from the shared byo-yomi value; otherwise the main timer
        // restarts from the stored remaining time. When main time is already zero, for example a
        // preset with 0 main time, 3 periods and 30 s, the first start goes straight into
        // byo-yomi. Absolute or Fischer games instead end at once.
        if (playerToStart == Player.PLAYER1) {
            if (isInByoyomiPlayer1)
                startByoyomiTimer(Player.PLAYER1);
            else if (mainTimeLeftPlayer1 > 0)
                mainTimer1 = createMainTimer(Player.PLAYER1, mainTimeLeftPlayer1).start();
            else checkAndStartByoyomiIfNeeded(Player.PLAYER1);
        } else { // PLAYER2
            if (isInByoyomiPlayer2)
                startByoyomiTimer(Player.PLAYER2);
            else if (mainTimeLeftPlayer2 > 0)
                mainTimer2 = createMainTimer(Player.PLAYER2, mainTimeLeftPlayer2).start();
            else checkAndStartByoyomiIfNeeded(Player.PLAYER2);
        }
        updatePauseButtonIcon();
        updateActivePlayerHighlight();
    }

    /**
     * Cancels both of the player's timers and sets them to null, which leaves the remaining-time
     * fields holding their last ticked values for the next start.
     */
    private void stopTimer(Player playerToStop) {

        Log.d(TAG, "stopTimer for " + playerToStop);
        boolean currentlyInByoyomi = false;
        if (playerToStop == Player.PLAYER1) {
            if (mainTimer1 != null) {
                mainTimer1.cancel();
                mainTimer1 = null;
            }
            if (byoyomiTimer1 != null) {
                byoyomiTimer1.cancel();
                byoyomiTimer1 = null;
            }
            currentlyInByoyomi = isInByoyomiPlayer1;
        } else if (playerToStop == Player.PLAYER2) {
            if (mainTimer2 != null) {
                mainTimer2.cancel();
                mainTimer2 = null;
            }
            if (byoyomiTimer2 != null) {
                byoyomiTimer2.cancel();
                byoyomiTimer2 = null;
            }
            currentlyInByoyomi = isInByoyomiPlayer2;
        }
        if (playerToStop == Player.PLAYER1)
            updateTimerDisplay(timerPlayer1TextView, mainTimeLeftPlayer1, currentlyInByoyomi);
        if (playerToStop == Player.PLAYER2)
            updateTimerDisplay(timerPlayer2TextView, mainTimeLeftPlayer2, currentlyInByoyomi);
        // The highlight is refreshed here only for pauses; other callers refresh it themselves
        // after changing activePlayer.
        if (isPaused) updateActivePlayerHighlight();
    }

    private CountDownTimer createMainTimer(Player player, long durationMillis) {

        // CountDownTimer calls back on the thread that created it, here the UI thread, so the
        // callbacks can touch views directly. A 100 ms interval keeps the stored time within about
        // a tenth of a second.
        return new CountDownTimer(durationMillis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                boolean isPlayer1 = (player == Player.PLAYER1);
                if (isPlayer1) mainTimeLeftPlayer1 = millisUntilFinished;
                else mainTimeLeftPlayer2 = millisUntilFinished;
                updateTimerDisplay(isPlayer1 ? timerPlayer1TextView : timerPlayer2TextView, millisUntilFinished, false);
                checkLowTimeWarning(player, millisUntilFinished, false); // 检查主时间警告
            }

            @Override
            public void onFinish() {
                boolean isPlayer1 = (player == Player.PLAYER1);
                // onFinish may fire without a final tick at 0, so the stored time is zeroed here
                // explicitly.
                if (isPlayer1) mainTimeLeftPlayer1 = 0;
                else mainTimeLeftPlayer2 = 0;
                updateTimerDisplay(isPlayer1 ? timerPlayer1TextView : timerPlayer2TextView, 0, false); // 确保显示 00:00
                // Only byo-yomi games get extra time after main time runs out. Absolute and
                // Fischer games end here.
                if (currentTimingMethod == TimerPreset.TimingMethod.BYOYOMI)
                    checkAndStartByoyomiIfNeeded(player);
                else gameOver(player); // Absolute 或 Fischer 时间耗尽即是超时
            }
        };
    }

    private void checkAndStartByoyomiIfNeeded(Player player) {

        Log.d(TAG, "checkAndStartByoyomiIfNeeded for " + player);
        // Byo-yomi needs the BYOYOMI method and both a positive period count and a positive period
        // length. Otherwise running out of main time means losing.
        if (currentTimingMethod == TimerPreset.TimingMethod.BYOYOMI && currentByoyomiPeriods > 0 && currentByoyomiTimeMillis > 0) {
            int periodsLeft = (player == Player.PLAYER1) ? byoyomiPeriodsLeftPlayer1 : byoyomiPeriodsLeftPlayer2;
            if (periodsLeft > 0) {
                Log.i(TAG, "Entering Byo-yomi for " + player + " (" + periodsLeft + " periods left)");
                if (player == Player.PLAYER1) {
                    isInByoyomiPlayer1 = true;
                    byoyomiPeriodsLeftPlayer1 = periodsLeft; // 确保赋值正确
                    warningTriggeredP1 = false;
                } else {
                    isInByoyomiPlayer2 = true;
                    byoyomiPeriodsLeftPlayer2 = periodsLeft; // 确保赋值正确
                    warningTriggeredP2 = false;
                }
                // Each entry into byoyomi starts from a full period, with its own low-time warning,
                // not from whatever main time or an earlier period left.
                byoyomiTimeLeftMillis = currentByoyomiTimeMillis;
                startByoyomiTimer(player);
            } else {
                Log.i(TAG, "Main time ended, no Byo-yomi periods left for " + player);
                gameOver(player);
            }
        } else {
            Log.i(TAG, "Main time ended, Byo-yomi not applicable for " + player);
            gameOver(player);
        }
    }

    /**
     * Runs a period from the shared byo-yomi value, which is a full period on entry or after a
     * handoff and the paused remainder on resume. It sets activePlayer itself because it is also
     * reached from timer callbacks, not only from startTimer.
     */
    private void startByoyomiTimer(Player player) {

        Log.d(TAG, "Starting Byo-yomi Timer for " + player + " with " + byoyomiTimeLeftMillis + "ms");
        activePlayer = player;
        if (player == Player.PLAYER1) {
            // Cancels any leftover timer first so that two byo-yomi timers never count down for
            // the same player.
            if (byoyomiTimer1 != null) byoyomiTimer1.cancel();
            byoyomiTimer1 = createByoyomiTimer(Player.PLAYER1, byoyomiTimeLeftMillis).start();
            updateTimerDisplay(timerPlayer1TextView, byoyomiTimeLeftMillis, true);
            updateByoyomiCounters();
        } else { // PLAYER2
            if (byoyomiTimer2 != null) byoyomiTimer2.cancel();
            byoyomiTimer2 = createByoyomiTimer(Player.PLAYER2, byoyomiTimeLeftMillis).start();
            updateTimerDisplay(timerPlayer2TextView, byoyomiTimeLeftMillis, true);
            updateByoyomiCounters();
        }
    }

    private CountDownTimer createByoyomiTimer(Player player, long durationMillis) {

        Log.d(TAG, "Creating Byo-yomi Timer for " + player + " with " + durationMillis + "ms");
        // Ticks every 250 ms, writing the shared byo-yomi value that pause and resume rely on.
        return new CountDownTimer(durationMillis, 250) {
            @Override
            public void onTick(long millisUntilFinished) {
                byoyomiTimeLeftMillis = millisUntilFinished;
                boolean isPlayer1 = (player == Player.PLAYER1);
                updateTimerDisplay(isPlayer1 ? timerPlayer1TextView : timerPlayer2TextView, millisUntilFinished, true); // 更新读秒显示
                checkLowTimeWarning(player, millisUntilFinished, true); // 检查读秒时间警告
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Byo-yomi Period Finished for " + player);
                byoyomiTimeLeftMillis = 0;
                // Clearing the flag lets the next period warn again once it drops below the
                // threshold.
                if (player == Player.PLAYER1) warningTriggeredP1 = false; // 重置读秒阶段的警告标志 P1
                else warningTriggeredP2 = false;
                handleByoyomiPeriodEnd(player);
            }
        };
    }

    /**
     * With 3 periods the display reads (3) during the first period; expiry drops it to 2, then 1,
     * and the third expiry reaches 0 and ends the game, so a player gets exactly the configured
     * number of periods.
     */
    private void handleByoyomiPeriodEnd(Player player) {

        Log.d(TAG, "handleByoyomiPeriodEnd for " + player);
        // stopTimer cancels the already-finished timer and sets it to null before a fresh one is
        // built below.
        stopTimer(player); // 停止当前这个读秒 Timer (其实它已经自己Finish了)
        if (player == Player.PLAYER1) {
            byoyomiPeriodsLeftPlayer1--;
            updateByoyomiCounters();
            if (byoyomiPeriodsLeftPlayer1 <= 0) {
                Log.i(TAG, "Player 1 ran out of Byo-yomi periods.");
                gameOver(Player.PLAYER1);
            } else {
                Log.d(TAG, "Starting next Byo-yomi period for Player 1. Periods left: " + byoyomiPeriodsLeftPlayer1);
                byoyomiTimeLeftMillis = currentByoyomiTimeMillis;
                startByoyomiTimer(Player.PLAYER1); // 启动下一个读秒读秒(重置时间)
            }
        } else { // PLAYER2
            byoyomiPeriodsLeftPlayer2--;
            updateByoyomiCounters();
            if (byoyomiPeriodsLeftPlayer2 <= 0) {
                Log.i(TAG, "Player 2 ran out of Byo-yomi periods.");
                gameOver(Player.PLAYER2);
            } else {
                Log.d(TAG, "Starting next Byo-yomi period for Player 2. Periods left: " + byoyomiPeriodsLeftPlayer2);
                byoyomiTimeLeftMillis = currentByoyomiTimeMillis;
                startByoyomiTimer(Player.PLAYER2);
            }
        }
    }

    // 落子交手时调用：本次读秒结束，下一个读秒从满时间开始
    private void resetCurrentByoyomiPeriod(Player player) {

        Log.d(TAG, "Resetting current Byo-yomi period for " + player + " (due to tap)");
        if (player == Player.PLAYER1 && byoyomiTimer1 != null) {
            byoyomiTimer1.cancel();
            byoyomiTimer1 = null; // 移除旧的读秒读秒
        } else if (player == Player.PLAYER2 && byoyomiTimer2 != null) {
            byoyomiTimer2.cancel();
            byoyomiTimer2 = null;
        }
        // A move within the period consumes none of the periods; the next byo-yomi start is a full
        // period again.
        byoyomiTimeLeftMillis = currentByoyomiTimeMillis; // 将读秒时间重置为满时间
    }

    // --- 暂停/恢复 ---
    private void pauseTimer() {

        if (activePlayer != Player.NONE) {
            Log.i(TAG, "Pausing timer for " + activePlayer);
            // The pause flag is set before stopTimer so that stopTimer refreshes the highlight.
            // Clearing activePlayer afterwards and refreshing again shows both areas at full
            // opacity.
            isPaused = true;
            pausedPlayer = activePlayer;
            stopTimer(pausedPlayer);
            activePlayer = Player.NONE;
            updatePauseButtonIcon();
            updateActivePlayerHighlight();
        }
    }

    private void resumeTimer() {

        // Needs a recorded paused player. startTimer then rebuilds whichever timer fits that
        // player's state.
        if (isPaused && pausedPlayer != Player.NONE) {
            Log.i(TAG, "Resuming timer for " + pausedPlayer);
            isPaused = false;
            // startTimer 会处理逻辑，包括创建正确的计时器 (主时间或读秒)
            startTimer(pausedPlayer);
            pausedPlayer = Player.NONE;
            updatePauseButtonIcon();
            // activePlayer is set correctly by startTimer
        }
    }

    // --- 重置 ---
    private void resetTimers() {

        Log.i(TAG, "Resetting timers and game state.");
        // Both clocks stop before their fields are overwritten, so no running callback can write
        // an old time over the new values.
        stopTimer(Player.PLAYER1);
        stopTimer(Player.PLAYER2);
        mainTimeLeftPlayer1 = currentMainTimeMillis; // 使用加载的主时间
        mainTimeLeftPlayer2 = currentMainTimeMillis;
        adjustPlayerAreaSize(Player.NONE);
        activePlayer = Player.NONE;
        pausedPlayer = Player.NONE;
        isPaused = false;
        isGameStarted = false;
        isGameOver = false;
        movesPlayer1 = 0;
        movesPlayer2 = 0;

        // Period counts and the byo-yomi value are refilled only for byo-yomi presets. For other
        // methods the period counters are hidden, so earlier values are not shown.
        if (currentTimingMethod == TimerPreset.TimingMethod.BYOYOMI) {
            byoyomiPeriodsLeftPlayer1 = currentByoyomiPeriods;
            byoyomiPeriodsLeftPlayer2 = currentByoyomiPeriods;
            byoyomiTimeLeftMillis = currentByoyomiTimeMillis;
        }
        isInByoyomiPlayer1 = false;
        isInByoyomiPlayer2 = false;
        // 重置警告标志
        warningTriggeredP1 = false;
        warningTriggeredP2 = false;

        updateTimerDisplay(timerPlayer1TextView, mainTimeLeftPlayer1, false);
        updateTimerDisplay(timerPlayer2TextView, mainTimeLeftPlayer2, false);
        updateCountersDisplay();
        updateByoyomiCounters();
        updatePauseButtonIcon();
        updateActivePlayerHighlight();
        // Undoes gameOver's disabling of the button and tap areas, and puts back the default text
        // colours that gameOver turned red for the loser.
        pauseResumeButton.setEnabled(true);
        player1Area.setEnabled(true);
        player2Area.setEnabled(true);
        timerPlayer1TextView.setTextColor(Color.WHITE);
        timerPlayer2TextView.setTextColor(Color.BLACK);
    }

    // --- 低时间警告检查 ---
    private void checkLowTimeWarning(Player player, long timeLeftMillis, boolean isByoyomi) {
        // Warnings are skipped when turned off, when the game is over or while paused.
        if (!prefLowTimeWarning || isGameOver || isPaused) return;

        // With the default 9 seconds this is true at 9 000 ms or less, in main time and in
        // byo-yomi alike.
        boolean timeIsLow = (timeLeftMillis <= TimeUnit.SECONDS.toMillis(prefWarningTimeSeconds));

        if (player == Player.PLAYER1) {
            // Because startTimer clears the flag on each turn, a player already below the
            // threshold is warned again on the first tick of every turn.
            if (timeIsLow && !warningTriggeredP1) {
                Log.d(TAG, "Low time warning condition met for Player 1");
                triggerVibration();
                warningTriggeredP1 = true; // 标记本回合 P1 已警告
            }
        } else { // PLAYER2
            if (timeIsLow && !warningTriggeredP2) {
                Log.d(TAG, "Low time warning condition met for Player 2");
                triggerVibration();
                warningTriggeredP2 = true; // 标记本回合 P2 已警告
            }
        }
    }

    // 方法：游戏结束
    private void gameOver(Player losingPlayer) {

        // Re-entry is ignored, so a second call from a late timer callback cannot repeat the
        // notice or the colour change.
        if (isGameOver) return;
        Log.i(TAG, "Game Over! Losing Player: " + losingPlayer);
        isGameOver = true;
        stopTimer(Player.PLAYER1);
        stopTimer(Player.PLAYER2);
        activePlayer = Player.NONE;
        isPaused = false;
        updatePauseButtonIcon();
        pauseResumeButton.setEnabled(false);
        player1Area.setEnabled(false);
        player2Area.setEnabled(false);
        Player winningPlayer = (losingPlayer == Player.PLAYER1) ? Player.PLAYER2 : Player.PLAYER1;
        // P1 is announced as Black and P2 as White.
        String winnerText = (winningPlayer == Player.PLAYER1) ? "Black (P1)" : "White (P2)";
        Toast.makeText(getContext(), "时间到! " + winnerText + " 胜利.", Toast.LENGTH_LONG).show();

        if (losingPlayer == Player.PLAYER1) {
            timerPlayer1TextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
            // Shows 0 in the loser's current format: 00 with the periods count for byo-yomi, or
            // 00:00 for main time.
            updateTimerDisplay(timerPlayer1TextView, 0, isInByoyomiPlayer1);
        } else {
            timerPlayer2TextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
            updateTimerDisplay(timerPlayer2TextView, 0, isInByoyomiPlayer2);
        }
        updateActivePlayerHighlight();
    }

    // --- UI 更新方法 ---
    private void updateTimerDisplay(TextView textView, long millisUntilFinished, boolean isByoyomi) {

        // 获取秒数，向上取整，防止1.5秒显示为01秒
        long totalSeconds = (long) Math.ceil(Math.max(0, millisUntilFinished) / 1000.0);

        // Byo-yomi shows seconds and periods left: 30 000 ms with 3 periods gives "30 (3)". The
        // periods count is picked by comparing the TextView with player 1's.
        String timeFormatted;
        if (isByoyomi) {
            int periodsLeft = (textView == timerPlayer1TextView) ? byoyomiPeriodsLeftPlayer1 : byoyomiPeriodsLeftPlayer2;
            // 读秒阶段，显示当前秒数 和 剩余次数
            timeFormatted = String.format(Locale.getDefault(), "%02d (%d)", totalSeconds, periodsLeft);
        } else {
            // 整数倒计时
            long minutes = totalSeconds / 60;
            // Main time shows minutes:seconds after rounding up: 61 400 ms becomes 62 s and
            // "01:02". Minutes are not capped at 59, so 6 000 s reads "100:00".
            long seconds = totalSeconds % 60;
            timeFormatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        textView.setText(timeFormatted);
    }

    private void updateCountersDisplay() {

        // Only the left counters show move counts; the right ones show byo-yomi periods.
        counterP1Left.setText(String.valueOf(movesPlayer1));
        counterP2Left.setText(String.valueOf(movesPlayer2));
    }

    private void updateByoyomiCounters() {

        if (currentTimingMethod == TimerPreset.TimingMethod.BYOYOMI) {
            // Shows periods left, such as "3P". For other methods the labels are made INVISIBLE
            // rather than GONE, so they keep their space in the layout.
            counterP1Right.setText(String.format(Locale.getDefault(), "%dP", byoyomiPeriodsLeftPlayer1));
            counterP2Right.setText(String.format(Locale.getDefault(), "%dP", byoyomiPeriodsLeftPlayer2));
            counterP1Right.setVisibility(View.VISIBLE);
            counterP2Right.setVisibility(View.VISIBLE);
        } else {
            counterP1Right.setVisibility(View.INVISIBLE);
            counterP2Right.setVisibility(View.INVISIBLE);
        }
    }

    private void updatePauseButtonIcon() {

        // The play icon means the clock is paused and a tap resumes it. The pause icon is shown
        // otherwise, including before the first move and after game over.
        if (isPaused) {
            pauseResumeButton.setImageResource(android.R.drawable.ic_media_play);
        } else {
            pauseResumeButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    private void updateActivePlayerHighlight() {

        boolean p1Active = (activePlayer == Player.PLAYER1);
        boolean p2Active = (activePlayer == Player.PLAYER2);
        boolean noOneActive = (activePlayer == Player.NONE);
        float highlightAlpha = 1.0f;
        float inactiveAlpha = 0.6f;
        float nonePlayerAlpha = 1.0f;
        // The running player's area is fully opaque and the waiting one is dimmed to 0.6. With no
        // active player, both are fully opaque.
        player1Area.setAlpha((p1Active || noOneActive) ? highlightAlpha : inactiveAlpha);
        player2Area.setAlpha((p2Active || noOneActive) ? highlightAlpha : inactiveAlpha);
        if (noOneActive) {
            player1Area.setAlpha(nonePlayerAlpha);
            player2Area.setAlpha(nonePlayerAlpha);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (soundPool != null) {
            // Frees the pool's native audio resources, and setting it to null makes any later
            // playClickSound call skip playback.
            soundPool.release();
            soundPool = null;
        }
        // Cancelling both clocks stops their callbacks from running after the fragment is
        // destroyed.
        stopTimer(Player.PLAYER1);
        stopTimer(Player.PLAYER2);

    }
}
