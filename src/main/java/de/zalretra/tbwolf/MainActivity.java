/*
 * Runs the scanning screen: a camera preview feeds a code detector, and each detected code is
 * written into the code field, stops the preview and may play a short beep. From that field the
 * user can save a log entry into the local EntryStore, after a check for an earlier entry with the
 * same code. The user can also fetch the tracking page for the code on a worker thread and see a
 * trimmed HTML copy of it in a WebView dialog. The SharedPreferences file "TBWolf" is the shared
 * state: orientation, sound, volume, torch, font size and the tracking URL are read from it, and
 * the flash, torch and sound flags are written back here. The camera source must be built by
 * startCamera, which needs the camera permission, before startCameraPreview, the torch, zoom or
 * tap focus can act on it. onResume and onPause start and stop the preview around that.
 */
package de.zalretra.tbwolf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;

import camera.CameraSource;
import data.ScanListener;
import de.zalretra.tbwolf.ui.CameraSourcePreview;
import de.zalretra.tbwolf.ui.GraphicOverlay;
import scanning.LogEntry;
import scanning.ScanBroadcaster;
import storage.EntryStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * The primary application activity. This activity handles scanning the codes of trackables.
 */
public class MainActivity extends AppCompatActivity
{

    /**
     * Time in milliseconds of the last back press that only showed the hint; the starting zero
     * means the first press always shows it.
     */
    private Long lastBackPressTime = 0L;
    /**
     * Opened in onCreate from the private "TBWolf" file and read by the click handlers,
     * startCamera and the fetch thread, so it must be set before any of them runs.
     */
    private SharedPreferences preferences = null;
    /**
     * Points at the progress bar of the most recently opened trackable dialog; each
     * showTrackableLog call replaces it, and the WebView client hides it when a page finishes.
     */
    private ProgressBar progressBar = null;

    // Intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 60;
    // Permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 61;
    /**
     * Request code for the internet permission; when it is granted, the trackable page opens for
     * the code that is in the field at that moment.
     */
    private static final int RC_INTERNET_PERM = 62;

    // Views binding
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    private EditText codeInput;
    private EditText noteInput;
    private Spinner logTypeSpinner;
    private Button logButton;
    private CheckBox soundCheckBox;

    // Database to store the entries
    private EntryStore entryStore;

    /**
     * Built by startCamera and set back to null when the preview fails to start, so it is null
     * before the camera permission is granted and after a failed start.
     */
    private CameraSource cameraSource;
    /**
     * Receives every touch event from onTouchEvent; a finished pinch zooms the camera source.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Also receives every touch event; a confirmed single tap starts tap-to-focus.
     */
    private GestureDetector gestureDetector;
    // The tone of the last scan, released when the next one is made.
    private AudioTrack lastTone = null;

