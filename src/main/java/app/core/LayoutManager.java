package app.core;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Hashtable;

import app.util.ActionLogFormatter;
import app.schedule.DelayedStart;
import app.schedule.FlagState;
import app.schedule.NextScheduleMessage;
import app.schedule.NormalScheduleEvent;
import app.schedule.ScheduleId;
import app.schedule.StartSequenceEvent;
import app.schedule.TickedId;
import events.NextLayoutDiscardedEvent;
import app.schedule.PublishNormalScheduleEvent;
import app.schedule.StartScheduleMessage;
import app.settings.Configuration;
import app.settings.LicenceState;
import app.errors.RateLimitException;
import exceptions.AdspaceUnavailableException;
import exceptions.EmptyScheduleException;
import app.errors.RegionStartException;
import timber.log.Timber;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import de.greenrobot.event.EventBus;

/**
 * Keeps the Layout on screen and the one prepared after it, and walks the Schedule in order.
 * startNextLayout also holds this object's monitor on top of layoutLock.
 */
public final class LayoutManager {

    private final String TAG = "XFA:LayoutManager";
    /**
     * Guards currentLayout, nextLayout, schedules and sequenceIndex; the public flags below are
     * also read and written outside it.
     */
    public final Object layoutLock = new Object();

    public final DisplayManager layoutSource;
    public final SceneView layoutHost;
    public final Player player;
    public boolean running = false;


    // the Layout currently showing
    public Layout currentLayout;
    // the Layout prepared to show next
    public Layout nextLayout;
    /**
     * True while a next Layout is being built; startNextLayout queues a retry instead of starting
     * a half-built Layout.
     */
    public boolean settingNextLayout = false;

    /**
     * retryQueued stops startNextLayout posting a second retry while one waits; nextLayoutPending
     * is set by triggerStartNextLayout and cleared when startNextLayout ends. Either one makes
     * layoutChangeTo wait.
     */
    public boolean retryQueued = false;
    public boolean nextLayoutPending = false;

    // the Schedule to follow
    public ArrayList<LayoutSchedule> schedules = new ArrayList<>();
    // where we are in that Schedule. Starts at -1, so that on first run we commence at 0.
    public int sequenceIndex = -1;

    // sync events schedule
    public ArrayList<LayoutSchedule> syncSchedules = new ArrayList<>();

    // Runnables for layout management
    public final LayoutTaskRunnable retryRunnable = new LayoutTaskRunnable(this, 0);
    public final LayoutRunnable layoutRunnable = new LayoutRunnable(this, 0);


    public LayoutManager(Player player, DisplayManager layoutSource, SceneView layoutHost) {
        this.player = player;
        this.layoutSource = layoutSource;
        this.layoutHost = layoutHost;
    }

    /**
     * Precondition: currentLayout is non-null. Overlays are raised only when the current Layout
     * reports no repeats; an exception from one overlay skips the rest and is only logged.
     */
    public final void bringOverlaysBackOnTop() {
        if (!currentLayout.layoutInfo.hasShareOfVoice()) {
            Timber.tag(TAG).i("bringOverlaysBackOnTop: Bringing overlays forward.");
            try {
                for (Layout overlayLayout : layoutSource.overlayLayouts) {
                    overlayLayout.bringRegionsToFront();
                }
            } catch (Exception e) {
                Timber.tag(TAG).e("bringOverlaysBackOnTop: Cannot bring overlays on top: %s", e.getMessage());
            }
        }
    }

    /**
     * Errors are logged, never thrown, so callers do not need their own handling.
     */
    public final void bringToFront() {
        try {
            synchronized (layoutLock) {
                if (currentLayout != null && currentLayout.isRunning()) {
                    currentLayout.bringRegionsToFront();
                }
            }
        } catch (Exception e) {
            Timber.tag(TAG).i(ActionLogFormatter.format(e, new StringBuilder("bringToFront: ")));
        }
    }

    // pass the special widget action to the current layout
    public final void executeWidget(int widgetId) {
        synchronized (layoutLock) {
            if (currentLayout != null && currentLayout.isRunning()) {
                currentLayout.executeWidget(widgetId);
            }
        }
    }

