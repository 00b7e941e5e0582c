/*
 * Callbacks for each zoom step, with scale and focus point, and for its end.
 */
package com.renbetro.client.user.comment.polites;

public interface ZoomAnimationListener
{
    public void onZoom(float scale, float focusX, float focusY);

    public void onComplete();
}
