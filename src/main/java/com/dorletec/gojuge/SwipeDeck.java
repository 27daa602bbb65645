package com.dorletec.gojuge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stack of adapter cards. The top card is the lowest remaining position and can be dragged
 * sideways; past a third of the width it leaves, otherwise it returns to the centre.
 */
public class SwipeDeck extends FrameLayout {
    private static final int MAX_CARDS = 3;
    private static final int DURATION = 200;

    private Adapter adapter;
    private SwipeEventCallback callback;
    private boolean hardwareAcceleration = true;
    // Attached cards hold positions [nextPosition - childCount, nextPosition).
    private int nextPosition;
    private boolean dragging;
    private boolean swiping;
    private float downX, downY;
    private int touchSlop;
    private float cardOffset;

    public SwipeDeck(Context context) {
        this(context, null);
    }

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        cardOffset = 8 * context.getResources().getDisplayMetrics().density;
        // The cards behind peek out into the bottom padding.
        setClipToPadding(false);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        nextPosition = 0;
        dragging = false;
        swiping = false;
        while (getChildCount() < MAX_CARDS && addNextCard()) {
        }
        layoutCards(false);
    }

    public void setEventCallback(SwipeEventCallback callback) {
        this.callback = callback;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        hardwareAcceleration = enabled;
        for (int i = 0; i < getChildCount(); i++) {
            applyLayerType(getChildAt(i));
        }
    }

    private void applyLayerType(View card) {
        card.setLayerType(hardwareAcceleration ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    private boolean addNextCard() {
        if (adapter == null || nextPosition >= adapter.getCount()) {
            return false;
        }
        View card = adapter.getView(nextPosition, null, this);
        nextPosition++;
        applyLayerType(card);
        // Index 0 is drawn first, so the new card goes behind the others.
        addView(card, 0);
        int depth = getChildCount() - 1;
        card.setTranslationY(depth * cardOffset);
        card.setScaleX(1 - 0.05f * depth);
        card.setScaleY(1 - 0.05f * depth);
        return true;
    }

    private void layoutCards(boolean animate) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View card = getChildAt(i);
            int depth = count - 1 - i;
            float scale = 1 - 0.05f * depth;
            if (animate) {
                card.animate().translationY(depth * cardOffset).scaleX(scale).scaleY(scale)
                        .setDuration(DURATION).setListener(null);
            } else {
                card.setTranslationY(depth * cardOffset);
                card.setScaleX(scale);
                card.setScaleY(scale);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Scale around the bottom edge so the cards behind peek out below the top one.
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            card.setPivotX(card.getWidth() / 2f);
            card.setPivotY(card.getHeight());
        }
    }

    private View topCard() {
        return swiping || getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (topCard() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (callback != null) {
                    callback.cardActionUp();
                }
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View card = topCard();
        if (card == null) {
            return false;
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    card.setTranslationX(dx);
                    card.setRotation(15f * dx / Math.max(getWidth(), 1));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(card, dx);
                }
                dragging = false;
                if (callback != null) {
                    callback.cardActionUp();
                }
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (callback != null) {
            callback.cardActionDown();
        }
    }

    private void release(final View card, float dx) {
        float threshold = getWidth() / 3f;
        if (Math.abs(dx) < threshold) {
            card.animate().translationX(0).rotation(0).setDuration(DURATION).setListener(null);
            return;
        }
        final boolean right = dx > 0;
        final int position = nextPosition - getChildCount();
        swiping = true;
        card.animate().translationX((right ? 1.5f : -1.5f) * getWidth()).rotation(right ? 30 : -30)
                .setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                card.animate().setListener(null);
                // The deck was reset while the card was leaving.
                if (card.getParent() != SwipeDeck.this) {
                    return;
                }
                swiping = false;
                removeView(card);
                if (callback != null) {
                    if (right) {
                        callback.cardSwipedRight(position);
                    } else {
                        callback.cardSwipedLeft(position);
                    }
                }
                addNextCard();
                layoutCards(true);
                if (getChildCount() == 0 && callback != null) {
                    callback.cardsDepleted();
                }
            }
        });
    }

    public interface SwipeEventCallback {
        void cardSwipedLeft(int position);

        void cardSwipedRight(int position);

        void cardsDepleted();

        void cardActionDown();

        void cardActionUp();
    }
}
