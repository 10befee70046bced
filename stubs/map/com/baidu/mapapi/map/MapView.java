// Stand-in for the vendor's map/location SDK: written from this app's calls, draws nothing.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Map view. It draws no tiles; it keeps the map state (centre, zoom, satellite flag, overlays)
 * and lays out its child views at geographic points with a Web-Mercator scale where the whole
 * world is 256 * 2^zoom pixels wide.
 */
public class MapView extends ViewGroup
{
    private static final float MIN_ZOOM = 3;
    
    private static final float MAX_ZOOM = 19;
    
    private static final String KEY_LAT = "mapview.centerLatE6";
    
    private static final String KEY_LNG = "mapview.centerLngE6";
    
    private static final String KEY_ZOOM = "mapview.zoom";
    
    private final MapController controller = new MapController(this);
    
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    
    private GeoPoint center = new GeoPoint(0, 0);
    
    private float zoom = 12;
    
    private boolean satellite;
    
    boolean clickEnabled;
    
    private float lastX, lastY;
    
    private boolean dragging;
    
    private MKMapStatusChangeListener statusListener;
    
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public MapView(Context context)
    {
        super(context);
    }
    
    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public MapController getController()
    {
        return controller;
    }
    
    public List<Overlay> getOverlays()
    {
        return overlays;
    }
    
    public GeoPoint getMapCenter()
    {
        return center;
    }
    
    public float getZoomLevel()
    {
        return zoom;
    }
    
    public float getMaxZoomLevel()
    {
        return MAX_ZOOM;
    }
    
    public float getMinZoomLevel()
    {
        return MIN_ZOOM;
    }
    
    public boolean isSatellite()
    {
        return satellite;
    }
    
    public void setSatellite(boolean satellite)
    {
        // Only the flag changes before the redraw. The Baidu SDK would switch to satellite
        // imagery, but this stub draws nothing either way.
        this.satellite = satellite;
        invalidate();
    }
    
    public void setBuiltInZoomControls(boolean on)
    {
        // No zoom controls are drawn by the stand-in.
    }
    
    public void showScaleControl(boolean show)
    {
        // No scale bar is drawn by the stand-in.
    }
    
    public void regMapStatusChangeListener(MKMapStatusChangeListener listener)
    {
        statusListener = listener;
    }
    
    /**
     * Longitude span across the view width, in microdegrees.
     */
    public int getLongitudeSpan()
    {
        return (int) Math.round(getWidth() / worldSize(zoom) * 360e6);
    }
    
    /**
     * The largest whole zoom level, within the min and max, at which the box with corners a and b
     * fits the view.
     */
    public int getZoomToBound(GeoPoint a, GeoPoint b)
    {
        double dx = Math.abs(mercatorX(a) - mercatorX(b));
        double dy = Math.abs(mercatorY(a) - mercatorY(b));
        double z = MAX_ZOOM;
        if (dx > 0)
        {
            z = Math.min(z, log2(getWidth() / (dx * 256)));
        }
        if (dy > 0)
        {
            z = Math.min(z, log2(getHeight() / (dy * 256)));
        }
        return (int) Math.max(MIN_ZOOM, Math.floor(z));
    }
    
    public void refresh()
    {
        requestLayout();
        invalidate();
    }
    
    public void destroy()
    {
        statusListener = null;
        overlays.clear();
        removeAllViews();
    }
    
    public void onPause()
    {
        // Nothing is rendered, so there is nothing to pause.
    }
    
