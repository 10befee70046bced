package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The geofence ring laid over the map: a circle of radius pixels round the view's centre.
 */
public class RingView extends View
{
    /** Radius in pixels; set before invalidate or a map refresh. */
    public double radius;
    
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    public RingView(Context context)
    {
        super(context);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // The circle is filled translucent red (alpha 60 of 255) first, then outlined in solid red
        // so the edge stays visible over the fill.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(60, 255, 0, 0));
        // The circle is always centred on the view itself, not on any map point.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (float)radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (float)radius, paint);
    }
}
