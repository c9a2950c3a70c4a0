package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.common.base.Strings;
import com.primaria.player.R;

import java.io.File;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;

import adspace.AdspaceExchangeManager;
import app.command.RunnableCommand;
import app.dataconnector.Action;
import app.dataconnector.DataConnector;
import app.device.SystemInfo;
import app.schedule.DelayedStart;
import app.schedule.EntryList;
import app.schedule.FlagState;
import app.schedule.IdHolder;
import app.schedule.IdNamePair;
import app.schedule.IdOrder;
import app.schedule.ItemRef;
import app.schedule.MediaSwitchedEvent;
import app.schedule.NameHolder;
import app.schedule.NameIdPair;
import app.schedule.OptionalId;
import app.schedule.ScheduleEntry;
import app.schedule.Toggle;
import app.settings.Configuration;
import app.settings.ErrorReporter;
import app.settings.FileRetrievalTask;
import app.settings.RequiredFile;
import app.settings.ScreenShotTask;
import app.web.EmbeddedWebServer;
import de.greenrobot.event.EventBus;
import events.NextLayoutDiscardedEvent;
import events.ScreenShotCaptureEvent;
import events.ScreenShotIntervalEvent;
import events.ScreenShotRequestEvent;
import exceptions.NotFoundException;
import timber.log.Timber;
import schedule.ScheduleReadyEvent;
import xfa.media.MediaWidget;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.sync.SyncManager;

/**
 * Runs the display for the Player: the scene in its main view, the Schedule turned into the
 * Layouts on screen (LayoutManager) and the overlays on top, and the parts the display needs
 * alongside: location, the local web server and the ad exchange.
 * Created on the main thread; the bus handlers that touch views run there too.
 */
public final class DisplayManager {
    private static final String TAG = "XFA:DisplayManager";

    public final Player player;
    public final Context context;
    public final Handler handler = new Handler();

    /** True between start() and stop(). */
    public boolean running = false;
    public boolean actionInProgress = false;

    public SceneView scene;
    public LayoutManager layoutManager;
    public ScheduleManager scheduleManager;
    public PlayCounter playCounter;
    public LocationTracker locationListener;
    public EmbeddedWebServer webServer;
    public AdspaceExchangeManager adspaceManager;
    public SyncManager syncManager;

    public final ArrayList<Layout> overlayLayouts = new ArrayList<>();
    public ArrayList<Action> scheduledActions = new ArrayList<>();
    /** The Schedule's default item, shown when nothing else is scheduled. */
    public LayoutSchedule defaultLayout;
    /** The Schedule's data connectors, running. */
    public final ArrayList<DataConnector> dataConnectors = new ArrayList<>();

    // status
    public ArrayList<LayoutSchedule> pendingSchedule = new ArrayList<>();
    public LocalDateTime nextScheduleCheck = new LocalDateTime();
    /** Set when a global dependency of the Schedule is missing. */
    public boolean hasMissingDependencies = false;
    public Region screenSize;

    // Looks at the Schedule again when its next item starts or ends
    public final Runnable scheduleCheck = () -> EventBus.getDefault().post(new FlagState());

