/*
 * Tests how ErrorReporter stores log entries for the CMS according to Configuration.logLevel, and
 * how FaultManager keeps faults in the "FAULTS" shared preferences. The first test counts stored
 * entries at error level and at audit level. The second reports three faults, clears the error and
 * saves the list, then parses the saved JSON back to see which fault remains.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.StatusReporter;
import app.data.DispatchState;
import app.log.LogEntry;
import app.logging.ErrorEvent;
import log.FaultManager;
import log.FaultsType;
import support.Reset;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorsAreStoredForTheCmsAndAuditOnlyWhenVerbose() {
        Configuration.logLevel = "error";
        // At error level the entry built without the extra argument is stored, while the one built
        // with 2 is not, so the count is 1 and only "broken" appears in the recent logs.
        ErrorReporter.report(new LogEntry(context, "XFA:Test", "broken"), true);
        ErrorReporter.report(new LogEntry(context, 2, "XFA:Test", "detail"), true);
        assertEquals(1, DispatchState.getCount(context));
        assertEquals("Method: XFA:Test. Message: broken. \n", StatusReporter.getRecentLogs(context, 5));

        Configuration.logLevel = "audit";
        // The same entry built with 2 is stored once the level is audit, raising the count to 2.
        ErrorReporter.report(new LogEntry(context, 2, "XFA:Test", "detail"), true);
        assertEquals(2, DispatchState.getCount(context));
    }

    @Test
    public void faultsAreSavedAsPlayerReadsThemExpireAndOutliveAClearedError() {
        FaultManager.report(new ErrorEvent(1000, "This display does not have a licence"));
        FaultManager.report("onTrimMemory", 1001, 300, "Memory low");
        FaultManager.report("gone", 1002, -1, "Expired already");
        // clearError and the save run after all three reports, so the saved list shows what
        // survives both.
        FaultManager.clearError();
        FaultManager.getInstance().updateFaults(context);

        String saved = context.getSharedPreferences("FAULTS", 0).getString("faults", "[]");
        // Parsed with FaultManager's own Gson and FaultsType into a map keyed by the first
        // argument given to report.
        HashMap<String, ErrorEvent> faults = FaultManager.getInstance().gson.fromJson(saved, new FaultsType().getType());
        // Only the fault reported with 300 remains; the one given -1 and the one reported as an
        // ErrorEvent are gone.
        assertEquals(1, faults.size());
        assertEquals(1001, faults.get("onTrimMemory").code);
        assertTrue(FaultManager.isFaulty("onTrimMemory"));
    }
}
