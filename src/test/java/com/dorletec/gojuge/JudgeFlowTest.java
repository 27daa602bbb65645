/*
 * Drives MainActivity under Robolectric through the whole judging flow. A test taps the board,
 * answers the source chooser, and feeds a drawn photo through the album or camera intent and then
 * the crop intent. It then waits for the result text the app fills in. setUp starts TestSupport's
 * server, clears FileProvider's static root cache and builds a resumed activity. tearDown stops
 * the server and resets BillingStandIn's paid flag, so that flag does not carry into the next
 * test. backEnd routes requests that honour the JVM's http.proxyPort setting to a local
 * HttpServer, whose replies can be held back or made to fail.
 */
package com.dorletec.gojuge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorletec.gojuge.standin.BillingStandIn;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JudgeFlowTest {
    /**
     * Started in setUp and stopped in tearDown, so every test talks to a fresh server.
     */
    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextView finalResult;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // FileProvider keeps its roots statically; each test has other app folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection needs setAccessible before get(null) can
        // read the static map.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() runs create, start, resume and visible, so the judge page and its views exist
        // before findViewById below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Only storage is granted here; CAMERA stays ungranted, so the camera path in judge must
        // go through the explanation dialog and the permission result.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        finalResult = activity.findViewById(R.id.finalResult);
    }

    @After
    public void tearDown() {
        server.stop();
        // Resets the paid flag that membershipGateHoldsAfterTheFreeAnalysis sets, since the flag
        // outlives the test.
        BillingStandIn.setPaidForTest(false);
    }

    /** A photo of a 19x19 board, or of something else, drawn here. */
    private static Bitmap photo(boolean board) {
        // 380 px holds 19 points of 20 px each: a point at row r and column c is centred at (c *
        // 20 + 10, r * 20 + 10).
        Bitmap bitmap = Bitmap.createBitmap(380, 380, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(board ? Color.parseColor("#DCB35C") : Color.BLUE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each triple is row, column, colour (1 black, 0 white): {3, 15, 1} is a black stone
        // centred at (310, 70), and {9, 9, 1} sits at (190, 190).
        int[][] stones = {{3, 3, 1}, {3, 15, 1}, {15, 3, 0}, {15, 15, 0}, {9, 9, 1}};
        for (int[] stone : stones) {
            paint.setColor(stone[2] == 1 ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(stone[1] * 20 + 10, stone[0] * 20 + 10, 9, paint);
        }
        return bitmap;
    }

    private void judge(Bitmap photo, boolean camera) throws Exception {
        judge(photo, camera, photo);
    }

    /**
     * Taps the board, picks the photo from the album or takes it, and crops it, as a user does. The
     * crop app writes CROPPED, or nothing when it is null.
     */
    private void judge(Bitmap photo, boolean camera, Bitmap cropped) throws Exception {
        // Item 0 of the chooser that opens is the album and item 1 the camera.
        activity.findViewById(R.id.goBoardview).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 1 : 0);
        ShadowActivity shadow = shadowOf(activity);
        Intent source;
        if (camera) {
            AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("权限授予提醒", shadowOf(explain).getTitle().toString());
            explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The test grants CAMERA on the shadow and then delivers the result to the judge
            // fragment, found by tag page0, by calling onRequestPermissionsResult itself with the
            // fragment's request code.
            shadow.grantPermissions(Manifest.permission.CAMERA);
            ((BossListFragment) activity.getSupportFragmentManager().findFragmentByTag("page0")).onRequestPermissionsResult(
                    BossListFragment.REQUEST_PERMISSON_CAMERA, new String[]{Manifest.permission.CAMERA},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // getNextStartedActivityForResult removes the oldest pending start, so the source
            // intent must be taken before the crop intent below.
            source = shadow.getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.getAction());
            // The photo goes to the EXTRA_OUTPUT Uri the app chose, and RESULT_OK comes back with
            // a null data intent.
            write(photo, source.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            shadow.receiveResult(source, Activity.RESULT_OK, null);
        } else {
            source = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, source.getAction());
            // The picked file lives in the cache dir and is returned as the data Uri of the
            // result.
            Uri album = Uri.fromFile(new File(activity.getCacheDir(), "album.jpg"));
            write(photo, album);
            shadow.receiveResult(source, Activity.RESULT_OK, new Intent().setData(album));
        }
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // With cropped null the app still gets RESULT_OK but finds nothing written at the crop
        // output Uri.
        if (cropped != null) {
            write(cropped, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /**
     * Points the back-end host at a server that answers a recognised board once RELEASE opens, and
     * ANALYSIS for the position.
     */
    private static HttpServer backEnd(CountDownLatch release, String analysis) throws IOException {
        // Port 0 lets the OS choose a free port, read back below for the proxy property.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                // Every request blocks until RELEASE reaches zero: a latch made with count 0 never
                // holds, and one with count 1 holds until countDown.
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Paths ending in recognize get an empty 19x19 position of 361 dots (19 * 19); every
            // other path gets ANALYSIS as it is, JSON or not.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("recognize")
                    ? "{\"position\":\"" + ".".repeat(361) + "\",\"size\":19,\"index\":\"1\"}" : analysis)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // The property stays set after the server stops, so later requests in the same test go to
        // a closed port.
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        return http;
    }

    private void write(Bitmap photo, Uri uri) throws Exception {
        // try-with-resources closes the stream, so the JPEG is complete before the app reads it.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void judgesBoardPhotoAndSavesHistory() throws Exception {
        // Before any photo has been judged, the score button answers with a toast.
        activity.findViewById(R.id.btn_score).performClick();
        assertEquals("未发现识别棋盘", ShadowToast.getTextOfLatestToast());

        judge(photo(true), false);
        // The result arrives asynchronously, so waitFor polls the text instead of reading it once.
        TestSupport.waitFor(() -> finalResult.getText().toString().contains("得分"));
        String text = finalResult.getText().toString();
        assertTrue(text, text.startsWith("预估得分 (中国规则)"));
        // One successful judgement stores exactly one history entry, titled with the shown result
        // text.
        assertEquals(1, RealmHelper.getInstance().getHistoryList().size());
        assertEquals(text, RealmHelper.getInstance().getHistoryList().get(0).getTitle());

        activity.findViewById(R.id.btn_territory).performClick();
        TestSupport.screenshot((View) activity.findViewById(R.id.goBoardview).getParent().getParent(), "judge-territory");
        activity.findViewById(R.id.btn_score).performClick();
        // After a judgement the same button opens a score dialog instead of the toast.
        AlertDialog score = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("得分", shadowOf(score).getTitle().toString());
        ((RadioButton) activity.findViewById(R.id.rb_white)).setChecked(true);
        activity.findViewById(R.id.btn_score).performClick();
        String white = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(white, white.contains("白方"));
    }

    @Test
    public void reportsNoBoardAndFailedRequest() throws Exception {
        // The camera path with the blue picture yields the no-board text and saves no history.
        judge(photo(false), true);
        TestSupport.waitFor(() -> finalResult.getText().toString().equals("没有检测到棋盘，请重新矫正"));
        assertTrue(RealmHelper.getInstance().getHistoryList().isEmpty());

        // Clearing first proves the missing crop output sets the message again; no waitFor is
        // needed because it is set before judge returns.
        finalResult.setText("");
        judge(photo(true), false, null);
        assertEquals("没有检测到棋盘，请重新矫正", finalResult.getText().toString());

        CountDownLatch open = new CountDownLatch(0);
        // Count 0 lets replies through at once: recognize succeeds, but the next request gets
        // HTML, which gives the position toast and no history.
        HttpServer backEnd = backEnd(open, "<html>502 Bad Gateway</html>");
        judge(photo(true), false);
        TestSupport.waitFor(() -> "请求position失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(RealmHelper.getInstance().getHistoryList().isEmpty());

        // After stop the proxy port points at nothing, so the request itself fails and a different
        // toast appears.
        backEnd.stop(0);
        judge(photo(true), false);
        TestSupport.waitFor(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingWhileThePhotoIsReadIsSafe() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected here instead of ending the run;
        // finally restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            CountDownLatch release = new CountDownLatch(1);
            // Count 1 holds every back-end reply until the activity has been destroyed.
            HttpServer backEnd = backEnd(release, "{}");
            judge(photo(true), false);
            controller.pause().stop().destroy();
            release.countDown();
            // 1500 ms lets the released work finish against the destroyed activity; anything it
            // throws ends up in crashes.
            Thread.sleep(1500);
            backEnd.stop(0);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void membershipGateHoldsAfterTheFreeAnalysis() {
        UserData data = new UserData(activity);
        data.saveDate("isFirst", "1");
        View board = activity.findViewById(R.id.goBoardview);
        board.performClick();
        // Idling the main looper runs work the tap posted; only then does isLogin read 1.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("1", data.getDate("isLogin", "0"));

        board.performClick();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(expired).getTitle().toString());
        // The positive button finds no ad to play, so isRewardValid stays 0.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("暂无可播放的广告", ShadowToast.getTextOfLatestToast());
        assertEquals("0", data.getDate("isRewardValid", "0"));
        board.performClick();
        // The neutral button's payment does not complete while BillingStandIn is unpaid, so
        // isNotExpired stays false and the next tap shows the gate again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isNotExpired(activity));
        board.performClick();
        assertEquals("温馨提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        BillingStandIn.setPaidForTest(true);
        // With the paid flag set, the same neutral button makes isNotExpired true, and the next
        // tap reaches the source chooser that judge uses.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(Utils.isNotExpired(activity));
        board.performClick();
        assertEquals("选择操作", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void historyBringsResultBackAfterRestartAndClears() throws Exception {
        judge(photo(true), false);
        TestSupport.waitFor(() -> finalResult.getText().toString().contains("得分"));
        String text = finalResult.getText().toString();

        // A second MainActivity reads the same stored history through RealmHelper.
        MainActivity restarted = Robolectric.setupActivity(MainActivity.class);
        shadowOf(restarted).clickMenuItem(R.id.action_history);
        Intent open = shadowOf(restarted).getNextStartedActivityForResult().intent;
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        shadowOf(history.getMainLooper()).idle();
        RecyclerView rows = history.findViewById(R.id.recyclerView_history);
        // The row tap finishes HistoryActivity with a result, which the test hands to the
        // restarted activity with receiveResult.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(history.isFinishing());
        shadowOf(restarted).receiveResult(open, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals(text, ((TextView) restarted.findViewById(R.id.finalResult)).getText().toString());
        restarted.findViewById(R.id.btn_policy).performClick();
        // The toast differs from the one seen with no judged board, so the restored result counts
        // as a board.
        assertFalse("未发现识别棋盘".equals(ShadowToast.getTextOfLatestToast()));

        HistoryActivity again = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        // action_save empties both the list on screen and the stored history.
        shadowOf(again).clickMenuItem(R.id.action_save);
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.recyclerView_history)).getAdapter().getItemCount());
        assertTrue(RealmHelper.getInstance().getHistoryList().isEmpty());
    }
}
