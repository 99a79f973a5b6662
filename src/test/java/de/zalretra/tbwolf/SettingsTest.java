/*
 * Robolectric tests of SettingsActivity. The first test changes every control and checks what
 * lands in the TBWolf preferences, and that the activity starts a new copy of itself and finishes.
 * It then reopens the screen to see each stored value shown again, and launches MainActivity to
 * see the rotation applied there. The second test checks that delete-all empties the EntryStore
 * only after its dialog is confirmed.
 */
package de.zalretra.tbwolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import storage.EntryStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * setProgress fires only onProgressChanged. So the listener's onStopTrackingTouch is called
     * here, as the end of a drag would call it; the bar must already have its listener.
     */
    private static void slide(SeekBar bar, int progress)
    {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static String text(SettingsActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachSettingIsStoredAndShownOnReopen() throws Exception
    {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("TBWolf", 0);
        activity.findViewById(R.id.lightSwitch).performClick();
        activity.findViewById(R.id.sound).performClick();
        slide(activity.findViewById(R.id.volume), 50);
        slide(activity.findViewById(R.id.size), 30);
        // The size bar adds 100 to its progress: 30 shows as 130 % and is stored as SizeHtml 130,
        // and a reopened bar is back at 30.
        assertEquals("Text size: 130 %", text(activity, R.id.sizeLabel));
        activity.findViewById(R.id.Umbruch).performClick();
        activity.findViewById(R.id.Drehen90).performClick();

        assertTrue(prefs.getBoolean("LichtAn", false));
        assertFalse(prefs.getBoolean("TonAn", true));
        // The volume bar stores its progress unchanged, and the reopened label shows it as a
        // percentage.
        assertEquals(50, prefs.getInt("TonLaut", 0));
        assertEquals(130, prefs.getInt("SizeHtml", 0));
        // The radio buttons Umbruch and Drehen90 store ExportTyp "U" and Rotation 90.
        assertEquals("U", prefs.getString("ExportTyp", ""));
        assertEquals(90, prefs.getInt("Rotation", 0));
        // One of these changes made the activity start a fresh SettingsActivity and finish itself.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With KameraLED false, the light switch still shows the stored LichtAn but is disabled.
        prefs.edit().putBoolean("KameraLED", false).apply();
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton light = reopened.findViewById(R.id.lightSwitch);
        assertTrue(light.isChecked());
        assertFalse(light.isEnabled());
        assertFalse(((CompoundButton) reopened.findViewById(R.id.sound)).isChecked());
        assertEquals("Volume: 50 %", text(reopened, R.id.volumeLabel));
        assertEquals(30, ((SeekBar) reopened.findViewById(R.id.size)).getProgress());
        assertEquals(R.id.Umbruch, ((RadioGroup) reopened.findViewById(R.id.Exportieren)).getCheckedRadioButtonId());
        assertEquals(R.id.Drehen90, ((RadioGroup) reopened.findViewById(R.id.Ausrichtung)).getCheckedRadioButtonId());
        // A stored Rotation of 90 makes the screen ask for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reopened.getRequestedOrientation());
        assertEquals("Version 1.9.2", text(reopened, R.id.version));

        // Start.phone has to come first so that MainActivity finds its camera; it then reads the
        // same stored Rotation on launch.
        Start.phone();
        MainActivity main = (MainActivity) Start.launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(View.GONE, main.findViewById(R.id.marginleft).getVisibility());
    }

    @Test
    public void deleteAllEmptiesTheStoreAfterConfirming()
    {
        // This store and the activity both work on the application's data, so this store sees the
        // activity's deletion.
        EntryStore store = new EntryStore(RuntimeEnvironment.getApplication());
        store.addEntry(1700000000L, "TB1ABC", "Grab it", "---", 1);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.deleteAll).performClick();
        // The negative button keeps the entry; only the positive one deletes it and shows the
        // fdaok toast.
        Start.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, store.getEntries().size());
        activity.findViewById(R.id.deleteAll).performClick();
        Start.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.fdaok), ShadowToast.getTextOfLatestToast());
        assertEquals(0, store.getEntries().size());
    }
}