    /**
     * Compares each sync item's scheduleId with the one given and returns the first match; throws when
     * none matches.
     */
    public final LayoutSchedule findSyncScheduleForEvent(int scheduleId) throws Exception {
        Timber.tag(TAG).d("findSyncScheduleForEvent: %s", scheduleId);
        for (LayoutSchedule schedule : syncSchedules) {
            if (schedule.scheduleId == scheduleId)
                return schedule;
        }
        Timber.tag(TAG).i("findSyncScheduleForEvent: scheduleId %s not in sync events", scheduleId);
        throw new Exception("Not found");
    }

    /**
     * Returns the live list, not a copy; replaceSchedule empties this list and swaps in a new one,
     * so a held reference ends up empty.
     */
    public final ArrayList<LayoutSchedule> getSchedules() {
        return this.schedules;
    }

    /**
     * Check if the running current layout has media with the given ID.
     */
    public final boolean hasDrawerWidget(int widgetId) {
        synchronized (layoutLock) {
            LayoutRegion currentDrawer;
            // The drawer is read once into a local, so the null check and the lookup use the same
            // object.
            return currentLayout != null && currentLayout.isRunning()
                    && (currentDrawer = currentLayout.drawer) != null
                    && currentDrawer.getMediaById(widgetId) != null;
        }
    }

    /**
     * Reads currentLayout without layoutLock, so the answer can be stale by the time it is used.
     */
    public final boolean isLayoutRunning() {
        return currentLayout != null && currentLayout.isRunning();
    }


    public final void layoutChangeTo(int layoutId) {
        Timber.tag(TAG).d("layoutChangeTo: %s", layoutId);
        try {
            synchronized (layoutLock) {
                // Any switch already in flight makes this call retry itself 1000 ms later, on a
                // Handler of the calling thread, so that thread needs a Looper.
                if (nextLayoutPending || settingNextLayout || retryQueued) {
                    // we're already changing, so have to wait!
                    Timber.tag(TAG).i("layoutChangeTo: %s, already setting the next layout, so we have to wait", layoutId);
                    // re-try in a second, to allow the nextLayout to finish setting up
                    new Handler().postDelayed(() -> layoutChangeTo(layoutId), 1000);
                    return;
                }

                // what if the next layout is this one?
                if (nextLayout != null) {
                    boolean destroyed;
                    // destroyed is read under the Layout's own lock, as everywhere else it is
                    // checked here.
                    synchronized (nextLayout.lock) {
                        destroyed = nextLayout.destroyed;
                    }
                    if (!destroyed && nextLayout.layoutId == layoutId) {
                        Timber.tag(TAG).i("layoutChangeTo: %s, already the next layout", layoutId);
                        startNextLayout();
                        return;
                    }
                }

                // load in the layout and start it, the old one will be stopped and the next one will be removed
                Timber.tag(TAG).i("layoutChangeTo: %s, load in the layout and start it, removing the next one.", layoutId);

                // Set before construction so setNextLayout and startNextLayout hold off while the
                // override is built.
                settingNextLayout = true;

                // The override comes from a one-off schedule item for this id, not from the
                // Schedule, so sequenceIndex is left unchanged.
                LayoutSchedule overrideSchedule = LayoutSchedule.forLayout(layoutId);
                Layout overrideLayout = new Layout(player, layoutSource.loadScreenSize(false), overrideSchedule, layoutHost);
                overrideLayout.constructFromFile();
                if (overrideLayout.canRun()) {
                    if (nextLayout != null) {
                        boolean destroyed;
                        synchronized (nextLayout.lock) {
                            destroyed = nextLayout.destroyed;
                        }
                        if (!destroyed) {
                            nextLayout.destroy();
                        }
                    }

                    nextLayout = overrideLayout;
                    layoutHost.nextInstanceId = overrideLayout.instanceId;

                    // Cleared before startNextLayout, otherwise that call would queue a retry
                    // instead of starting.
                    settingNextLayout = false;

                    startNextLayout();
                } else {
                    overrideLayout.destroy();
                    settingNextLayout = false;
                }
            }

        } catch (Exception e) {
            settingNextLayout = false;
            Timber.tag(TAG).e("layoutChangeTo: exception = %s", e.getMessage());
        }
    }

