/*
 * Loads an image from a URL with Universal Image Loader into an ImageView, wrapped in
 * ImageViewAware. When the bitmap arrives it is replaced by a circular crop sized to the view, and
 * failures are only logged.
 */
package com.calrevex.ui.util;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ImageLoaderUtils {

    public static void loadImageToImageView(String imageUrl, ImageView imageView) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(imageUrl, new ImageViewAware(imageView), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(final String imageUri, final View view) {
            }

            @Override
            public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                Throwable cause = failReason.getCause();
                // The log tag is the cause's message when a throwable is present, otherwise the
                // failure type's name.
                Log.e(cause != null ? cause.getMessage() : String.valueOf(failReason.getType()), " ouch");
            }

            @Override
            public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                // Crop to a circle once the view has been laid out
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) view).setImageBitmap(BitmapUtils.getCircleBitmap(loadedImage, view.getHeight(), view.getWidth()));
                    }
                });
            }

            @Override
            public void onLoadingCancelled(final String imageUri, final View view) {
            }
        });
    }


}
