/*
 * Keeps three numbers, the image centre x and y in view pixels and a scale, and rebuilds the image
 * matrix from them in redraw whenever they change. Touch events go first to a ScaleGestureDetector
 * for pinch zoom and a GestureDetector for double tap and fling. onTouchEvent then turns
 * single-finger moves into pans. Both zoom and pan pass through keepInBounds before drawing.
 * Frame-based animations such as the fling run through animationStart and a Runnable that is
 * posted again each frame. reset recomputes the fitted scale whenever the drawable or the view
 * size changes.
 */
package com.renbetro.client.user.comment.polites;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted and centred, and lets the user zoom (pinch, double tap)
 * and pan (drag, fling) it. The position is the image centre in view coordinates. Inside a
 * ViewPager a zoomed image keeps horizontal drags until its edge is reached.
 */
public class GestureImageView extends ImageView
{
    /** Largest zoom, relative to the fitted scale. */
    private static final float MAX_SCALE_FACTOR = 5f;
    /** Zoom applied by a double tap on a fitted image. */
    private static final float DOUBLE_TAP_FACTOR = 2.5f;

    /**
     * One Matrix is reused for every redraw instead of allocating a new one per frame.
     */
    private final Matrix matrix = new Matrix();

    /**
     * Centre of the scaled image in view coordinates. redraw translates the image so that its
     * middle lands here.
     */
    private float x;
    private float y;
    /**
     * Absolute pixels per image pixel, not relative to fitScale. zoom keeps it between fitScale
     * and MAX_SCALE_FACTOR times fitScale.
     */
    private float scale = 1f;
    /**
     * The scale at which the whole image just fits. It is the lower limit for zoom and the
     * threshold that tells double tap and fling whether the image is zoomed.
     */
    private float fitScale = 1f;

    /**
     * Last finger position, used to turn ACTION_MOVE events into deltas.
     */
    private float lastX;
    private float lastY;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private FlingAnimation flingAnimation;

    private Animation animation;
    /**
     * Uptime of the previous frame, so each update receives the milliseconds since the last one.
     */
    private long lastFrameTime;

    private GestureImageViewListener listener;

    public GestureImageView(Context context)
    {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // getScaleFactor is relative to the previous scale event, so successive calls
                // multiply. For example, factors 1.1 then 1.2 give 1.32 times before clamping.
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Any zoom above the fit counts as zoomed. A double tap therefore toggles between
                // the fit and 2.5 times the fit around the tapped point.
                if (scale > fitScale) {
                    reset();
                } else {
                    zoom(DOUBLE_TAP_FACTOR, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // A fitted image cannot move, because keepInBounds centres it. Flings therefore
                // animate only when zoomed, and the fling's onMove feeds its deltas into move.
                if (scale > fitScale) {
                    flingAnimation.setVelocityX(velocityX);
                    flingAnimation.setVelocityY(velocityY);
                    animationStart(flingAnimation);
                }
                return true;
            }
        });