    /**
     * Both checks can match: the prepared Layout is dropped first, then a switch is requested if
     * the same id is on screen.
     */
    public final void discardLayout(int layoutId) {
        synchronized (layoutLock) {
            // was it in the nextLayout?
            if (nextLayout != null && nextLayout.layoutId == layoutId) {
                nextLayout.destroy();
                nextLayout = null;

                EventBus.getDefault().post(new NextLayoutDiscardedEvent());
            }

            // was it our current layout?
            if (currentLayout != null && currentLayout.layoutId == layoutId) {
                triggerStartNextLayout();
            }
        }
    }

    public final void layoutPrevious() {
        try {
            synchronized (layoutLock) {
                // the index is on the current Layout, or on the next one once that is set: go back to
                // the one before the current, less one for setNextLayout's own increment
                sequenceIndex = sequenceIndex - (nextLayout != null ? 3 : 2);
                // From the first item, wrap round to the end of the Schedule.
                if (sequenceIndex < -1 && !schedules.isEmpty())
                    sequenceIndex = Math.floorMod(sequenceIndex + 1, schedules.size()) - 1;
                // Worked example: sequenceIndex 5 becomes 3, and setNextLayout's own increment
                // brings it to 4.
                setNextLayout();
                startNextLayout();
            }
        } catch (Exception e) {
            Timber.tag(TAG).e("layoutPrevious: exception = %s", e.getMessage());
        }
    }

    /**
     * Shows a widget in a region of the current Layout.
     *
     * @param regionId int region id
     * @param widgetId int widget id
     */
    public final void showWidget(int regionId, int widgetId) {
        synchronized (layoutLock) {
            if (currentLayout != null && currentLayout.isRunning()) {
                currentLayout.showWidget(regionId, widgetId);
            }
        }
    }

    public final void previousSequence(int regionId) {
        synchronized (layoutLock) {
            if (currentLayout != null && currentLayout.isRunning()) {
                currentLayout.previousSequence(regionId);
            }
        }
    }

    /**
     * Returns whether the Layout on screen is still wanted under the new Schedule; a prepared next
     * Layout that no longer matches is destroyed.
     */
    public final boolean replaceSchedule(ArrayList<LayoutSchedule> newSchedules) {
        Timber.tag(TAG).i("replaceSchedule: Replacing Schedule");
        synchronized (layoutLock) {
            // get the list
            schedules.clear();
            // A shallow clone, so later changes to the caller's list do not reach this manager;
            // the old list object is emptied first.
            this.schedules = (ArrayList<LayoutSchedule>) newSchedules.clone();

            // default
            boolean keepCurrent = false;


            // what layout are we currently on, and is it still on the Schedule?
            if (currentLayout == null) {
                // no current layout - so we're starting over
                Timber.tag(TAG).i("replaceSchedule: No current Layout, resetting sequence");
                sequenceIndex = -1;
                keepCurrent = false;
            } else if (currentLayout.layoutId == 0) {
                // we're showing a splash screen, keep going.
                Timber.tag(TAG).i("replaceSchedule: Splash Screen active, resetting sequence only");
                sequenceIndex = -1;
                keepCurrent = true;
            } else if (currentLayout.layoutInfo.isFixedDuration || currentLayout.layoutInfo.scheduleId > 0 || currentLayout.layoutInfo.isDuringSchedule) {
                Timber.tag(TAG).i("replaceSchedule: Current Layout %s", currentLayout.describe());

                // On a sync lead a locked Layout is kept even when the new Schedule dropped it.
                keepCurrent = schedules.contains(currentLayout.layoutInfo) || (Configuration.isSyncFollower() && currentLayout.layoutInfo.isSyncEvent);

                // check the sequence index
                if (!keepCurrent || schedules.size() < sequenceIndex) {
                    Timber.tag(TAG).w("replaceSchedule: Current layout no-longer scheduled, or sequence needs resetting: %s", currentLayout.describe());
                    // reset the sequence
                    sequenceIndex = -1;
                }
            } else {
                // We're showing a schedule with an ID of 0 or below - which is not an override and not the default, so we keep what we've got
                Timber.tag(TAG).i("replaceSchedule: We're showing a schedule with ID 0 or below, which is not an override, and not the default, so we should keep that up");
                keepCurrent = true;
            }


            // next layout
            if (nextLayout != null && !(Configuration.isSyncFollower() && nextLayout.layoutInfo.isSyncEvent)) {
                // On a sync lead a locked next Layout is left alone whatever the new Schedule
                // holds.
                Timber.tag(TAG).i("replaceSchedule: Next Layout %s", nextLayout.describe());
                // we have a next layout set, destroy and null, if it does not match the Schedule
                // (setNextLayout moved the index onto it, unless the sequence was reset above)
                int checkSequence = Math.max(sequenceIndex, 0);
                // Wraps the expected next position: with sequenceIndex 5 and 5 items, the next
                // Layout must match item 0.
                if (checkSequence >= schedules.size()) {
                    checkSequence = 0;
                }

                // An empty Schedule keeps the prepared next Layout.
                if (schedules.size() > 0 && !schedules.get(checkSequence).equals(nextLayout.layoutInfo)) {
                    Timber.tag(TAG).i("replaceSchedule: Destroying next layout in sequence %s which does not match", checkSequence);
                    nextLayout.destroy();
                    nextLayout = null;
                }
            }

            Timber.tag(TAG).i("replaceSchedule: Current Still Scheduled: [%s]", keepCurrent);

            return keepCurrent;
        }
    }