    /**
     * Keeps the rendered trackable page inside the dialog, sends followed links to other apps and
     * ends the loading indicator.
     */
    private class PageLoadWebViewClient extends WebViewClient
    {
        /**
         * Returning true after handing the URL to an ACTION_VIEW intent stops the WebView from
         * navigating, so the rendered log stays on screen and a tapped link opens in whichever app
         * handles it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap)
        {
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // The progressBar field refers to the dialog that was opened last, so this hides that
            // dialog's bar.
            progressBar.setVisibility(View.GONE);
        }
    }

    //==============================================================================================
    // Activity Methods
    //==============================================================================================

    /**
     * Initializes the UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Einmalig aufgerufen beim App Start
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // StrictMode auf Permit All setzen, da sonst abstürze wg. Internet auf UI Ebene
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Permits every kind of operation on the UI thread, so the strict mode thread policy
        // reports no disk or network work done there.
        StrictMode.setThreadPolicy(policy);

        cameraPreview = findViewById(R.id.camera_preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);

        // Initialize the database
        entryStore = new EntryStore(this);

        // Einstellungen herstellen
        preferences = getSharedPreferences("TBWolf", Context.MODE_PRIVATE);

        // The stored rotation in degrees picks a fixed orientation: 0 portrait, 90 landscape, 180
        // reverse portrait, 270 reverse landscape. Any other stored value, such as 45, leaves the
        // orientation to the sensor.
        switch (preferences.getInt("Rotation", 0))
        {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }

        // Abfrage, ob das Smartphone einen Kamera Blitz hat
        preferences.edit().putBoolean("KameraLED",
                this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)).apply();
        // Wenn keine LED dann Licht in Shared Preference auf Aus setzen
        if (!preferences.getBoolean("KameraLED", true)) { preferences.edit().putBoolean("LichtAn", false).apply(); }

        codeInput = findViewById(R.id.codeInput);
        noteInput = findViewById(R.id.noteInput);
        logTypeSpinner = findViewById(R.id.logTypeSpinner);
        Button trackLog = findViewById(R.id.trackLogButton);
        Button fixLog = findViewById(R.id.fixLogButton);
        logButton = findViewById(R.id.logButton);
        Button illuminateButton = findViewById(R.id.illuminateButton);
        soundCheckBox = findViewById(R.id.soundCheck);

        // Wenn Landscape dann Blenden
        if (preferences.getInt("Rotation", 0) == 90)
        {
            // Only the landscape value 90 hides the side margins; reverse landscape, 270, keeps
            // them.
            View marginleft = findViewById(R.id.marginleft);
            View marginright = findViewById(R.id.marginright);
            marginleft.setVisibility(View.GONE);
            marginright.setVisibility(View.GONE);
        }

        // Ton an oder aus
        if (preferences.getBoolean("TonAn", true)) { soundCheckBox.setChecked(true); }
        else { soundCheckBox.setChecked(false); }

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.logTypes, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        logTypeSpinner.setAdapter(adapter);

        // Aufhören zu scannen wenn User ins Code Textfeld klickt um Code zu tippen
        codeInput.setOnClickListener(new View.OnClickListener() {
            // Tapping either text field stops the preview, so a detected code cannot overwrite the
            // field while the user is typing.
            @Override
            public void onClick(View v) { stopCameraPreview(); }
        });
        noteInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { stopCameraPreview(); }
        });

        // Show log action
        trackLog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only a code of exactly six characters goes on. For example "TB1234" proceeds, an
                // empty field shows the empty-code toast and "TB12" shows the invalid-code toast.
                // Focus returns to the code field in all three cases.
                if (codeInput.getText().length() == 6)
                {
                    hideKeyboard();
                    stopCameraPreview();

                    // check permission
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
                    {
                        // Without the permission the page is not shown now;
                        // onRequestPermissionsResult opens it with the field's content once the
                        // grant arrives.
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.INTERNET}, RC_INTERNET_PERM);
                        Toast.makeText(getApplicationContext(), getString(R.string.request_internet_perm), Toast.LENGTH_LONG).show();
                        return;
                    }
                    showTrackableLog(codeInput.getText().toString());
                }
                else if (codeInput.getText().length() == 0)
                    { Toast.makeText(getApplicationContext(), getString(R.string.empty_code_error), Toast.LENGTH_SHORT).show(); }
                else
                    { Toast.makeText(getApplicationContext(), getString(R.string.invalid_code_error), Toast.LENGTH_SHORT).show(); }

                codeInput.requestFocus();
            }
        });

        // Save log action
        fixLog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same six-character rule as the page button. When showEntryDialog finds a stored
                // entry with this code it returns true and its dialog decides whether to save
                // again; otherwise the entry is saved at once.
                if (codeInput.getText().length() == 6)
                {
                    hideKeyboard();
                    // already put in our log
                    if (!showEntryDialog(codeInput.getText().toString())) { saveEntry(); }
                }
                else if (codeInput.getText().length() == 0)
                    { Toast.makeText(getApplicationContext(), getString(R.string.empty_code_error), Toast.LENGTH_SHORT).show(); }
                else
                    { Toast.makeText(getApplicationContext(), getString(R.string.invalid_code_error), Toast.LENGTH_SHORT).show(); }

                codeInput.requestFocus();
            }
        });

        // Scan log action
        logButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Restarts scanning after a save or a manual stop. When the device has a flash and
                // the stored LichtAn flag is on, mode 1 switches the torch on and keeps the flag
                // true.
                hideKeyboard();
                startCameraPreview();

                // LED Schalten
                if (preferences.getBoolean("KameraLED", true))
                {
                    if (preferences.getBoolean("LichtAn", false)) { toggleTorch(1); }
                }
            }
        });

        // Licht Schalter
        if (preferences.getBoolean("KameraLED", true))
        {
            // Mode 2 inverts the torch according to the stored LichtAn flag. Without a flash the
            // button is hidden and gets no listener.
            illuminateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) { toggleTorch(2); }
            });
        }
        else { illuminateButton.setVisibility(View.GONE); }

        // Ton Schalter
        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The checkbox state is stored at once so the next start restores it; the scan
                // handler checks the checkbox itself, not this preference.
                if (isChecked) { preferences.edit().putBoolean("TonAn", true).apply(); }
                else { preferences.edit().putBoolean("TonAn", false).apply(); }
            }
        });

        // Erkennungs Prüfung
        int rc = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        // With the permission already granted, the camera source is built now. Otherwise it is
        // built in onRequestPermissionsResult after a grant, and until then cameraSource stays
        // null and preview starts only run the Play services check.
        if (rc == PackageManager.PERMISSION_GRANTED)
        {
            startCamera(true, preferences.getBoolean("LichtAn", false));
        } else
        {
            requestCameraPermission();
        }

        // ========== Ereignis Scanergebnis =======

        ScanBroadcaster.setScanListener(new ScanListener()
        {
            @Override
            public void onScanned(final String code)
            {
                // Detection results come in through the static ScanBroadcaster listener. The
                // handler posts its work to the UI thread because it changes views.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Scannen beenden da der Inhalt ausgelesen wurde.
                        stopCameraPreview();

                        // Scanergebniss in Code Feld schreiben
                        codeInput.setText(code);

                        // Laute nur abspielen wenn vom User gewünscht.
                        if (soundCheckBox.isChecked())
                        {
                            try
                            {
                                // A 1000 Hz beep lasting 100 ms at the stored volume, which is 10
                                // percent when none is stored. The new tone starts before the
                                // previous track is released, so only the latest track stays in
                                // lastTone and each one is freed on the following scan.
                                AudioTrack tone = createTone(1000, 100, preferences.getInt("TonLaut", 10));
                                tone.play();
                                if (lastTone != null) { lastTone.release(); }
                                lastTone = tone;
                            }
                            catch (Exception e)
                            {
                                // Any failure to build or play the tone only shows a toast; the
                                // code has already been written to the field.
                                Toast.makeText(getApplicationContext(), "Error detect with playing Sound.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });

        //=====================================================

        gestureDetector = new GestureDetector(this, new TapGestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureListener());
        // Leiste unten erzeugen mit Anzeigetext
        Snackbar.make(graphicOverlay, getString(R.string.Snack_tapzoom), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Creates the camera source with the code detector attached.
     */
    private void startCamera(boolean autofocus, boolean useFlash)
    {
        Context context = getApplicationContext();

        // Code Erkennung erzeugen, die Ergebnisse gehen an die Overlay Verarbeitung
        BarcodeDetector codeDetector = new BarcodeDetector.Builder(context).build();
        // Detections are processed by a ScanBroadcaster built on the overlay; the listener that
        // onCreate hands to ScanBroadcaster is where scanned codes reach this activity.
        codeDetector.setProcessor(new ScanBroadcaster(graphicOverlay));

        // A detector that is not operational is still used; the only extra step is a hint when
        // storage is low.
        if (!codeDetector.isOperational())
        {
            Log.w("Zalretra", getString(R.string.detector_unavailable));

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky intent for the filter,
            // so a non-null result means the low-storage broadcast is in effect, and no receiver
            // stays registered.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) { Toast.makeText(this, getString(R.string.low_storage_error), Toast.LENGTH_LONG).show(); }
        }

        // Kamera mit hoher Auflösung erzeugen, Blitz nur wenn eine LED vorhanden ist
        if (preferences.getBoolean("KameraLED", true))
        {
            // The back camera and a high preview size are requested. Two frames per second are
            // enough for reading codes.
            cameraSource = new CameraSource.CameraSourceBuilder(getApplicationContext(), codeDetector)
                    .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(2560, 2048)
                    .setRequestedFps(2.0f)
                    .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                    .setFocusMode(autofocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null).build();
        }
        else
        {
            // Without a flash no flash mode is set at all, so the useFlash argument has no effect
            // here. In both branches a false autofocus passes null as the focus mode.
            cameraSource = new CameraSource.CameraSourceBuilder(getApplicationContext(), codeDetector)
                    .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(2560, 2048)
                    .setRequestedFps(2.0f)
                    .setFocusMode(autofocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null).build();
        }

        preferences.edit().putBoolean("isFirstTimeUser", true).apply();
        preferences.edit().putBoolean("isGVSupportThisDevice", false).apply();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The preview is restarted on every resume, including the first one right after onCreate;
        // before the camera source exists this only runs the Play services check.
        startCameraPreview();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Stopping, rather than releasing, keeps the camera source for the next onResume.
        stopCameraPreview();
    }

