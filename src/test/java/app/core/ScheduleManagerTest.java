/*
 * Tests how ScheduleManager reads schedule.xml from the app's files directory and picks what
 * plays. load writes each library file with its own name as content, records a checksum for it in
 * FileManager, writes the schedule and calls loadFromFile on a new manager. resolveActiveAndValid
 * gives the items due and usable, and resolveNormalAndInterrupts narrows that list to what plays.
 * The tests cover priority, criteria, geofences, plays per hour, missing dependents, bad
 * attributes, data connectors and commands run at a set time.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;
import app.schedule.GeoLocationRequest;
import app.schedule.SessionState;
import app.settings.Configuration;
import de.greenrobot.event.EventBus;
import exceptions.ScheduleException;
import support.Library;
import support.Reset;
import uk.org.galrivio.command.Command;

@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest extends Reset {
    /** A square around central London (lon -0.2..0, lat 51.4..51.6). */
    private static final String FENCE = "{&quot;type&quot;:&quot;Polygon&quot;,&quot;coordinates&quot;:"
            + "[[[-0.2,51.4],[0,51.4],[0,51.6],[-0.2,51.6],[-0.2,51.4]]]}";

    private final Context context = RuntimeEnvironment.getApplication();

    private void store(String name, String content) throws Exception {
        // Files.write with no options creates or truncates, so storing a name again replaces its
        // earlier content.
        Files.write(new File(context.getFilesDir(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores the schedule and the library files (with their checksums), then loads it. */
    private ScheduleManager load(String schedule, String... library) throws Exception {
        // Each library file is written and given a checksum entry; a file named only as a
        // dependent, and not passed here, is absent from the library.
        for (String name : library) {
            store(name, name);
            FileManager.getInstance(context).putChecksum(name, "0123");
        }
        store("schedule.xml", schedule);
        ScheduleManager manager = new ScheduleManager(context, null, new PlayCounter(context), null);
        manager.loadFromFile();
        return manager;
    }

    /**
     * The schedule id is the file number plus 4, so layout(1, …) gets scheduleid 5 and layout(2,
     * …) gets 6; Library.DUE is added as attribute text, before any extra attributes.
     */
    private static String layout(int file, int priority, String more) {
        return "<layout file=\"" + file + "\" priority=\"" + priority + "\" scheduleid=\"" + (file + 4) + "\"" + Library.DUE + more + "/>";
    }

    /**
     * Keeps the resolver's order, so the assertions check ordering as well as membership.
     */
    private static List<Integer> ids(List<LayoutSchedule> items) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (LayoutSchedule item : items) ids.add(item.layoutId);
        return ids;
    }

    private static List<Integer> playing(ScheduleManager manager) {
        // The null second argument is passed as is; the result is the list of layout ids that
        // would play.
        return ids(manager.resolveNormalAndInterrupts(manager.resolveActiveAndValid(), null));
    }

    @Test
    public void playsTheLayoutsDueNowFromTheCmsSchedule() throws Exception {
        String cmsSchedule = new String(Files.readAllBytes(new File("stubs/cms-content/schedule.xml").toPath()), StandardCharsets.UTF_8);
        ScheduleManager manager = load(cmsSchedule, "1.xlf", "2.xlf", "3.xlf", "circle.png");

        // The resolvers return layout 3 among the active items but leave it out of the played
        // list, and the active order is 3, 1, 2.
        assertEquals(Arrays.asList(3, 1, 2), ids(manager.resolveActiveAndValid()));
        assertEquals(Arrays.asList(1, 2), playing(manager));
    }

    @Test
    public void onlyTheDefaultIsLeftWhenNothingIsDue() throws Exception {
        // Layout 1 ended in 2001 and layout 2 starts in 2099, so neither is due and only default 3
        // remains active.
        ScheduleManager manager = load("<schedule><default file=\"3\"/>"
                + "<layout file=\"1\" fromdt=\"2000-01-01 00:00:00\" todt=\"2001-01-01 00:00:00\" priority=\"0\" scheduleid=\"5\"/>"
                + "<layout file=\"2\" fromdt=\"2099-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\" scheduleid=\"6\"/>"
                + "</schedule>", "1.xlf", "2.xlf", "3.xlf");

        ArrayList<LayoutSchedule> active = manager.resolveActiveAndValid();
        assertEquals(Arrays.asList(3), ids(active));
        assertTrue(active.get(0).isDuringSchedule);
        // The default is active yet absent from the played list, which is empty.
        assertEquals(Arrays.asList(), playing(manager));
    }

    @Test
    public void higherPriorityWins() throws Exception {
        // With priorities 1 and 2 only the higher one plays, whereas layouts of equal priority, as
        // in the other tests, play together.
        ScheduleManager manager = load("<schedule>" + layout(1, 1, "") + layout(2, 2, "") + "</schedule>", "1.xlf", "2.xlf");

        assertEquals(Arrays.asList(2), playing(manager));
    }

    @Test
    public void criterionKeepsLayoutOutUntilItIsMet() throws Exception {
        ScheduleManager manager = load("<schedule>"
                + "<layout file=\"1\" priority=\"0\" scheduleid=\"5\"" + Library.DUE + "><criteria metric=\"zone\" condition=\"eq\">north</criteria></layout>"
                + layout(2, 0, "") + "</schedule>", "1.xlf", "2.xlf");

        assertEquals(Arrays.asList(2), playing(manager));
        // Once the zone metric reads "north", layout 1 meets its criterion and joins layout 2.
        CriteriaManager.getInstance().addOrReplace(60, "zone", "north");
        assertEquals(Arrays.asList(1, 2), playing(manager));
    }

    @Test
    public void geoFenceKeepsLayoutOutWhileOutsideIt() throws Exception {
        ScheduleManager manager = load("<schedule>" + layout(1, 0, " isGeoAware=\"1\" geoLocation=\"" + FENCE + "\"")
                + layout(2, 0, "") + "</schedule>", "1.xlf", "2.xlf");
        Location location = new Location("gps");
        // The same Location object is kept by the tracker, so changing its coordinates below
        // changes the tracked location without assigning it again.
        LocationTracker.scheduleLocation = location;
        LocationTracker.locationUpdated = true;

        // Latitude 48.85 is below the fence's 51.4 to 51.6 band, so layout 1 stays out.
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        assertEquals(Arrays.asList(2), playing(manager));

        // Latitude 51.5 and longitude -0.1 fall inside the square, so layout 1 plays again.
        location.setLatitude(51.5);
        location.setLongitude(-0.1);
        assertEquals(Arrays.asList(1, 2), playing(manager));
    }

    @Test
    public void aScheduleReadAgainKeepsOneOfEachDataConnector() throws Exception {
        ScheduleManager manager = load("<schedule><dataConnectors><connector scheduleid=\"9\" dataSetId=\"3\" js=\"dc.js\""
                + " priority=\"0\"" + Library.DUE + "/></dataConnectors></schedule>", "dc.js");
        // A second load of the same schedule must not add the connector twice.
        manager.loadFromFile();

        assertEquals(1, manager.dataConnectors.size());
    }

    @Test
    public void layoutStopsOnceItsPlaysForTheHourAreUsed() throws Exception {
        // Layout 1 may play once an hour; before any play both layouts qualify.
        ScheduleManager manager = load("<schedule>" + layout(1, 0, " maxPlaysPerHour=\"1\"") + layout(2, 0, "") + "</schedule>", "1.xlf", "2.xlf");
        assertEquals(Arrays.asList(1, 2), playing(manager));

        SessionState start = new SessionState("layout_start", true);
        // Schedule 5 and layout 1 match layout(1, …), whose schedule id is 1 + 4 = 5, so this
        // start uses up its one play.
        start.scheduleId = 5;
        start.layoutId = 1;
        EventBus.getDefault().post(start);

        assertEquals(Arrays.asList(2), playing(manager));
    }

    @Test
    public void layoutWithAFileMissingFromTheLibraryDropsOut() throws Exception {
        // circle.png is named as a dependent but not stored by load, so layout 1 cannot be shown.
        ScheduleManager manager = load("<schedule>" + layout(1, 0, " dependents=\"circle.png\"") + layout(2, 0, "") + "</schedule>", "1.xlf", "2.xlf");

        assertEquals(Arrays.asList(2), playing(manager));
    }

    @Test
    public void missingRequiredAttributeDropsTheRestOfTheFile() throws Exception {
        // The middle layout has no priority attribute; the layout before it is kept, and it and
        // every layout after it are lost, with an error row written to the log table.
        ScheduleManager manager = load("<schedule>" + layout(1, 0, "")
                + "<layout file=\"2\" scheduleid=\"6\"" + Library.DUE + "/>" + layout(3, 0, "") + "</schedule>", "1.xlf", "2.xlf", "3.xlf");

        assertEquals(Arrays.asList(1), ids(manager.scheduleItems));
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT method FROM log WHERE cat = ?", new String[]{"error"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals("XFA:ScheduleManager", cursor.getString(0));
        }

        // A truncated schedule must raise ScheduleException; fail runs only if loadFromFile
        // returns.
        store("schedule.xml", "<schedule><layout");
        try {
            manager.loadFromFile();
            fail("a malformed schedule is an error");
        } catch (ScheduleException expected) {
        }
    }

    /**
     * greenrobot EventBus finds public methods named onEvent by reflection, so the class and
     * method must stay public; each GeoLocationRequest posted counts as one run of the command.
     */
    public static class CommandListener {
        final AtomicInteger runs = new AtomicInteger();

        public void onEvent(GeoLocationRequest request) {
            runs.incrementAndGet();
        }
    }

    @Test
    public void scheduledCommandRunsOnceWhenItIsDue() throws Exception {
        Command command = new Command();
        command.code = "where";
        command.commandString = "currentGeoLocation";
        // The schedule below refers to this command by its code "where", and its command string is
        // what produces the GeoLocationRequest.
        Configuration.commands = new ArrayList<>(Arrays.asList(command));
        CommandListener listener = new CommandListener();
        EventBus.getDefault().register(listener);
        // Fixes the Joda clock one second before the command's due time of 12:00:01.
        DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(2030, 1, 1, 12, 0).toDateTime().getMillis());

        ScheduleManager manager = load("<schedule><command code=\"where\" date=\"2030-01-01 12:00:01\"/></schedule>");
        Library.awaitQueue();
        // Not due yet, so nothing runs after the load's queued work finishes.
        assertEquals(0, listener.runs.get());

        // a second on, its timer runs it
        DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + 1000);
        // The Joda clock and the main looper's clock are separate, so both are moved a second for
        // the timer to fire with the time now due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Library.awaitQueue();
        assertEquals(1, listener.runs.get());

        // Reading the same schedule again must not run a command that has already run, so the
        // count stays at 1.
        manager.loadFromFile();
        Library.awaitQueue();
        assertEquals(1, listener.runs.get());
    }
}