    public final void replaceSyncSchedule(ArrayList<LayoutSchedule> newSyncSchedules) {
        Timber.tag(TAG).d("replaceSyncSchedule: Replacing Schedule");
        synchronized (layoutLock) {
            // get the list
            syncSchedules.clear();
            this.syncSchedules = (ArrayList<LayoutSchedule>) newSyncSchedules.clone();
        }
    }

    /**
     * Generates a Layout from the next item in the Schedule if necessary.
     */
    public final void setNextLayout() {
        // The flag is tested and set outside layoutLock; a caller arriving while another is
        // building returns at once without building.
        if (settingNextLayout) {
            Timber.tag(TAG).d("setNextLayout: already setting next layout");
            return;
        }

        Timber.tag(TAG).d("setNextLayout: next layout is %s set", nextLayout == null ? "not" : "already");

        settingNextLayout = true;

        synchronized (layoutLock) {
            // destroy any next Layout already prepared
            try {
                if (nextLayout != null) {
                    Timber.tag(TAG).d("setNextLayout: Next Layout already set, destroying it.");
                    nextLayout.destroy();
                }
            } catch (Exception e) {
                Timber.tag(TAG).e("setNextLayout: Existing next Layout can't be cleared, e: %s", e.getMessage());
            }

            try {
                // reset the sequence index, if the default Layout is showing
                if (currentLayout != null && currentLayout.layoutInfo.scheduleId == 0) {
                    // The default Layout sits outside the sequence, so after it the Schedule
                    // restarts at item 0.
                    sequenceIndex = -1;
                }

                // increment our sequence index
                sequenceIndex++;

                // An empty Schedule goes straight to the splash screen in the catch below.
                if (schedules.isEmpty())
                    throw new EmptyScheduleException();

                // to avoid infinite loops when all items get invalid we count the max tries
                int maxSequenceTries = 0;
                do {
                    // At most one attempt per item, so a Schedule where nothing can run ends on
                    // the splash screen instead of looping forever.
                    if (maxSequenceTries >= schedules.size())
                        throw new Exception("Schedule Invalid: size is " + schedules.size());

                    maxSequenceTries++;

                    // rollover
                    if (sequenceIndex >= schedules.size())
                        sequenceIndex = 0;

                    LayoutSchedule nextSchedule = schedules.get(sequenceIndex);

                    Timber.tag(TAG).d("setNextLayout: trying current sequence %s", sequenceIndex);

                    // check the child index and switch if need be
                    if (nextSchedule.isCyclePlayback) {
                        // Items flagged isCyclePlayback rotate through their children: childIndexes
                        // stores the child index in use, useCounts a count compared against the
                        // item's playCount.
                        FileManager fileManager = FileManager.getInstance(player.getApplicationContext());
                        Hashtable<String, Integer> childIndexes = fileManager.childIndexes;
                        int childIndex = childIndexes.containsKey(nextSchedule.groupKey) ? childIndexes.get(nextSchedule.groupKey) : 0;
                        Hashtable<String, Integer> useCounts = fileManager.useCounts;
                        final int useCount = useCounts.containsKey(nextSchedule.groupKey) ? useCounts.get(nextSchedule.groupKey) : 0;

                        // Once the count reaches playCount, move to the next child and wrap: with 3
                        // children, index 2 becomes 3 and wraps to 0. Otherwise only the count
                        // grows.
                        if (useCount >= nextSchedule.playCount) {
                            // set and increment
                            childIndex++;
                            if (childIndex >= nextSchedule.children.size())
                                childIndex = 0;

                            fileManager.setChildIndex(childIndex, nextSchedule.groupKey);
                        } else {
                            // increment
                            fileManager.incrementUseCount(nextSchedule.groupKey);
                        }

                        // Index 0 plays the item itself; only 1 and above pick a child.
                        if (childIndex > 0) {
                            nextSchedule = nextSchedule.children.get(childIndex);
                        }
                    }

                    try {
                        Layout layout = new Layout(player, layoutSource.loadScreenSize(false), nextSchedule, layoutHost);
                        layout.constructFromFile();

                        // make sure it's not invalid
                        if (layout.canRun()) {
                            this.nextLayout = layout;

                            layoutHost.nextInstanceId = layout.instanceId;

                            // flag the Schedule item isValid as we used it
                            nextSchedule.isValid = true;
                            Timber.tag(TAG).d("setNextLayout: layout set: %s", this.nextLayout.layoutId);
                            break;
                        } else {
                            Timber.tag(TAG).i("setNextLayout: canRun is false for %s", layout.layoutId);
                            // Marked invalid and torn down; media still playing is released before
                            // destroy.
                            nextSchedule.isValid = false;

                            if (layout.layoutInfo.isAdspaceExchange) {
                                layout.sendErrorTrackers();
                            }

                            layout.destroy();

                            // Only isDuringSchedule items post FlagState, and a failure to post
                            // must not stop the search.
                            if (nextSchedule.isDuringSchedule) {
                                try {
                                    EventBus.getDefault().post(new FlagState());
                                } catch (Exception xe) {
                                    // Don't let this stop us!
                                }
                            }
                        }
                    } catch (AdspaceUnavailableException ue) {
                        // No ad available is not an error: the item stays in the Schedule and the
                        // next one is tried.
                        Timber.tag(TAG).d("setNextLayout: no adspace ad available, skipping");
                    } catch (Exception e) {
                        // Any other failure removes the item from the Schedule until the next
                        // replaceSchedule.
                        Timber.tag(TAG).i("setNextLayout: can't create Layout. tries: %s, currentSequence: %s, e: %s ", maxSequenceTries, sequenceIndex, e.getMessage());

                        // drop this item from the Schedule; the next item moves into its index
                        if (schedules.remove(nextSchedule))
                            sequenceIndex--;
                    }

                    // Reached only when the item could not be used, since success breaks out
                    // above.
                    sequenceIndex++;
                } while (true);
            } catch (Exception e) {
                if (e instanceof EmptyScheduleException)
                    Timber.tag(TAG).i("setNextLayout: Empty schedule.");
                else
                    Timber.tag(TAG).e("setNextLayout: Cannot set the next Layout from the Schedule. e: %s", e.getMessage());

                // show the splash screen
                try {
                    // Every failure, an empty Schedule included, prepares the splash screen as the
                    // next Layout.
                    this.nextLayout = layoutSource.createLayout();
                    layoutHost.nextInstanceId = nextLayout.instanceId;
                } catch (Exception e1) {
                    Timber.tag(TAG).e("setNextLayout: Unable to prepare next layout and unable to show splash screen. e: %s", e1.getMessage());
                }
            }
        }

        // Reached after any Exception in the block above, since all of them are caught there.
        settingNextLayout = false;
    }

