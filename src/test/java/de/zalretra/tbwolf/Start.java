/*
 * Test helpers that set up a phone and the app's start under Robolectric, plus a run that shows
 * the result. phone() fills in the shadow camera's info and parameters and grants permissions.
 * launch() builds the manifest's launcher activity and then calls its preview SurfaceView's
 * callbacks by hand. press() clicks a dialog button and drains the main looper. phone() has to run
 * before launch(), whose activity looks for the camera and permissions that phone() set up; the
 * start() test does both, then prints and draws the screen.
 */
package de.zalretra.tbwolf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;

import de.zalretra.tbwolf.ui.CameraSourcePreview;

/**
 * Starts the app as Android would: the launcher activity of the manifest on a phone with a back
 * camera and flash, the manifest's permissions granted. Prints the screen's views and saves a
 * picture of it to target/start.png. Not part of the test run:
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /** A phone: a back camera with flash, and the manifest's permissions granted. */
    static void phone() throws PackageManager.NameNotFoundException
    {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing, so that Camera.open(0) and the app can find it.
        ShadowCamera.addCameraInfo(0, info);
        // The shadow camera keeps one set of parameters per camera: give it a torch and a zoom.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // These are the flattened Camera.Parameters keys. The supported flash modes become off and
        // torch. Zoom ratios are in hundredths, so 150 means 1.5 times, and max-zoom 4 is the
        // index of the last of the five ratios.
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,150,200,300,400");
        parameters.set("max-zoom", "4");
        parameters.setZoom(0);
        // Released so that the app can open camera 0 itself; the parameters set above stay with
        // the shadow.
        camera.release();
        // A test may set this to false before a later launch to see the app without a flash.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // GET_PERMISSIONS is needed for requestedPermissions to be filled in; without it the array
        // is null.
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(pkg.requestedPermissions);
    }

    /** Launches the manifest's launcher activity, and lets its preview surface come up. */
    static Activity launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity; otherwise the intent is null and the next
        // lines throw.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try
        {
            // Loaded by name, so the helper follows whatever activity the manifest names.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, and makes it visible.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Expects a CameraSourcePreview with id camera_preview whose first child is its
            // SurfaceView; any other layout makes the casts fail.
            SurfaceView surface = (SurfaceView) ((CameraSourcePreview) activity.findViewById(R.id.camera_preview)).getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            // Robolectric's fake holder creates no surface on its own. Calling surfaceCreated on
            // every registered callback and then reporting the view's size plays the part of the
            // surface coming up, so that the preview can start.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) { callback.surfaceCreated(holder); }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
            return activity;
        }
        catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both the AndroidX and the framework AlertDialog; any other dialog fails the
        // cast.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Running the main looper lets the work that the click posted finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception
    {
        phone();
        Activity activity = launch();
        View screen = activity.getWindow().getDecorView();
        print(screen, "");

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawing has real pixels because the class runs in NATIVE graphics mode.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view, String indent)
    {
        // Invisible and gone views are skipped, together with all their children.
        if (view.getVisibility() != View.VISIBLE) { return; }
        // View.NO_ID is -1, so a view without an id prints no name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and edit fields are TextViews too, so their text is printed as well.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { print(((ViewGroup) view).getChildAt(i), indent + "  "); }
        }
    }
}
