/*
 * Contract for one frame step on a GestureImageView that answers whether to keep running.
 */
package com.renbetro.client.user.comment.polites;

public interface Animation {

    public boolean update(GestureImageView view, long elaspedTimeMs);
}