    // similar to setNextLayout, but for a sync event
    public final void setNextLayoutToMatchSyncEvent(int scheduleId) {
        Timber.tag(TAG).d("setNextLayoutToMatchSyncEvent: scheduleId = %s", scheduleId);

        try {
            // When no sync item matches, the exception skips everything below and the prepared
            // next Layout is kept.
            LayoutSchedule syncSchedule = findSyncScheduleForEvent(scheduleId);
            Timber.tag(TAG).d("setNextLayoutToMatchSyncEvent: found layout %s", syncSchedule.getKey());

            settingNextLayout = true;

            synchronized (layoutLock) {
                Layout syncLayout = new Layout(player, layoutSource.loadScreenSize(false), syncSchedule, layoutHost);
                syncLayout.constructFromFile();

                // make sure it's not invalid
                if (syncLayout.canRun()) {
                    // The sync Layout replaces the prepared one only when it can run.
                    if (nextLayout != null) {
                        boolean destroyed;
                        synchronized (nextLayout.lock) {
                            destroyed = nextLayout.destroyed;
                        }
                        if (!destroyed)
                            nextLayout.destroy();
                    }

                    this.nextLayout = syncLayout;

                    layoutHost.nextInstanceId = syncLayout.instanceId;

                    settingNextLayout = false;
                } else {
                    syncLayout.destroy();
                    settingNextLayout = false;
                }
            }

        } catch (Exception e) {
            settingNextLayout = false;
            Timber.tag(TAG).e("setNextLayoutToMatchSyncEvent: scheduleId: %s, exception = %s", scheduleId, e.getMessage());
        }
    }

