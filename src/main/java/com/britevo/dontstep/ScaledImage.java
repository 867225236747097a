/*
 * ImageView that, when measured with a zero width or height, computes the missing size from its
 * bitmap's aspect ratio and then runs the standard measure with the original modes.
 */
package com.britevo.dontstep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaledImage extends ImageView {

	public ScaledImage(Context context) {
		super(context);
		
	}

	public ScaledImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {       
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The drawable must be a BitmapDrawable for this cast and the getBitmap call.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // derive a missing dimension from the bitmap's aspect ratio
        if (heightSize == 0 && originalWidth > 0) {
            // Integer math truncates: width 300 and a 200x100 bitmap give 300 * 100 / 200 = 150.
            heightSize = (widthSize * originalHeight) / originalWidth;
        } 

        // Runs after the height step, so when both sizes are zero the height is still 0 and the
        // width stays 0.
        if (widthSize == 0 && originalHeight > 0) {
            widthSize = (heightSize * originalWidth) / originalHeight;
        } 

        int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
    }

}