    // Takes a screen shot as a request from the CMS does, every screenShotRequestInterval minutes
    public final Runnable screenShotTimer = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new ScreenShotRequestEvent());
            EventBus.getDefault().post(new ScreenShotCaptureEvent());
            onEventMainThread(new ScreenShotIntervalEvent());
        }
    };

    public DisplayManager(Player player) {
        this.player = player;
        this.context = player.getApplicationContext();
    }

    public final void start() throws Exception {
        Timber.tag(TAG).i("start");

        // the splash screen comes with the app
        FileManager fileManager = FileManager.getInstance(context);
        fileManager.copyAsset(context, "0.xlf");
        fileManager.copyAsset(context, "splash.png");

        scene = new SceneView(player.findViewById(R.id.main_layout));
        loadScreenSize(true);

        if (Configuration.isAdspaceEnabled()) {
            adspaceManager = new AdspaceExchangeManager(context);
            adspaceManager.setActive(true);
        }

        playCounter = new PlayCounter(context);
        scheduleManager = new ScheduleManager(context, adspaceManager, playCounter, null);
        layoutManager = new LayoutManager(player, this, scene);

        running = true;
        layoutManager.running = true;

        EventBus.getDefault().register(this);
        EventBus.getDefault().register(layoutManager);
        onEventMainThread(new ScreenShotIntervalEvent());

        // location for geo-aware schedules
        locationListener = new LocationTracker(context);
        EventBus.getDefault().register(locationListener);
        handler.post(new LocationStarter(this, 1));

        // the local web server for the HTML widgets
        try {
            webServer = new EmbeddedWebServer(Configuration.embeddedServerAllowWan ? null : "127.0.0.1", Configuration.serverPort, new File(FileManager.getBaseDir(context)));
            webServer.start();
        } catch (Exception e) {
            Timber.tag(TAG).e("start: unable to start the web server on port %s, e = %s", Configuration.serverPort, e.getMessage());
        }

        // the part that talks to the other players of a sync group, configured by a Toggle
        syncManager = new SyncManager(context);
        EventBus.getDefault().register(syncManager);
        EventBus.getDefault().post(new Toggle());

        // load the Schedule and ask the CMS for news
        handler.post(new ServiceShutdownTask(this, 1));
    }

    public final void stop() {
        Timber.tag(TAG).i("stop");

        running = false;
        handler.removeCallbacks(scheduleCheck);
        handler.removeCallbacks(screenShotTimer);

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (layoutManager != null) {
            if (EventBus.getDefault().isRegistered(layoutManager))
                EventBus.getDefault().unregister(layoutManager);
            layoutManager.stop();
        }

        if (syncManager != null) {
            EventBus.getDefault().unregister(syncManager);
            syncManager.stopPublisher();
        }

        for (Layout overlay : overlayLayouts) {
            if (overlay.isRunning())
                overlay.stop(true);
            overlay.destroy();
        }
        overlayLayouts.clear();

        for (DataConnector connector : dataConnectors)
            connector.stop();
        dataConnectors.clear();

        if (scene != null)
            scene.rootView.removeView(scene.container);

        if (locationListener != null) {
            EventBus.getDefault().unregister(locationListener);
            if (locationListener.locationManager != null)
                locationListener.locationManager.removeUpdates(locationListener);
        }

        if (adspaceManager != null)
            adspaceManager.setActive(false);

        if (playCounter != null && EventBus.getDefault().isRegistered(playCounter))
            EventBus.getDefault().unregister(playCounter);

        // joins the web server thread, so not on the UI thread
        ErrorReporter.submit(new ServiceShutdownTask(this, 0));
    }

    /**
     * There is no push-message (XMR) client in this player, so there is nothing to stop.
     */
    public final void stopXmr() {
        Timber.tag(TAG).d("stopXmr: no XMR client");
    }

    /**
     * The rectangle Layouts are fitted into: the scene when it has been laid out, else the
     * display. Worked out again when asked to, or the first time.
     */
    public final Region loadScreenSize(boolean reload) {
        if (screenSize == null || reload) {
            int width = scene == null ? 0 : scene.rootView.getWidth();
            int height = scene == null ? 0 : scene.rootView.getHeight();
            if (width == 0 || height == 0) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
            screenSize = new Region(0, 0, width, height);
            SystemInfo.screenWidth = width;
            SystemInfo.screenHeight = height;
        }
        return screenSize;
    }

    public final Region getScreenSize() {
        return loadScreenSize(false);
    }

    /**
     * The Layout to show when the Schedule gives none: the default, else the splash screen.
     */
    public final Layout createLayout() throws Exception {
        if (defaultLayout != null) {
            Layout layout = new Layout(player, loadScreenSize(false), defaultLayout, scene);
            try {
                layout.constructFromFile();
                if (layout.canRun())
                    return layout;
            } catch (Exception e) {
                Timber.tag(TAG).e("createLayout: default layout %s cannot be built, e = %s", defaultLayout.layoutId, e.getMessage());
            }
            layout.destroy();
        }

        Layout splash = new Layout(player, loadScreenSize(false), LayoutSchedule.createSplash(), scene);
        splash.constructFromFile();
        return splash;
    }

    public final AdspaceExchangeManager getAdspaceManager() {
        return adspaceManager;
    }

    /**
     * A Layout shown for a layout change may expire once that change is serviced. Nothing in this
     * player creates a LayoutChange, so none is pending.
     */
    public final boolean isActionFulfilled(LayoutSchedule item) {
        return true;
    }

    public final String getSyncStatus() {
        if (Configuration.isSyncLead())
            return "Sync: lead";
        if (Configuration.isSyncFollower())
            return "Sync: following " + Configuration.syncGroup;
        return "";
    }

    /**
     * Actions of the Schedule, of the Layout on screen and of the overlays.
     */
    public final ArrayList<Action> getActions() {
        ArrayList<Action> actions = new ArrayList<>(scheduledActions);
        Layout current = layoutManager == null ? null : layoutManager.currentLayout;
        if (current != null)
            actions.addAll(current.actions);
        for (Layout overlay : overlayLayouts)
            actions.addAll(overlay.actions);
        return actions;
    }

    /**
     * The Schedule or its files changed: load it again and hand it to the LayoutManager. A flag
     * means memory is critical: show the splash screen.
     */
    public void onEventMainThread(FlagState event) {
        if (!running)
            return;

        if (event.memoryCritical) {
            layoutManager.layoutChangeTo(0);
            return;
        }

        // once the poster is done: LocationTracker stores its new fix after posting
        handler.post(this::loadSchedule);
    }

    public final void loadSchedule() {
        if (!running)
            return;

        try {
            Layout current = layoutManager.currentLayout;
            scheduleManager.currentLayoutId = current == null ? 0 : current.layoutId;
            scheduleManager.loadFromFile();
        } catch (Exception e) {
            Timber.tag(TAG).e("FlagState: unable to load the Schedule, e = %s", e.getMessage());
            return;
        }

        ArrayList<LayoutSchedule> active = scheduleManager.resolveActiveAndValid();
        LayoutSchedule axe = adspaceManager == null ? null : scheduleManager.resolveAdspaceExchangeItem();

        defaultLayout = null;
        for (LayoutSchedule item : active) {
            if (item.isDuringSchedule) {
                defaultLayout = item;
                break;
            }
        }

        pendingSchedule = new ArrayList<>(scheduleManager.scheduleItems);
        scheduledActions = new ArrayList<>(scheduleManager.actions);

        hasMissingDependencies = false;
        for (String dependant : scheduleManager.dependants) {
            if (!FileManager.getInstance(context).isResourceValid(context, dependant))
                hasMissingDependencies = true;
        }

        ArrayList<LayoutSchedule> schedule = scheduleManager.resolveNormalAndInterrupts(ScheduleManager.groupCyclePlayback(active), axe);
        boolean keepCurrent = layoutManager.replaceSchedule(schedule);
        layoutManager.replaceSyncSchedule(ScheduleManager.selectFillItems(active));

        // the default Layout on screen stays while nothing else is scheduled
        Layout current = layoutManager.currentLayout;
        if (!keepCurrent && !(schedule.isEmpty() && current != null && current.layoutInfo.equals(defaultLayout)))
            layoutManager.triggerStartNextLayout();

        updateOverlays(ScheduleManager.getTopPriorityItems(active));

        // check again when the next item starts or ends
        nextScheduleCheck = ScheduleManager.findLatestEndDate(scheduleManager.scheduleItems);
        long delay = nextScheduleCheck.toDateTime().getMillis() - System.currentTimeMillis();
        handler.removeCallbacks(scheduleCheck);
        handler.postDelayed(scheduleCheck, Math.max(delay, 10000));
    }

    /**
     * Stops the overlays no longer scheduled and starts the newly scheduled ones.
     */
    public final void updateOverlays(ArrayList<LayoutSchedule> overlays) {
        for (Layout overlay : new ArrayList<>(overlayLayouts)) {
            if (!overlays.contains(overlay.layoutInfo)) {
                Timber.tag(TAG).i("updateOverlays: stopping %s", overlay.describe());
                overlayLayouts.remove(overlay);
                overlay.stop(false);
            }
        }

        for (LayoutSchedule item : overlays) {
            boolean running = false;
            for (Layout overlay : overlayLayouts) {
                if (overlay.layoutInfo.equals(item))
                    running = true;
            }
            if (running)
                continue;

            Layout overlay = new Layout(player, loadScreenSize(false), item, scene);
            try {
                overlay.constructFromFile();
                if (overlay.canRun()) {
                    overlay.start();
                    overlay.bringRegionsToFront();
                    overlayLayouts.add(overlay);
                    Timber.tag(TAG).i("updateOverlays: started %s", overlay.describe());
                } else {
                    overlay.destroy();
                }
            } catch (Exception e) {
                Timber.tag(TAG).e("updateOverlays: unable to start overlay %s, e = %s", item.layoutId, e.getMessage());
                overlay.destroy();
            }
        }
    }

    /**
     * A Layout has expired: a full screen one makes way for the next. An overlay plays on until
     * the Schedule drops it.
     */
    public void onEventMainThread(ScheduleEntry event) {
        if (!running)
            return;

        Layout current = layoutManager.currentLayout;
        if (!event.item.isOverlay && current != null && current.layoutInfo == event.item)
            layoutManager.triggerStartNextLayout();
    }

    /**
     * Start the next Layout at the given uptime tick.
     */
    public void onEventMainThread(DelayedStart event) {
        if (!running)
            return;

        handler.postAtTime(layoutManager::startNextLayout, event.tick);
    }

    /**
     * A Layout's files changed: drop it if it is prepared or showing.
     */
    public void onEventMainThread(IdHolder event) {
        if (running)
            layoutManager.discardLayout(event.id);
    }

    public void onEventMainThread(NextLayoutDiscardedEvent event) {
        if (running)
            layoutManager.setNextLayout();
    }

    /**
     * A region put a new widget on screen, possibly above the overlays: raise them again.
     */
    public void onEventMainThread(MediaSwitchedEvent event) {
        if (running && layoutManager.currentLayout != null && !overlayLayouts.isEmpty())
            layoutManager.bringOverlaysBackOnTop();
    }

    /**
     * The Layout on screen and the overlays.
     */
    public final ArrayList<Layout> getLayoutsOnScreen() {
        ArrayList<Layout> layouts = new ArrayList<>(overlayLayouts);
        Layout current = layoutManager == null ? null : layoutManager.currentLayout;
        if (current != null)
            layouts.add(0, current);
        return layouts;
    }

    /**
     * A touched action: run it.
     */
    public void onEventMainThread(ItemRef event) {
        runAction(event.item);
    }

    /**
     * A trigger (the local web server's /trigger, a web page's load error): run the web hook
     * action with that trigger code.
     */
    public void onEventMainThread(NameIdPair event) {
        for (Action action : getActions()) {
            if (action.triggerType.equals("webhook") && action.triggerCode.equals(event.trigger)) {
                runAction(action);
                return;
            }
        }
        Timber.tag(TAG).i("trigger: no action for %s", event.trigger);
    }

    /**
     * Runs an action as its type says, on the screen or on a region of the Layout on screen: the
     * next or previous Layout (region: widget), the Layout with the action's code, a widget of
     * the drawer, a command. One at a time: another within a second is dropped.
     */
    public final void runAction(Action action) {
        if (!running || actionInProgress) {
            Timber.tag(TAG).i("runAction: %s dropped, running: %s", action.actionType, running);
            return;
        }
        actionInProgress = true;
        handler.postDelayed(new LocationStarter(this, 0), 1000);

        Timber.tag(TAG).i("runAction: %s, target: %s %s", action.actionType, action.target, action.targetId);
        boolean onRegion = "region".equals(action.target);
        switch (action.actionType) {
            case "next":
                if (onRegion) {
                    Layout current = layoutManager.currentLayout;
                    if (current != null && current.isRunning())
                        current.nextSequence(action.targetId);
                } else {
                    layoutManager.triggerStartNextLayout();
                }
                break;
            case "previous":
                if (onRegion)
                    layoutManager.previousSequence(action.targetId);
                else
                    layoutManager.layoutPrevious();
                break;
            case "navLayout":
                // layout codes come with the CMS's list of required files
                Integer layoutId = FileManager.getInstance(context).layoutIdsByCode.get(action.layoutCode);
                if (layoutId == null)
                    Timber.tag(TAG).e("runAction: no Layout with code %s", action.layoutCode);
                else
                    layoutManager.layoutChangeTo(layoutId);
                break;
            case "navWidget":
                if (onRegion)
                    layoutManager.showWidget(action.targetId, action.widgetId);
                else
                    layoutManager.executeWidget(action.widgetId);
                break;
            case "command":
                try {
                    ErrorReporter.submit(new RunnableCommand(context, Configuration.findCommand(action.commandCode)));
                } catch (NoSuchElementException e) {
                    Timber.tag(TAG).e("runAction: no command with code %s", action.commandCode);
                }
                break;
            default:
                Timber.tag(TAG).e("runAction: unknown action type %s", action.actionType);
        }
    }

    /**
     * A widget asked through the local web server to extend, set or end its duration.
     */
    public void onEventMainThread(IdOrder event) {
        for (Layout layout : getLayoutsOnScreen()) {
            for (LayoutRegion region : layout.regions) {
                if (!region.started || !region.getCurrentMedia().mediaId.equals("" + event.id))
                    continue;
                MediaWidget widget = region.getCurrentMedia();
                switch (event.mode) {
                    case "extend":
                        layout.extendWidget(Integer.parseInt(region.regionId), event.duration);
                        break;
                    case "set":
                        widget.setDuration(event.duration);
                        break;
                    default: // expire
                        widget.setDuration(0);
                }
            }
        }
    }

    /**
     * A data connector has new data under this name: tell the web widgets on screen.
     */
    public void onEventMainThread(NameHolder event) {
        for (Layout layout : getLayoutsOnScreen())
            layout.notifyWidgets(JSONObject.quote(event.name));
    }

    /**
     * A widget's data (<widgetId>.json) was served: fetch it again once it is older than its
     * update interval.
     */
    public void onEventBackgroundThread(OptionalId event) {
        try {
            RequiredFile file = FileManager.findWidgetById(event.id);
            if (!file.isFresh())
                ErrorReporter.enqueue(new FileRetrievalTask(context, file));
        } catch (NotFoundException e) {
            Timber.tag(TAG).d("widget data %s is not a required file", event.id);
        }
    }

    /**
     * The resize command: fit the Layouts into this percentage of the screen, at this position
     * (top-left, top-right, bottom-left, bottom-right; otherwise centred).
     */
    public void onEventMainThread(IdNamePair event) {
        if (!running)
            return;

        Region screen = loadScreenSize(true);
        int width = screen.width * event.percent / 100;
        int height = screen.height * event.percent / 100;
        String position = event.position.toLowerCase();
        int top = position.startsWith("top") ? 0 : position.startsWith("bottom") ? screen.height - height : (screen.height - height) / 2;
        int left = position.endsWith("left") ? 0 : position.endsWith("right") ? screen.width - width : (screen.width - width) / 2;

        // Layouts built from now on take the new size too
        screenSize = new Region(top, left, width, height);
        ArrayList<Layout> layouts = getLayoutsOnScreen();
        if (layoutManager.nextLayout != null)
            layouts.add(layoutManager.nextLayout);
        for (Layout layout : layouts)
            layout.resize(screenSize);
    }

    /**
     * The CMS cycle has the Schedule and all its files.
     */
    public void onEventMainThread(ScheduleReadyEvent event) {
        onEventMainThread(new FlagState());
    }

    /**
     * The Schedule's data connectors: start the new ones, stop those no longer listed.
     */
    public void onEventMainThread(EntryList event) {
        if (!running)
            return;

        ArrayList<DataConnector> scheduled = new ArrayList<>(event.entries);
        for (DataConnector connector : new ArrayList<>(dataConnectors)) {
            if (!scheduled.contains(connector)) {
                connector.stop();
                dataConnectors.remove(connector);
            }
        }
        for (DataConnector connector : scheduled) {
            if (!dataConnectors.contains(connector)) {
                connector.start(context);
                dataConnectors.add(connector);
            }
        }
    }

    /**
     * A screen shot was asked for and the device has no way of its own to take one (no screen
     * shot intent): draw the scene and send it to the CMS.
     */
    public void onEventMainThread(ScreenShotCaptureEvent event) {
        if (!running || !Strings.isNullOrEmpty(Configuration.screenShotIntent))
            return;

        View view = scene.rootView;
        Region size = loadScreenSize(false);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth() > 0 ? view.getWidth() : size.width,
                view.getHeight() > 0 ? view.getHeight() : size.height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        ScreenShotTask task = new ScreenShotTask(context, bitmap);
        task.queue = ErrorReporter.instance;
        ErrorReporter.submit(task);
    }

    /**
     * The screen shot interval changed (or the display started): take one every interval.
     */
    public void onEventMainThread(ScreenShotIntervalEvent event) {
        handler.removeCallbacks(screenShotTimer);
        if (running && Configuration.screenShotRequestInterval > 0)
            handler.postDelayed(screenShotTimer, Configuration.screenShotRequestInterval * DateUtils.MINUTE_IN_MILLIS);
    }
}