    /**
     * Synchronized on this as well as layoutLock, so only one thread runs a switch at a time.
     */
    public final synchronized void startNextLayout() {
        // Returns at once once stop() has cleared running.
        if (!running) {
            Timber.tag(TAG).d("startNextLayout: Not running.");
            return;
        }

        Timber.tag(TAG).i("startNextLayout: setting next layout %s, next layout is %s", settingNextLayout, nextLayout == null ? "not set" : "already set");

        // Only one retry is pending at a time; further calls are dropped until it runs.
        if (retryQueued) {
            Timber.tag(TAG).i("startNextLayout: Retry is queued, don't queue again.");
            return;
        }

        // A Layout still being built is never started; the retry comes back in 500 ms.
        if (settingNextLayout) {
            Timber.tag(TAG).i("startNextLayout: setting next layout, queue retry");
            // re-try in 500ms
            retryQueued = true;
            new Handler().postDelayed(retryRunnable, 500);
            return;
        } else if (nextLayout == null) {
            // With nothing prepared, two posts go out: a task with action 1 after 50 ms and the
            // retry after 500 ms.
            Timber.tag(TAG).i("startNextLayout: not setting next layout, will do that and queue retry.");
            retryQueued = true;
            // re-try in 500ms
            new Handler().postDelayed(retryRunnable, 500);
            // also try this right away
            new Handler().postDelayed(new LayoutTaskRunnable(this, 1), 50);
            return;
        }

        Timber.tag(TAG).i("startNextLayout: Proceed with starting the next Layout. %s", nextLayout.describe());

        synchronized (layoutLock) {
            // Longest transition among the old Layout's regions, used below as a postDelayed delay
            // in milliseconds; e.g. durations 0, 300 and 800 give 800.
            long waitToStart = 0;

            // do this whenever we are about to layout change
            try {
                // stop and clear the old Layout
                if (currentLayout != null) {
                    Timber.tag(TAG).i("startNextLayout: Stopping current Layout %s ", currentLayout.describe());
                    currentLayout.stop(false);

                    // work out how long to wait
                    if (currentLayout.regions != null) {
                        for (LayoutRegion r : currentLayout.regions) {
                            waitToStart = Math.max(waitToStart, r.transitionDuration);
                        }
                    }
                }

                Timber.tag(TAG).i("startNextLayout: Current Layout stopped and cleared. Stopping duration: %s", waitToStart);
            } catch (Exception e) {
                // A failed stop skips the wait, so the new Layout is raised at once.
                waitToStart = 0;
                Timber.tag(TAG).e("startNextLayout: Stopping: e = %s", e.getMessage());
            }

            // Cleared before the new Layout is checked, so nothing stale stays current if it
            // fails.
            currentLayout = null;

            // now prepare and start the next
            try {
                // if the Layout comes back as invalid
                if (!nextLayout.canRun()) {
                    // canRun is checked again because the Layout can change after it was prepared;
                    // this failure falls to the splash screen below.
                    nextLayout.destroy();
                    throw new RateLimitException("Layout has been changed after pre-check, probably due to blacklisted media. Skipping.");
                }

                // Store what Layout we prepared as our current Layout
                currentLayout = nextLayout;
                nextLayout = null;

                Timber.tag(TAG).d("startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");

                try {
                    Timber.tag(TAG).d("startNextLayout: Starting current layout %s", currentLayout.describe());

                    currentLayout.start();

                    LicenceState.run_state = "" + currentLayout.layoutId;
                } catch (Exception e) {
                    Timber.tag(TAG).e("startNextLayout: Layout failed to start. e = %s", e.getMessage());

                    if (currentLayout.layoutInfo.equals(layoutSource.defaultLayout))
                        // this stops us retrying this layout as default next time
                        layoutSource.defaultLayout = null;

                    throw new RegionStartException("Layout wont start: " + e.getMessage());
                }

                // remember the previous instance and make the started one current
                layoutHost.previousInstanceId = layoutHost.currentInstanceId;
                layoutHost.currentInstanceId = currentLayout.instanceId;

                Timber.tag(TAG).i("startNextLayout: Layout %s started", currentLayout.describe());

                try {
                    // While a transition runs, raising regions waits until it ends; otherwise
                    // regions and overlays come forward now and the container is laid out again.
                    if (waitToStart > 0) {
                        new Handler().postDelayed(new LayoutRunnable(this, 1), waitToStart);
                    } else {
                        currentLayout.bringRegionsToFront();
                        bringOverlaysBackOnTop();
                        layoutHost.container.requestLayout();
                    }
                } catch (Exception e) {
                    // carry on
                    Timber.tag(TAG).e("startNextLayout: Cannot bring current layout on top: %s", e.getMessage());
                }
            } catch (Exception e) {
                Timber.tag(TAG).e("startNextLayout: e = %s", e.getMessage());

                // the current layout needs to be cleared and stopped
                try {
                    // Errors while stopping after a failed start are only logged.
                    currentLayout.stop(true);
                } catch (Exception ce) {
                    Timber.tag(TAG).e("startNextLayout: Unable to stop currentLayout after a partial start. e: %s", ce.getMessage());
                }

                currentLayout = null;

                try {
                    // fall back to the splash screen
                    currentLayout = layoutSource.createLayout();
                    // If even the splash screen fails, another attempt is posted after 2000 ms.
                    currentLayout.start();

                    // remember the previous instance and make the started one current
                    layoutHost.previousInstanceId = layoutHost.currentInstanceId;
                    layoutHost.currentInstanceId = currentLayout.instanceId;

                    Timber.tag(TAG).i("startNextLayout: Current Layout set to Splash Screen.");
                } catch (Exception sse) {
                    Timber.tag(TAG).e("startNextLayout: Unable to start default or splash - DOA: e = %s", e.getMessage());

                    new Handler().postDelayed(new SplashRunnable(), 2000);
                }
            }

            // Cleared on success and failure alike, so layoutChangeTo stops waiting.
            nextLayoutPending = false;
        }


        // unless we lead the sync group, a current sync event needs no next layout prepared
        if (!Configuration.isSyncLead() && this.currentLayout != null && this.currentLayout.layoutInfo.isSyncEvent) {
            Timber.tag(TAG).i("startNextLayout: We do not have to prepare the next layout because our current one is a sync event.");
        } else {
            Timber.tag(TAG).i("startNextLayout: Prepare next Layout.");

            // Prepare the next Layout in the Schedule after a 2.5s delay
            new Handler().postDelayed(new PrepareNextRunnable(0), 2500);
        }

        // A lead group looks one item ahead and wraps (index 3 of 4 items checks item 0); when
        // that item is locked, followers are told its scheduleId 2.5 s later.
        if (Configuration.isSyncLead() && schedules.size() > 0) {
            int next = sequenceIndex + 1;
            //noinspection ConstantConditions
            LayoutSchedule nextSchedule = schedules.get(next >= schedules.size() ? 0 : next);

            if (nextSchedule.isSyncEvent) {
                Timber.tag(TAG).d("startNextLayout: lead with next as sync, informing followers.");

                new Handler().postDelayed(new SyncInformRunnable(nextSchedule.scheduleId), 2500);
            }
        }
    }

