/*
 * Hosts a SurfaceView with the overlay children at full size, and starts the CameraSource only
 * once a start has been asked for and the surface exists, whichever comes second. start records
 * the request and tries; surfaceCreated marks the surface as ready and tries again, so either
 * order works. The pending request is cleared when the camera starts or on stop, so a recreated
 * surface doesn't restart a stopped camera.
 */
package de.zalretra.tbwolf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import camera.CameraSource;

/**
 * Shows the camera preview on a surface, with the overlay children laid over it. The camera
 * starts once both a start is asked for and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup
{
    private final SurfaceView surfaceView;
    /**
     * Set by start, and cleared by stop or after the camera has started.
     */
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                surfaceAvailable = true;
                // The callback can't throw IOException, so a failure is logged and the request
                // stays pending.
                try { startIfReady(); }
                catch (IOException e) { Log.e("Zalretra", "Could not start the camera source.", e); }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { surfaceAvailable = false; }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException
    {
        this.cameraSource = cameraSource;
        // Removes any box left from an earlier session.
        overlay.clear();
        startRequested = true;
        startIfReady();
    }

    private void startIfReady() throws IOException
    {
        if (startRequested && surfaceAvailable)
        {
            cameraSource.start(surfaceView.getHolder());
            // Cleared only after success, so a failed start is tried again on the next
            // surfaceCreated.
            startRequested = false;
        }
    }

    public void stop()
    {
        startRequested = false;
        if (cameraSource != null) { cameraSource.stop(); }
    }

    public void release()
    {
        if (cameraSource != null)
        {
            cameraSource.release();
            // Dropping the source makes a later stop or release do nothing.
            cameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Every child, the surface and the overlay alike, fills the whole view, so overlay
        // fractions map onto the same area as the preview.
        for (int i = 0; i < getChildCount(); i++) { getChildAt(i).layout(0, 0, right - left, bottom - top); }
    }
}
