/*
 * Edits the app-wide settings stored in the "TBWolf" SharedPreferences file that other screens
 * read: light and sound switches, volume and size sliders, the export separator and the screen
 * rotation. It also offers a confirmed delete of every stored entry. onCreate loads each stored
 * value into its widget first and attaches the listeners only afterwards, so loading writes
 * nothing back. Switches and radio buttons save at once. The sliders update their labels while
 * moving and save when the touch ends, and a rotation choice restarts the screen so the new
 * orientation takes effect.
 */
package de.zalretra.tbwolf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import storage.EntryStore;

/**
 * One instance serves as the listener for both switches, both radio groups and the reset button.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private SharedPreferences prefs = null;
    private TextView tonVolumeLabel, htmlSizeLabel;
    private Button resetButton;
    /**
     * Used only by the reset dialog to delete every entry.
     */
    private EntryStore database;

    /**
     * The positive button deletes all entries and then confirms with a toast. The negative button
     * does nothing beyond the dialog closing.
     */
    private void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.fdatitle));
        builder.setMessage(getString(R.string.fdamsg));
        builder.setIcon(R.mipmap.wolf);
        builder.setPositiveButton(getString(R.string.btndelyes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                database.deleteAllEntries();

                Toast.makeText(getApplicationContext(), getString(R.string.fdaok), Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getString(R.string.btndelno), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

    private void restartActivity() {
        // Starts a new instance with the same intent so its onCreate applies the new Rotation,
        // and finishes this one so back does not return to it.
        startActivity(getIntent());
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.lightSwitch:
                if (isChecked)
                    prefs.edit().putBoolean("LichtAn", true).apply();
                else
                    prefs.edit().putBoolean("LichtAn", false).apply();
                break;
            case R.id.sound:
                if (isChecked)
                    prefs.edit().putBoolean("TonAn", true).apply();
                else
                    prefs.edit().putBoolean("TonAn", false).apply();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == resetButton) {
            showResetDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        database = new EntryStore(this);
        prefs = getSharedPreferences("TBWolf", MODE_PRIVATE);

        // Same mapping as in ListActivity: 0, 90, 180 and 270 pick fixed orientations, and
        // anything else, including the 360 saved for the sensor choice, follows the sensor.
        switch (prefs.getInt("Rotation", 0)) {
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

        ((TextView) findViewById(R.id.version)).setText(String.format(getString(R.string.versionstexttsg), "1.9.2"));

        Switch light = findViewById(R.id.lightSwitch);

        tonVolumeLabel = findViewById(R.id.volumeLabel);
        htmlSizeLabel = findViewById(R.id.sizeLabel);

        Switch tonAn = findViewById(R.id.sound);
        SeekBar tonLaut = findViewById(R.id.volume);
        SeekBar htmlSize = findViewById(R.id.size);

        final RadioGroup exportType = findViewById(R.id.Exportieren);
        final RadioGroup bildRotation = findViewById(R.id.Ausrichtung);

        light.setChecked(prefs.getBoolean("LichtAn", false));
        tonAn.setChecked(prefs.getBoolean("TonAn", true));
        tonVolumeLabel.setText(String.format(getString(R.string.volumelabeltsg), prefs.getInt("TonLaut", 10)));
        htmlSizeLabel.setText(String.format(getString(R.string.sizelabeltsg), prefs.getInt("SizeHtml", 100)));
        // TonLaut defaults to 10 here, and the label above shows the same default.
        tonLaut.setProgress(prefs.getInt("TonLaut", 10));
        // the seek bar starts at 0 for a size of 100
        htmlSize.setProgress(prefs.getInt("SizeHtml", 100) - 100);

        // An ExportTyp other than K, S or U leaves no export button checked.
        switch (prefs.getString("ExportTyp", "K")) {
            case "K":
                exportType.check(R.id.Komma);
                break;
            case "S":
                exportType.check(R.id.Semikolon);
                break;
            case "U":
                exportType.check(R.id.Umbruch);
                break;
        }

        // Only 0, 90 and 360 have buttons here; a stored 180 or 270 leaves the group unchecked,
        // while the orientation switch above still applies it.
        switch (prefs.getInt("Rotation", 0)) {
            case 0:
                bildRotation.check(R.id.Normal);
                break;
            case 90:
                bildRotation.check(R.id.Drehen90);
                break;
            case 360:
                bildRotation.check(R.id.Sensor);
                break;
        }

        // Only this button is routed through onClick.
        resetButton = findViewById(R.id.deleteAll);

        resetButton.setOnClickListener(this);

        light.setOnCheckedChangeListener(this);
        tonAn.setOnCheckedChangeListener(this);

        tonLaut.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves once, when the finger lifts, not on every step the label shows.
                prefs.edit().putInt("TonLaut", seekBar.getProgress()).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                tonVolumeLabel.setText(String.format(getString(R.string.volumelabeltsg), progress));
            }
        });

        htmlSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Adds back the offset removed in onCreate: progress 25 is saved as 125, and
                // reopening sets progress to 125 - 100 = 25.
                prefs.edit().putInt("SizeHtml", seekBar.getProgress() + 100).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the value that will be saved, progress plus 100, while the slider moves.
                htmlSizeLabel.setText(String.format(getString(R.string.sizelabeltsg), progress + 100));
            }
        });

        // Attached only after check() above, because this callback restarts the activity on a
        // rotation choice. If it were attached earlier, loading the stored rotation would trigger
        // a restart every time the screen opens.
        bildRotation.setOnCheckedChangeListener(this);
        exportType.setOnCheckedChangeListener(this);

        // When KameraLED is false the light switch stays visible but cannot be changed; KameraLED
        // is only read here.
        if (!prefs.getBoolean("KameraLED", true))
            light.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_content, menu);
        // Hides the entry that would reopen this settings screen.
        menu.findItem(R.id.action_settings).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_camera:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_grid:
                startActivity(new Intent(this, ListActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_about:
                Dialog about = new Dialog(this);
                about.setContentView(R.layout.about);
                about.setTitle(getString(R.string.maa));
                about.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Rotation choices save and then restart the screen. Export choices only save, since
        // ListActivity reads ExportTyp afresh on each export or share.
        switch (checkedId) {
            case R.id.Normal:
                prefs.edit().putInt("Rotation", 0).apply();
                restartActivity();
                break;
            case R.id.Drehen90:
                prefs.edit().putInt("Rotation", 90).apply();
                restartActivity();
                break;
            case R.id.Sensor:
                // 360 matches no case in the orientation switches of either onCreate, so it
                // selects SCREEN_ORIENTATION_SENSOR.
                prefs.edit().putInt("Rotation", 360).apply();
                restartActivity();
                break;
            case R.id.Komma:
                prefs.edit().putString("ExportTyp", "K").apply();
                break;
            case R.id.Semikolon:
                prefs.edit().putString("ExportTyp", "S").apply();
                break;
            case R.id.Umbruch:
                prefs.edit().putString("ExportTyp", "U").apply();
                break;
        }
    }
}
