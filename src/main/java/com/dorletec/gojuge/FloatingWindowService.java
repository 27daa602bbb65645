/*
 * Shows an overlay over other apps that can be dragged, minimized to a small ball, restored and
 * closed. onCreate builds the window, wires the close and minimize buttons, adds it at (0,100)
 * from the top left and lets a drag move it. Minimizing adds a ball view whose position is kept in
 * UserData under "ballParamsx" and "ballParamsy". Releasing the ball re-adds the window and
 * removes the ball. onStartCommand restyles the window's text from intent extras, and onDestroy
 * removes any views still attached and clears the handler queue.
 */
package com.dorletec.gojuge;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class FloatingWindowService extends Service {
    private WindowManager windowManager;
    private View floatingView;
    private View ballView;
    /**
     * Snapshot taken at ACTION_DOWN, so each move is applied as an offset from where the gesture
     * began, not added up per event.
     */
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;
 private Handler handler = new Handler();
    private Runnable runnable;

    /**
     * Set in onCreate; onStartCommand styles it only when it is non-null.
     */
    TextView txt;
    String nr = "";
    String color = "#ffffff";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_window, null);


        ImageView imgclose=floatingView.findViewById(R.id.imgclosesss);
        // Close the floating window and stop the service
        imgclose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (floatingView != null) {


                    windowManager.removeView(floatingView);

                    FloatingWindowService.this.stopSelf();

                }
            }
        });

        ImageView imgmini=floatingView.findViewById(R.id.imgmini);
        // Minimize floating window
        imgmini.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (floatingView!= null) {

                    minimizeFloatingWindow();

                }
            }
        });

        txt=floatingView.findViewById(R.id.txt);

        // FLAG_NOT_FOCUSABLE leaves key input to whatever is behind the overlay. The overlay type
        // is TYPE_APPLICATION_OVERLAY on API 26 and up and TYPE_PHONE below. The touch listener
        // captures this same params object, so drags change it in place.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        windowManager.addView(floatingView, params);

        floatingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // For example, a press at raw (200,300) with the window at (0,100), then a
                        // move to (250,280), gives dx=50 and dy=-20, which puts the window at
                        // (50,80).
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Do not handle ACTION_UP here to avoid click events
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - initialTouchX);
                        int dy = (int) (event.getRawY() - initialTouchY);
                        params.x = initialX + dx;
                        params.y = initialY + dy;
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                // Actions other than down, up and move, such as cancel, are not consumed.
                return false;
            }
        });

        startUpdating();
    }

    // Minimize floating window
    private void minimizeFloatingWindow() {
        View layout = LayoutInflater.from(this).inflate(R.layout.ball_layout, null);
        // Kept in a field so onDestroy can remove the ball if the service stops while minimized.
        ballView = layout;
        WindowManager.LayoutParams ballParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        ballParams.gravity = Gravity.LEFT | Gravity.CENTER;
        // Both coordinates default to 0 until the ball has been dragged once.
        ballParams.x = new UserData(this).getInt("ballParamsx", 0);
        ballParams.y =new UserData(this).getInt("ballParamsy", 0);

        windowManager.addView(layout, ballParams);

        // Hide the floating window
        if (floatingView != null) {
            // The view is removed but the field keeps it, so restoreFloatingWindow can add the
            // same view back.
            windowManager.removeView(floatingView);
        }

        layout.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        initialX = ballParams.x;

                        initialY = ballParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:


                        // Every ACTION_UP restores, including the end of a drag, so moving the
                        // ball also brings the window back. The position saved during the move is
                        // used the next time the window is minimized.
                        restoreFloatingWindow();

                        windowManager.removeView(layout);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        ballParams.x = initialX + (int) (event.getRawX() - initialTouchX);

                        // Written on every move event, so the last position reached before release
                        // is the one stored.
                        new UserData(getApplicationContext()).saveInt("ballParamsx", ballParams.x);
                        ballParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                        new UserData(getApplicationContext()).saveInt("ballParamsy", ballParams.y);

                        windowManager.updateViewLayout(layout, ballParams);
                        return true;
                }
                return false;
            }
        });
    }

    // Restore floating window
    private void restoreFloatingWindow() {
        // Fresh params put the window back at (0,100) each time. The drag listener from onCreate
        // keeps its own params object, so later drags start from that object's coordinates, not
        // these.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        windowManager.addView(floatingView, params);
    }

    /**
     * The posted runnable does no work; it only reschedules itself every 1000 ms until onDestroy
     * clears the handler.
     */
    private void startUpdating() {
        handler = new Handler();
        // Reposts itself every second
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The close button may already have removed the window, and a tap that restored the
        // window the ball, so either removal can throw.
        removeQuietly(floatingView);
        floatingView = null;
        removeQuietly(ballView);
        ballView = null;

        // Stops the self-reposting runnable, which would otherwise keep running on this handler
        // after the service is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Used for views that may already be detached; any exception from removeView is printed and
     * otherwise ignored.
     */
    private void removeQuietly(View view) {
        if (view != null) {
            try {
                windowManager.removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed delivers no intent, so there is nothing to
        // show until the next start.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // getStringExtra gives null when an extra is absent, and both values are stored whether or
        // not txt exists yet.
        nr = intent.getStringExtra("nr");
        color = intent.getStringExtra("wzys");


        // Check if the TextView is instantiated
        if (txt != null) {
            // Set the text, color and size
            try {
                txt.setText(nr);
                // Color.parseColor takes strings such as "#ffffff". Any exception from these three
                // calls is rethrown unchecked below.
                txt.setTextColor(Color.parseColor(color));
                // The size is in sp, because setTextSize(float) uses that unit, and it defaults to
                // 12 when "dx" is absent.
                txt.setTextSize(intent.getIntExtra("dx",12));

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return super.onStartCommand(intent, flags, startId);


    }
}
