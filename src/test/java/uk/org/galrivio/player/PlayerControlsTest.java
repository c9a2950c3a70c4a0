/*
 * Drives the Player's input handling under Robolectric: touches against layout actions, the
 * settings password dialog, the back key on that dialog, and the info and about dialogs. Tests
 * that need content start a StandInServer and seed a library with Library.seed, and stopCms stops
 * the server after each test. idle() advances the main looper's virtual clock, so timed steps such
 * as a layout starting or the UI hiding happen without real waiting. The Player is always built
 * with Robolectric.buildActivity and setup before any input is sent.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.primaria.player.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.FileManager;
import app.core.InfoScreenDialog;
import app.core.Layout;
import app.core.Region;
import app.settings.LicenceState;
import app.settings.RequiredFile;
import standin.StandInServer;
import support.Library;
import support.Reset;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that need no content, which is why stopCms checks it.
     */
    private StandInServer cms;

    @After
    public void stopCms() {
        if (cms != null) cms.stop();
    }

    private static void idle(int seconds) {
        // idleFor moves the looper's clock forward and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Layout 8: a region over the top left quarter with a touch action, the rest empty. */
    private Player playTouchLayout() throws Exception {
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        // Schedules layout 8 under schedule id 7 and copies circle.png as is; the layout file
        // itself is written below.
        Library.seed(context, cms, Library.layout(8, 7), "circle.png");
        File xlf = new File(context.getFilesDir(), "8.xlf");
        // A region 960 by 540 at 0,0 covers the top left quarter of the 1920 by 1080 layout. Its
        // one action, "next", is triggered by a touch on region 21.
        Files.write(xlf.toPath(), ("<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\">"
                + "<region id=\"21\" width=\"960\" height=\"540\" top=\"0\" left=\"0\" zindex=\"1\">"
                + "<action id=\"5\" actionType=\"next\" triggerType=\"touch\" source=\"region\" sourceId=\"21\" target=\"screen\"/>"
                + "<options><loop>0</loop></options>"
                + "<media id=\"201\" type=\"image\" render=\"native\" duration=\"60\"><options><uri>circle.png</uri></options><raw/></media>"
                + "</region></layout>").getBytes("UTF-8"));
        // The checksum is saved as Library.seed does for copied files, then written out with save.
        FileManager.getInstance(context).putChecksum("8.xlf", RequiredFile.md5Of(xlf));
        FileManager.getInstance(context).save(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("isTouchEnabled", true).putString("actionBarDisplayDuration", "5").commit();

        Player player = Robolectric.buildActivity(Player.class).setup().get();
        // Two seconds let the scheduled layout start before the test reads it.
        idle(2);
        return player;
    }

    private static void touch(Player player, float x, float y) {
        // Only an ACTION_DOWN is sent, with down and event times 0 and no meta state.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A short idle runs the handlers the touch posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void aTouchOnTheActionRegionRunsItsActionAndElsewhereShowsTheUi() throws Exception {
        Player player = playTouchLayout();
        Layout first = player.displayManager.layoutManager.currentLayout;
        // The layout has one action, so index 0 is the touch action and its region gives the
        // bounds to aim at.
        Region region = player.displayManager.getActions().get(0).region;

        // the action ("next") starts the next Layout: here layout 8 again
        touch(player, region.left + region.width / 2f, region.top + region.height / 2f);
        idle(2);
        Layout next = player.displayManager.layoutManager.currentLayout;
        assertNotSame(first, next);
        assertEquals(8, next.layoutId);
        assertTrue(next.isRunning());

        // the UI hides again after the display duration; a touch outside the region brings it back
        idle(6);
        assertFalse(player.getActionBar().isShowing());
        // Ten pixels below the region's bottom edge lies outside the action region, so no action
        // runs and the same layout stays.
        touch(player, region.left + region.width / 2f, region.top + region.height + 10);
        assertSame(next, player.displayManager.layoutManager.currentLayout);
        assertTrue(player.getActionBar().isShowing());
        // A visibility of 0 means no system UI flags are set, so the bars are shown with the
        // action bar.
        assertEquals(0, player.getWindow().getDecorView().getSystemUiVisibility());
    }

    private PasswordDialogFragment enterPassword(Player player, String password) {
        shadowOf(player).clickMenuItem(R.id.settings);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its fragment tag after the menu click has been processed by the
        // idle.
        PasswordDialogFragment dialog = (PasswordDialogFragment) player.getFragmentManager().findFragmentByTag("SettingsPasswordDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.settings_password)).setText(password);
        // The positive button submits the typed password.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void theSettingsOpenOnlyAfterTheRightPassword() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settingsPassword", "4711").commit();
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        // This drains the wizard start, so later checks see only what the password leads to.
        shadowOf(player).getNextStartedActivity(); // the connect wizard (no CMS yet)

        enterPassword(player, "1234");
        // A wrong password starts no activity at all.
        assertNull(shadowOf(player).getNextStartedActivity());

        enterPassword(player, "4711");
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBackKeyLeavesThePasswordDialogOpen() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settingsPassword", "4711").commit();
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        shadowOf(player).clickMenuItem(R.id.settings);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ((DialogFragment) player.getFragmentManager().findFragmentByTag("SettingsPasswordDialog")).getDialog();

        // A full press is sent, both down and up, as a real back key gives.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isShowing());
    }

    @Test
    public void keyIShowsTheCmsAndLicenceStateAndTheMenuTheVersion() throws Exception {
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        // Schedules layout 1 with its layout file and image, so the info screen has a configured
        // server to report.
        Library.seed(context, cms, Library.layout(1, 7), "1.xlf", "circle.png");
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        idle(2);

        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
        shadowOf(Looper.getMainLooper()).idle();

        InfoScreenDialog info = (InfoScreenDialog) player.getFragmentManager().findFragmentByTag("InfoScreenDialog");
        String status = ((TextView) info.getDialog().findViewById(android.R.id.message)).getText().toString();
        // The info text shows the server address with "/xmds.php" appended.
        assertTrue(status, status.contains(context.getString(R.string.status_content_management_system) + ": " + cms.address() + "/xmds.php"));
        // The licence line must match LicenceState.isLicensed at the time of the check, followed
        // by an opening bracket.
        assertTrue(status, status.contains(context.getString(R.string.status_licenced) + ": " + LicenceState.isLicensed(context) + " ("));
        assertTrue(status, status.contains(context.getString(R.string.status_registered) + ": false"));

        shadowOf(player).clickMenuItem(R.id.about);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment about = (DialogFragment) player.getFragmentManager().findFragmentByTag("AboutScreenDialog");
        PackageInfo version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The header joins name, version name and "R" with the long version code; for example,
        // name "P", version "1.2" and code 34 give "P 1.2 R34".
        assertEquals(context.getString(R.string.app_name) + " " + version.versionName + " R" + version.getLongVersionCode(),
                ((TextView) about.getDialog().findViewById(R.id.aboutscreen_dialog_header)).getText().toString());
    }
}
