/*
 * Draws a single bitmap, decoded once from a resource, at its own pixel size and centred in the
 * drawable's bounds, so it is never stretched to fit the view. Alpha and colour filter changes go
 * to the shared Paint, and each change calls invalidateSelf to trigger a redraw.
 */
package com.renvirex.xmobile.platform1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Draws an image at its own size, centred on the bounds, instead of stretching it to the view.
 */
public class NonScalingBackgroundDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public NonScalingBackgroundDrawable(Context context, View view, int resId) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The left edge is the centre minus half the width. For bounds 0..400 and a 100-wide
        // bitmap, x is 150; a bitmap wider than the bounds gets a negative offset.
        canvas.drawBitmap(bitmap, bounds.exactCenterX() - bitmap.getWidth() / 2f,
                bounds.exactCenterY() - bitmap.getHeight() / 2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT is returned because the bitmap need not cover the bounds and may hold
        // transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