        flingAnimation = new FlingAnimation();
        flingAnimation.setListener(new FlingAnimationListener()
        {
            @Override
            public void onMove(float dx, float dy)
            {
                move(dx, dy);
            }

            @Override
            public void onComplete()
            {
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        // A new drawable has a new intrinsic size, so the fit scale and centre must be recomputed.
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size too, so a rotation or a layout change refits the image
        // and drops any zoom.
        reset();
    }

    /**
     * Fits the whole image into the view and centres it.
     */
    public void reset()
    {
        // Also reached from the ImageView constructor, before this class's fields are set.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0
                || getImageWidth() <= 0 || getImageHeight() <= 0) {
            return;
        }
        // Stops a running fling so it cannot move the freshly centred image.
        animationStop();
        // The smaller of the two ratios makes both sides fit. For example, a 2000 by 1000 image in
        // a 1000 by 1500 view gives min(0.5, 1.5) = 0.5, so it is shown at 1000 by 500.
        fitScale = Math.min((float) getWidth() / getImageWidth(), (float) getHeight() / getImageHeight());
        scale = fitScale;
        x = getWidth() / 2f;
        y = getHeight() / 2f;
        redraw();
    }

    public int getImageWidth()
    {
        Drawable drawable = getDrawable();
        // Intrinsic width is -1 for drawables with no natural size, which is why reset treats
        // values of zero or less as no image.
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    public int getImageHeight()
    {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }

    /**
     * Applies the current scale and position to the image matrix.
     */
    public void redraw()
    {
        // The matrix is rebuilt from scratch, so no earlier transform accumulates.
        matrix.reset();
        matrix.postScale(scale, scale);
        // The image is scaled about its origin, then shifted by the centre minus half the scaled
        // size. For example, a 1000-wide image at scale 0.5 with x at 500 shifts by 500 - 250 =
        // 250.
        matrix.postTranslate(x - getImageWidth() * scale / 2f, y - getImageHeight() * scale / 2f);
        setImageMatrix(matrix);
        invalidate();
    }

    public void setGestureImageViewListener(GestureImageViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * Runs the animation once per frame until its update returns false.
     */
    public void animationStart(Animation animation)
    {
        this.animation = animation;
        // The start time is taken here, so the first frame gets the real gap since the start
        // rather than the time since an older animation.
        lastFrameTime = SystemClock.uptimeMillis();
        // postOnAnimation runs the step at the next display frame.
        postOnAnimation(animationStep);
    }

    public void animationStop()
    {
        animation = null;
        // Removes the pending frame. The null check in run also ends any step that still runs.
        removeCallbacks(animationStep);
    }

    private final Runnable animationStep = new Runnable()
    {
        @Override
        public void run()
        {
            if (animation == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            long elapsed = now - lastFrameTime;
            lastFrameTime = now;
            // update returns whether to continue. Returning false ends the loop without another
            // post.
            if (animation.update(GestureImageView.this, elapsed)) {
                postOnAnimation(this);
            } else {
                animation = null;
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Without an image, touches fall back to ImageView's default handling and no gestures are
        // tracked.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event before the switch, so scaleDetector.isInProgress is up to
        // date when ACTION_MOVE checks it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch halts any fling, and the start position is recorded for the first
                // move delta.
                animationStop();
                lastX = event.getX();
                lastY = event.getY();
                if (listener != null) {
                    listener.onTouch(lastX, lastY);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Two fingers: the pinch belongs to this view, not to a scrolling parent.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag continues with the finger that stays; start from its position.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only with one finger outside a pinch. lastX and lastY still
                // update on every move, so the first one-finger drag after a pinch does not jump.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    move(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Returning true consumes the gesture, so its later events keep arriving here.
        return true;
    }

    /**
     * A parent such as ViewPager asks this before taking a horizontal drag. direction < 0 asks
     * whether content is hidden on the left, direction > 0 on the right.
     */
    @Override
    public boolean canScrollHorizontally(int direction)
    {
        // Half the scaled image width. Together with x it gives the left edge, x - halfWidth, and
        // the right edge, x + halfWidth.
        float halfWidth = getImageWidth() * scale / 2f;
        if (direction < 0) {
            // Example: view 1000 wide, image 2000 wide at scale 1 with x at 1000. The left edge is
            // at 0, so this returns false; the right edge is at 2000, which exceeds 1000, so the
            // positive direction returns true.
            return x - halfWidth < 0;
        }
        return x + halfWidth > getWidth();
    }

    private void move(float dx, float dy)
    {
        x += dx;
        y += dy;
        // Clamping happens before redraw, so the drawn position is never outside the allowed
        // range.
        keepInBounds();
        redraw();
        if (listener != null) {
            // Reports the clamped centre, not the requested one.
            listener.onPosition(x, y);
        }
    }

    /**
     * Scales by factor around the focus point, between the fitted scale and MAX_SCALE_FACTOR
     * times it.
     */
    private void zoom(float factor, float focusX, float focusY)
    {
        // Example: with fitScale 0.5, scale 2.0 and factor 2, scale times factor is 4.0, which
        // exceeds 0.5 times 5 = 2.5, so newScale is 2.5.
        float newScale = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_SCALE_FACTOR));
        // The factor actually applied after clamping. The centre is moved by this factor so the
        // focus point stays fixed.
        float applied = newScale / scale;
        // The focus point's offset from the centre grows by applied. For example, focus 300, x 500
        // and applied 2 give x = 300 + 200 times 2 = 700.
        x = focusX + (x - focusX) * applied;
        y = focusY + (y - focusY) * applied;
        scale = newScale;
        keepInBounds();
        redraw();
        if (listener != null) {
            listener.onScale(scale);
        }
    }

    /**
     * An image smaller than the view stays centred on that axis; a larger one may not leave a gap
     * at either edge.
     */
    private void keepInBounds()
    {
        // Uses the already updated scale, so zoom must set scale before calling this.
        x = bound(x, getImageWidth() * scale, getWidth());
        y = bound(y, getImageHeight() * scale, getHeight());
    }

    private static float bound(float centre, float imageSize, float viewSize)
    {
        if (imageSize <= viewSize) {
            // An image that fits along this axis is centred. For example, an image 400 wide in a
            // view 1000 wide gives 500.
            return viewSize / 2f;
        }
        float half = imageSize / 2f;
        // Limits the centre to the range from viewSize minus half to half, so the image covers
        // both edges of the view. For example, an image 2000 wide in a view 1000 wide keeps the
        // centre between 0 and 1000.
        return Math.max(viewSize - half, Math.min(centre, half));
    }
}
