/*
 * Sizes an ImageView to the full screen width. The height comes either from a fixed ratio or from
 * the drawable's own aspect ratio, and both values go into the view's layout params. Every public
 * method ends in setSize, which creates layout params when the view has none yet.
 */
package com.renbetro.client.user.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 按屏幕宽度设置图片控件的宽高
 */
public class ImageViewHeightUtil {

    private ImageViewHeightUtil() {
    }

    /**
     * 宽为屏幕宽度，高为宽的一半（2:1 的图片）
     */
    public static void setHeight(Context context, ImageView imageView) {
        setHeight(context, imageView, 2);
    }

    /**
     * 宽为屏幕宽度，高为宽的 1/ratio
     */
    public static void setHeight(Context context, ImageView imageView, int ratio) {
        int width = getScreenWidth(context);
        // Integer division truncates: on a 1080-pixel screen, ratio 3 gives 360 and ratio 7 gives
        // 154. ratio must be nonzero.
        setSize(imageView, width, width / ratio);
    }

    /**
     * 宽为屏幕宽度，高按图片自身的宽高比算出，整张图不变形地铺满屏幕宽度；
     * 没有图片时同 setHeight 取宽的一半。
     */
    public static void setHeight2(Context context, ImageView imageView) {
        int width = getScreenWidth(context);
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Widening to long before multiplying keeps width times intrinsic height from
            // overflowing int. A 1080-wide screen with an 800x600 drawable gives 1080*600/800 =
            // 810.
            int height = (int) ((long) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
            setSize(imageView, width, height);
        } else {
            setSize(imageView, width, width / 2);
        }
    }

    private static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static void setSize(ImageView imageView, int width, int height) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params == null) {
            // A view that has no layout params yet gets fresh ones that carry the computed size.
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        imageView.setLayoutParams(params);
    }
}