    public final void stop() {
        Timber.tag(TAG).d("stop");

        // Cleared first, so startNextLayout calls arriving during teardown return at once.
        running = false;

        if (currentLayout != null) {
            // Stop the Layout
            if (currentLayout.isRunning())
                currentLayout.stop(true);

            // Destroy the Layout
            currentLayout.destroy();
            currentLayout = null;
        }

        if (nextLayout != null) {
            // destroy
            nextLayout.destroy();
            nextLayout = null;
        }

        // The Schedule is emptied too, so only the splash screen can be prepared until
        // replaceSchedule runs again.
        schedules.clear();
    }

    public final void triggerStartNextLayout() {
        Timber.tag(TAG).d("triggerStartNextLayout");

        synchronized (layoutLock) {
            // Holds off layoutChangeTo until startNextLayout completes the switch.
            nextLayoutPending = true;
            boolean nextIsSync = nextLayout != null && nextLayout.layoutInfo.isSyncEvent;

            // A lead group announces and times the switch; when only isSyncFollower() holds and a
            // locked Layout is next, nothing is posted and nextLayoutPending stays set; all others
            // post a plain DelayedStart.
            if (Configuration.isSyncLead()) {
                if (nextIsSync) {
                    Timber.tag(TAG).i("triggerStartNextLayout: lead going to a sync layout, informing followers.");

                    // Switch time on the uptime clock, e.g. uptime 100000 ms plus a 400 ms delay
                    // gives 100400. Followers get the same tick and this device starts at it too,
                    // so all switch together.
                    long tick = SystemClock.uptimeMillis() + Configuration.syncSwitchDelay;

                    EventBus.getDefault().post(new StartScheduleMessage(nextLayout.layoutInfo.scheduleId, tick));

                    Timber.tag(TAG).i("triggerStartNextLayout: starting next layout at tick %s, delay of %s", tick, Configuration.syncSwitchDelay);

                    EventBus.getDefault().post(new DelayedStart(tick, true));
                } else {
                    // if the next layout is not sync, but the current layout is, then we inform followers we're going to normal.
                    if (currentLayout != null && currentLayout.layoutInfo.isSyncEvent) {
                        Timber.tag(TAG).i("triggerStartNextLayout: lead going to a non-sync layout, informing followers.");
                        EventBus.getDefault().post(new PublishNormalScheduleEvent());
                    }
                    EventBus.getDefault().post(new DelayedStart());
                }
            } else if (Configuration.isSyncFollower() && nextIsSync) {
                // we don't do anything, we switch when the Lead tells us to.
                Timber.tag(TAG).d("triggerStartNextLayout: follower with a sync layout next, do nothing.");
            } else {
                EventBus.getDefault().post(new DelayedStart());
            }
        }
    }

