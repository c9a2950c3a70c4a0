package app.core;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.command.RunnableCommand;
import app.command.TimedEntry;
import app.dataconnector.Action;
import app.dataconnector.DataConnector;
import app.schedule.EntryList;
import app.schedule.LayoutChange;
import app.schedule.WeatherRefreshEvent;
import app.settings.Configuration;
import adspace.AdspaceExchangeManager;
import adspace.AdspaceItem;
import util.Assert;
import timber.log.Timber;
import app.log.LogEntry;
import exceptions.ScheduleException;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import android.os.AsyncTask;
import app.schedule.FlagState;

/**
 * Holds the parsed schedule, commands, actions and data connectors, and builds the hourly play
 * list from them.
 */
public final class ScheduleManager
{
    //  <editor-fold desc="Props">

    public final ArrayList<LayoutSchedule> scheduleItems = new ArrayList<>();

    public final ArrayList<TimedEntry> commands  = new ArrayList<>();
    public final ArrayList<Action>     actions       = new ArrayList<>();
    public final ArrayList<DataConnector> dataConnectors = new ArrayList<>();
    /**
     * Global dependants from the schedule file. The list is replaced only when the file has a
     * dependants element.
     */
    public final ArrayList<String>     dependants  = new ArrayList<String>();

    /**
     * Backup item supplied by the caller.
     */
    public LayoutSchedule fallbackItem;

    public final AdspaceExchangeManager adspaceManager;
    public final PlayCounter playCounts;
    public final Context context;

    /**
     * Every fromdt, todt and command date in the schedule file uses this pattern.
     */
    public final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Layout currently showing. It lets resolveActiveAndValid skip the file check for it.
     */
    public int currentLayoutId = 0;

    /**
     * Scheduled commands dated up to this moment have been dealt with. It starts when the manager
     * is created, so commands dated before the player started are not run (again).
     */
    public LocalDateTime commandsRunUntil = new LocalDateTime();
    public final Handler commandHandler = new Handler(Looper.getMainLooper());
    public final Runnable commandRunner = this::runDueCommands;

    //  </editor-fold>

    //  <editor-fold desc="Helpers">

    public final Context getAppContext()
    {
        return context.getApplicationContext();
    }

    //  </editor-fold>

    //  <editor-fold desc="Schedule Manager Stuff">

    public ScheduleManager(Context context, AdspaceExchangeManager adspaceManager, PlayCounter hourlyPlayCounter, LayoutSchedule fallbackItem)
    {
        this.context = context;
        this.adspaceManager = adspaceManager;
        this.playCounts = hourlyPlayCounter;
        this.fallbackItem = fallbackItem;
    }

    /*
     *  Retrieve the moment in time when all items in the given schedule list will have expired.
     *  Must be provided with a list of schedule items. It will make no attempt to schedule items.
     *  @return LocalDateTime indicating the point in time in which all given items will have expired
     * */
    public static LocalDateTime findLatestEndDate(ArrayList<LayoutSchedule> scheduleItems)
    {
        LocalDateTime now = new LocalDateTime();

        // the default date tome. we will replace this as we find ends dates
        LocalDateTime latest = new LocalDateTime().plusDays(1);

        // Items of either kind can move the result. A list that yields nothing returns the initial
        // value.
        for (LayoutSchedule item : scheduleItems)
        {
            LocalDateTime fromLimit = new LocalDateTime().minusYears(50);
            LocalDateTime toLimit   = new LocalDateTime().plusYears(50);

            boolean isActive = item.fromDate.isBefore(fromLimit) || item.toDate.isAfter(toLimit);

            if (isActive)
            {
                if (!item.criteria.isEmpty())
                {
                    for (Criteria criteria : item.criteria)
                    {
                        try
                        {
                            // A criterion whose expiry lookup throws is ignored, so it cannot stop
                            // the scan.
                            LocalDateTime expiry = CriteriaManager.getInstance().getExpiry(criteria.key);

                            if (expiry.isBefore(latest))
                            {
                                latest = expiry;
                            }
                        }
                        catch (Exception ex) {}
                    }
                }
            }
            else
            {
                // it is not active
                // is this item queued to be played in the future?
                if (item.toDate.isBefore(now)) continue;

                // is this item playing? is the end date latest?
                if (item.isVisible && item.toDate.isBefore(latest))
                {
                    latest = item.toDate;

                    if (!item.criteria.isEmpty())
                    {
                        for (Criteria criteria : item.criteria)
                        {
                            try
                            {
                                LocalDateTime expiry = CriteriaManager.getInstance().getExpiry(criteria.key);

                                if (expiry.isBefore(latest))
                                {
                                    latest = expiry;
                                }
                            }
                            catch (Exception ex) {}
                        }
                    }
                }
                else if (!item.isVisible && item.fromDate.isBefore(latest))
                {
                    latest = item.fromDate;
                }
            }
        }

        return latest;
    }

