/*
 * Image view that darkens or tints its picture while pressed by laying a shared mask drawable over
 * it. Each drawable passed to setImageDrawable is wrapped in a StateListDrawable when a mask has
 * been set. The mask is static, so one call to setImageMask affects every instance from then on.
 */
package com.lanbenor.findapp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ClickImageView extends ImageView {
    /**
     * Shared by all instances; while it is null, images are shown without any pressed effect.
     */
    private static Drawable imageMask;
    public static void setImageMask(Drawable mask){
        imageMask = mask;
    }
    public ClickImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null && imageMask != null) {
            // The pressed state shows the image with the mask layered on top. It is added before
            // the empty state set because a StateListDrawable uses the first entry that matches,
            // and an empty set matches every state.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new LayerDrawable(
                    new Drawable[]{
                            drawable,
                            imageMask
                    }
            ));
            stateListDrawable.addState(new int[] { }, drawable);
            drawable = stateListDrawable;
        }
        super.setImageDrawable(drawable);
    }


}
