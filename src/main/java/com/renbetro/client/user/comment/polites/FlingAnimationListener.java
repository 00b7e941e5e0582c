/*
 * Receives the offset of each fling step and the signal that it ended.
 */
package com.renbetro.client.user.comment.polites;

public interface FlingAnimationListener
{
    public void onMove(float dx, float dy);

    public void onComplete();
}