    /*
     *  Select all items in the provided list with a use counter and pick out the topPriority ones.
     *  Set each items version in it's list and return the selected ones.
     *  @return ArrayList list of selected top priority service items.
     * */
    public static ArrayList<LayoutSchedule> getTopPriorityItems(ArrayList<LayoutSchedule> availableItems)
    {
        ArrayList<LayoutSchedule> toPlay = new ArrayList<>();
        ArrayList<LayoutSchedule> interrupts = new ArrayList<>();

        int top = 0;

        for (LayoutSchedule item : availableItems)
        {
            // Only counted items are considered, which are overlays and serviced layout changes.
            if (!item.isOverlay) continue;

            if (item.isFixedDuration)
            {
                interrupts.add(item);
            }
            else
            {
                // Highest priority wins and ties are kept. Because top starts at 0, negative priorities
                // are never picked.
                if (item.priority > top)
                {
                    toPlay.clear();
                    top = item.priority;
                }

                if (item.priority == top)
                {
                    item.version = toPlay.size() + 1;
                    toPlay.add(item);
                }
            }
        }

        // Whenever any fixed-duration counted items exist, they replace the priority selection
        // entirely, whatever their priority. Their version is not set.
        if (interrupts.size() > 0) toPlay = interrupts;

        return toPlay;
    }

    /*
     *  Select all locked schedule items that are not overlays, defaults, repeating or fixed duration
     *  and pick out the topPriority ones.
     *  Returns an empty list if no items can be found.
     *  @return ArrayList list of selected top priority service items.
     * */
    public static ArrayList<LayoutSchedule> selectFillItems(ArrayList<LayoutSchedule> availableItems)
    {
        ArrayList<LayoutSchedule> toPlay = new ArrayList<>();

        int top = 0;

        for (LayoutSchedule item : availableItems)
        {
            // Only locked, non-repeating, non-fixed, non-default, uncounted items are fill
            // candidates.
            if (item.isOverlay
                    || item.isDuringSchedule
                    || item.hasShareOfVoice()
                    || item.isFixedDuration
                    || !item.isSyncEvent
            )
            {
                continue;
            }

            if (item.priority > top)
            {
                toPlay.clear();
                top = item.priority;
            }

            if (item.priority == top)
            {
                item.version = toPlay.size() + 1;
                toPlay.add(item);
            }
        }

        return toPlay;
    }

    /*
     *  Return a list of only the group parents, and insert a fake child, if they are available.
     *  @return ArrayList flat list of ungrouped items and group parents.
     * */
    public static ArrayList<LayoutSchedule> groupCyclePlayback(ArrayList<LayoutSchedule> availableItems)
    {
        Hashtable<String, ArrayList<LayoutSchedule>> items = new Hashtable<>();
        ArrayList<LayoutSchedule> parents = new ArrayList<>();

        // The "flat" key holds the result list: ungrouped items plus one parent per groupKey.
        items.put("flat", parents);

        for (LayoutSchedule item : availableItems)
        {
            // Children are rebuilt on every call, so repeated calls do not pile up entries.
            item.children.clear();

            if (item.isCyclePlayback)
            {
                // The first completed item met for each groupKey becomes the group parent in the flat
                // list. Later items with the same groupKey are collected under that groupKey instead.
                if (!items.containsKey(item.groupKey))
                {
                    items.get("flat").add(item);
                    // this is a cycle playback item, create an empty ArrayList
                    items.put(item.groupKey, new ArrayList<>());
                }
                else
                {
                    items.get(item.groupKey).add(item);
                }
            }
            else
            {
                items.get("flat").add(item);
            }
        }

        for (LayoutSchedule item : items.get("flat"))
        {
            if (item.isCyclePlayback)
            {
                // The parent's children start with an empty LayoutSchedule placeholder, followed
                // by the grouped items in input order.
                item.children.add(new LayoutSchedule());
                item.children.addAll(items.get(item.groupKey));
            }
        }

        return items.get("flat");
    }

    //  </editor-fold>

    //  <editor-fold desc="Load from File">

