/*
 * Robolectric tests of saving, listing, filtering, deleting, exporting and sharing log entries,
 * driven through the real screens and EntryStore. Start.phone runs before each test. Entries
 * either come from clicks on the scan screen or are added straight to the store, one at NOW and
 * one a day earlier. The list is read back through its adapter's HashMap rows, whose keys are the
 * ones EntryStore.getEntries(Long) fills. Export checks read the single file left in the download
 * export folder and then delete it, so each export expects exactly one file.
 */
package de.zalretra.tbwolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import storage.EntryStore;

@RunWith(RobolectricTestRunner.class)
public class EntryTest
{
    /**
     * Seconds since the epoch, fixed once when the class loads, so stored entries and expected
     * dates use the same instant.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception { Start.phone(); }

    private static String entry(ListView list, int row, String key)
    {
        // Each row is a HashMap; a missing key throws NullPointerException here and fails the
        // test.
        return ((HashMap<?, ?>) list.getAdapter().getItem(row)).get(key).toString();
    }

    @Test
    public void savingChecksCodeAndNoteAndTheListShowsTheEntry()
    {
        MainActivity main = (MainActivity) Start.launch();
        EditText code = main.findViewById(R.id.codeInput);
        EditText note = main.findViewById(R.id.noteInput);

        // Each bad input shows its own toast: first the empty code, then the five-character TB1AB,
        // then the note "in a tree; high" with the valid TB1ABC.
        main.findViewById(R.id.fixLogButton).performClick();
        assertEquals(main.getString(R.string.empty_code_error), ShadowToast.getTextOfLatestToast());
        code.setText("TB1AB");
        main.findViewById(R.id.fixLogButton).performClick();
        assertEquals(main.getString(R.string.invalid_code_error), ShadowToast.getTextOfLatestToast());
        code.setText("TB1ABC");
        note.setText("in a tree; high");
        main.findViewById(R.id.fixLogButton).performClick();
        assertEquals(main.getString(R.string.invalid_note_error), ShadowToast.getTextOfLatestToast());
        // Nothing reaches the store after the three refusals.
        assertEquals(0, new EntryStore(main).getEntries().size());

        note.setText("");
        main.findViewById(R.id.fixLogButton).performClick();
        assertEquals(main.getString(R.string.saved_text), ShadowToast.getTextOfLatestToast());
        // A successful save clears the code field.
        assertEquals("", code.getText().toString());

        // A fresh ListActivity reads the store, so the entry shows without a refresh. The default
        // log type is "Discovered it", and an empty note is shown as "---".
        ListView list = Robolectric.buildActivity(ListActivity.class).setup().get().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("TB1ABC", entry(list, 0, "tb"));
        assertEquals("Discovered it", entry(list, 0, "typ"));
        assertEquals("---", entry(list, 0, "ort"));
    }

    @Test
    public void aStoredCodeOpensItsEntryWhoseSaveStoresItAgain()
    {
        MainActivity main = (MainActivity) Start.launch();
        EditText code = main.findViewById(R.id.codeInput);
        code.setText("TB1ABC");
        ((EditText) main.findViewById(R.id.noteInput)).setText("under a bridge");
        main.findViewById(R.id.fixLogButton).performClick();

        // A code that is already stored opens a dialog with its latest stored note instead of
        // saving at once, and the dialog's save button stores a second row.
        code.setText("TB1ABC");
        main.findViewById(R.id.fixLogButton).performClick();
        TextView stored = ShadowDialog.getLatestDialog().findViewById(R.id.textViewLogText);
        assertEquals("under a bridge", stored.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave).performClick();
        assertEquals(2, new EntryStore(main).getEntries().size());

        code.setText("TB1ABC");
        main.findViewById(R.id.fixLogButton).performClick();
        // Next stores nothing: the count stays at 2 and the code field is cleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNext).performClick();
        assertEquals("", code.getText().toString());
        assertEquals(2, new EntryStore(main).getEntries().size());
    }

    /** Two entries, one today and one yesterday, on the list screen. */
    private ListActivity listOfTwo()
    {
        EntryStore store = new EntryStore(RuntimeEnvironment.getApplication());
        // 86400 seconds before NOW, so with the list newest first TB2NEW is row 0 and TB1OLD is
        // row 1.
        store.addEntry(NOW - 86400, "TB1OLD", "Grab it", "old", 1);
        store.addEntry(NOW, "TB2NEW", "Visited", "new", 1);
        return Robolectric.buildActivity(ListActivity.class).setup().get();
    }

