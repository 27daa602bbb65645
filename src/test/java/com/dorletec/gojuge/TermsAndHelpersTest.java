/*
 * Covers pieces outside the judging flow: the terms screen, KataGoWrapper's init and analyze,
 * HttpToolkit's request helpers, the score and winning-chance texts, and GoBoardView's overlays.
 * The board tests share one fixture. board() lays out a 5-line view at 300 px and loads rows built
 * by grid. pixel() draws the view into a new bitmap and samples one point, so each assertion
 * compares colours.
 */
package com.dorletec.gojuge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermsAndHelpersTest {

    @Test
    public void termsMenuShowsUserAgreementAndTitleClosesIt() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_terms);
        Intent intent = shadowOf(main).getNextStartedActivity();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        // The WebView is reached as the first child of web_view_container, not by an id of its
        // own.
        WebView web = (WebView) ((ViewGroup) terms.findViewById(R.id.web_view_container)).getChildAt(0);
        assertEquals("file:///android_asset/user.html", shadowOf(web).getLastLoadedUrl());
        String html = new String(terms.getAssets().open("user.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>用户协议</title>"));
        TestSupport.screenshot(terms.getWindow().getDecorView(), "terms");
        assertFalse(terms.isFinishing());
        terms.findViewById(R.id.text_user_title).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void kataGoStandInOpensBothFilesAndAnswersFromTheQuery() throws Exception {
        // Empty temp files pass init; a path that does not exist makes it return false, whether
        // given as model or as config.
        File model = File.createTempFile("model", ".bin.gz");
        File config = File.createTempFile("analysis", ".cfg");
        String missing = new File(config.getParent(), "no-such.cfg").getPath();
        KataGoWrapper kataGo = new KataGoWrapper();
        assertTrue(kataGo.init(model.getPath(), config.getPath()));
        assertFalse(kataGo.init(model.getPath(), missing));
        assertFalse(kataGo.init(missing, config.getPath()));
        // Each answer echoes the id; turnNumber counts the moves (3 and 0), and currentPlayer is
        // the side after them: W after B, W, B, and B on an empty list.
        String[] queries = {"{\"id\":\"q7\",\"moves\":[[\"B\",\"D4\"],[\"W\",\"Q16\"],[\"B\",\"C3\"]],\"rules\":\"chinese\"}",
                "{\"id\":\"empty\",\"moves\":[],\"boardXSize\":19}"};
        String[] expected = {"q7 3 W", "empty 0 B"};
        for (int i = 0; i < 2; i++) {
            JSONObject answer = new JSONObject(kataGo.analyze(queries[i]));
            assertEquals(expected[i], answer.getString("id") + " " + answer.getInt("turnNumber") + " "
                    + answer.getJSONObject("rootInfo").getString("currentPlayer"));
        }
    }

    @Test
    public void httpToolkitAnswersOkFailedAndRefusedRequests() throws Exception {
        // i * 7 cut to a byte wraps around, so i = 37 gives 259, stored as 3.
        byte[] blob = new byte[10000];
        for (int i = 0; i < blob.length; i++) {
            blob[i] = (byte) (i * 7);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /blob returns the bytes; any other path echoes Content-Type, body and method on
            // three lines, and /fail does so with status 500.
            byte[] body = path.equals("/blob") ? blob : ("form:" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + "\n" + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int refusedPort;
        // Binding port 0 and closing the socket leaves a loopback port with no listener for the
        // refused cases.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refusedPort = socket.getLocalPort();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String refused = "http://127.0.0.1:" + refusedPort + "/x";
        try {
            // post sends a form-urlencoded UTF-8 body and keeps a newline after each line read,
            // hence the trailing newline.
            assertEquals("form:application/x-www-form-urlencoded; charset=UTF-8\na=1&b=x\nPOST\n",
                    HttpToolkit.post(base + "/echo", "a=1&b=x"));
            assertEquals("", HttpToolkit.post(base + "/fail", "a=1"));
            assertEquals("", HttpToolkit.post(refused, "a=1"));
            // getResult drops line breaks: GET sends no Content-Type, so form:null, an empty body
            // and GET run together.
            assertEquals("form:nullGET", HttpToolkit.getResult(base + "/echo"));
            assertEquals("", HttpToolkit.getResult(base + "/fail"));
            assertEquals("", HttpToolkit.getResult(refused));
            assertArrayEquals(blob, HttpToolkit.DownLoadBytes(base + "/blob"));
            assertArrayEquals(blob, new HttpToolkit(base + "/blob").DownLoadBytes());
            assertNull(HttpToolkit.DownLoadBytes(base + "/fail"));
            assertNull(new HttpToolkit(refused).DownLoadBytes());
        } finally {
            server.stop(0);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "go");
        params.put("size", null);
        params.put("q", "a b");
        // Insertion order is kept, a null value is written as null, and the space in "a b" is left
        // unencoded.
        assertEquals("name=go&size=null&q=a b", HttpToolkit.buildQuery(params));
        assertEquals("", HttpToolkit.buildQuery(Collections.emptyMap()));
        assertEquals("", HttpToolkit.buildQuery(null));
    }

    @Test
    public void scoreAndWinningChanceFollowRuleSideStateAndConfidenceBounds() throws Exception {
        JSONObject score = new JSONObject("{\"score_cb\":10.5,\"score_cw\":3,\"score_jb\":8,\"score_jw\":-1,"
                + "\"e_score_cb\":20,\"e_score_cw\":-4.5,\"e_score_jb\":7.5,\"e_score_jw\":2}");
        String[] expected = {"得分预估 (日本规则)\n白方: -0.5", "最终得分 (日本规则)\n白方: -3.5",
                "得分预估 (日本规则)\n黑方: +5.0", "最终得分 (日本规则)\n黑方: +5.5",
                "得分预估 (中国规则)\n白方: -7.0", "最终得分 (中国规则)\n白方: +0.5",
                "得分预估 (中国规则)\n黑方: +17.5", "最终得分 (中国规则)\n黑方: +8.0"};
        // Bit 0 of m sets game_over, bit 1 is the second argument and bit 2 the first. By the
        // expected texts, the first argument picks Chinese over Japanese rules, the second picks
        // black over white, and game_over switches from the e_score estimate to the final score.
        for (int m = 0; m < 8; m++) {
            score.put("game_over", (m & 1) != 0);
            // The shown value is that side's score minus komi: m = 0 gives e_score_jw 2 - 2.5 =
            // -0.5, and m = 7 gives score_cb 10.5 - 2.5 = +8.0.
            String text = new ScoreCalculator((m & 4) != 0, (m & 2) != 0, 2.5f, 0, score).calculateScore();
            assertEquals(expected[m] + "\n贴目: 2.5 | 让子: 0\n\n详细分数:\n中国规则: 黑 10.5 - 白 3.0\n日本规则: 黑 8.0 - 白 -1.0", text);
        }
        score.put("game_over", true);
        // Handicap is taken off as well: 10.5 - 6.5 - 2 = +2.0.
        assertTrue(new ScoreCalculator(true, true, 6.5f, 2, score).calculateScore().contains("黑方: +2.0\n贴目: 6.5 | 让子: 2"));

        BossListFragment judge = new BossListFragment();
        // Values run score b, score w, e_score b, e_score w; in the first case 50 - 40 is black's
        // current lead of 10.0 and 45 - 50 a predicted white win by 5.0.
        String[][] cases = {
                {"CN", "50,40,45,50", "当前: 黑领先 10.0 子\n预测终局: 白胜 5.0 子\n黑方胜率: 32.1% (中等置信度)\n白方胜率: 67.9%"},
                {"JP", "3,3,7.5,2", "当前: 平局\n预测终局: 黑胜 5.5 目\n黑方胜率: 83.9% (高置信度)\n白方胜率: 16.1%"},
                {"XX", "1,3,2,0", "当前: 白领先 2.0 子\n预测终局: 黑胜 2.0 子\n黑方胜率: 57.4% (低置信度)\n白方胜率: 42.6%"},
                {"CN", "0,0,0,0", "当前: 平局\n预测终局: 平局\n黑方胜率: 50.0% (低置信度)\n白方胜率: 50.0%"}};
        for (String[] c : cases) {
            // Only JP reads the j keys; any other rule, XX included, reads the c keys and counts
            // in 子.
            String p = c[0].equals("JP") ? "j" : "c";
            String[] v = c[1].split(",");
            // The numbers are stored as JSON strings, so the method must accept numeric strings.
            JSONObject json = new JSONObject().put("score_" + p + "b", v[0]).put("score_" + p + "w", v[1])
                    .put("e_score_" + p + "b", v[2]).put("e_score_" + p + "w", v[3]);
            assertEquals(c[2], judge.analyzeWinningChance(json, c[0]));
        }
    }

    @Test
    public void territoryMarksEmptyPointsOnlyInTerritoryMode() throws Exception {
        GoBoardView board = board();
        // (1, 1) holds black territory 1 and white territory 3, yet looks like bare board until
        // showTerritory.
        int plain = pixel(board, 1, 1);
        assertFalse(blue(plain));
        board.showTerritory();
        assertTrue(blue(pixel(board, 1, 1)));
        // The black stone at (0, 0) is drawn over its own territory mark.
        assertEquals(Color.BLACK, pixel(board, 0, 0));
        int white = pixel(board, 3, 3);
        assertTrue(white != plain && !blue(white));
        TestSupport.screenshot(board, "board_territory");
        // In white's view, (1, 1) with white territory 3 is no longer blue.
        board.setPlayerTurn(false);
        int whiteView = pixel(board, 1, 1);
        assertTrue(whiteView != plain && !blue(whiteView));
        // With game over, (1, 1) turns blue again while white is still to play.
        board.setGameOver(true);
        assertTrue(blue(pixel(board, 1, 1)));
        board.clearOverlay();
        assertEquals(plain, pixel(board, 1, 1));
    }

    @Test
    public void policyAndOwnershipDrawOnTheirPointsUntilCleared() throws Exception {
        GoBoardView board = board();
        // (2, 3) has no mark in any row and gives the bare board colour.
        int plain = pixel(board, 2, 3);
        assertEquals(Color.BLACK, pixel(board, 0, 0));
        board.showPolicy();
        int policy = pixel(board, 2, 1); // translucent red: the board shows through
        assertTrue(Color.red(policy) > 230 && Color.green(policy) > 30 && Color.green(policy) < 80);
        // (1, 1) has policy 0.000001 and shows nothing.
        assertEquals(plain, pixel(board, 1, 1));
        board.showOwner();
        // (1, 3) has owner_black 0.9; (3, 1) below has owner_white 0.1 against 0.5 elsewhere.
        assertTrue(blue(pixel(board, 1, 3)));
        int white = pixel(board, 3, 1);
        assertTrue(Color.red(white) > 230 && Color.blue(white) < 60);
        // Owner mode replaces the policy mark at (2, 1).
        assertEquals(plain, pixel(board, 2, 1));
        TestSupport.screenshot(board, "board_owner");
        board.clearOverlay();
        assertEquals(plain, pixel(board, 1, 3));
    }

    // Board of 5 lines drawn at 300 px: 50 px a cell, point (x, y) at ((x + 1) * 50, (y + 1) * 50).
    private static int pixel(GoBoardView board, int x, int y) {
        // A new bitmap per call redraws the whole view, so each sample reflects the current
        // overlay mode.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        // Sampling 8 px right of and below the point keeps off the grid lines but inside the mark:
        // point (1, 1) is read at (108, 108).
        return bitmap.getPixel((x + 1) * 50 + 8, (y + 1) * 50 + 8);
    }

    private static boolean blue(int c) {
        return Color.blue(c) > 120; // the bare board is #DCB35C
    }

    /**
     * Emits size * size tokens joined by spaces, taking marks by flat index and REST elsewhere: 49
     * for the ringed rows, 25 for owner rows.
     */
    private static String grid(int size, Map<Integer, String> marks, String rest) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size * size; i++) {
            s.append(i == 0 ? "" : " ").append(marks.getOrDefault(i, rest));
        }
        return s.toString();
    }

    private static GoBoardView board() throws Exception {
        GoBoardView board = new GoBoardView(RuntimeEnvironment.getApplication(), null);
        // In the data below, the leading # of the 25-char position is the black stone seen at (0,
        // 0). Territory index 4 * 7 + 2 is (1, 1), 5 * 7 + 1 is (0, 0) and 2 * 7 + 4 is (3, 3).
        // Owner rows have no ring and run top-down: (1, 3) is 3 * 5 + 1.
        board.layout(0, 0, 300, 300);
        // Territory and policy rows run bottom-up with a border ring: point (x, y) sits at (5 - y) * 7 + x + 1.
        board.updateBoardData(new JSONObject(Map.of("board_size", 5, "position", "#" + ".".repeat(23) + "O",
                "territory_black", grid(7, Map.of(4 * 7 + 2, "1", 5 * 7 + 1, "1", 2 * 7 + 4, "3"), "0"),
                "territory_white", grid(7, Map.of(4 * 7 + 2, "3"), "0"),
                "policy_black", grid(7, Map.of(4 * 7 + 3, "1"), "0.000001"),
                "policy_white", grid(7, Map.of(), "0.000001"),
                "owner_black", grid(5, Map.of(3 * 5 + 1, "0.9"), "0"),
                "owner_white", grid(5, Map.of(1 * 5 + 3, "0.1"), "0.5"))));
        return board;
    }
}