    /**
     *  Builds a schedule item from a layout, default or overlay element.
     * */
    public final LayoutSchedule parseScheduleItem(String type, Element element)
    {
        LayoutSchedule item = new LayoutSchedule();

        item.type = type;
        // The file attribute must be numeric. It also names the layout file, for example 12
        // becomes "12.xlf".
        item.layoutId = Integer.parseInt(element.getAttribute("file"));
        item.fileName = item.layoutId + ".xlf";
        item.isFixedDuration = false;
        item.isDuringSchedule = item.type.equals("default");

        String dependents = element.getAttribute("dependents");

        if (!Strings.isNullOrEmpty(dependents))
        {
            // Comma-separated dependents are split as they are, without trimming. Child
            // <dependents> entries are appended to the same list below.
            item.dependents = new ArrayList<>(Arrays.asList(dependents.split(",")));
        }
        else
        {
            item.dependents = new ArrayList<>();
        }

        // Defaults get a fixed date window, priority 0, schedule id -1 and no counter. Only layouts and
        // overlays read dates, priority and schedule id from the element.
        if (!type.equals("layout") && !type.equals("overlays"))
        {
            item.fromDate = dateFormatter.parseLocalDateTime("2000-01-01 00:00:00");
            item.toDate   = dateFormatter.parseLocalDateTime("2020-01-01 00:00:00");
            item.priority = 0;
            item.scheduleId = -1;
            item.isOverlay = false;
        }
        else
        {
            item.fromDate = dateFormatter.parseLocalDateTime(element.getAttribute("fromdt"));
            item.toDate   = dateFormatter.parseLocalDateTime(element.getAttribute("todt"));
            item.priority = Integer.parseInt(element.getAttribute("priority"));
            item.scheduleId = Integer.parseInt(element.getAttribute("scheduleid"));
            // Only overlays are counted. Locked items come from syncEvent equal to "1" exactly.
            item.isOverlay = type.equals("overlays");
            item.isSyncEvent = element.getAttribute("syncEvent").equals("1");

            if (element.hasAttribute("shareOfVoice"))
            {
                item.shareOfVoice = Integer.parseInt(element.getAttribute("shareOfVoice"));
            }

            if (element.hasAttribute("duration"))
            {
                item.durationSeconds = Integer.parseInt(element.getAttribute("duration"));
            }

            if (element.hasAttribute("isGeoAware") && element.hasAttribute("geoLocation"))
            {
                // Geo settings are read only when both attributes are present. Any isGeoAware
                // value other than 1 means the item is not geo-aware.
                item.requiresLocation = Integer.parseInt(element.getAttribute("isGeoAware")) == 1;
                item.geoFence = element.getAttribute("geoLocation");
            }

            if (element.hasAttribute("cyclePlayback"))
            {
                try
                {
                    // If playCount fails to parse, isCyclePlayback and groupKey are already set and stay
                    // set.
                    item.isCyclePlayback = Integer.parseInt(element.getAttribute("cyclePlayback")) == 1;
                    item.groupKey = element.getAttribute("groupKey");
                    item.playCount = Integer.parseInt(element.getAttribute("playCount"));
                }
                catch (NumberFormatException ex)
                {
                    Timber.tag("XFA:ScheduleManager").d("getScheduleItemFromElement: invalid cycle playback configuration.");
                }
            }

            if (element.hasAttribute("maxPlaysPerHour"))
            {
                try
                {
                    // resolveActiveAndValid compares it with the hourly play count for the
                    // scheduleId.
                    item.maxPlaysPerHour = Integer.parseInt(element.getAttribute("maxPlaysPerHour"));
                }
                catch (NumberFormatException ex)
                {
                    Timber.tag("XFA:ScheduleManager").d("getScheduleItemFromElement: invalid maxPlaysPerHour.");
                }
            }
        }

        NodeList children = element.getChildNodes();

        for (int c = 0; c < children.getLength(); c++)
        {
            Node child = children.item(c);

            if (child instanceof Element)
            {
                if (child.getNodeName().equals("dependents"))
                {
                    NodeList dependentNodes = child.getChildNodes();

                    for (int d = 0; d < dependentNodes.getLength(); d++)
                    {
                        Node dependent = dependentNodes.item(d);

                        if (dependent instanceof Element)
                        {
                            item.dependents.add(dependent.getTextContent());
                        }
                    }
                }
                else if (child.getNodeName().equals("criteria"))
                {
                    item.criteria.add(Criteria.fromElement((Element) child));
                }
            }
        }

        return item;
    }

