/*
 * Robolectric tests of the show-log lookup. A TrackSite serves pages from a temporary folder, its
 * client SSL context becomes the default for HttpsURLConnection, and the TrackUrl preference
 * points at it. Each test types a code, presses the log button and reads the HTML handed to the
 * dialog's WebView. The fetch finishes after the click returns, so page() polls the main looper
 * until the WebView has been loaded. The site is stopped after each test.
 */
package de.zalretra.tbwolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import site.TrackSite;

@RunWith(RobolectricTestRunner.class)
public class LookupTest
{
    /**
     * Stored page for TB1ABC: goal and details divs, then a log table whose top row holds an icon
     * and the author and whose bottom row holds the log text.
     */
    private static final String PAGE = "<html><body>\n<div id=\"TrackableGoal\">Travel to the sea #1</div>\n"
            + "<div id=\"TrackableDetails\">A small wolf</div>\n<table class=\"TrackableItemLogTable Table\">\n"
            + "<tr class=\"Data BorderTop x\"><td><img src=\"/images/logtypes/75.png\" width=\"16\" height=\"16\">"
            + "   <a href=\"/track/log.aspx?LUID=1\">anna</a></td></tr>\n"
            + "<tr class=\"Data BorderBottom x\"><td>Took it along</td></tr>\n</table></body></html>";

    @Rule
    public TemporaryFolder pages = new TemporaryFolder();
    private TrackSite site;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // Stored as TB1ABC.html; the lookup of TB1ABC in the tests gets this content back.
        Files.writeString(new File(pages.getRoot(), "TB1ABC.html").toPath(), PAGE);
        site = new TrackSite(0, pages.getRoot());
        HttpsURLConnection.setDefaultSSLSocketFactory(site.clientContext().getSocketFactory());
        Start.phone();
        activity = (MainActivity) Start.launch();
        // SizeHtml 150 shows up in the page as the CSS rule *{font-size:150%;}.
        activity.getSharedPreferences("TBWolf", 0).edit().putString("TrackUrl", site.trackUrl()).putInt("SizeHtml", 150).apply();
    }

    @After
    public void tearDown() { site.stop(); }

    /** Types the code, presses "show log" and gives the html the dialog's WebView got. */
    private String showLog(String code) throws InterruptedException
    {
        ((EditText) activity.findViewById(R.id.codeInput)).setText(code);
        activity.findViewById(R.id.trackLogButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return page(dialog);
    }

    /** The click returns before the page is fetched; the WebView gets it later on the UI thread. */
    private static String page(Dialog dialog) throws InterruptedException
    {
        ShadowWebView web = shadowOf((WebView) dialog.findViewById(R.id.web_log));
        // Nothing has arrived by the end of the click, which shows that the load happens later.
        assertNull(web.getLastLoadDataWithBaseURL());
        // Up to 500 rounds of 20 ms, about 10 seconds, running queued main-thread tasks after each
        // sleep so the posted load can run.
        for (int i = 0; i < 500 && web.getLastLoadDataWithBaseURL() == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aStoredPageShowsGoalDetailsAndLogRows() throws Exception
    {
        String html = showLog("TB1ABC");
        assertTrue(html, html.contains("*{font-size:150%;}"));
        // The page is rebuilt: goal and details joined by <hr>, a Logbook heading, a 32-pixel icon
        // before each author, and the log text rows left out.
        assertTrue(html, html.contains("Travel to the sea #1<hr>A small wolf<hr>Logbook<br>"));
        assertTrue(html, html.contains("style='width:32px;height:32px'> anna<br>"));
        assertFalse(html, html.contains("Took it along"));
    }

    @Test
    public void anUnknownCodeShowsOnlyTheWarning() throws Exception
    {
        String html = showLog("ZZ9999");
        // A code with no stored page yields only the warning in the body.
        assertTrue(html, html.contains("<body>No trackable with the code ZZ9999 exists.<br><br></body>"));
    }

    @Test
    public void withoutInternetPermissionTheLogOpensOnceGranted() throws Exception
    {
        // With INTERNET denied, the click shows a toast and requests the permission; delivering a
        // granted result then fetches and shows the page.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        ((EditText) activity.findViewById(R.id.codeInput)).setText("TB1ABC");
        activity.findViewById(R.id.trackLogButton).performClick();
        assertEquals(activity.getString(R.string.request_internet_perm), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.INTERNET, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity.onRequestPermissionsResult(62, new String[]{Manifest.permission.INTERNET}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(page(ShadowDialog.getLatestDialog()).contains("Travel to the sea"));
    }

    @Test
    public void anEmptyOrShortCodeFetchesNothing()
    {
        // Remembered so the check at the end shows that no new dialog opened for the refused
        // codes.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.trackLogButton).performClick();
        assertEquals(activity.getString(R.string.empty_code_error), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.codeInput)).setText("TB1AB");
        activity.findViewById(R.id.trackLogButton).performClick();
        assertEquals(activity.getString(R.string.invalid_code_error), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
