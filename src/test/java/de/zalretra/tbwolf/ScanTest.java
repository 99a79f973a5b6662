/*
 * Robolectric tests of MainActivity's scan screen. Before each test, setUp fakes a phone through
 * Start.phone and launches the app through Start.launch. The tests then feed preview frames to the
 * shadow camera and send touches, clicks, back presses and permission results to the activity.
 * They check the camera's state and parameters, the code field, the stored preferences and the
 * tone. The Speaker shadow, installed through the class's Config, records what the app's
 * AudioTrack receives, and frame() turns a text into a camera frame that the app's detector can
 * read.
 */
package de.zalretra.tbwolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanTest.Speaker.class)
public class ScanTest
{
    /** The phone's speaker: takes the tone's 16-bit samples, which Robolectric's AudioTrack drops. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack
    {
        /**
         * Static because Robolectric makes a new shadow for each AudioTrack, and the tests read
         * the value without one. It is never reset, so it keeps the size of the last write from
         * any test in this run.
         */
        static int samples;
        static float volume;

        /**
         * Replaces the native call that AudioTrack.write reaches with a short array. Returning
         * size tells the track that every sample was written.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
        {
            samples = size;
            return size;
        }

        /**
         * AudioTrack.setVolume passes one gain for both channels, so keeping only the left one
         * loses nothing.
         */
        @Implementation
        protected void native_setVolume(float left, float right) { volume = left; }
    }

    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        // This must come before launch, because the activity opens the camera and checks the
        // permissions that phone() sets up.
        Start.phone();
        activity = (MainActivity) Start.launch();
        // Mode 0 is private. The tests read the settings that the activity stores in this file.
        prefs = activity.getSharedPreferences("TBWolf", 0);
    }

    /** The camera that the scan screen's camera source runs, or null when it is stopped. */
    private Camera camera()
    {
        // Reads the activity's private field cameraSource, then that source's field camera, by
        // reflection. Renaming either field breaks every test that calls this.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraSource"), "camera");
    }

    /** A 640x480 NV21 preview frame showing the text as a QR code. */
    static byte[] frame(String text) throws Exception
    {
        // The 300x300 matrix already includes the quiet margin that QRCodeWriter adds around the
        // modules.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full 640x480 luminance plane followed by half as many interleaved chroma
        // bytes: 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++)
        {
            // The code is centred: (640 - 300) / 2 = 170 and (480 - 300) / 2 = 90. So byte 640 *
            // 90 + 170 = 57770 is the code's top-left pixel, with x 0 and y 0.
            int x = i % 640 - 170;
            int y = i / 640 - 90;
            boolean dark = i < 640 * 480 && x >= 0 && x < 300 && y >= 0 && y < 300 && code.get(x, y);
            // Light pixels get luminance 255 and dark modules get 0. Every chroma byte gets 128,
            // the neutral value, so the frame is grey.
            frame[i] = (byte) (i < 640 * 480 && !dark ? 255 : i < 640 * 480 ? 0 : 128);
        }
        return frame;
    }

    @Test
    public void aFrameWithACodeFillsTheCodeFieldAndStopsThePreview() throws Exception
    {
        EditText code = activity.findViewById(R.id.codeInput);
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());

        // A frame without a code leaves the field empty and the preview running.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals("", code.getText().toString());
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(frame("TB1ABC"));
        // The decoded text reaches the field only once the main looper runs the work posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TB1ABC", code.getText().toString());
        // A decoded code ends scanning: the camera is released and the source's camera field is
        // cleared.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(8820, Speaker.samples);
        assertEquals(0.1f, Speaker.volume, 0.001f);
    }

    @Test
    public void theLightButtonSwitchesTheTorchAndScanningRestoresIt() throws Exception
    {
        // One click switches the torch at once and stores the choice as LichtAn.
        View light = activity.findViewById(R.id.illuminateButton);
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertTrue(prefs.getBoolean("LichtAn", false));

        // The scan stops the preview. The log button then opens a new camera, and the torch is on
        // in that camera too.
        shadowOf(camera()).invokePreviewCallback(frame("TB1ABC"));
        activity.findViewById(R.id.logButton).performClick();
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertFalse(prefs.getBoolean("LichtAn", true));

        // Without the flash feature, a fresh launch hides the light button and stores KameraLED as
        // false. prefs is the same file, so the change is visible here.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity noFlash = (MainActivity) Start.launch();
        assertEquals(View.GONE, noFlash.findViewById(R.id.illuminateButton).getVisibility());
        assertFalse(prefs.getBoolean("KameraLED", true));
    }

    /**
     * Sends one MotionEvent to the activity, with a finger pointer for each x, y pair and ids 0, 1
     * and so on in order; an odd last value is ignored. Down time and event time are both the
     * current uptime, and each touch is 20 pixels across.
     */
    private void touch(int action, float... xy)
    {
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].touchMajor = coords[i].touchMinor = 20;
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come meta state, button state, x and y precision, device id, edge
        // flags, source and flags; all are 0 except the two precisions of 1.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aPinchZoomsAndATapFocuses()
    {
        // The pinch begins at a span of 210 pixels and ends at 300: the zoom ratio 1.0 times 1.43
        // is nearest to the second step, 1.5.
        touch(MotionEvent.ACTION_DOWN, 75, 150);
        // The pointer index in the action's upper bits is 1, so the second finger goes down 170
        // pixels right of the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 75, 150, 245, 150);
        touch(MotionEvent.ACTION_MOVE, 55, 150, 265, 150);
        touch(MotionEvent.ACTION_MOVE, 10, 150, 310, 150);
        // The second finger, index 1, lifts before the first finger's ACTION_UP ends the gesture.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 150, 310, 150);
        touch(MotionEvent.ACTION_UP, 10, 150);
        // Zoom index 1 is the 150 in the zoom-ratios list that Start.phone sets, which is 1.5
        // times.
        assertEquals(1, camera().getParameters().getZoom());

        // A second passes on the main looper before the tap and again after it. Only then are the
        // focus mode, focus area and autofocus request checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_DOWN, 160, 150);
        touch(MotionEvent.ACTION_UP, 160, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A single tap at (160, 150) switches to auto focus with one focus area and requests an
        // autofocus.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        assertEquals(1, camera().getParameters().getFocusAreas().size());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void theCameraPermissionIsAskedForWhenMissing()
    {
        // With the camera permission denied, a launch asks for it and creates no camera source.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity asking = (MainActivity) Start.launch();
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ReflectionHelpers.getField(asking, "cameraSource"));

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // The result array says granted while the shadow still denies the permission, and the
        // no-permission dialog appears. So the array alone does not start the camera.
        asking.onRequestPermissionsResult(61, new String[]{Manifest.permission.CAMERA}, granted);
        assertEquals(asking.getString(R.string.no_camera_permission_detail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The dialog's positive button finishes the activity once the main looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asking.isFinishing());

        // Once the shadow grants the permission, the same result creates the camera source.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        asking.onRequestPermissionsResult(61, new String[]{Manifest.permission.CAMERA}, granted);
        assertTrue(ReflectionHelpers.getField(asking, "cameraSource") != null);
    }

    @Test
    public void theSoundBoxIsStoredAndBackTwiceLeaves()
    {
        // The click stores TonAn as false straight away.
        activity.findViewById(R.id.soundCheck).performClick();
        assertFalse(prefs.getBoolean("TonAn", true));

        // The first back press only shows the request_backpressed toast; the second one finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.request_backpressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