    /**
     * Parse scheduling information from downloaded file.
     *
     * @throws ScheduleException Thrown when the schedule has been downloaded, but is invalid.
     */
    public final void loadFromFile() throws ScheduleException
    {
        // scheduleItems is emptied even when the file turns out to be missing. A missing file
        // therefore leaves an empty schedule.
        scheduleItems.clear();

        try
        {
            // commands and actions are reset for each load. dataConnectors and dependants are only
            // changed when the file has the matching elements.
            commands.clear();
            actions.clear();

            FileManager storage = FileManager.getInstance(getAppContext());
            FileInputStream scheduleFile = storage.openStoredFile(getAppContext(), "schedule.xml");

            DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();

            // do not resolve external entities, where the parser allows this to be configured
            try
            {
                // Both features are switched off when the parser accepts them.
                // ParserConfigurationException means the parser does not support them, and parsing
                // goes ahead with its defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ex)
            {
                // the parser does not support these features
            }

            DocumentBuilder        builder  = factory.newDocumentBuilder();
            InputSource            source   = new InputSource(scheduleFile);
            Document               document;
            try
            {
                document = builder.parse(source);
            }
            finally
            {
                scheduleFile.close();
            }
            Element                element  = document.getDocumentElement();

            NodeList nodes = element.getChildNodes();

            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);

                if (node instanceof Element)
                {
                    element = (Element) node;

                    switch (element.getTagName())
                    {
                        case "default":
                        case "layout":
                            scheduleItems.add(
                                    parseScheduleItem(element.getTagName(), element)
                            );
                            break;

                        case "overlays":
                            // process all overlays to the schedule
                            NodeList overlays = element.getChildNodes();

                            for (int o = 0; o < overlays.getLength(); o++)
                            {
                                Node ov = overlays.item(o);

                                if (ov instanceof Element)
                                {
                                    // Overlay children are parsed with the parent tag name
                                    // "overlays". parseScheduleItem relies on that type to set
                                    // isOverlay.
                                    scheduleItems.add(
                                            parseScheduleItem(element.getTagName(), (Element) ov)
                                    );
                                }
                            }

                            break;

                        case "command":
                            TimedEntry command = new TimedEntry();

                            // date will be used to decide when to trigger the command
                            command.commandCode      = element.getAttribute("code");
                            command.timestamp = dateFormatter.parseLocalDateTime(element.getAttribute(
                                    "date"));

                            ArrayList<Criteria> commandCriteria = new ArrayList<>();
                            NodeList            criteria        = element.getChildNodes();

                            for (int c = 0; c < criteria.getLength(); c++)
                            {
                                Node item = criteria.item(c);

                                if (item instanceof Element)
                                {
                                    if (item.getNodeName().equals("criteria"))
                                    {
                                        commandCriteria.add(Criteria.fromElement((Element) item));
                                    }
                                }
                            }

                            // A command is kept only if all of its criteria are active at load
                            // time. It is not re-checked later.
                            if (CriteriaManager.getInstance().areAllActive(commandCriteria))
                            {
                                commands.add(command);
                            }
                            else
                            {
                                Timber.tag("XFA:ScheduleManager").d("loadFromFile: command not active due to criteria");
                            }

                            break;

                        case "actions":
                            parseActions(element.getChildNodes());
                            break;

                        case "dataConnectors":
                            parseDataConnectors(element.getChildNodes());
                            break;
                    }

                    // This second switch is separate from the one above. It handles the global
                    // dependants list, which replaces the previous list only when the element is
                    // present.
                    switch (element.getTagName())
                    {
                        case "dependants":

                            dependants.clear();

                            try
                            {
                                NodeList items = element.getChildNodes();

                                for (int d = 0; d < items.getLength(); d++)
                                {
                                    Node child = items.item(d);

                                    if (child instanceof Element)
                                    {
                                        dependants.add(child.getTextContent());
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                ErrorReporter.report(new LogEntry(
                                    getAppContext(),
                                    1,
                                    "ScheduleManager - loadFromFile",
                                    "Unable to parse global dependants. Ex = " + ex.getMessage()
                                ), true);
                            }

                            break;
                    }
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            // A missing file is reported but not rethrown, so callers continue with an empty
            // schedule.
            ErrorReporter.report(new LogEntry(
                getAppContext(),
                2,
                "XFA:ScheduleManager",
                "The Schedule has not been downloaded yet."
            ), true);
        }
        catch (SAXParseException ex)
        {
            ErrorReporter.report(new LogEntry(
                getAppContext(),
                1,
                "XFA:ScheduleManager",
                "The Schedule has been downloaded, but it is invalid. E = " + ex.getMessage()
            ), true);

            // Only a malformed document is raised to the caller.
            throw new ScheduleException();
        }
        catch (Exception ex)
        {
            // Any other failure is reported and swallowed. Examples are a non-numeric file or
            // priority attribute, which throws from parseInt on the empty string DOM returns for a
            // missing attribute. Items parsed before the failure stay in scheduleItems.
            ErrorReporter.report(new LogEntry(
                    getAppContext(),
                    "XFA:ScheduleManager",
                    ex.getMessage()
            ), true);
        }

        runDueCommands();
    }

    /**
     * Runs each scheduled command whose date has come since the last run, through RunnableCommand
     * off the UI thread, and sets a timer for the next one still to come.
     */
    public final void runDueCommands()
    {
        commandHandler.removeCallbacks(commandRunner);

        LocalDateTime now = new LocalDateTime();
        LocalDateTime next = null;

        for (TimedEntry command : commands)
        {
            if (command.done) continue;

            if (command.timestamp.isAfter(now))
            {
                if (next == null || command.timestamp.isBefore(next)) next = command.timestamp;
                continue;
            }

            command.done = true;

            if (!command.timestamp.isAfter(commandsRunUntil)) continue;

            try
            {
                ErrorReporter.submit(new RunnableCommand(getAppContext(), Configuration.findCommand(command.commandCode)));
            }
            catch (Exception ex)
            {
                Timber.tag("XFA:ScheduleManager").e("runDueCommands: unable to run command %s, e = %s", command.commandCode, ex.getMessage());
            }
        }

        commandsRunUntil = now;

        if (next != null)
        {
            commandHandler.postDelayed(commandRunner, next.toDateTime().getMillis() - now.toDateTime().getMillis());
        }
    }

    public final void addLayouts(ArrayList<LayoutChange> layouts)
    {
        for (LayoutChange change : layouts)
        {
            // Changes already marked active are not scheduled again.
            if (change.active) continue;

            LayoutSchedule item = new LayoutSchedule();

            item.type       = "layout";
            item.layoutId = change.scheduleId;
            item.fileName = item.layoutId + ".xlf";

            LocalDateTime createdAt = change.createdAt;

            item.fromDate = createdAt.minusMonths(1);
            item.toDate   = createdAt.plusYears(1);
            item.priority = 0;
            // Layout changes become fixed-duration items with region -1. They are counted only
            // when the change is serviced, and their tag carries the change uuid.
            item.isFixedDuration = true;
            item.scheduleId  = -1;
            item.tag = change.uuid;
            item.isOverlay = change.serviced;

            scheduleItems.add(item);
        }
    }

    /**
     *  Parses the current collection of action and overwrites the stored list with all action factories found
     *  as children of the given node.
     *  It is possible that an action which is in effect is overwritten by one with the same type, if the priority is
     *  higher than the current action priority.
     * */
    public final void parseActions(NodeList actionsList)
    {
        int priorityLevel = 0;

        LocalDateTime realTime = new LocalDateTime();

        for (int a = 0; a < actionsList.getLength(); a++)
        {
            Node node = actionsList.item(a);

            if (node instanceof Element)
            {

                try
                {
                    Element action = (Element) node;

                    ArrayList<Criteria> actionCriteria = new ArrayList<>();
                    NodeList            criteria       = action.getChildNodes();

                    for (int ac = 0; ac < criteria.getLength(); ac++)
                    {
                        Node item = criteria.item(ac);

                        if (item instanceof Element)
                        {
                            if (item.getNodeName().equals("criteria"))
                            {
                                actionCriteria.add(Criteria.fromElement((Element) item));
                            }
                        }
                    }

                    // Criteria are checked before dates, priority and geo. Actions that fail their
                    // criteria never affect priorityLevel.
                    if (!CriteriaManager.getInstance().areAllActive(actionCriteria))
                    {
                        Timber.tag("XFA:ScheduleManager").d("parseAndSetActions: action not active due to criteria");
                        continue;
                    }

                    LocalDateTime fromDate = dateFormatter.parseLocalDateTime(action.getAttribute("fromdt"));
                    LocalDateTime toDate   = dateFormatter.parseLocalDateTime(action.getAttribute("todt"));
                    int           priority = Integer.parseInt(action.getAttribute("priority"));

                    if (realTime.isAfter(fromDate) && realTime.isBefore(toDate))
                    {
                        boolean isGeoAware = action.hasAttribute("isGeoAware") && action.hasAttribute("geoLocation");

                        if (isGeoAware)
                        {
                            isGeoAware = (Integer.parseInt(action.getAttribute("isGeoAware")) == 1);
                            String geoLocation = action.getAttribute("geoLocation");

                            if (isGeoAware)
                            {
                                // Geo-aware actions are skipped until a location has been
                                // received. After that, they are skipped when the point lies
                                // outside geoLocation.
                                if (LocationTracker.locationUpdated && !Strings.isNullOrEmpty(geoLocation))
                                {
                                    Location location = LocationTracker.currentLocation;
                                    Point    point    = new Point(location.getLatitude(), location.getLongitude(), location.getAltitude());

                                    if (!Assert.isInsideGeoFence(point, geoLocation))
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    // still waiting for location, do not proceed
                                    continue;
                                }
                            }
                        }

                        // Only the highest-priority actions that are in effect are kept. A higher
                        // priority clears those already added, and negative priorities are never
                        // added.
                        if (priority > priorityLevel)
                        {
                            actions.clear();
                            priorityLevel = priority;
                        }

                        if (priority == priorityLevel)
                        {
                            actions.add(Action.parseScheduleElement(action));
                        }

                    }
                }
                catch (Exception ex)
                {
                    // A malformed action node is logged and skipped, and the remaining nodes are
                    // still parsed.
                    Timber.tag("XFA:ScheduleManager").d("parseAndSetActions: failed to create action from node, e = %s", ex.getMessage());
                }
            }
        }
    }

    public final void parseDataConnectors(NodeList dataConnectorsList)
    {
        int priorityLevel = 0;
        dataConnectors.clear();

        LocalDateTime realTime = new LocalDateTime();

        for (int d = 0; d < dataConnectorsList.getLength(); d++)
        {
            Node node = dataConnectorsList.item(d);

            if (node instanceof Element)
            {
                try
                {
                    Element dataConnectorNode = (Element) node;

                    ArrayList<Criteria> dataConnectorCriteria = new ArrayList<>();
                    NodeList criteria = dataConnectorNode.getChildNodes();

                    for (int dc = 0; dc < criteria.getLength(); dc++)
                    {
                        Node item = criteria.item(dc);

                        if (item instanceof Element)
                        {
                            if (item.getNodeName().equals("criteria"))
                            {
                                dataConnectorCriteria.add(Criteria.fromElement((Element) item));
                            }
                        }
                    }

                    if (!CriteriaManager.getInstance().areAllActive(dataConnectorCriteria))
                    {
                        Timber.tag("XFA:ScheduleManager").d("parseAndSetDataConnectors: action not active due to criteria");
                        continue;
                    }

                    String js = dataConnectorNode.getAttribute("js");

                    // A data connector whose js resource is not valid is skipped before its dates
                    // are read.
                    if (!FileManager.getInstance(getAppContext()).isResourceValid(getAppContext(), js))
                    {
                        Timber.tag("XFA:ScheduleManager").d("parseAndSetDataConnectors: %s is not valid", js);
                        continue;
                    }

                    LocalDateTime fromDate = dateFormatter.parseLocalDateTime(dataConnectorNode.getAttribute("fromdt"));
                    LocalDateTime toDate   = dateFormatter.parseLocalDateTime(dataConnectorNode.getAttribute("todt"));
                    int           priority = Integer.parseInt(dataConnectorNode.getAttribute("priority"));

                    if (realTime.isAfter(fromDate) && realTime.isBefore(toDate))
                    {
                        boolean isGeoAware = dataConnectorNode.hasAttribute("isGeoAware") && dataConnectorNode.hasAttribute("geoLocation");

                        if (isGeoAware)
                        {
                            isGeoAware = (Integer.parseInt(dataConnectorNode.getAttribute("isGeoAware")) == 1);
                            String geoLocation = dataConnectorNode.getAttribute("geoLocation");

                            if (isGeoAware)
                            {
                                if (LocationTracker.locationUpdated && !Strings.isNullOrEmpty(geoLocation))
                                {
                                    Location location = LocationTracker.currentLocation;
                                    Point    point    = new Point(location.getLatitude(), location.getLongitude(), location.getAltitude());

                                    if (!Assert.isInsideGeoFence(point, geoLocation))
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    // still waiting for location, do not proceed
                                    continue;
                                }
                            }
                        }

                        // The same highest-priority rule as for actions applies. Equal priorities
                        // accumulate in dataConnectors.
                        if (priority > priorityLevel)
                        {
                            dataConnectors.clear();
                            priorityLevel = priority;
                        }

                        if (priority == priorityLevel)
                        {
                            dataConnectors.add(DataConnector.fromScheduleElement(dataConnectorNode));
                        }
                    }
                }
                catch (Exception e)
                {
                    Timber.tag("XFA:ScheduleManager").d("parseAndSetDataConnectors: failed to create dataConnector from node, e = %s", e.getMessage());
                }
            }
        }

        EventBus.getDefault().post(new EntryList(dataConnectors));
    }

    //  </editor-fold desc="Load from File">

    //  <editor-fold desc="Parse File">

    /**
     *  Selects active and valid schedule items. Dates and time are assessed as well as
     *  embedded criteria.
     *
     *  @return ArrayList  list of the currently active schedule items.
     * */
    public final ArrayList<LayoutSchedule> resolveActiveAndValid()
    {
        LocalDateTime realTime = new LocalDateTime();
        ArrayList<LayoutSchedule> activeItems = new ArrayList<>();
        boolean useWeather = false;

        for (LayoutSchedule item : scheduleItems)
        {
            // clear item validity cache
            item.isValid = false;

            // The date window is checked only for items that are neither defaults nor uncounted
            // fixed-duration items. Criteria and validity checks still apply to every active item.
            boolean isActive = item.isDuringSchedule // always consider layout during schedules,
                    || (
                            item.isFixedDuration && !item.isOverlay
                    )  // non-overlays (interrupts) are always valid when they have criteria,
                    || (
                            realTime.isAfter(item.fromDate)
                            && realTime.isBefore(item.toDate)
                    );// so compare current date/time with schedule items time.

            if (isActive)
            {
                for (Criteria criteria : item.criteria)
                {
                    // Weather use is recorded before the criteria check. An item blocked by its
                    // criteria can therefore still turn on weather requests.
                    if (criteria.type.equalsIgnoreCase("weather"))
                    {
                        useWeather = true;
                        break;
                    }
                }

                if (!CriteriaManager.getInstance().areAllActive(item.criteria))
                {
                    Timber.tag("XFA:ScheduleManager").d("resolveActiveAndValid: schedule not active due to criteria");
                    continue;
                }

                // if the hourly play count has an item for this region id, and we have passed the max
                // allowed plays per hour, then denote as not active.
                if (item.maxPlaysPerHour > 0 && playCounts.getPlayCount(item.scheduleId) >= item.maxPlaysPerHour)
                {
                    Timber.tag("XFA:ScheduleManager").i("resolveActiveAndValid: hourly play count met");
                    continue;
                }

                try
                {
                    if (!item.checkLocation()) continue;
                }
                catch (JSONException e)
                {
                    Timber.tag("XFA:ScheduleManager").d("resolveActiveAndValid: Invalid GeoJSON. e = ", e.getMessage());
                    continue;
                }

                // isVisible is set before file validity is checked, so it stays true even when the
                // item is then rejected.
                item.isVisible = true;

                boolean isValid = true;

                // When expireModifiedLayouts is off, the layout currently showing is kept without
                // checking its files.
                if (Configuration.expireModifiedLayouts || item.layoutId != currentLayoutId)
                // If the setting to expire modified layouts is turned off, we do not need to validate current layout
                {
                    // The layout file and every dependent tag must be valid. The first invalid
                    // dependent rejects the item.
                    isValid = (FileManager.getInstance(getAppContext()).isResourceValid(getAppContext(), item.fileName));

                    if (isValid && item.dependents != null)
                    {
                        for(String tag : item.dependents)
                        {
                            if (!FileManager.getInstance(getAppContext()).isResourceValid(getAppContext(), tag))
                            {
                                // the item is not valid, and so it should not be run.
                                Timber.tag("XFA:ScheduleManager").d("isValid: scheduleId %s, dependent %s is not valid", item.scheduleId, tag);

                                isValid = false;

                                break;
                            }
                        }
                    }
                    else if (!isValid)
                    {
                        Timber.tag("XFA:ScheduleManager").d("isValid: scheduleId %s, %s is not valid", item.scheduleId, item.fileName);
                    }
                }
                else
                {
                    Timber.tag("XFA:ScheduleManager").d("isValid: scheduleId %s, skipping validity check on current layout: %s", item.scheduleId, currentLayoutId);
                }

                if (isValid)
                {
                    item.isValid = true;
                    activeItems.add(item);
                }
            }
        }

        CriteriaManager criteriaManager = CriteriaManager.getInstance();

        Timber.tag("CriteriaManager").i("setWeatherCriteriaRequests: to %s", useWeather);

        // A weather refresh is posted only when weather use turns on, not on every pass while it
        // stays on.
        if (!criteriaManager.weatherCriteriaRequested && useWeather)
        {
            Timber.tag("CriteriaManager").d("setWeatherCriteriaRequests: weather criteria activated, triggering XMDS");
            EventBus.getDefault().post(new WeatherRefreshEvent());
        }

        criteriaManager.weatherCriteriaRequested = useWeather;

        return activeItems;
    }

    /**
     * Retrieves the next layout spot from the adspace manager
     *
     * @return the adspace exchange schedule item, or null when there is none
     */
    public final LayoutSchedule resolveAdspaceExchangeItem()
    {
        boolean isFillExpired = adspaceManager.lastRefresh.isBefore(new LocalDateTime().minusHours(1));
        ArrayList<AdspaceItem> ads = adspaceManager.ads;

        // Stored ads are cleared once the last fill is judged too old, which forces a reload
        // below.
        if (isFillExpired && ads.size() > 0)
        {
            Timber.tag("AdspaceExchangeManager").w("configure: clearing ads as last fill date is too old");
            ads.clear();
        }

        if (ads.size() > 0 && adspaceManager.sov > 0)
        {
            Timber.tag("AdspaceExchangeManager").i("configure: we do not need to configure this time around");
        }
        else if (adspaceManager.lastRefresh.isBefore(new LocalDateTime().minusMinutes(3)))
        {
            // The request goes over the network, so off the main thread; the Schedule is loaded
            // again once the ads are back.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    adspaceManager.refreshAds(true);
                    EventBus.getDefault().post(new FlagState());
                }
            });
        }

        if (adspaceManager.sov > 0)
        {
            Timber.tag("AdspaceExchangeManager").i("resolveSpot: shareOfVoice: %s", adspaceManager.sov);

            int shareOfVoice = adspaceManager.sov;

            LayoutSchedule axeSchedule;

            if (shareOfVoice <= 0)
            {
                axeSchedule = null;
            }
            else
            {
                // A new item is built on every call. Its shareOfVoice starts at the full share of
                // voice and is later reduced by resolveNormalAndInterrupts.
                axeSchedule = new LayoutSchedule();
                axeSchedule.isAdspaceExchange = true;
                axeSchedule.type = "layout";
                axeSchedule.layoutId = -1;
                axeSchedule.scheduleId = -1;
                // The "axe" file name and layout id -1 mark this as the adspace exchange slot
                // rather than a stored layout.
                axeSchedule.fileName = "axe";
                axeSchedule.isFixedDuration = false;
                axeSchedule.isOverlay = false;
                axeSchedule.priority = 0;
                axeSchedule.isDuringSchedule = false;
                axeSchedule.isVisible = true;
                axeSchedule.durationSeconds = adspaceManager.avgDuration;
                axeSchedule.shareOfVoice = shareOfVoice;
                axeSchedule.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
                axeSchedule.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
                axeSchedule.requiresLocation = false;
                axeSchedule.geoFence = null;
                axeSchedule.isValid = true;
            }

            if (axeSchedule != null)
            {
                Timber.tag("XFA:ScheduleManager").i("Resolved adspace exchange schedule item - sov: %s, duration: %s", axeSchedule.shareOfVoice, axeSchedule.durationSeconds);

                return axeSchedule;
            }
        }

        return null;
    }