    /**
     * Releases the resources associated with the camera preview.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The preview is released only here, since a pause merely stops it.
        if (cameraPreview != null) { cameraPreview.release(); }
    }

    //==============================================================================================
    // Toolbar
    //==============================================================================================

    /**
     * Inflate the options menu. This adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Toolbar Menu aktivieren
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // MenüIcons ein / ausblenden
        MenuItem item = menu.findItem(R.id.action_scan);
        // The scan entry is hidden on this screen, which already is the scanner.
        item.setVisible(false);

        return true;
    }
    /**
     * Event Handler für Menüicons
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menü Punkte abfragen
        switch (item.getItemId())
        {
            // Starts a new MainActivity on top of this one instead of resetting the current
            // screen.
            case R.id.action_scan:
            {
                // App erneut starten
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.action_geolist:
            {
                // Ansicht zur Logliste öffnen
                Intent intent = new Intent(MainActivity.this, ListActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.action_settings:
            {
                // Ansicht zu Einstellungen öffnen
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            // The about dialog is built from its layout each time and needs no handling beyond
            // being shown.
            case R.id.action_about:
            {
                // Info Dialog öffnen
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.about);
                dialog.setTitle(getString(R.string.Menu_ueberapp));
                dialog.show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraPreview()
    {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // SUCCESS means play services are available. Any other code shows the error dialog, but
        // the preview start is still attempted.
        if (code != ConnectionResult.SUCCESS)
        {
            // The error dialog may offer a way to resolve the Play services problem; it is tagged
            // with RC_HANDLE_GMS.
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (cameraSource != null)
        {
            // When the preview cannot be started, the source is released and cleared, so later
            // starts skip it until startCamera builds a new one.
            try { cameraPreview.start(cameraSource, graphicOverlay); }
            catch (IOException e)
            {
                Log.e("Zalretra", getString(R.string.camera_error));
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Stops the camera.
     */
    private void stopCameraPreview()
    {
        // Called on pause, on each scan and on taps into the text fields; it only needs the
        // preview view, not a camera source.
        if (cameraPreview != null) { cameraPreview.stop(); }
    }