    public void onResume()
    {
        // Nothing is rendered, so there is nothing to resume.
    }
    
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(KEY_LAT, center.getLatitudeE6());
        outState.putInt(KEY_LNG, center.getLongitudeE6());
        outState.putFloat(KEY_ZOOM, zoom);
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState.containsKey(KEY_ZOOM))
        {
            setZoomInternal(savedInstanceState.getFloat(KEY_ZOOM));
            setCenterInternal(new GeoPoint(savedInstanceState.getInt(KEY_LAT), savedInstanceState.getInt(KEY_LNG)));
        }
    }
    
    void setCenterInternal(GeoPoint point)
    {
        if (point.getLatitudeE6() == center.getLatitudeE6() && point.getLongitudeE6() == center.getLongitudeE6())
        {
            return;
        }
        center = point;
        statusChanged();
    }
    
    void setZoomInternal(float level)
    {
        float clamped = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        if (clamped == zoom)
        {
            return;
        }
        zoom = clamped;
        statusChanged();
    }
    
    /**
     * Tells the status listener after the current call has returned, as a map engine reports a
     * change once it has drawn it.
     */
    private void statusChanged()
    {
        refresh();
        final MKMapStatus status = new MKMapStatus();
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (statusListener != null)
                {
                    statusListener.onMapStatusChange(status);
                }
            }
        });
    }
    
    /**
     * A drag pans the map, so the point under the finger stays under it; a touch that never moves
     * past the touch slop is a tap, handed to the overlays when clicks are enabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only one-finger drags and taps are handled here. The Baidu SDK map also zooms on pinch
        // and double tap, which this stub ignores.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            lastX = event.getX();
            lastY = event.getY();
            dragging = false;
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
        {
            float dx = event.getX() - lastX;
            float dy = event.getY() - lastY;
            if (dragging || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
            {
                dragging = true;
                setCenterInternal(fromPixels(getWidth() / 2f - dx, getHeight() / 2f - dy));
                lastX = event.getX();
                lastY = event.getY();
            }
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging && clickEnabled)
        {
            GeoPoint point = fromPixels(event.getX(), event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--)
            {
                Overlay overlay = overlays.get(i);
                if (overlay instanceof ItemizedOverlay && ((ItemizedOverlay<?>) overlay).onTap(point, this))
                {
                    break;
                }
            }
        }
        return true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
            {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = lp.x;
            int top = lp.y;
            if (lp.point != null)
            {
                double scale = worldSize(zoom);
                left += (int) Math.round((mercatorX(lp.point) - mercatorX(center)) * scale + getWidth() / 2.0);
                top += (int) Math.round((mercatorY(lp.point) - mercatorY(center)) * scale + getHeight() / 2.0);
            }
            switch (lp.align & 0x07)
            {
                case 1:
                    left -= w / 2;
                    break;
                case 5:
                    left -= w;
                    break;
                default:
                    break;
            }
            switch (lp.align & 0x70)
            {
                case 0x10:
                    top -= h / 2;
                    break;
                case 0x50:
                    top -= h;
                    break;
                default:
                    break;
            }
            child.layout(left, top, left + w, top + h);
        }
    }
    
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof LayoutParams;
    }
    
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new LayoutParams(p.width, p.height, null, LayoutParams.TOP_LEFT);
    }
    
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.TOP_LEFT);
    }
    
    /**
     * The point under a view pixel at the current centre and zoom.
     */
    GeoPoint fromPixels(float px, float py)
    {
        double scale = worldSize(zoom);
        double mx = mercatorX(center) + (px - getWidth() / 2.0) / scale;
        double my = mercatorY(center) + (py - getHeight() / 2.0) / scale;
        double lng = (mx - 0.5) * 360;
        double lat = Math.toDegrees(Math.atan(Math.sinh(2 * Math.PI * (0.5 - my))));
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
    }
    
    /** World width in pixels at a zoom level. */
    private static double worldSize(float level)
    {
        return 256 * Math.pow(2, level);
    }
    
    /** Web-Mercator x as a fraction of the world width, 0 at 180W to 1 at 180E. */
    private static double mercatorX(GeoPoint p)
    {
        return p.getLongitudeE6() / 1e6 / 360 + 0.5;
    }
    
    /** Web-Mercator y as a fraction of the world height, growing southwards. */
    private static double mercatorY(GeoPoint p)
    {
        double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }
    
    private static double log2(double v)
    {
        return Math.log(v) / Math.log(2);
    }
    
    /**
     * Places a child view at a geographic point (or, with point null, at view pixel (0,0)), moved
     * by (x, y) pixels and aligned to that anchor by Gravity-style bits in align.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        public static final int TOP_LEFT = 51;
        
        public static final int BOTTOM_CENTER = 81;
        
        public GeoPoint point;
        
        public int x;
        
        public int y;
        
        public int align;
        
        public LayoutParams(int width, int height, GeoPoint point, int alignment)
        {
            this(width, height, point, 0, 0, alignment);
        }
        
        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment)
        {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.align = alignment;
        }
    }
}
