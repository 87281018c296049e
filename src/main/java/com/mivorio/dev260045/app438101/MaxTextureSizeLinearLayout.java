/*
 * Reads the largest bitmap width and height a hardware-accelerated canvas accepts into the static
 * TextureLimits fields during the first draw, then stops drawing itself.
 */
package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        // ViewGroups skip onDraw by default, so clearing the flag lets the one measuring draw
        // happen.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
                                      int defStyle) {

        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Record the largest bitmap size a hardware accelerated canvas accepts.
        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {

            // getMaximumBitmapWidth and getMaximumBitmapHeight need API level 14; a software
            // canvas leaves the fields untouched.
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
 
        setWillNotDraw(true); // The size only needs to be read once.
    }
}