    /**
     * Sync follower: the lead starts the sync Layout of this schedule at its tick. Prepare the
     * same one and start it at that moment on our clock (the lead's tick plus the offset of the
     * last heartbeat).
     */
    public void onEventMainThread(TickedId event) {
        if (!running)
            return;

        if (nextLayout == null || nextLayout.layoutInfo.scheduleId != event.scheduleId)
            setNextLayoutToMatchSyncEvent(event.scheduleId);

        if (nextLayout != null && nextLayout.layoutInfo.scheduleId == event.scheduleId)
            EventBus.getDefault().post(new DelayedStart(event.tick + Xibo.lastTimestamp, true));
    }

    // Sync follower: the lead moved a region of the sync Layout on screen to a sequence
    public void onEventMainThread(StartSequenceEvent event) {
        if (running && currentLayout != null && currentLayout.layoutInfo.layoutId == event.scheduleId)
            currentLayout.changeRegionToSequence(event.sequence, event.tick, event.videoPauseTick, event.region);
    }

    // Sync follower: the lead plays this schedule's sync Layout next
    public void onEventMainThread(ScheduleId event) {
        if (running)
            setNextLayoutToMatchSyncEvent(event.id);
    }

    // Back to normal scheduling: the sync Layout on screen makes way for the next of our Schedule
    public void onEventMainThread(NormalScheduleEvent event) {
        if (!running || currentLayout == null || !currentLayout.layoutInfo.isSyncEvent)
            return;

        setNextLayout();
        triggerStartNextLayout();
    }

    // Prepare the next Layout
    public final class PrepareNextRunnable implements Runnable {
        public final int action;

        public PrepareNextRunnable(int action) {
            this.action = action;
        }

        @Override
        public final void run() {
            // already prepared (two starts within 2.5 s): preparing again would skip an item
            if (nextLayout == null)
                setNextLayout();
        }
    }

    // Try again after the splash screen could not be started
    public final class SplashRunnable implements Runnable {
        @Override
        public final void run() {
            startNextLayout();
        }
    }

    // Tell the sync followers which schedule comes next
    public final class SyncInformRunnable implements Runnable {
        public final int scheduleId;

        public SyncInformRunnable(int scheduleId) {
            this.scheduleId = scheduleId;
        }

        @Override
        public final void run() {
            EventBus.getDefault().post(new NextScheduleMessage(scheduleId));
        }
    }
}