    //==============================================================================================
    // Permissions for Internet and Camera
    //==============================================================================================

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission()
    {
        Log.w("Zalretra", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[] {Manifest.permission.CAMERA};

        // When no rationale is due, as on the first request, the system dialog is requested at
        // once. Otherwise a snackbar explains the need, and its OK action sends the same request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
        {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // The listener needs the activity, not the anonymous listener object, as the target of
        // requestPermissions.
        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_CAMERA_PERM); }
        };

        Snackbar.make(graphicOverlay, getString(R.string.permission_camera_rationale), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.ok), listener).show();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link ActivityCompat#requestPermissions(Activity,
     * String[], int)}.
     * <p>
     *
     * @param requestCode The request code passed in
     * {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     * which is either {@link PackageManager#PERMISSION_GRANTED}
     * or {@link PackageManager#PERMISSION_DENIED}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, because each request made here asks for exactly
        // one permission.
        switch(requestCode)
        {
            case RC_HANDLE_CAMERA_PERM:
            {
                // A denied request, or a cancelled one with empty results, falls through to break
                // and leaves the camera source unset.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The grant is checked again against the current permission state; if it still
                    // reads as denied, a dialog explains this and its OK button closes the
                    // activity.
                    int rc = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA);
                    if (rc != PackageManager.PERMISSION_GRANTED)
                    {
                        Log.e("Zalretra", getString(R.string.no_camera_permission));

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { finish(); }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.no_camera_permission_detail))
                                .setPositiveButton(getString(R.string.ok), listener).show();

                        return;
                    }
                    // Builds the camera source now that access is granted; the preview itself
                    // starts on the next startCameraPreview call, such as in onResume.
                    startCamera(true, preferences.getBoolean("LichtAn", false));
                }
                break;
            }
            case RC_INTERNET_PERM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int rc = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.INTERNET);
                    if (rc != PackageManager.PERMISSION_GRANTED) { return; }
                    // Resumes the page request that the page button held back, using whatever code
                    // the field holds now.
                    showTrackableLog(codeInput.getText().toString());
                }
                break;
            }
            default:
            {
                // Request codes that this activity did not issue are logged.
                Log.d("Zalretra", "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    //==============================================================================================
    // Helper functions
    //==============================================================================================

    // Generate a continuous tone programatically
    private AudioTrack createTone(double freq, int duration, int soundV)
    {
        // AudioTrack definition
        int sampleRate = 44100;
        // The buffer holds interleaved stereo shorts, two per frame: 100 ms at 44100 Hz gives 0.1
        // × 44100 × 2 = 8820 values, that is 4410 frames.
        int numSamples = (int) (duration / 1000.0 * sampleRate * 2);
        // Clearing the lowest bit rounds an odd count down, for example 8821 to 8820, so the loop,
        // which writes pairs, never writes past the end.
        numSamples = numSamples & -2; // Muss gerade sein, da Stereo

        double sample[] = new double[numSamples];
        short generatedSnd[] = new short[numSamples];

        // fill out the array
        for (int i = 0; i < numSamples; i = i + 2)
        {
            // i / 2 is the frame index, so the phase moves once per stereo pair.
            sample[i] = Math.sin(2 * Math.PI * (i / 2) / (sampleRate / freq));
            // Left and right get the same value, scaled from the -1..1 sine to the 16-bit range;
            // at 1000 Hz one period spans 44.1 frames.
            generatedSnd[i + 1] = generatedSnd[i] = (short) (sample[i] * Short.MAX_VALUE);
        }

        // audioTrack definition (Puffergröße in Bytes, 16 Bit pro Wert)
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, numSamples * 2,
                AudioTrack.MODE_STATIC);

        // Write the file to sound to the audioTrack
        audioTrack.write(generatedSnd, 0, numSamples);

        // The stored volume is a percentage: 10 becomes a gain of 0.1, in the 0.0 to 1.0 scale
        // that setVolume uses.
        float volume = soundV;
        volume /= 100;
        audioTrack.setVolume(volume);

        // The track is in static mode with all its data written, so the caller only has to play it
        // and later release it.
        return audioTrack;
    }

    /**
     * The mode picks the action: 0 switches the torch off, 1 switches it on, and any other value,
     * such as the 2 from the illuminate button, inverts the stored LichtAn flag. The flag is
     * written only after setFlashMode returns, so a failing call leaves it unchanged, and any
     * exception ends in a toast.
     */
    private void toggleTorch(Integer light)
    {
        try
        {
            // Licht an oder aus schalten
            if (light == 0)
            {
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                preferences.edit().putBoolean("LichtAn", false).apply();
            }
            else if (light == 1)
            {
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                preferences.edit().putBoolean("LichtAn", true).apply();
            }
            else
            {
                if (preferences.getBoolean("LichtAn", false))
                {
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    preferences.edit().putBoolean("LichtAn", false).apply();
                }
                else
                {
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    preferences.edit().putBoolean("LichtAn", true).apply();
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); Toast.makeText(getApplicationContext(), "Error detect with Flashlight.", Toast.LENGTH_SHORT).show(); }
    }

    /*
     * Saves the code and some user input for a specific log.
     */
    private void saveEntry()
    {
        // Timestamps are stored in whole seconds; showEntryDialog multiplies them by 1000 for
        // display.
        Long timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // "---" is stored when the note field is empty.
        String note = "---";

        if (noteInput.getText().length() > 0)
        {
            // A note containing a semicolon is refused and nothing is saved; the code and the note
            // stay in their fields so they can be corrected.
            if (!noteInput.getText().toString().contains(";"))
            { note = noteInput.getText().toString(); }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_note_error), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The log type is stored as the text of the spinner's selected item.
        entryStore.addEntry(timestamp, codeInput.getText().toString(), String.valueOf(logTypeSpinner.getSelectedItem()), note, 1);
        // Code zurücksetzen
        codeInput.setText("");

        Toast.makeText(getApplicationContext(), getString(R.string.saved_text), Toast.LENGTH_SHORT).show();
        // Clicking the scan button from code hides the keyboard, restarts the preview and switches
        // the torch back on if its flag is set, so the next trackable can be scanned straight
        // away.
        logButton.callOnClick();
    }

    /**
     * Shows an already stored log for the code, if there is one.
     */
    private Boolean showEntryDialog(String trackableCode)
    {
        // All stored entries are loaded and searched one by one; the first entry whose code
        // matches exactly, including case, is shown.
        List<LogEntry> entries = entryStore.getEntries();

        for (int i = 0; i < entries.size(); i++)
        {
            if (entries.get(i).getCode().equals(trackableCode))
            {
                Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
                // Custom Dialog erstellen
                dialog.setContentView(R.layout.dialog_log);
                dialog.setTitle(getString(R.string.dialog_log_title) + " " + trackableCode);

                final TextView date = dialog.findViewById(R.id.textViewDate);
                final TextView note = dialog.findViewById(R.id.textViewLogText);
                final TextView type = dialog.findViewById(R.id.textViewLogTyp);

                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.GERMANY);
                // The stored seconds are multiplied by 1000 to get the milliseconds that
                // SimpleDateFormat takes, and the long literal keeps the product from overflowing
                // int.
                date.setText(format.format(entries.get(i).getTimestamp() * 1000L));
                note.setText(entries.get(i).getNote());
                type.setText(entries.get(i).getLogType());

                Button btnSave = dialog.findViewById(R.id.buttonSave);
                // Save writes another entry for the same code with the current inputs; the dialog
                // closes even when saveEntry refuses the note.
                btnSave.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) { saveEntry(); dialog.dismiss(); }
                });

                Button btnNext = dialog.findViewById(R.id.buttonNext);
                // Next discards the code without saving and restarts scanning.
                btnNext.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) { codeInput.setText(""); logButton.callOnClick(); dialog.dismiss(); }
                });

                dialog.show();
                // true tells the caller that the dialog has taken over, so the caller does not
                // save on its own.
                return true;
            }
        }

        // Nein wurde nicht gefunden
        return false;
    }

    /**
     * Zooms once per pinch instead of on every move. Because onScale returns false, the detector
     * keeps the span from the start of the pinch as its base, so getScaleFactor in onScaleEnd is
     * the ratio over the whole gesture: fingers moving from 200 to 400 px apart give 2.0.
     */
    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
        {
            // Any failure from zooming is only printed.
            try { cameraSource.zoom(scaleGestureDetector.getScaleFactor() ); }
            catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector)
        {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
        {
            // Accepting the start of the gesture is what makes the detector report the rest of it.
            return true;
        }
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // A tap that set a focus area consumes the event; otherwise the default handling
            // decides. An exception from the reflection or camera calls yields false.
            try { return focusOnTouch(e) || super.onSingleTapConfirmed(e); } catch (Exception ex)
            {
                ex.printStackTrace();
                return false;
            }
        }
    }


    /**
     * Focuses the camera on the tapped spot. The Camera object is read by reflection from the
     * first declared field of type Camera in CameraSource, then gets a focus area in the camera's
     * coordinate range and is asked to autofocus. Returns true when a camera was found, even if
     * setting the parameters failed. Returns false when no such field exists, when the field
     * cannot be read or when it holds null.
     */
    private boolean focusOnTouch(MotionEvent e)
    {
        Field[] declaredFields = CameraSource.class.getDeclaredFields();

        int index = e.findPointerIndex(e.getPointerId(0));
        // The touch is relative to the window; the focus area is relative to the preview.
        int[] previewLocation = new int[2];
        cameraPreview.getLocationInWindow(previewLocation);
        float x = e.getX(index) - previewLocation[0];
        float y = e.getY(index) - previewLocation[1];
        float touchMajor = e.getTouchMajor();
        float touchMinor = e.getTouchMinor();

        // A rectangle the size of the touch ellipse, centred on the tap: with a 40 px major axis
        // at x = 540 it spans 520 to 560 horizontally, and the minor axis sets its height the same
        // way.
        Rect touchRect = new Rect((int)(x - touchMajor/2), (int)(y - touchMinor/2),
                (int)(x + touchMajor/2), (int)(y + touchMinor/2));

        // Umrechnen in das Kamera Koordinatensystem von -1000 bis 1000
        Rect targetFocusRect = new Rect();
        // Maps preview pixels to the camera's -1000..1000 range with integer math. On a preview
        // 1080 px wide, left 520 gives 520*2000/1080 - 1000 = 962 - 1000 = -38, and right 560
        // gives 1037 - 1000 = 37.
        targetFocusRect.set(touchRect.left*2000/cameraPreview.getWidth() - 1000,
                touchRect.top*2000/cameraPreview.getHeight() - 1000, touchRect.right*2000/cameraPreview.getWidth() - 1000,
                touchRect.bottom*2000/cameraPreview.getHeight() - 1000);

        ArrayList<Camera.Area> focusList = new ArrayList<>();
        // A single area with weight 1000, the highest weight the Camera API accepts.
        Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
        focusList.add(focusArea);

        // Die Kamera steckt in einem privaten Feld der Kamera Quelle
        for (Field declaredField : declaredFields)
        {
            // Only the first field of type Camera is tried; the break after it ends the search
            // whether reading it worked or not.
            if (declaredField.getType() == Camera.class)
            {
                declaredField.setAccessible(true);

                try
                {
                    Camera actualCamera = (Camera) declaredField.get(cameraSource);

                    if (actualCamera != null)
                    {
                        Camera.Parameters cameraParameters = null;

                        try
                        {
                            cameraParameters = actualCamera.getParameters();
                            // The focus mode is switched to auto before the area is set, and it
                            // stays auto after this tap.
                            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            cameraParameters.setFocusAreas(focusList);
                            actualCamera.setParameters(cameraParameters);
                        }
                        catch (Exception ex) { ex.printStackTrace(); }

                        // Autofocus is started even if setting the parameters failed; the empty
                        // callback ignores the result.
                        actualCamera.autoFocus(new Camera.AutoFocusCallback()
                        {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) { }
                        });
                    }
                    else { return false; }

                    return true;
                }
                catch (IllegalAccessException ex2) { ex2.printStackTrace(); }
                break;
            }
        }

        return false;
    }

    /*
     * Let the user view the details and logs of the current trackable.
     */
    private void showTrackableLog(final String trackableCode)
    {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
        // Custom Dialog erstellen
        dialog.setContentView(R.layout.dialog_tb);
        dialog.setTitle(trackableCode);

        // Fenster vom Dialog anpassen.
        int width = (int)(getResources().getDisplayMetrics().widthPixels*0.95);
        // The dialog takes 95 % of the screen width and 80 % of its height; on a 1080 × 2340
        // screen that is 1026 × 1872 px.
        int height = (int)(getResources().getDisplayMetrics().heightPixels*0.80);
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setLayout(width, height);
        }

        // The field now points at this dialog's bar, so the WebView client hides the right one
        // when loading finishes.
        progressBar = dialog.findViewById(R.id.dialog_progressbar);
        final WebView webLog = dialog.findViewById(R.id.web_log);
        webLog.setWebViewClient(new PageLoadWebViewClient());
        webLog.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webLog.getSettings().setLoadWithOverviewMode(true);
        webLog.getSettings().setUseWideViewPort(true);
        webLog.getSettings().setMinimumFontSize(40);
        webLog.getSettings().setBuiltInZoomControls(true);
        // A wide viewport with overview mode fits the page to the dialog width, text never drops
        // below size 40, and the user can zoom with the built-in controls.
        webLog.setInitialScale(90);

        // The page is fetched off the UI thread; the dialog shows its progress bar until the
        // WebView gets the page or the error.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The code is URL-encoded and appended to the TrackUrl preference, whose
                    // default is a tracker details address that ends in a query parameter.
                    URL url = new URL(preferences.getString("TrackUrl", "https://www.geocaching.com/track/details.aspx?tracker=") + URLEncoder.encode(trackableCode, "UTF-8"));
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    // Connecting and reading each give up after 15 seconds with an IOException,
                    // and the exception text is then shown in the dialog.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);

                    InputStream is = conn.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder response = new StringBuilder();
                    // readLine drops the line breaks, so the page becomes one long line; this lets
                    // the patterns below, whose dots do not match line breaks, match rows that
                    // spanned several source lines.
                    while ((line = rd.readLine()) != null)
                    {
                        response.append(line);
                    }
                    rd.close();

                    String trackableLog = getString(R.string.header_mission) + "<br>";
                    String trackableGoal;
                    // Each offset equals the marker's length, here 24 for the TrackableGoal div, so the
                    // text starts right after the marker. A missing marker or closing tag makes substring
                    // throw, and the part falls back to empty.
                    try
                    {
                        // Ziel des Trackables
                        trackableGoal = response.substring(response.indexOf("<div id=\"TrackableGoal\">")).substring(24);
                        trackableGoal = trackableGoal.substring(0, trackableGoal.indexOf("</div>"));
                    } catch (Exception e) { e.printStackTrace(); trackableGoal = ""; }
                    String trackableText;
                    try
                    {
                        // Beschreibung des Trackables
                        trackableText = response.substring(response.indexOf("<div id=\"TrackableDetails\">")).substring(27);
                        // Same extraction for the description, with a 27-character marker and a
                        // cut at the first closing div tag.
                        trackableText = trackableText.substring(0, trackableText.indexOf("</div>"));
                    } catch (Exception e) { e.printStackTrace(); trackableText = ""; }
                    try
                    {
                        // Log Tabelle
                        String logTable = response.substring(response.indexOf("<table class=\"TrackableItemLogTable Table\">")).substring(43);
                        // The log is the header plus everything after the 43-character table
                        // marker, up to the first closing table tag.
                        trackableLog = trackableLog + logTable.substring(0, logTable.indexOf("</table>"));

                        // Rows of class Data BorderTop keep their content followed by a line
                        // break, while BorderBottom rows and plain Data rows are removed entirely.
                        trackableLog = trackableLog.replaceAll("<tr class=\"Data BorderTop .*?>(.*?)</tr>", "$1<br>");
                        trackableLog = trackableLog.replaceAll("<tr class=\"Data BorderBottom .*?>(.*?)</tr>", "");
                        trackableLog = trackableLog.replaceAll("<tr class=\"Data\">(.*?)</tr>", "");
                        // zu viele Leerzeichen
                        trackableLog = trackableLog.replaceAll(" {2,}", " ");
                        // Zellen entfernen
                        trackableLog = trackableLog.replaceAll("<td.*?>|</td>", "");
                        // Links zu den Logs entfernen
                        trackableLog = trackableLog.replaceAll("<a href=\"https://www.geocaching.com/track/log.aspx.*?</a>", "");
                        // übrige Links nur als Text
                        trackableLog = trackableLog.replaceAll("<a .*?>([^<]*)</a>", "$1");
                        // Bilder der Logtypen
                        trackableLog = trackableLog.replace("/images/logtypes/", "https://www.geocaching.com/images/logtypes/");
                        // The page is loaded with no base URL, so relative image paths are made absolute.
                        // The 16 px log type icons are shown at 32 px.
                        trackableLog = trackableLog.replace("width=\"16\" height=\"16\"", "style='width:32px;height:32px'");

                        // The cleaned log is also written to the info log. If any step of this
                        // block throws, trackableLog keeps the header and whatever had been built
                        // before the failing step.
                        Log.i("Zalretra", trackableLog);
                    }
                    catch (Exception e) { e.printStackTrace(); }

                    // Warnung der Seite, ersetzt bei Vorhandensein den Inhalt
                    String pageWarning = "";
                    try
                    {
                        // A warning span on the page replaces all the other content; 61 is the
                        // length of the span and paragraph opening tags that mark it.
                        String warning = response.substring(response.indexOf("<span id=\"ctl00_ContentBody_ErrorMessage\"><p class=\"Warning\">")).substring(61);
                        pageWarning = warning.substring(0, warning.indexOf("</p></span>"));
                    }
                    catch (Exception e) { e.printStackTrace(); }

                    String trackableHtml = trackableGoal + "<hr>" + trackableText + "<hr>" + trackableLog;
                    // Any non-empty warning takes the place of the goal, the description and the
                    // log.
                    if (pageWarning.length() > 0) { trackableHtml = pageWarning; }

                    // SizeHtml is applied as a percentage to every element through the * rule, 100
                    // by default; images are stretched to the full width.
                    int fontsize = preferences.getInt("SizeHtml", 100);
                    trackableHtml = "<!DOCTYPE html><html><style>*{font-size:" + fontsize + "%;} pre{white-space:pre-wrap;} img{width:100%} /*a{display:none}*/</style><body>" + trackableHtml + "<br><br></body></html>";

                    // loadDataWithBaseURL takes the html as it is, so a "#" in it is no URL fragment.
                    final String pageHtml = trackableHtml;
                    // WebView calls must run on its UI thread, so the finished HTML is posted to
                    // the view instead of being loaded from this worker thread.
                    webLog.post(new Runnable()
                    {
                        @Override
                        public void run() { webLog.loadDataWithBaseURL(null, pageHtml, "text/html", "UTF-8", null); }
                    });

                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    // On a network or stream failure the exception text is shown as plain text in
                    // place of the page.
                    webLog.post(new Runnable()
                    {
                        @Override
                        public void run() { webLog.loadDataWithBaseURL(null, e.toString(), "text/plain", "UTF-8", null); }
                    });
                }
            }
        }).start();

        // User kann wegklicken
        dialog.setCancelable(true);
        // Touching outside or pressing back closes the dialog; closing it does not stop the fetch
        // thread.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void hideKeyboard()
    {
        // Code Tastatur Verdecken wenn content eingeben wurde.
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // The code field's window token is used whichever field opened the keyboard.
        if (inputManager != null)
        { inputManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0); }
    }

    //==============================================================================================
    // Touch Events
    //==============================================================================================

    /**
     * Benutzer geklickter Bereich in den Views
     *
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            // Both detectors run before their results are combined, so the tap detector still sees
            // every event while a pinch is handled; a single || expression would skip the second
            // call once the first returned true.
            boolean scaleHandled = scaleDetector.onTouchEvent(event);
            boolean gestureHandled = gestureDetector.onTouchEvent(event);

            return scaleHandled || gestureHandled || super.onTouchEvent(event);
        }
        catch (Exception ex) { ex.printStackTrace(); return false; }
    }

    /**
     * Bei Druck der Hardware Zurück Taste
     * erst einen Hinweis zeigen, bei erneutem Druck innerhalb von 2 Sekunden zurück
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            // A press more than 2000 ms after the last hint only shows the hint again, and a press
            // inside that window goes back through the default handling. Example: after a hint at
            // 10000 ms, a press at 11500 is not later than 12000 and goes back, while a press at
            // 12500 shows the hint again.
            if (System.currentTimeMillis() > lastBackPressTime + 2000)
            {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), getString(R.string.request_backpressed), Toast.LENGTH_SHORT).show();
                return;
            }
            else { super.onBackPressed(); }
        }
        catch (Exception e) { e.printStackTrace(); super.onBackPressed(); }
    }

}
