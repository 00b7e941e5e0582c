/*
 * Moves a view by a decaying velocity on each frame. Each update turns the velocity into a pixel
 * step for the elapsed time and multiplies both velocities by factor. It stops once either
 * velocity falls to the threshold of 10 or below, telling the listener about each move and about
 * completion.
 */
package com.renbetro.client.user.comment.polites;

public class FlingAnimation implements Animation
{
    private float factor = 0.95f;
    private float threshold = 10f;

    private float velocityX;
    private float velocityY;

    private FlingAnimationListener listener;

    @Override
    public boolean update(GestureImageView view, long elaspedTimeMs)
    {
        float timeDelta = elaspedTimeMs / 1000f;
        // Example: velocityX 1000 and 16 ms give dx 16, after which velocityX drops to 950.
        float dx = velocityX * timeDelta;
        float dy = velocityY * timeDelta;

        velocityX *= factor;
        velocityY *= factor;

        final boolean continueAnimation = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;

        if (listener != null) {
            listener.onMove(dx, dy);
            if (!continueAnimation) {
                listener.onComplete();
            }
        }

        return continueAnimation;
    }

    public void setVelocityX(float velocityX)
    {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY)
    {
        this.velocityY = velocityY;
    }


    public void setFactor(float factor)
    {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener)
    {
        this.listener = listener;
    }
}
