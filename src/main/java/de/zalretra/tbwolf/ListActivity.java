/*
 * Shows the stored entries from EntryStore in a list, either all of them or only those returned
 * for one chosen day. It lets the user delete an entry, write the entries to a file in the public
 * Downloads folder, or send them through a share chooser. The text of dateButton doubles as the
 * filter state. The date picker writes a day into it and showEntries reloads for that day, while
 * the filter button and a deletion put the reset label back and reload everything. The export and
 * share handlers read that label again to fetch the same set. Export needs the storage permission
 * first and resumes from onRequestPermissionsResult once it is granted.
 */
package de.zalretra.tbwolf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import storage.EntryStore;

/**
 * Handles the clicks of its own four buttons in one onClick, telling them apart by object
 * reference.
 */
public class ListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Opened in onCreate on the "TBWolf" file; its ExportTyp value picks the separator for the
     * plain export and the plain share.
     */
    private SharedPreferences prefs = null;
    private ListView listView;
    private Button dateButton, filterButton;
    private ImageButton exportFileButton, shareButton;
    /**
     * Opened in onCreate and used by showEntries, by the delete confirmation and by every export
     * and share handler.
     */
    private EntryStore database;
    /**
     * Built once by createDatePicker at the end of onCreate and shown again on each dateButton
     * click.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Four-digit-year format for the dateButton label; the export and share handlers parse that
     * label with dd.MM.yy, which SimpleDateFormat reads as a literal year when more than two
     * digits are given.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Offers two formats in one dialog: the positive button writes only the tb values joined by
     * the chosen separator to a .txt file, and the neutral button writes a semicolon-separated
     * table with a header to a .csv file. Both name the file after the current local time down to
     * the second, and FileWriter truncates an existing file of that name.
     */
    private void exportToFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.maitle));
        builder.setMessage(getString(R.string.maimsg));
        builder.setIcon(R.mipmap.wolf);
        builder.setPositiveButton(getString(R.string.jaan), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String timeToFile = DateFormat.format("yyyyMMdd-HHmmss", System.currentTimeMillis()).toString();
                    File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TBWolf-Export");

                    if (!exportDir.exists()) {
                        // The result is only logged. If the directory still does not exist, new
                        // FileWriter throws, and the IOException handler shows the error in a
                        // toast.
                        boolean completed = exportDir.mkdirs();
                        Log.i("Brightpine", "Verzeichnis erstellt: " + completed);
                    }

                    File file = new File(exportDir, timeToFile + ".txt");
                    FileWriter fileWriter = new FileWriter(file);
                    ArrayList<HashMap<String, String>> entries;

                    // A label equal to "Filter" means no day is chosen, so null asks the store for
                    // all entries. Any other label is parsed back to a day and passed as seconds
                    // since the epoch, at midnight of that day in the default time zone.
                    if (Objects.equals(dateButton.getText().toString(), "Filter")) {
                        entries = database.getEntries(null);
                    } else {
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY);
                            entries = database.getEntries(dateFormat.parse(dateButton.getText().toString()).getTime() / 1000);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // An unparsable label yields an empty list, so the file is created but
                            // holds no entries.
                            entries = new ArrayList<>();
                        }
                    }

                    // ExportTyp: "K" = comma, "S" = semicolon, anything else = line break
                    for (int i = 0; i < entries.size(); i++) {
                        // A separator goes before every entry but the first: tb values A, B and C
                        // with ExportTyp "S" give A;B;C, with nothing after C.
                        if (i > 0)
                            if (Objects.equals(prefs.getString("ExportTyp", "K"), "K"))
                                fileWriter.append(",");
                            else if (Objects.equals(prefs.getString("ExportTyp", "S"), "S"))
                                fileWriter.append(";");
                            else
                                fileWriter.append("\n");
                        // A missing tb key appends the text null, as Writer.append does for a null
                        // sequence.
                        fileWriter.append(entries.get(i).get("tb"));
                    }

                    fileWriter.flush();
                    fileWriter.close();
                    // The toast format receives only the file name, not the folder it was written
                    // to.
                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.tstfileok), timeToFile + ".txt"), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNeutralButton(getString(R.string.neinan), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String timeToFile = DateFormat.format("yyyyMMdd-HHmmss", System.currentTimeMillis()).toString();
                    File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TBWolf-Export");

                    if (!exportDir.exists()) {
                        boolean completed = exportDir.mkdirs();
                        Log.i("Brightpine", "Verzeichnis erstellt: " + completed);
                    }

                    File file = new File(exportDir, timeToFile + ".csv");
                    FileWriter fileWriter = new FileWriter(file);
                    ArrayList<HashMap<String, String>> entries;

                    // The header fixes the column order that every row below follows: datum, tb,
                    // typ, ort.
                    fileWriter.append("Datum;Trackable;Logtyp;Zusatzinfo\n");

                    if (Objects.equals(dateButton.getText().toString(), "Filter")) {
                        entries = database.getEntries(null);
                    } else {
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY);
                            entries = database.getEntries(dateFormat.parse(dateButton.getText().toString()).getTime() / 1000);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            entries = new ArrayList<>();
                        }
                    }

                    for (int i = 0; i < entries.size(); i++) {
                        // The line break goes before each row after the first, so the file ends
                        // without one; with no entries it holds only the header line.
                        if (i > 0) fileWriter.append("\n");
                        fileWriter.append(entries.get(i).get("datum")).append(";");
                        fileWriter.append(entries.get(i).get("tb")).append(";");
                        fileWriter.append(entries.get(i).get("typ")).append(";");
                        fileWriter.append(entries.get(i).get("ort"));
                    }

                    fileWriter.flush();
                    fileWriter.close();
                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.tstfileok), timeToFile + ".csv"), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.show();

    }

    /**
     * Replaces the list's adapter with a new one built from getEntries(sqlValue), where null means
     * all entries and a value means a day given in seconds. Each row's ts, datum, tb and typ go
     * into the matching TextViews of the showlist layout, where the long-click handler reads them
     * back.
     */
    private void showEntries(Long sqlValue) {
        ArrayList<HashMap<String, String>> entries = database.getEntries(sqlValue);

        SimpleAdapter adapter = new SimpleAdapter(this, entries, R.layout.showlist, new String[]{"ts", "datum", "tb", "typ"}, new int[]{R.id.ts, R.id.datum, R.id.tb, R.id.typ});

        listView.setAdapter(adapter);
    }

    /**
     * Builds the dialog without showing it; it opens on the date that was current when this ran.
     */
    private void createDatePicker() {
        Calendar calendar = Calendar.getInstance();

        datePickerDialog = new DatePickerDialog(ListActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // set changes only year, month and day, so cal keeps the current time of day;
                // dividing its milliseconds by 1000 gives the seconds value handed to showEntries.
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);

                // The export and share handlers parse this label later to repeat the same day
                // filter.
                dateButton.setText(dateFormat.format(cal.getTime()));

                showEntries(cal.getTimeInMillis() / 1000);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Same two formats as exportToFile, but the text goes into an ACTION_SEND intent instead of a
     * file, so no storage permission is checked here.
     */
    private void shareEntries() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.shatitle));
        builder.setMessage(getString(R.string.shamsg));
        builder.setIcon(R.mipmap.wolf);
        builder.setPositiveButton(getString(R.string.jaan), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                StringBuilder share = new StringBuilder();
                ArrayList<HashMap<String, String>> entries;
                // Chooses the entries from the dateButton label exactly as the export handlers do.
                if (Objects.equals(dateButton.getText().toString(), "Filter")) {
                    entries = database.getEntries(null);
                } else {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY);
                        entries = database.getEntries(dateFormat.parse(dateButton.getText().toString()).getTime() / 1000);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        entries = new ArrayList<>();
                    }
                }
                for (int i = 0; i < entries.size(); i++) {
                    if (i > 0) {
                        if (Objects.equals(prefs.getString("ExportTyp", "K"), "K"))
                            share.append(",");
                        else if (Objects.equals(prefs.getString("ExportTyp", "S"), "S"))
                            share.append(";");
                        else
                            share.append("\n");
                    }
                    share.append(entries.get(i).get("tb"));
                }
                // createChooser makes the system show the app picker each time instead of a stored
                // default app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String subject = getString(R.string.emailsubject);
                String body = share.toString();
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(intent, getString(R.string.title_activity_list)));
            }
        });
        builder.setNeutralButton(getString(R.string.neinan), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                StringBuilder share = new StringBuilder();
                // Same header and column order as the .csv export, with the rows joined by line
                // breaks and no trailing one.
                share.append("Datum;Trackable;Logtyp;Zusatzinfo\n");
                ArrayList<HashMap<String, String>> entries;

                if (Objects.equals(dateButton.getText().toString(), "Filter")) {
                    entries = database.getEntries(null);
                } else {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY);
                        entries = database.getEntries(dateFormat.parse(dateButton.getText().toString()).getTime() / 1000);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        entries = new ArrayList<>();
                    }
                }
                for (int i = 0; i < entries.size(); i++) {
                    if (i > 0) share.append("\n");
                    share.append(entries.get(i).get("datum")).append(";");
                    share.append(entries.get(i).get("tb")).append(";");
                    share.append(entries.get(i).get("typ")).append(";");
                    share.append(entries.get(i).get("ort"));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String subject = getString(R.string.emailsubject);
                String body = share.toString();
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(intent, getString(R.string.title_activity_list)));
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // Each branch compares against a view field assigned in onCreate; clicks on any other view
        // do nothing.
        if (v == dateButton) {
            datePickerDialog.show();
        } else if (v == filterButton) {
            // Puts the btnFilter text back on the label and reloads all entries.
            dateButton.setText(getString(R.string.btnFilter));
            showEntries(null);
        } else if (v == exportFileButton) {
            // The export writes to the public Downloads folder, so it runs directly only with
            // WRITE_EXTERNAL_STORAGE granted. Otherwise the permission is requested under code 63,
            // and the export resumes in onRequestPermissionsResult if the user grants it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                exportToFile();
            } else {
                ActivityCompat.requestPermissions(ListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 63);
                // The toast appears at once, while the permission request is still open.
                Toast.makeText(getApplicationContext(), getString(R.string.maibtn), Toast.LENGTH_LONG).show();
            }
        } else if (v == shareButton) {
            shareEntries();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        database = new EntryStore(this);
        prefs = getSharedPreferences("TBWolf", MODE_PRIVATE);
        dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

        // The stored Rotation in degrees picks a fixed orientation. Any other value, such as the
        // 360 that SettingsActivity saves for its sensor choice, falls to the default branch and
        // follows the sensor.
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

        dateButton = findViewById(R.id.dateButton);
        filterButton = findViewById(R.id.filterButton);
        exportFileButton = findViewById(R.id.mail_all_square_22);
        shareButton = findViewById(R.id.share_btn_square_24);

        dateButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        exportFileButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        listView = findViewById(R.id.listView);

        // Starts unfiltered: all entries are shown before any day is picked.
        showEntries(null);

        // Reads the row back from its own TextViews, so ts is whatever the ts view shows, and it
        // is the key handed to deleteEntry.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                TextView tsView = view.findViewById(R.id.ts);
                TextView datumView = view.findViewById(R.id.datum);
                TextView tbView = view.findViewById(R.id.tb);
                TextView typView = view.findViewById(R.id.typ);

                final String ts = tsView.getText().toString();
                String datum = datumView.getText().toString();
                String tbname = tbView.getText().toString();
                String typname = typView.getText().toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(ListActivity.this);
                builder.setTitle(getString(R.string.tbtitle));
                builder.setMessage(String.format(getString(R.string.msidellv), datum, tbname, typname));
                builder.setIcon(R.mipmap.wolf);
                builder.setPositiveButton(getString(R.string.btndelyes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        database.deleteEntry(ts);

                        // Reloads with null whatever day is chosen, and resets dateButton to
                        // "Filter" so export and share take all entries too.
                        dateButton.setText(getString(R.string.btnFilter));
                        showEntries(null);
                    }
                });
                builder.setNegativeButton(getString(R.string.btndelno), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.show();
                // Returning true consumes the long press so no plain item click follows it.
                return true;
            }
        });

        // Runs after the views and listeners are set up; the dialog is first needed when
        // dateButton is clicked.
        createDatePicker();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_content, menu);
        // Hides the menu entry that would open this same list screen again.
        menu.findItem(R.id.action_grid).setVisible(false);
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
                // A plain Dialog showing the about layout, with no buttons of its own.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 63 is the request code used for the storage permission in onClick
        if (requestCode == 63) {
            // Only the first result is checked, since onClick requests a single permission under
            // this code.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    return;
                exportToFile();
            }
        }
    }
}