    /**
     *  Builds the play list for the coming hour from the repeating (interrupt) items and the
     *  top priority normal items. Returns the normal items when there are no interrupts.
     *
     *  @return ArrayList list of items to play.
     * */
    public final ArrayList<LayoutSchedule> resolveNormalAndInterrupts(ArrayList<LayoutSchedule> activeItems, LayoutSchedule axeSchedule)
    {

        // find those that repeat
        ArrayList<LayoutSchedule> interrupts = new ArrayList<>();
        // find max priority
        int top = 0;

        // first lot, items with repeats
        for (LayoutSchedule item : activeItems)
        {
            // The first pass keeps only repeating items. Overlays, defaults, fixed-duration items
            // and items with no repeats are skipped.
            if (item.isOverlay
                    || item.isDuringSchedule
                    || item.isFixedDuration
                    || !item.hasShareOfVoice())
            {
                continue;
            }

            // Only the highest priority survives, and ties are kept in list order. Because top
            // starts at 0, items with a negative priority are never selected.
            if (item.priority > top)
            {
                interrupts.clear();
                top = item.priority;
            }

            if (item.priority == top)
            {
                // version numbers the tied items 1..n in the order they were met.
                item.version = interrupts.size() + 1;
                interrupts.add(item);
            }
        }

        // second lot, items without repeats
        // These are added into a potential cycle play
        top = 0;

        // check to see if we need to sync lead group content
        boolean syncLeadGroup = Configuration.isSyncLead();

        ArrayList<LayoutSchedule> cycles = new ArrayList<>();

        for (LayoutSchedule item : activeItems)
        {
            // The second pass keeps only non-repeating normal items. Locked items are excluded
            // unless this display is the sync lead group.
            if (item.isOverlay
                    || item.isDuringSchedule
                    || item.hasShareOfVoice()
                    || item.isFixedDuration
                    || item.isSyncEvent && !syncLeadGroup
            )
            {
                continue;
            }

            if (item.priority > top)
            {
                cycles.clear();
                top = item.priority;
            }

            if (item.priority == top)
            {
                item.version = cycles.size() + 1;
                cycles.add(item);
            }
        }

        // Do we have AXE items to play?
        if (axeSchedule != null)
        {
            // if we have both are scheduled repeat items, AND AXE items.
            // then we need to reduce the SOV of the AXE schedule item, by the SOV of all repeats.
            int repeaterSOV = 0;

            for (LayoutSchedule repeatingItem : interrupts)
            {
                repeaterSOV += repeatingItem.shareOfVoice;
            }

            Timber.tag("XFA:ScheduleManager").i("resolveNormalAndInterrupts: reducing AXE SOV by total interrupt SOV: %s", repeaterSOV);

            // The AXE share of voice is reduced by the combined share of all selected repeating
            // items. For example, an AXE value of 10 with interrupts of 3 and 4 leaves 3, so AXE
            // is appended. A result of zero or below drops it. This mutates the caller's
            // axeSchedule object.
            axeSchedule.shareOfVoice -= repeaterSOV;

            if (axeSchedule.shareOfVoice > 0)
            {
                interrupts.add(axeSchedule);
            }
        }

        // With no interrupts, including no AXE item, the highest-priority normal items are
        // returned without building an hour. That list may be empty.
        if (interrupts.size() <= 0) return cycles;
        // Interrupts need something to alternate with. The first during-schedule (default) item is
        // used, or a splash when the active list has none, so cycles is never empty past this
        // point.
        if (cycles.size() <= 0)
        {
            cycles = new ArrayList<LayoutSchedule>();

            boolean added = false;

            for (LayoutSchedule item : activeItems)
            {
                if (item.isDuringSchedule)
                {
                    // add all during schedules (default/splash)
                    cycles.add(item);

                    added = true;

                    break;
                }
            }

            if (!added)
            {
                cycles.add(LayoutSchedule.createSplash());
            }
        }

        ArrayList<LayoutSchedule> playableItems = new ArrayList<>();
        ArrayList<LayoutSchedule> playableInterrupts = new ArrayList<>();
        ArrayList<LayoutSchedule> playableCycles = new ArrayList<>();

        boolean generatingHour = true;
        int interruptSeconds = 0;
        int playPointer = 0;
        // The play list is built for one hour, measured in seconds.
        int durationRequired = DateTimeConstants.SECONDS_PER_HOUR;

        while (generatingHour)
        {
            //---
            // Prepare next item to play
            //---

            // Rotate
            if (playPointer >= interrupts.size())
            {
                // One full pass over the interrupts has finished. Generation only continues while
                // some item's retryCount is still below its shareOfVoice.
                playPointer = 0;

                generatingHour = false;

                // Check for complete interrupts
                for (LayoutSchedule item : interrupts)
                {
                    if (item.retryCount < item.shareOfVoice)
                    {
                        generatingHour = true;
                        break;
                    }
                }
            }

            // Indexing is in range because interrupts is non-empty past the early return and the
            // pointer was just wrapped. After the rotate decides to stop, this body still runs
            // once at index 0 before the loop exits.
            LayoutSchedule item = interrupts.get(playPointer);

            if (item.retryCount < item.shareOfVoice)
            {
                int potentialItemDuration = item.getDuration(getAppContext());

                // retryCount and interruptSeconds both grow by the item's duration from getDuration.
                // interruptSeconds is the total seconds of interrupt play queued for the hour.
                item.retryCount += potentialItemDuration;
                interruptSeconds += potentialItemDuration;

                playableInterrupts.add(item);
            }

            playPointer++;
        }

        // When the interrupts alone reach 3600 seconds, the distinct interrupt list is returned as
        // it stands. The expanded playableInterrupts order is not used in that case.
        if (interruptSeconds >= DateTimeConstants.SECONDS_PER_HOUR) return interrupts;

        durationRequired -= interruptSeconds;

        playPointer = 0;

        // The normal items fill the rest of the hour in round-robin order, and the last item may
        // run past it. For example, 1200 seconds of interrupts leaves 2400, which 600-second items
        // fill with 4 plays.
        while (durationRequired > 0)
        {
            if (playPointer >= cycles.size())
            {
                playPointer = 0;
            }

            LayoutSchedule item = cycles.get(playPointer);

            int itemDuration = item.getDuration(getAppContext());

            durationRequired -= itemDuration;

            playableCycles.add(item);

            playPointer++;
        }

        int rotator = Math.max(playableInterrupts.size(), playableCycles.size());

        int cycleDuration = 0;
        int cyclePointer = 0;
        int interruptPointer = 0;

        // There is always at least one cycle entry here, because the fill loop runs while
        // durationRequired is positive. With 4 interrupt plays and 10 cycle plays, rotator is 10
        // and cycleFrequency is ceil(10 / 10) = 1, so a cycle item goes at every step.
        int cycleFrequency = (int) Math.ceil((rotator * 1.0) / playableCycles.size());
        // Continuing that example, interruptFrequency is floor(10 / 4) = 2, so interrupts go at t =
        // 0, 2, 4 and 6. If no interrupts were queued, the division gives infinity and the int
        // cast gives Integer.MAX_VALUE. Then only t = 0 matches, and the pointer bound stops the
        // get.
        int interruptFrequency = (int) Math.floor((rotator * 1.0) / playableInterrupts.size());

        for (int t = 0; t < rotator; t++)
        {
            if (t % cycleFrequency == 0)
            {
                if (cyclePointer >= playableCycles.size())
                {
                    cyclePointer = 0;
                }

                playableItems.add(playableCycles.get(cyclePointer));

                cycleDuration += playableCycles.get(cyclePointer).durationSeconds > 0
                        ? playableCycles.get(cyclePointer).durationSeconds
                        : 60;

                cyclePointer++;
            }

            if (t % interruptFrequency == 0 && interruptPointer < playableInterrupts.size())
            {
                playableItems.add(playableInterrupts.get(interruptPointer));

                cycleDuration += playableInterrupts.get(interruptPointer).durationSeconds > 0
                        ? playableInterrupts.get(interruptPointer).durationSeconds
                        : 60;

                interruptPointer++;
            }
        }

        // top up hour
        while (cycleDuration < DateTimeConstants.SECONDS_PER_HOUR)
        {
            // The top-up repeats cycle items until the counted total reaches 3600. Each entry
            // counts durationSeconds, or 60 when that is zero or negative, not getDuration.
            if (cyclePointer >= playableCycles.size())
            {
                cyclePointer = 0;
            }

            playableItems.add(playableCycles.get(cyclePointer));

            cycleDuration += (playableCycles.get(cyclePointer).durationSeconds > 0
                    ? playableCycles.get(cyclePointer).durationSeconds
                    : 60);

            cyclePointer++;
        }

        return playableItems;
    }

    //  </editor-fold>
}
