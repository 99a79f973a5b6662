/*
 * Draws a green outline over the preview at a box given as fractions of the frame, so it scales to
 * the view's size. show can be called off the UI thread because it uses postInvalidate, and clear
 * hides the box.
 */
package de.zalretra.tbwolf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lies over the camera preview and frames the place where the last code was found.
 */
public class GraphicOverlay extends View
{
    private final Paint paint = new Paint();
    // Fractions of the frame's size, or null when nothing is to be shown.
    private RectF box;

    public GraphicOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public void show(RectF box)
    {
        this.box = box;
        postInvalidate();
    }

    public void clear() { show(null); }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (box != null)
        {
            // For example, left 0.25 on a view 1080 pixels wide draws at x 270.
            canvas.drawRect(box.left * getWidth(), box.top * getHeight(), box.right * getWidth(), box.bottom * getHeight(), paint);
        }
    }
}
