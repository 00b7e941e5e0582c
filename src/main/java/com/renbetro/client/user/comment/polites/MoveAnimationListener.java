/*
 * Callback taking the offset of one move step.
 */
package com.renbetro.client.user.comment.polites;

public interface MoveAnimationListener
{
    public void onMove(float dx, float dy);
}
