/*
 * Loads network images into ImageViews through Universal Image Loader. The library's global
 * ImageLoader is initialised once with the default configuration, and display options are built
 * per call. getInstance must run before getImage, because the constructor is where initialisation
 * happens.
 */
package com.renbetro.client.user.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 网络图片加载（universal-image-loader），图片缓存在内存和磁盘中。
 */
public class ImageUtil {

    private static ImageUtil imageUtil;

    private ImageLoader mImageLoader;

    private ImageUtil(Context context) {
        mImageLoader = ImageLoader.getInstance();
        // ImageLoader 全局只初始化一次
        if (!mImageLoader.isInited()) {
            // The application context keeps the global loader from holding an Activity. isInited
            // skips initialisation when another part of the app has already done it.
            mImageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public static synchronized ImageUtil getInstance(Context context) {
        if (imageUtil == null) {
            imageUtil = new ImageUtil(context);
        }
        return imageUtil;
    }

    /**
     * 把 url 的图片显示到 imageView 上
     *
     * @param loadingImage 加载过程中显示的图片
     * @param failImage    url 为空或加载失败时显示的图片
     */
    public void getImage(ImageView imageView, String url, int loadingImage, int failImage) {
        // Options are rebuilt on each call because the placeholder ids vary. RGB_565 uses half the
        // memory per pixel of ARGB_8888 but drops transparency. Caching in memory and on disk lets
        // repeated urls skip the network.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingImage)
                .showImageForEmptyUri(failImage)
                .showImageOnFail(failImage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        mImageLoader.displayImage(url, imageView, options);
    }
}