    private static void pickToday(ListActivity activity)
    {
        activity.findViewById(R.id.dateButton).performClick();
        // Pressing positive without touching the picker accepts the date it opened with, and the
        // tests rely on that date being today.
        Start.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theListShowsOneDayAndBackAll()
    {
        ListActivity activity = listOfTwo();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("TB2NEW", entry(list, 0, "tb"));

        // After a day is picked, only that day's rows remain and the button shows the date as
        // dd.MM.yyyy.
        pickToday(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("TB2NEW", entry(list, 0, "tb"));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(NOW * 1000),
                ((TextView) activity.findViewById(R.id.dateButton)).getText().toString());

        // The filter button drops the day filter and sets the button text back to "Filter".
        activity.findViewById(R.id.filterButton).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Filter", ((TextView) activity.findViewById(R.id.dateButton)).getText().toString());
    }

    @Test
    public void aLongPressDeletesTheEntryAfterConfirming()
    {
        ListActivity activity = listOfTwo();
        ListView list = activity.findViewById(R.id.listView);
        // Calls the long-click listener directly with row 0's view. The negative button cancels,
        // and the positive one deletes that row, TB2NEW.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        Start.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        Start.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("TB1OLD", entry(list, 0, "tb"));
    }

    /** Presses export, picks the format, and gives the text of the one file written. */
    private static String export(ListActivity activity, int button, String suffix) throws Exception
    {
        activity.findViewById(R.id.mail_all_square_22).performClick();
        return written(button, suffix);
    }

    private static String written(int button, String suffix) throws Exception
    {
        Start.press(button);
        // A file left by an earlier export would break the count of one, which is why each read
        // deletes its file.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TBWolf-Export").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(suffix));
        String text = Files.readString(files[0].toPath());
        files[0].delete();
        return text;
    }

    @Test
    public void exportWritesTheCodesWithEachSeparatorOrTheTable() throws Exception
    {
        ListActivity activity = listOfTwo();
        // With the write permission denied, export only requests it and opens no dialog. Granting
        // it and delivering the result then opens the format dialog.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.mail_all_square_22).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(63, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The default separator is a comma; ExportTyp "S" gives semicolons and "U" gives line
        // breaks.
        assertEquals("TB2NEW,TB1OLD", written(DialogInterface.BUTTON_POSITIVE, ".txt"));

        // Expected date of the newest row; the older row's date is matched loosely by the pattern
        // below.
        String day = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(NOW * 1000);
        activity.getSharedPreferences("TBWolf", 0).edit().putString("ExportTyp", "S").apply();
        assertEquals("TB2NEW;TB1OLD", export(activity, DialogInterface.BUTTON_POSITIVE, ".txt"));
        activity.getSharedPreferences("TBWolf", 0).edit().putString("ExportTyp", "U").apply();
        assertEquals("TB2NEW\nTB1OLD", export(activity, DialogInterface.BUTTON_POSITIVE, ".txt"));
        // Neutral picks the CSV table: a German header line, then one line per entry newest first,
        // with fields joined by semicolons.
        assertTrue(export(activity, DialogInterface.BUTTON_NEUTRAL, ".csv")
                .matches("Datum;Trackable;Logtyp;Zusatzinfo\n" + day + ";TB2NEW;Visited;new\n[0-9. :]+;TB1OLD;Grab it;old"));

        // With a day picked, both export formats hold only that day's entries.
        pickToday(activity);
        assertEquals("TB2NEW", export(activity, DialogInterface.BUTTON_POSITIVE, ".txt"));
        assertEquals("Datum;Trackable;Logtyp;Zusatzinfo\n" + day + ";TB2NEW;Visited;new", export(activity, DialogInterface.BUTTON_NEUTRAL, ".csv"));
    }

    private static String share(ListActivity activity, int button)
    {
        activity.findViewById(R.id.share_btn_square_24).performClick();
        Start.press(button);
        // Share starts a chooser whose inner intent carries the text as EXTRA_TEXT. The text uses
        // the same formats as export and follows the current day filter.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheCodesOrTheTable()
    {
        ListActivity activity = listOfTwo();
        assertEquals("TB2NEW,TB1OLD", share(activity, DialogInterface.BUTTON_POSITIVE));
        pickToday(activity);
        assertEquals("TB2NEW", share(activity, DialogInterface.BUTTON_POSITIVE));
        assertTrue(share(activity, DialogInterface.BUTTON_NEUTRAL).matches("Datum;Trackable;Logtyp;Zusatzinfo\n[0-9. :]+;TB2NEW;Visited;new"));
    }
}
