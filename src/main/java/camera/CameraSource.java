/*
 * Opens a camera of the chosen facing, fits its preview size, fps range, focus and flash to the
 * values set through the builder, and wraps every NV21 preview frame in a Frame for the detector.
 * The builder writes straight into the one CameraSource it created, so build returns that same
 * object and later builder calls still change it. start does nothing while a camera is open, and
 * stop releases it and clears the field so start can open one again. setFlashMode and zoom act on
 * the running camera and leave it alone when none is open.
 */
package camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera with the requested settings and hands each preview frame to the code
 * detector.
 */
public class CameraSource
{
    private final Detector<?> detector;
    /**
     * start opens the first camera id whose facing equals this value.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Target preview size in pixels; start picks the closest supported size, which need not match
     * exactly.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    /**
     * A null flash or focus mode leaves the camera's own mode, because supports() rejects null.
     */
    private String flashMode;
    private String focusMode;

    /**
     * Non-null only between a successful start and stop; it keeps start from opening a second
     * camera.
     */
    private Camera camera;

    public static class CameraSourceBuilder
    {
        private final CameraSource source;

        public CameraSourceBuilder(Context context, Detector<?> detector) { source = new CameraSource(detector); }

        public CameraSourceBuilder setFacing(int facing) { source.facing = facing; return this; }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height)
        {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) { source.requestedFps = fps; return this; }

        public CameraSourceBuilder setFlashMode(String mode) { source.flashMode = mode; return this; }

        public CameraSourceBuilder setFocusMode(String mode) { source.focusMode = mode; return this; }

        /**
         * Returns the builder's own instance, so calling build twice gives the same object.
         */
        public CameraSource build() { return source; }
    }

    private CameraSource(Detector<?> detector) { this.detector = detector; }

    /**
     * Opens the camera of the requested facing and starts its preview on the surface.
     */
    public void start(SurfaceHolder holder) throws IOException
    {
        if (camera != null) { return; }

        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop condition also checks camera, so it stops at the first matching id.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++)
        {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) { camera = Camera.open(id); }
        }
        // With no match it throws before any parameter is touched, leaving camera null so a later
        // start can try again.
        if (camera == null) { throw new IOException("No camera with facing " + facing); }

        Camera.Parameters parameters = camera.getParameters();
        // Picks the supported size with the smallest sum of width and height distances, and a tie
        // keeps the earlier size. For 1024x768, 1280x720 scores 256+48=304 and 800x600 scores
        // 224+168=392, so 1280x720 wins.
        Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
        for (Camera.Size s : parameters.getSupportedPreviewSizes())
        {
            if (Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight)
                    < Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)) { size = s; }
        }
        // Kept as finals for the callback, so every Frame is described with the size set here.
        final int width = size.width;
        final int height = size.height;
        parameters.setPreviewSize(width, height);

        // Fps ranges are given in thousandths of a frame per second.
        int fps = (int) (requestedFps * 1000);
        // Same distance rule for ranges, with both ends compared to the target. At 30 fps the
        // target is 30000, so [30000,30000] scores 0 and [15000,30000] scores 15000.
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        // A camera that lists no ranges keeps its default range.
        if (ranges != null && !ranges.isEmpty())
        {
            int[] range = ranges.get(0);
            for (int[] r : ranges)
            {
                if (Math.abs(r[0] - fps) + Math.abs(r[1] - fps) < Math.abs(range[0] - fps) + Math.abs(range[1] - fps)) { range = r; }
            }
            parameters.setPreviewFpsRange(range[0], range[1]);
        }
        // Must match the format declared for each Frame in the callback.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // A mode the camera doesn't list is skipped instead of being passed to setParameters.
        if (supports(parameters.getSupportedFocusModes(), focusMode)) { parameters.setFocusMode(focusMode); }
        if (supports(parameters.getSupportedFlashModes(), flashMode)) { parameters.setFlashMode(flashMode); }
        camera.setParameters(parameters);

        camera.setPreviewDisplay(holder);
        // The frame's byte array is wrapped, not copied, and goes straight to the detector.
        camera.setPreviewCallback(new Camera.PreviewCallback()
        {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam)
            {
                detector.receiveFrame(new Frame.Builder().setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21).build());
            }
        });
        camera.startPreview();
    }

    /**
     * Stops the preview and frees the camera for other apps.
     */
    public void stop()
    {
        if (camera == null) { return; }
        // The callback is cleared first, so no frame reaches the detector once the camera is
        // released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        // Clearing the field lets a later start open the camera again.
        camera = null;
    }

    /**
     * Only stops the camera; the detector is not released here.
     */
    public void release() { stop(); }

    /**
     * Kept for the next start, and applied at once to a running camera.
     */
    public void setFlashMode(String mode)
    {
        // Stored even when unsupported; start checks it again against the camera's list.
        flashMode = mode;
        if (camera == null) { return; }
        Camera.Parameters parameters = camera.getParameters();
        if (supports(parameters.getSupportedFlashModes(), mode))
        {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Multiplies the zoom ratio by the pinch factor, within the camera's zoom range.
     */
    public void zoom(float scale)
    {
        if (camera == null) { return; }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) { return; }

        List<Integer> ratios = parameters.getZoomRatios();
        // The target is the current ratio times the pinch factor, and the nearest listed ratio
        // wins. With ratios [100,150,200,300] at index 1 and scale 1.5 the target is 225, so index
        // 2 (25 away) beats index 3 (75 away).
        float wanted = ratios.get(parameters.getZoom()) * scale;
        // Starting from index 0 means a very small factor ends at the first ratio and a very large
        // one at the last.
        int zoom = 0;
        for (int i = 0; i < ratios.size(); i++)
        {
            if (Math.abs(ratios.get(i) - wanted) < Math.abs(ratios.get(zoom) - wanted)) { zoom = i; }
        }
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    private static boolean supports(List<String> modes, String mode)
    {
        // A null mode and a null list both count as unsupported.
        return mode != null && modes != null && modes.contains(mode);
    }
}
