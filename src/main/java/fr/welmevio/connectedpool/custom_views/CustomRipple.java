/*
 * Draws translucent circles that grow from the center of this RelativeLayout and fade out in a
 * staggered loop behind its children. The init method creates the circle views and one AnimatorSet
 * that scales and fades all of them. The start and stop methods show or hide those views and start
 * or end that set. The animationRunning flag makes repeated start or stop calls do nothing. The
 * circle views fill with the outer class's shared paint.
 */
package fr.welmevio.connectedpool.custom_views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import fr.welmevio.connectedpool.R;

/**
 * A layout behind which circles grow from the center and fade out, one after the other, while a
 * test runs. Its children are drawn over the circles.
 */
public class CustomRipple extends RelativeLayout {

    private static final int RIPPLE_COUNT = 4;
    private static final long RIPPLE_DURATION = 3000;
    /**
     * Each circle grows from its own size to six times that size during one cycle.
     */
    private static final float RIPPLE_SCALE = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<RippleView> rippleViews = new ArrayList<>();
    private AnimatorSet animatorSet;
    private boolean animationRunning = false;

    public CustomRipple(Context context) {
        super(context);
        init(context);
    }

    public CustomRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomRipple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.primary));
        // Set after setColor, because setColor also replaces the alpha; 96 of 255 leaves the
        // circles about 38% opaque.
        paint.setAlpha(96);

        // The radius is 32 dp in pixels; with density 2 it is 64 px and each circle view is 128 px
        // square.
        float radius = context.getResources().getDisplayMetrics().density * 32;
        int size = (int) (2 * radius);
        // 3000 / 4 gives 750 ms, so circles start at 0, 750, 1500 and 2250 ms and stay evenly
        // spaced, since every one repeats with the same 3000 ms duration.
        long delay = RIPPLE_DURATION / RIPPLE_COUNT;

        ArrayList<Animator> animators = new ArrayList<>();
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            RippleView rippleView = new RippleView(context, radius);
            LayoutParams params = new LayoutParams(size, size);
            params.addRule(CENTER_IN_PARENT, TRUE);
            // Behind the children declared in the layout.
            addView(rippleView, 0, params);
            rippleViews.add(rippleView);

            animators.add(repeated(ObjectAnimator.ofFloat(rippleView, "scaleX", 1f, RIPPLE_SCALE), i * delay));
            animators.add(repeated(ObjectAnimator.ofFloat(rippleView, "scaleY", 1f, RIPPLE_SCALE), i * delay));
            animators.add(repeated(ObjectAnimator.ofFloat(rippleView, "alpha", 1f, 0f), i * delay));
        }

        animatorSet = new AnimatorSet();
        // The set passes this interpolator to each child animator, so every growth eases in and
        // out.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(animators);
    }

    private static ObjectAnimator repeated(ObjectAnimator animator, long startDelay) {
        // Restart makes each circle jump back to full size and opacity after it fades, rather than
        // shrinking back.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(startDelay);
        animator.setDuration(RIPPLE_DURATION);
        return animator;
    }

    public void startRippleAnimation() {
        if (animationRunning) return;
        for (RippleView rippleView : rippleViews) {
            rippleView.setVisibility(VISIBLE);
        }
        animatorSet.start();
        // The flag is set only after start, and it is the only guard against starting twice.
        animationRunning = true;
    }

    public void stopRippleAnimation() {
        if (!animationRunning) return;
        animatorSet.end();
        for (RippleView rippleView : rippleViews) {
            rippleView.setVisibility(INVISIBLE);
        }
        animationRunning = false;
    }

    public boolean isRippleAnimationRunning() {
        return animationRunning;
    }

    private class RippleView extends View {
        private final float radius;

        RippleView(Context context, float radius) {
            super(context);
            this.radius = radius;
            // Circles stay hidden until startRippleAnimation makes them visible.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle is drawn at a fixed size and grows only through the view's scale;
            // clamping to half the smaller side keeps it inside its bounds.
            float center = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(center, center, Math.min(radius, center), paint);
        }
    }
}
