/*
 * Robolectric tests that each main screen's toolbar menu hides the item for that screen, shows the
 * items for the other two screens and starts the matching activity for each. The about item must
 * open a dialog whose content starts with the title TBWolf. Only the launcher test runs
 * Start.phone before launching; the other two build their activity directly.
 */
package de.zalretra.tbwolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    /** Picks each item of the screen's toolbar menu; the about item opens the about dialog. */
    private static void assertMenu(Activity activity, int hidden, int[] items, Class<?>[] screens)
    {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(hidden).isVisible());
        // items and screens are parallel arrays, so item i must start screens[i].
        for (int i = 0; i < items.length; i++)
        {
            assertTrue(menu.findItem(items[i]).isVisible());
            assertTrue(menu.performIdentifierAction(items[i], 0));
            // getNextStartedActivity takes the recorded intent off the queue, so each pass checks
            // only the activity its own item started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(menu.performIdentifierAction(R.id.action_about, 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The first child of the dialog's content view must be a TextView reading TBWolf.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("TBWolf", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void launcherOpensTheScanScreenWithItsMenu() throws Exception
    {
        Start.phone();
        Activity activity = Start.launch();
        assertTrue(activity instanceof MainActivity);
        assertMenu(activity, R.id.action_scan, new int[]{R.id.action_geolist, R.id.action_settings},
                new Class<?>[]{ListActivity.class, SettingsActivity.class});
    }

    @Test
    public void listMenuOpensScanSettingsAndAbout()
    {
        assertMenu(Robolectric.buildActivity(ListActivity.class).setup().get(), R.id.action_grid,
                new int[]{R.id.action_camera, R.id.action_settings}, new Class<?>[]{MainActivity.class, SettingsActivity.class});
    }

    @Test
    public void settingsMenuOpensScanListAndAbout()
    {
        assertMenu(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.action_settings,
                new int[]{R.id.action_camera, R.id.action_grid}, new Class<?>[]{MainActivity.class, ListActivity.class});
    }
}
