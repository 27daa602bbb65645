/*
 * Runs the bottle page against a local HTTP bottle server that TestSupport starts before each test
 * and tearDown stops afterwards, so its bottle list and read counts start empty every time. seed
 * fills that list, openPage switches tabs and waits for cards, and the helpers drag, tap and idle
 * the main looper. Coin and throw rules are set through UserData before the taps that check them.
 */
package com.dorletec.gojuge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.StandInServer.Bottle;

@RunWith(RobolectricTestRunner.class)
public class BottleTest {
    /**
     * The server's bottles list is read directly to check posted bottles and per-bottle read
     * counts.
     */
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void seed(int n) {
        for (int i = 1; i <= n; i++) {
            // Ids run 1..n; odd ids get gender "1", which the cards draw as the boy image, and
            // even ids get "2" and the girl image.
            server.bottles.add(new Bottle("" + i, "瓶子" + i, "wx" + i, i % 2 == 1 ? "1" : "2", "2026-01-0" + i + " 10:00"));
        }
    }

    private SwipeDeck openPage(int cards) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_bottle);
        SwipeDeck deck = activity.findViewById(R.id.swipe_deck);
        // With no cards expected nothing is awaited, since an empty deck would never meet the
        // condition.
        if (cards > 0) {
            // A width above zero means the deck has been laid out, which swipe needs to compute
            // its coordinates.
            TestSupport.waitFor(() -> deck.getChildCount() == cards && deck.getWidth() > 0);
        }
        return deck;
    }

    private static View top(SwipeDeck deck) {
        // The last child is drawn on top, so it is the card a swipe moves.
        return deck.getChildAt(deck.getChildCount() - 1);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Drags the top card sideways by dx and lets go. */
    private static void swipe(SwipeDeck deck, float dx) {
        // Four moves 10 ms apart each go a quarter of dx; dx = 0.6 × width moves 0.15 × width per
        // step. The 300 ms idle lets the card settle back or fly off.
        long t = SystemClock.uptimeMillis();
        float x = deck.getWidth() / 2f, y = deck.getHeight() / 2f;
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        }
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(300);
    }

    private static boolean sameImage(ImageView view, int res) {
        // Drawables from two loads are different objects, so the bitmaps' pixels are compared
        // instead.
        return ((BitmapDrawable) view.getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) view.getContext().getDrawable(res)).getBitmap());
    }

    private static void tap(View v) {
        v.performClick();
        // Idling runs what the click posted to the main thread before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String text) {
        // Toasts that follow a server reply arrive after a network round trip, so this polls
        // rather than reading once.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps v while the back end cannot be reached, and waits for the toast TEXT. */
    private static void tapOffline(View v, String text) {
        // Pointing http.proxyPort at port 1 makes the request fail to connect; the old value is
        // put back after the toast so later taps reach the server.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        tap(v);
        toast(text);
        System.setProperty("http.proxyPort", port);
    }

    @Test
    public void deckShowsNewestBottlesSwipesAwayAndPagesOn() throws Exception {
        seed(7);
        SwipeDeck deck = openPage(3);
        View card = top(deck);
        // Seven bottles were seeded and the top card is the newest, id 7; txtcity holds the
        // publish time.
        assertEquals("瓶子7", text(card, R.id.txtcontent));
        assertEquals("2026-01-07 10:00", text(card, R.id.txtcity));
        assertTrue(sameImage(card.findViewById(R.id.imghead), R.mipmap.boy));
        assertTrue(sameImage(deck.getChildAt(1).findViewById(R.id.imghead), R.mipmap.girl));
        TestSupport.screenshot(activity.getWindow().getDecorView(), "bottle_deck");

        // A drag short of a third of the width brings the card back.
        swipe(deck, deck.getWidth() / 4f);
        assertSame(card, top(deck));
        assertEquals(0f, card.getTranslationX(), 0.01f);

        // Swipes go right for even ids and left for odd ones; either direction past the threshold
        // removes the card.
        for (int i = 7; i >= 3; i--) {
            assertEquals("瓶子" + i, text(top(deck), R.id.txtcontent));
            swipe(deck, (i % 2 == 0 ? 0.6f : -0.6f) * deck.getWidth());
        }
        // Five swipes empty the first page of five bottles, so the deck hides and the load-more
        // text shows.
        assertEquals(View.GONE, deck.getVisibility());
        TextView more = activity.findViewById(R.id.tv_nomore);
        assertTrue(more.isShown());
        // While cards show, the button lies under the deck, not over the card's buttons.
        ViewGroup frame = (ViewGroup) deck.getParent();
        // A lower child index is drawn first, so the text sits under the deck.
        assertTrue(frame.indexOfChild(more) < frame.indexOfChild(deck));
        TestSupport.screenshot(activity.getWindow().getDecorView(), "bottle_depleted");

        // A failed fetch leaves the button, and the retry loads the same page.
        tapOffline(more, "没有啦");
        assertTrue(more.isShown());
        tap(more);
        TestSupport.waitFor(() -> deck.getChildCount() == 2);
        assertTrue(deck.isShown());
        // The retry brings the last two bottles, with the newer one on top.
        assertEquals("瓶子2", text(top(deck), R.id.txtcontent));
        assertEquals("瓶子1", text(deck.getChildAt(0), R.id.txtcontent));

        tap(more);
        // With all seven shown, the next fetch returns nothing.
        toast("没有啦");
    }

    @Test
    public void withoutNetworkThePageAsksToCheckIt() {
        seed(1);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A null active network makes the page toast and skip the request, so no card appears even
        // after 500 ms.
        shadowOf(cm).setActiveNetworkInfo(null);
        SwipeDeck deck = openPage(0);
        assertEquals("请检查网络连接~", ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals(0, deck.getChildCount());
    }

    @Test
    public void openingNeedsAThrownBottleAndACoinThenShowsWx() {
        seed(2);
        SwipeDeck deck = openPage(2);
        // A full-width swipe removes bottle 2, leaving bottle 1 on top.
        swipe(deck, deck.getWidth());
        View card = top(deck); // the second card, position 1
        tap(card.findViewById(R.id.txtopen));
        // The throw flag is checked first; with it unset the card refuses before looking at coins.
        assertEquals("为了保证体验,请先丢一个漂流瓶！", ShadowToast.getTextOfLatestToast());

        UserData data = new UserData(activity);
        data.saveInt("throw", 1);
        tap(card.findViewById(R.id.txtopen));
        // With the flag set but no coins it refuses again and shows no dialog.
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        data.saveInt("coins", 2);
        tap(card.findViewById(R.id.txtopen));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With two coins the dialog shows bottle 1's wx, and the positive button copies it to the
        // clipboard.
        assertEquals("Ta的微信号:wx1", shadowOf(dialog).getMessage().toString());
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("wx1", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已成功复制！", ShadowToast.getTextOfLatestToast());
        // Only bottle 1's read count rises, and one coin is spent, leaving 1.
        TestSupport.waitFor(() -> server.bottles.get(0).reads == 1);
        assertEquals(0, server.bottles.get(1).reads);
        assertEquals(1, data.getInt("coins", 0));
    }

    @Test
    public void throwingNeedsACoinAndPostsTheBottle() throws Exception {
        seed(1);
        View card = top(openPage(1));
        tap(card.findViewById(R.id.txtthrow));
        // Throwing checks coins before the dialog opens.
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        UserData data = new UserData(activity);
        data.saveInt("coins", 1);
        tap(card.findViewById(R.id.txtthrow));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiDialog);
        View send = dialog.findViewById(R.id.btn_connect);
        tap(send);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_content)).setText("今晚的月亮很圆 & 100%");
        tap(send);
        assertEquals("微信号不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_wx)).setText("moon_01");
        tap(dialog.findViewById(R.id.rb_girl));
        idle(1000);
        TestSupport.screenshot(dialog.getWindow().getDecorView(), "bottle_throw_dialog");
        // A failed post keeps the dialog, the coin and the "throw" flag.
        tapOffline(send, "丢瓶子失败，请检查网络");
        assertTrue(dialog.isShowing());
        assertEquals(0, data.getInt("throw", 0));
        assertEquals(1, data.getInt("coins", 0));
        tap(send);

        toast("漂流瓶已丢出");
        // The posted bottle is second in the server list; & and % survive because the fields are
        // URL-encoded.
        assertEquals(2, server.bottles.size());
        Bottle b = server.bottles.get(1);
        assertEquals("今晚的月亮很圆 & 100%", b.content);
        assertEquals("moon_01", b.wx);
        // Picking rb_girl sends gender "2".
        assertEquals("2", b.gender);
        assertEquals(1, data.getInt("throw", 0));
        // One coin is spent, from 1 to 0, and the throw flag is set.
        assertEquals(0, data.getInt("coins", -1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutCoinRuleOpeningAndThrowingAreFree() {
        seed(1);
        UserData data = new UserData(activity);
        // With "isneedcoin" at "0" neither opening nor throwing checks or spends coins, so 0 coins
        // still shows the wx and the count stays 0.
        data.saveDate("isneedcoin", "0");
        data.saveInt("throw", 1);
        View card = top(openPage(1));
        tap(card.findViewById(R.id.txtopen));
        assertEquals("Ta的微信号:wx1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tap(card.findViewById(R.id.txtthrow));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiDialog);
        ((EditText) dialog.findViewById(R.id.et_content)).setText("免费");
        ((EditText) dialog.findViewById(R.id.et_wx)).setText("w");
        tap(dialog.findViewById(R.id.btn_connect));
        toast("漂流瓶已丢出");
        assertEquals("免费", server.bottles.get(1).content);
        assertEquals(0, data.getInt("coins", 0));
    }
}
