/*
 * Builds AQuery image options from a drawable resource and loads a url into an AQuery-bound view
 * with them. The option builders read the resource's pixel size by decoding only its bounds. From
 * that they set the target width, an optional preset bitmap or fallback, an optional
 * height-to-width ratio, and a fade-in. The Ex variants also make the preset resource the
 * fallback, and loadImageEx shows that resource while loading. Loading passes through the preset
 * overload, which shows the preset and tags the view with the url, and then the base overload,
 * which saves or restores ImageView scale settings before calling AQuery.
 */
package com.lanbenor.framework.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

public class BitmapUtil {
    /**
     * Keys for View.setTag/getTag, under which the view's first scale type and a copy of its image
     * matrix are kept between loads.
     */
    private final static int TAG_SCALE_TYPE 	= 1090453521;
    private final static int TAG_SCALE_MATRIX 	= 1090453522;

    /**
     * With inJustDecodeBounds the decoder only fills outWidth/outHeight and allocates no pixels,
     * so the size is cheap to read.
     */
    public static Point getBitmapSize(int resId) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(AQUtility.getContext().getResources(), resId, opts);
		return new Point(opts.outWidth, opts.outHeight);
    }
    
    public static Bitmap getBitmap(int resId) {
        return BitmapFactory.decodeResource(AQUtility.getContext().getResources(), resId);
    }

    /**
     * Does nothing for a null aq, a null or empty url, or null options. If the optional flag is
     * true, it loads only when options use the memory cache and the url is already there, so an
     * uncached url leaves the view showing what it had.
     */
    @Deprecated
    public static void loadImage(AQuery aq, String url, ImageOptions options, boolean ...loadOnlyFromMemory) {
        if (aq == null || url == null || url.length() == 0 || options == null) {
            return;
        }
        if (options.ratio != 0 && (aq.getView() instanceof ImageView)) { // fixed ratio: save or restore the original scale settings
            ImageView iv = aq.getImageView();
            // On the first ratio load for this view, the settings are stored; a new Matrix copy is
            // saved so later changes to the view's matrix do not alter the saved one.
            if (iv.getTag(TAG_SCALE_TYPE) == null) {
                iv.setTag(TAG_SCALE_TYPE, iv.getScaleType());
                iv.setTag(TAG_SCALE_MATRIX, new Matrix(iv.getImageMatrix()));
            } else {
                // On every later ratio load, the view is reset to the settings it had before the
                // first one, so each load starts from the same scale state.
                iv.setScaleType((ImageView.ScaleType) iv.getTag(TAG_SCALE_TYPE));
                iv.setImageMatrix((Matrix) iv.getTag(TAG_SCALE_MATRIX));
            }
        }
        if (loadOnlyFromMemory.length > 0 && loadOnlyFromMemory[0]) {
            if (options.memCache && BitmapAjaxCallback.isMemoryCached(url)) {
                aq.image(url, options);
            }
        } else {
            aq.image(url, options);
        }
    }

    /**
     * A presetImage of 0, or a view that is not an ImageView, skips the preset step. With a null
     * or empty url the preset is still shown, and the base overload then returns without loading.
     */
    @Deprecated
    public static void loadImage(AQuery aq, String url, int presetImage, ImageOptions options, boolean ...loadOnlyFromMemory) {
        if (aq == null) {
            return ;
        }
        if (presetImage != 0 && (aq.getView() instanceof ImageView)) {
            // show the preset image and tag the view with the url
            aq.image(presetImage).tag(AQuery.TAG_URL, url);
        }
        loadImage(aq, url, options, loadOnlyFromMemory);
    }

    /**
     * A presetImage of 0 returns default ImageOptions unchanged. Example: a 200x100 preset with
     * the ratio flag gives targetWidth 200 and ratio 100/200 = 0.5; the size.x > 0 check keeps a
     * zero width from producing an infinite ratio.
     */
    @Deprecated
    public static ImageOptions getLoadImageOptions(int presetImage, boolean setFallback, boolean ...setPresetImageRatio) {
        ImageOptions options = new ImageOptions();
        if (presetImage != 0) {
            Point size = getBitmapSize(presetImage);
            options.targetWidth = size.x;
            if (setFallback) {
                // Only here is the full bitmap decoded, so that AQuery can show it as the
                // fallback.
                options.preset = BitmapUtil.getBitmap(presetImage);
                options.fallback = AQuery.PRESET;
            }
            if (setPresetImageRatio.length > 0 && setPresetImageRatio[0] && size.x > 0) {
                options.ratio = (float) size.y / size.x;
            }
            options.animation = AQuery.FADE_IN;
        }
        return options;
    }

    /**
     * Replaces the fallback chosen by the base builder; with setFallback true, options.preset
     * still holds the decoded preset bitmap.
     */
    @Deprecated
    public static ImageOptions getLoadImageOptions(int presetImage, boolean setFallback, int fallbackImage, boolean ...setPresetImageRatio) {
        ImageOptions options = getLoadImageOptions(presetImage, setFallback, setPresetImageRatio);
        options.fallback = fallbackImage;
        return options;
    }

    /**
     * The given animation replaces the fade-in set by the base builder.
     */
    @Deprecated
    public static ImageOptions getLoadImageOptions(int presetImage, boolean setFallback, int fallbackImage, int animation, boolean ...setPresetImageRatio) {
        ImageOptions options = getLoadImageOptions(presetImage, setFallback, fallbackImage, setPresetImageRatio);
        options.animation = animation;
        return options;
    }

    /**
     * options.fallback doubles as the preset resource to show while loading, so options from
     * getLoadImageOptionsEx show the same image before the load and on failure.
     */
    public static void loadImageEx(AQuery aq, String url, ImageOptions options, boolean ...loadOnlyFromMemory) {
        if (aq == null || options == null) {
            return ;
        }
        loadImage(aq, url, options.fallback, options, loadOnlyFromMemory);
    }

    /**
     * setFallback is false, so no bitmap is decoded; the fallback is the resource id itself.
     */
    public static ImageOptions getLoadImageOptionsEx(int presetImage, boolean ...setPresetImageRatio) {
        ImageOptions options = getLoadImageOptions(presetImage, false, setPresetImageRatio);
        options.fallback = presetImage;
        return options;
    }

    public static ImageOptions getLoadImageOptionsEx(int presetImage, int animation, boolean ...setPresetImageRatio) {
        ImageOptions options = getLoadImageOptionsEx(presetImage, setPresetImageRatio);
        options.animation = animation;
        return options;
    }

}
