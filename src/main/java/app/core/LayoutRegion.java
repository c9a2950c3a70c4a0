package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewStub;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import app.schedule.MediaSwitchedEvent;
import app.schedule.NormalScheduleEvent;
import app.schedule.StartSequenceMessage;

import app.dataconnector.Action;
import app.settings.Configuration;
import timber.log.Timber;
import app.log.LogEntry;
import util.Assert;
import xfa.media.AudioMedia;
import xfa.media.MediaOptions;
import xfa.media.MediaTaskRunnable;
import xfa.media.MediaUiRunnable;
import xfa.media.MediaWidget;

import org.joda.time.DateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

import app.errors.RegionStartException;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Represents a Region in an XLF
 */
public final class LayoutRegion {

    // metadata
    /**
     * the layout description
     */
    public String layoutName;
    /**
     * the layout's instance id
     */
    public int layoutInstanceId;
    /**
     * the region id
     */

    public String regionId;
    public boolean actionsEnabled = false;
    public final ArrayList<Action> actions = new ArrayList<>();

    // options and properties
    public Boolean started = false;
    public Boolean expired = false;
    public final SceneView scene;
    public Player player;
    /**
     * -1 until the first startNext, which moves it to 0.
     */
    public int sequence = -1;
    public long transitionDuration = 0;
    /**
     * -1 means no jump is pending. Any other value is the sequence startNext uses next.
     */
    public int pendingSequence = -1;
    public MediaOptions options;
    public Boolean syncEnabled = false;
    public int viewIndex = 0;
    /**
     * width of the region, not screen width
     */
    public int width = 0;
    /**
     * height of the region not screen height
     */
    public int height = 0;
    /**
     * Y position of the Region
     */
    public int top = 0;
    /**
     * X position of the Region
     */
    public int left = 0;
    /**
     * Z-order index of the region
     */
    public int zOrder = 1;
    /**
     * Counts the playlist built in setRegionData, not including the loop clone.
     */
    public int mediaCount = 0;

    // containers
    /**
     * the media in this region
     */
    public ArrayList<MediaWidget> media = new ArrayList<>();
    /**
     * the parent layout
     */
    public Layout layout;

    /**
     * the view stub of this region, null at init
     */
    public ViewStub stub;
    public MediaWidget navigatedMedia = null;
    public MediaWidget outgoingMedia = null;
    /**
     * These tasks are created once per region and the same instances are posted again on each stop
     * or transition.
     */
    public final RegionRunnable switchMediaTask = new RegionRunnable(this, 0);
    public final ViewStubRunnable stopTask = new ViewStubRunnable(this, 0);
    public final RegionRunnable regionNextTask = new RegionRunnable(this, 1);

    public LayoutRegion(Player player, SceneView scene) {
        this.player = player;
        this.scene = scene;
    }

    /**
     * indicate that this RegionImpl is no longer needed and clean up its media
     * Called after stop
     */
    public final void destroy() {

        // For each Media currently related to this Region, clear it.
        if (this.media != null) {
            for (MediaWidget m : this.media) {
                try {
                    m.preDestroy();
                }
                catch (Exception e) {
                    // One failing media does not stop the others from being released.
                    Timber.tag("XFA:Region").e("destroy: %s. Unable to Destroy Media, this is odd.", describe(), e.getMessage());
                }
            }
            this.media.clear();
        } else {
            Timber.tag("XFA:Region").d("stop: %s. Media null, this is odd.", describe());
        }

        this.actions.clear();

        // Destroy any existing ViewStub on the scene
        try {
            Timber.tag("Scene").d("destroy: removeViewStub: %s, children: %s", describe(), scene.getChildCount());

            if (this.stub != null) {
                // The tag is set before removal.
                this.stub.setTag(this.layoutInstanceId + "_stub");
                scene.container.removeView(this.stub);
                this.stub = null;
            }
        } catch (Exception e) {
            // No need to log this.
        }

        // References are dropped only after media and the stub have been released above.
        this.player = null;
        this.regionId = null;
        this.layout = null;
        this.media = null;
        this.navigatedMedia = null;
        this.outgoingMedia = null;

        this.mediaCount = 0;

        // Requires options to have been set by setRegion or setRegionData.
        this.options.options.clear();
        this.options.options = null;
        this.options = null;
    }

    /**
     * return the current running MediaWidget
     *
     * @return a MediaWidget
     */
    public final MediaWidget getCurrentMedia() {
        // A navigated media takes precedence. Otherwise sequence must index media, and an index of
        // -1 or an empty list throws IndexOutOfBoundsException.
        return this.navigatedMedia != null ? navigatedMedia : media.get(sequence);
    }

    /**
     * Return the basic rectangular bounds of this Region
     *
     * @return a Region holding the size and offsets of this Region
     */
    public final Region getBounds() {
        return new Region(top, left, width, height);
    }

    /**
     * Return a MediaWidget in this Region with the specified media ID
     *
     * @param widgetId the MediaWidget id
     * @return the MediaWidget or null if not in this Region
     */
    public final MediaWidget getMediaById(int widgetId) {
        for (final MediaWidget w : media) {
            // Ids are compared as strings, so "07" never matches widget id 7.
            if (w.mediaId.equals("" + widgetId)) {
                return w;
            }
        }
        return null;
    }

    public final void addMedia(MediaWidget widget) {
        widget.markReady();
        if (!widget.isReady()) {
            widget.preDestroy();
            return;
        }
        this.media.add(widget);
        mediaCount++;
    }

    /**
     * Return a description of this Region
     *
     * @return a string identifying this region
     */
    public final String describe() {
        return this.layoutName + ", regionId: " + this.regionId;
    }

    /**
     * Called when the current media has expired.
     * <p>
     * start the next media item in the sequence
     */
    public final synchronized void mediaExpired() throws Exception {
        // expire the current media and switch to the next one
        if (this.navigatedMedia == null) {
            Timber.tag("XFA:Region").d("mediaExpired: %s, sequence is %s",
                    describe(), sequence);

            // in some cases our region is only 1 widget and has loop enabled
            if (mediaCount == 1
                    && !options.getOptionOrDefault("loop", "0").equals("1")) {
                // means that there is only 1 media in this region, no loop is
                // enabled, so this region shouldn't be launched in a loop, but
                // instead the expiry mechanism must remove it.
                this.expired = true;
                // A single widget without region looping ends the region here instead of
                // switching. The region is marked expired and returns whatever the layout reports.
                layout.notifyRegionExpired(this.regionId);
                return;
            } else {
                // if our next index is > than the number of media in our
                // list, this Region will expire, the Layout might continue
                if ((sequence + 2) > mediaCount && pendingSequence == -1) {
                    // Reached when the current media is the last one and no changeToSequence jump
                    // is pending. For example, sequence 2 of 3 gives 2 + 2 > 3. When sequence is
                    // 1, 1 + 2 > 3 is false and the region moves on.
                    Timber.tag("XFA:Region").d(
                            "mediaExpired: %s, this Region has expired.",
                            describe());

                    this.expired = true;

                    // Notify our layout of this so it can check if all of
                    // its region are expired
                    if (layout.notifyRegionExpired(this.regionId)) {

                        // all of the Layout regions are expired
                        Timber.tag("XFA:Region").d(
                                "mediaExpired: %s, "
                                        + "the whole Layout has expired, doing nothing.",
                                describe());
                        // Every region of the layout has expired, so no next media is started
                        // here.
                        return;
                    } else {
                        // this layout didn't expire, continue
                        Timber.tag("XFA:Region").d(
                                "mediaExpired: %s, "
                                        + "the Layout has not expired,"
                                        + " will continue.",
                                describe());
                    }
                }
            }

        } else {
            Timber.tag("XFA:Region").d(
                    "mediaExpired: %s, navigated widgetId: %s", describe(),
                    navigatedMedia.mediaId);
        }

        // if this expired layout was part of a sync sequence revert back to
        // normal scheduling.
        if (Configuration.isSyncFollower() && syncEnabled) {
            DateTime lastSyncMessage = Xibo.lastSyncHeartbeat;
            // Stays true when lastSyncHeartbeat is null, so a missing sync time reverts to normal
            // scheduling.
            boolean timedout = true; // true if we've not had a sync message in a while.
            if (lastSyncMessage != null) {
                timedout = lastSyncMessage.plusSeconds(60).getMillis() < new DateTime().getMillis();
            }

            if (timedout) {
                Timber.tag("XFA:Region").i("mediaExpired: %s, "
                        + "last sync message is old, reverting to normal scheduling", describe());
                EventBus.getDefault().post(new NormalScheduleEvent());
            }
        }

        // save currently showing media 
        outgoingMedia = getCurrentMedia();

        // Only media with content and a transOut animation go through stopWithTransition. All
        // others switch directly.
        boolean hasTransition = outgoingMedia.hasContent()
                && outgoingMedia.params.isAnimationOption("transOut");

        if (!hasTransition) {
            try {
                if (Configuration.isSyncLead() && syncEnabled) {
                    // The outgoing media is held in transition and handed to the runnable after
                    // syncSwitchDelay. This is the same delay startMedia applies before starting
                    // the incoming media in a sync group.
                    outgoingMedia.setInTransition(true);
                    new Handler().postDelayed(new MediaUiRunnable(outgoingMedia, 1), Configuration.syncSwitchDelay);
                } else if (shouldUseGapless()) {
                    outgoingMedia.setInTransition(true);
                    // Gapless keeps the outgoing media flagged in transition for 300 ms while the
                    // next one starts. This matches the 300 ms default used in stop.
                    new Handler().postDelayed(new MediaTaskRunnable(outgoingMedia, 2), 300);
                }

                // Runs on both branches above and also when neither applies.
                switchMedia();
            } catch (Exception e) {
                Timber.tag("XFA:Region").e("Exception calling stop. e = %s", e.getMessage());
            }
        } else {
            stopWithTransition();
        }
    }

    public final void preLoad() {
        Timber.tag("XFA:Region").d("preLoad: %s",
                describe());
        player.runOnUiThread(new ViewStubRunnable(this, 1));
    }

    /**
     * Pre-loads the next Media object into the ViewStub.
     *
     * @param seq the media sequence
     */
    public final void preLoadNext(final int seq, long videoPauseTick, boolean force) {
        try {
            Timber.tag("XFA:Region").d(
                    "preLoadNext: %s, sequence = %s. force = %s, videoPause = %s",
                    describe(), seq, force, videoPauseTick);
            if (!this.started && !force) {
                // don't preLoad if we should not start the Region at all
                return;
            }
            // Wraps to the first media when seq is past the end. With 3 media, seq 3 gives 0 and
            // seq 2 stays 2.
            int forSequence = seq + 1 > media.size() ? 0 : seq;

            if (media.get(forSequence).isReady()) {
                MediaWidget next = media.get(forSequence);
                boolean showing;
                // showing is read under the widget's own lock. A widget already on screen is not
                // preloaded again and falls through to the log below.
                synchronized (next.stateLock) {
                    showing = next.showing;
                }
                if (!showing) {
                    media.get(forSequence).requestPreload();
                    // A pause tick is only applied to video. A value of 0 or less means no pause.
                    if (videoPauseTick > 0 && media.get(forSequence).mediaType.equalsIgnoreCase("video")) {
                        media.get(forSequence).resumeUptime = videoPauseTick;
                    }
                    return;
                }
            }
            Timber.tag("XFA:Region").d(
                    "preLoadNext: %s, media not initialised or already preloaded",
                    describe());
        } catch (Exception e) {
            Timber.tag("XFA:Region").e(
                    "preLoadNext: %s, exception pre-loading media: %s", describe(),
                    e.getMessage());
        }
    }

    /**
     * Build a MediaWidget from a media node.
     *
     * @param mediaNodes     the media nodes
     * @param originalWidth  the layout original width unscaled
     * @param originalHeight the layout original height unscaled
     * @param nodeIndex      the index of the node to process
     * @param isClone        true when the node is processed again as a clone, actions are then not parsed
     * @return MediaWidget or null if the node cannot be used
     */
    public final MediaWidget processNode(NodeList mediaNodes, int originalWidth, int originalHeight, int nodeIndex, boolean isClone) {
        MediaWidget widget;
        Node thisNode = mediaNodes.item(nodeIndex);
        if (!(thisNode instanceof Element)) {
            // skip to next item
            return null;
        }
        Element eMedia = (Element) thisNode;
        final String mediaType = eMedia.getAttribute("type");
        final String renderType = eMedia.getAttribute("render");
        String mediaId = eMedia.getAttribute("id");
        // A missing or non-numeric duration makes parseInt throw, and the exception leaves
        // processNode and setRegionData.
        final int mediaDuration = Integer.parseInt(eMedia.getAttribute("duration"));
        // Media without an id get a generated one starting with "x". Such an id can never equal
        // the decimal string compared in getMediaById.
        mediaId = Strings.isNullOrEmpty(mediaId) ? new StringBuilder().append("x").append(new Random().nextLong()).toString() : mediaId;
        // Statistics are on unless enableStat is exactly "0".
        boolean reportStats = !eMedia.hasAttribute("enableStat")
                || !eMedia.getAttribute("enableStat").equals("0");
        if (layout.fileName.equals("0.xlf")) {
            // don't report stats for default "splash" layout.
            reportStats = false;
        }
        // media options
        Node thisOptions = eMedia.getElementsByTagName("options").item(0);
        // Precondition: each media element has an options and a raw child. Otherwise item(0) is
        // null and this line throws.
        NodeList optionNodes = thisOptions.getChildNodes();
        // raw options
        Node thisRaw = eMedia.getElementsByTagName("raw").item(0);
        NodeList rawNodes = thisRaw.getChildNodes();
        MediaOptions options = new MediaOptions();
        for (int op = 0; op < optionNodes.getLength(); op++) {
            Node optionNode = optionNodes.item(op);
            if (optionNode instanceof Element) {
                Element e = (Element) optionNode;
                options.setOption(e.getTagName(), e.getTextContent());
            }
        }
        // raw options
        for (int r = 0; r < rawNodes.getLength(); r++) {
            Node rawNode = rawNodes.item(r);
            if (rawNode instanceof Element) {
                Element e = (Element) rawNode;
                options.setOption(e.getTagName(), e.getTextContent());
            }
        }

        options.setOption("scaleFactor", "" + layout.scale);
        options.setOption("background-color", layout.bgColor);
        options.setOption("background-image", layout.background);
        options.setOption("originalWidth", "" + originalWidth);
        options.setOption("originalHeight", "" + originalHeight);
        // getAttribute returns an empty string for an absent attribute, so these options are
        // always set, possibly to "".
        options.setOption("cyclePlayback", eMedia.getAttribute("cyclePlayback"));
        options.setOption("isRandom", eMedia.getAttribute("isRandom"));
        options.setOption("playCount", eMedia.getAttribute("playCount"));
        options.setOption("parentWidgetId", eMedia.getAttribute("parentWidgetId"));
        if (eMedia.hasAttribute("fileId")) {
            options.setOption("fileId", eMedia.getAttribute("fileId"));
        }

        // get audio nodes
        NodeList audioNodes = eMedia.getElementsByTagName("audio");
        ArrayList<MediaOptions> audioOptions = new ArrayList<>();
        // Only the first audio element is read. Each element child of it becomes one audio entry
        // with duration 0.
        if (audioNodes.getLength() > 0) {
            NodeList audioNodeChildren = audioNodes.item(0).getChildNodes();
            for (int a = 0; a < audioNodeChildren.getLength(); a++) {
                Node audioChild = audioNodeChildren.item(a);
                if (audioChild instanceof Element) {
                    Element audioElement = (Element) audioChild;
                    MediaOptions audio = new MediaOptions();
                    audio.setOption("duration", "0");
                    audio.setOption("loop", audioElement.getAttribute("loop"));
                    audio.setOption("volume", audioElement.getAttribute("volume"));
                    audio.setOption("uri", audioElement.getTextContent());
                    audioOptions.add(audio);
                }
            }
        }

        try {
            widget = MediaWidget.create(renderType, mediaType);
        } catch (Exception e) {
            Timber.tag("XFA:Region").i("processNode: cannot initialise widget. e: %s", e.getMessage());
            // A type that cannot be created skips this node. Callers treat null as "not usable".
            return null;
        }

        // initialise this Media with objects the Widget isn't allowed to access
        widget.player = this.player;
        // view root
        widget.sceneView = this.scene;

        // configure the Widget on the current thread ready for set up later
        widget.configure(
                this, //reference to parent region
                mediaId,
                mediaType,
                this.width,
                this.height,
                this.top,
                this.left,
                mediaDuration,
                reportStats,
                options
        );


        // ValidFrom & To dates
        DateTimeFormatter dtFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        if (eMedia.hasAttribute("fromDt")) {
            try {
                widget.validFrom = dtFormat.parseDateTime(eMedia.getAttribute("fromDt"));
            } catch (Exception e) {
                ErrorReporter.report(new LogEntry(player.getApplicationContext(), 1, "XFA:Region",
                        new StringBuilder("setRegionData: Unable to parse fromDt: ").append(e.getMessage()).toString()), true);
            }
        }
        if (eMedia.hasAttribute("toDt")) {
            try {
                widget.validTo = dtFormat.parseDateTime(eMedia.getAttribute("toDt"));
            } catch (Exception e) {
                ErrorReporter.report(new LogEntry(player.getApplicationContext(), 1, "XFA:Region",
                        new StringBuilder("setRegionData: Unable to parse toDt: ").append(e.getMessage()).toString()), true);
            }
        }
        // Missing bounds are replaced by values derived from the current time. A parse failure is
        // reported but does not by itself skip the widget.
        DateTime now = new DateTime();
        DateTime expireDate = widget.validFrom;
        if (expireDate == null) {
            expireDate = new DateTime().minusYears(10);
        }
        DateTime stopDate = widget.validTo;
        if (stopDate == null) {
            stopDate = new DateTime().plusYears(10);
        }
        // Both bounds are strict, so a widget whose fromDt or toDt equals the current millisecond
        // is skipped.
        boolean inDate = now.getMillis() > expireDate.getMillis()
                && now.getMillis() < stopDate.getMillis();
        if (!inDate) {
            // skip this widget, it is not in date
            ErrorReporter.report(new LogEntry(player.getApplicationContext(), 2, "XFA:Region",
                    "setRegionData: media " + mediaId + " not in date, skipping."), true);
            return null;
        }

        // Actions are parsed only on the first pass, so the loop clone added in setRegionData does
        // not add the same actions twice.
        if (!isClone) {
            // Parse actions for this content
            try {
                actions.addAll(Action.parseNodeListWithRegion(
                        Assert.getActionNodes(eMedia), this.top, this.left, this.width, this.height, this.actionsEnabled));
            } catch (Exception e) {
                Timber.tag("XFA:Region").i("processNode: failed to parse actions. e = %s", e.getMessage());
            }
        }

        // initialise the Media
        widget.markReady();

        // A widget that fails to become ready is released here and never reaches the media list.
        if (!widget.isReady()) {
            Timber.tag("XFA:Region").i("processNode: %s. Media will not initialise.", describe());
            widget.preDestroy();
            return null;
        }

        // add any audio nodes
        for (int a = 0; a < audioOptions.size(); a++) {
            AudioMedia m = new AudioMedia();
            m.player = this.player;
            m.sceneView = this.scene;

            // Audio is tied to the parent widget rather than to a region. It has no geometry,
            // duration 0 and no statistics, and takes the parent's uniqueId as its regionId.
            m.parentMedia = widget;
            m.ownerName = widget.describe();
            m.regionId = widget.uniqueId;
            m.mediaType = "audio";
            m.region = null;
            m.width = 0;
            m.height = 0;
            m.topOffset = 0;
            m.leftOffset = 0;
            m.durationSeconds = 0;
            m.reportStats = false;
            m.params = audioOptions.get(a);


            m.markReady();
            // An audio child that fails to initialise is dropped, but the parent widget is still
            // returned.
            if (m.isReady()) {
                widget.children.add(m);
            } else {
                Timber.tag("XFA:Region").i("processNode: %s. Child Audio Media not initialised.", describe());
            }
        }
        audioOptions.clear();

        return widget;
    }

    /**
     * Stop all media in this Region; if any, and notify the Layout.
     */
    public final void regionExit() {
        try {
            // stop media only if this region has started..
            if (started) {
                try {
                    getCurrentMedia().stop();
                } catch (Exception e) {
                    Timber.tag("XFA:Region")
                            .i("regionExit: %s. Exception stopping media in region exit at sequence %s. e = %s", describe(),
                                    sequence, e.getMessage());
                }
            }

            // For each Media currently related to this Region, clear it.
            if (this.media != null) {
                for (MediaWidget m : this.media) {
                    try {
                        m.preDestroy();
                    } catch (Exception e) {
                        Timber.tag("XFA:Region")
                                .i("regionExit: %s. Exception cleaning up media, e =  %s", describe(),
                                        e.getMessage());
                    }
                }
                this.media.clear();
            }

            this.started = false;

            Timber.tag("XFA:Region").d("regionExit: %s", describe());
            // After destroy, layout is null and the synchronized block throws. The outer catch
            // logs it.
            Layout parent = this.layout;
            // Locking on the parent makes the hasExited check and exit one step for all regions of
            // that layout that exit through here.
            synchronized (parent) {
                Timber.tag("XFA:Layout").d("notifyRegionExited: %s", parent.describe());
                if (!parent.hasExited()) {
                    parent.exit();
                }
            }
        } catch (Exception e) {
            Timber.tag("XFA:Region").i("regionExit: %s, error: %s", describe(), e.getMessage());
        }
    }

    /**
     * imperative region setup
     *
     * @param layout     the parent layout
     * @param regionId   a unique region id
     * @param width      the absolute width
     * @param height     the absolute height
     * @param top        the absolute vertical offset
     * @param left       the absolute horizontal offset
     * @param zorder     a zOrder index for the stack on screen
     */
    public final void setRegion(
            Layout layout,
            String regionId,
            int width,
            int height,
            int top,
            int left,
            int zorder
    ) {
        this.layoutName = layout.describe();
        this.layoutInstanceId = layout.instanceId;
        this.regionId = regionId;
        this.layout = layout;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.zOrder = zorder;
        this.options = new MediaOptions();
    }

    /**
     * declarative region setup
     *
     * @param layout     the parent layout
     * @param regionId   a unique region id
     * @param width      the absolute width
     * @param height     the absolute height
     * @param top        the absolute vertical offset
     * @param left       the absolute horizontal offset
     * @param zOrder     a zOrder index for the stack on screen
     * @param mediaNodes a NodeList with all media
     * @param options    a NodeList with Region and media options
     * @param origWidth  the layout original width unscaled
     * @param origHeight the layout original height unscaled
     * @param syncKey    a key helping to determine which Region we are synced with
     */
    public final void setRegionData(
            Layout layout,
            String regionId,
            int width,
            int height,
            int top,
            int left,
            int zOrder,
            NodeList mediaNodes,
            NodeList options,
            int origWidth,
            int origHeight,
            String syncKey) {
        this.layoutName = layout.describe();
        this.layoutInstanceId = layout.instanceId;
        this.regionId = regionId;
        this.layout = layout;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.zOrder = zOrder;

        MediaOptions regionOptions;

        // the list of region options
        if (options.getLength() > 0) {
            regionOptions = new MediaOptions();
            for (int i = 0; i < options.getLength(); i++) {
                NodeList optionsNodes = options.item(i).getChildNodes();
                for (int o = 0; o < optionsNodes.getLength(); o++) {
                    Node node = optionsNodes.item(o);
                    if (node instanceof Element) {
                        Element e = (Element) node;
                        // Only option elements whose grandparent is a region element are kept, so
                        // media-level options in the same list are ignored.
                        if (e.getParentNode().getParentNode().getNodeName().equals("region")) {
                            regionOptions.setOption(e.getTagName(), e.getTextContent());
                        }
                    }
                }
            }
        } else {
            regionOptions = new MediaOptions();
        }

        this.options = regionOptions;

        this.syncEnabled = layout.layoutInfo.isSyncEvent;

        // With no syncKey given, the region id is used as the key sent in StartSequenceMessage.
        this.options.setOption("syncKey",
                Strings.isNullOrEmpty(syncKey) ? this.regionId : syncKey);

        // get widgets for parent/child

        Hashtable<String, ArrayList<MediaWidget>> allWidgets = new Hashtable<>();
        // "flat" holds the playback order. It contains each plain widget, plus the first widget of
        // each cycle group standing in for its whole group.
        allWidgets.put("flat", new ArrayList<MediaWidget>());
        // the node each widget was built from, for the loop clone below
        Hashtable<MediaWidget, Integer> nodeIndexes = new Hashtable<>();

        for (int i = 0; i < mediaNodes.getLength(); i++) {
            MediaWidget widget = processNode(mediaNodes, origWidth, origHeight, i, false);
            if (widget == null) {
                continue;
            }
            nodeIndexes.put(widget, i);
            // Widgets sharing a parentWidgetId form one group. Only the first one seen takes a
            // place in the flat order.
            if (widget.params.getBooleanOption("cyclePlayback")) {
                // get the parentWidget Id
                if (!allWidgets.containsKey(widget.getParentWidgetId())) {
                    // add a new list
                    allWidgets.put(widget.getParentWidgetId(), new ArrayList<MediaWidget>());
                    // add the parent to the flat list
                    allWidgets.get("flat").add(widget);
                }
                // always add to the allWidgets
                allWidgets.get(widget.getParentWidgetId()).add(widget);
            } else {
                // add to the flat list immediately
                allWidgets.get("flat").add(widget);
            }
        }


        // populate region list/array
        for (final MediaWidget w : allWidgets.get("flat")) {
            // One member of each group is chosen per build. The chosen index and the play count
            // per group persist in the FileManager widgetCycleIndexes and widgetCyclePlayCounts tables.
            if (w.params.getBooleanOption("cyclePlayback")) {
                // check for a current index in the HashTable
                FileManager fileManager = FileManager.getInstance(player.getApplicationContext());
                String nextId = w.getParentWidgetId();
                Hashtable<String, Integer> lastSeenTable = fileManager.widgetCyclePlayCounts;
                Hashtable<String, Integer> lookupTable = fileManager.widgetCycleIndexes;

                // -1 means the group has never been shown, so sequential choice starts at index 0.
                int nextIndex = lookupTable.containsKey(nextId)
                        ? lookupTable.get(nextId) : -1;
                int widgetCount = allWidgets.get(w.getParentWidgetId()).size();

                // if this is in the stored lastSeen table with a value less than PlayCount
                // use the current index and increase our internal "times seen" counter
                if (nextIndex > -1 && w.params.getIntOption(0, "playCount") > 1
                        && (lastSeenTable.containsKey(w.getParentWidgetId())
                                ? lastSeenTable.get(w.getParentWidgetId()) : 0)
                        < w.params.getIntOption(0, "playCount")) {
                    media.add(allWidgets.get(w.getParentWidgetId()).get(nextIndex));
                } else {
                    // we are over the max play count (or to be seen a only 1 time), advance the index
                    // unless random is set
                    if (w.params.getBooleanOption("isRandom")) {
                        // The random choice may pick the same index again.
                        nextIndex = new Random().nextInt(widgetCount);
                    } else {
                        // If this index is larger than our list, then we should just use the first widget in the list
                        nextIndex++;
                        // Sequential choice wraps. With 4 widgets, index 3 is followed by 0.
                        if (nextIndex >= widgetCount) {
                            nextIndex = 0;
                        }
                    }

                    // add this new index to the list and reset counter
                    media.add(allWidgets.get(w.getParentWidgetId()).get(nextIndex));
                    // update the FileManager tables
                    // remove anything currently in the HashTable for this Id
                    if (lookupTable.containsKey(nextId)) {
                        lookupTable.remove(nextId);
                    }

                    // add our new index
                    lookupTable.put(nextId, nextIndex);

                    // remove anything currently in the HashTable for this Id
                    if (lastSeenTable.containsKey(nextId)) {
                        lastSeenTable.remove(nextId);
                    }

                    // reset the seen counter
                    lastSeenTable.put(nextId, 0);

                }

                // get the last seen count again,
                // increment the count and save
                // remove existing entry
                int nextLastSeen = lastSeenTable.containsKey(nextId) ? lastSeenTable.get(nextId) : 0;
                if (lastSeenTable.containsKey(nextId)) {
                    lastSeenTable.remove(nextId);
                }

                // add new
                lastSeenTable.put(nextId, nextLastSeen + 1);

            } else {
                media.add(w);
            }
        }

        // Taken before the loop clone below is added. A looping single-widget region therefore has
        // mediaCount 1 while media.size() is 2.
        mediaCount = media.size();

        // region will loop when meeting the last media in the sequence
        // if region only has 1 media, it will loop if Region.loop is enabled
        if (mediaCount == 1 && this.options.getOptionOrDefault("loop", "0").equals("1")) {
            Timber.tag("XFA:Region")
                    .i("set_regionData: %s,"
                            + " Region Loop is enabled and only 1 node is present. Cloning it.", describe());
            // The clone is built from the same node with isClone true, so its actions are not
            // parsed again.
            MediaWidget clone = processNode(
                    mediaNodes,
                    origWidth,
                    origHeight,
                    nodeIndexes.get(media.get(0)),
                    true
            );
            if (clone != null) {
                media.add(clone);
            }
        }
    }

    /**
     * Return a boolean indicating whether this Region should use a GapLess Transition or not.
     *
     * @return true if should use we should use one, false otherwise.
     */
    public final boolean shouldUseGapless() {
        // getCurrentMedia returns navigatedMedia while it is set, so the next item in sequence is
        // not what will replace it.
        if (this.navigatedMedia != null) {
            // means that we've already swapped out so we should not use gapless
            return false;
        }
        try {
            // don't use gapless playback for video media if we can't use multiple video decoders..
            int newSeq = sequence + 1 >= media.size() ? 0 : sequence + 1;
            MediaWidget m = media.get(newSeq);
            // Without multiple decoders, two videos cannot overlap, so video is never gapless
            // then.
            if (m.mediaType.equals("video") && !Configuration.useMultipleVideoDecoders()) {
                return false;
            }

            return m.params.isAnimationOption("transIn")
                    || m.mediaType.equals("video")
                    || m.mediaType.equals("image");
        } catch (Exception e) {
            Timber.tag("XFA:Region").i(new StringBuilder()
                    .append("shouldUseGapLess: defaulting true, e = ")
                    .append(e.getMessage()).toString());
            // An empty list or an out-of-range index lands here and selects gapless.
            return true;
        }
    }

    /**
     * Internal local startMedia implementation.
     *
     * @param media the media we should start
     */
    public final void startMedia(MediaWidget media) {
        if (syncEnabled && Configuration.isSyncLead()) {
            // The first media of a region that has not expired starts at once. Later switches wait
            // syncSwitchDelay. Example: uptime 10000, delay 500 and syncVideoPauseDelay 200 give
            // tick 10500 and pauseUntilTick 10700.
            long switchDelay = (!expired && sequence == 0) ? 0 : Configuration.syncSwitchDelay;
            long tick = SystemClock.uptimeMillis() + switchDelay;
            long pauseUntilTick = tick + Configuration.syncVideoPauseDelay;
            Timber.tag("XFA:Region").d("startNext: %s, start at %s which is a %s delay", describe(), tick, switchDelay);

            // The message carries the same tick and pauseUntilTick used for the local start below.
            EventBus.getDefault().post(new StartSequenceMessage(layout.layoutInfo.layoutId, sequence, options.getOptionOrDefault("syncKey", regionId), tick, pauseUntilTick));
            boolean isVideo = media.mediaType.equalsIgnoreCase("video");
            String mediaTag = media.logTag;
            if (isVideo) {
                Timber.tag("XFA:Region").d("startNext: %s, pausing video until %s", describe(), pauseUntilTick);
                Timber.tag(mediaTag).d("pauseUntilTick: %s, tick: %s", media.describe(), pauseUntilTick);
                media.resumeUptime = pauseUntilTick;
            }

            if (switchDelay > 0) {
                Timber.tag(mediaTag).d("startWithDelay: %s, tick: %s", media.describe(), tick);
                media.ensureHandler();
                // postAtTime takes an uptimeMillis time, which matches the
                // SystemClock.uptimeMillis base of tick.
                media.handler.postAtTime(new MediaTaskRunnable(media, 0), tick);
            } else {
                media.start(0);
            }
        } else {
            // start immediately
            media.start(0);
        }
    }

    /**
     * starts the next widget within this region
     *
     * @param thrown whether restarting the current widget is allowed and a failure to start throws
     * @throws RegionStartException when unable to start a Region after trying to start all elements
     */
    public final void startNext(boolean thrown) throws RegionStartException {
        Timber.tag("XFA:Region").d("startNext: %s at %s",
                describe(), SystemClock.uptimeMillis());
        boolean mediaOk = false;
        int attempts = 0;
        int oldSequence = sequence;
        /*
            Attempt iterator approach instead where we next to the next sequence,
            then if we fail, loop with increasing sequence until successfully loaded a widget
            or until the end of widgets is reached
         */
        while (!mediaOk) {
            // sequence is base 0, so next sequence is first if current is the last in the list
            sequence++;
            // Wraps to the first media. With 3 media, sequence 2 becomes 3 and then 0. An empty
            // list also gives 0, and getCurrentMedia then throws.
            if (sequence + 1 > this.media.size()) {
                sequence = 0;
            }
            if (pendingSequence != -1) {
                // there is a pending sequence, use it instead
                sequence = pendingSequence;
                // A pending jump overrides the normal advance and is used once.
                pendingSequence = -1;
            }
            MediaWidget media = null;
            try {
                // start the Media, once started, set to transition
                // if there is an error with the Media or it is
                // not ready it will throw an exception.
                if (!thrown && sequence == oldSequence) {
                    // With thrown false, landing back on the previous sequence counts as a failed
                    // start. A one-widget region therefore cannot restart its widget here.
                    throw new Exception("Restarting not allowed");
                }
                media = getCurrentMedia();
                startMedia(media);
                attempts++;
                mediaOk = true;
            } catch (Exception e) {
                Timber.tag("XFA:Region").w(
                        "startNext: %s, Exception starting media: %s", describe(),
                        e.getMessage());
                if (media != null) {
                    try {
                        media.preDestroy();
                    } catch (Exception ignored) {
                    }
                }
                if (this.media.size() <= 1) {
                    // Failures count twice when the region has 0 or 1 media, so such a region
                    // gives up after its first failure.
                    attempts++;
                }
                attempts++;
            }
            // Each media gets about one try. With 3 media, a fourth failure expires the region or
            // throws when thrown is true.
            if (attempts > this.media.size()) {
                Timber.tag("XFA:Region").w(
                                "startNext: %s, Region failed to start after" +
                                        " %s attempts",
                        describe(), attempts);
                if (thrown) {
                    throw new RegionStartException(
                            "Region failed to start after "
                                    + attempts + " attempts");
                }
                // Something went wrong, expire the Region
                expired = true;
                layout.notifyRegionExpired(regionId);
                return;
            }
        }
    }

    /**
     * Stop the current media, animating the transition out where one applies.
     */
    public final void stop(boolean now) throws Exception {
        MediaWidget source = this.getCurrentMedia();

        // if the current media is already stopping we should not animate.
        boolean shouldAnimate = true;
        // Media that reports isPositioned is not animated out a second time.
        if (source.isPositioned()) {
            Timber.tag("XFA:Region").i("stop: %s,"
                    + " current media in this region is already stopping. Do not animate again.", describe());
            shouldAnimate = false;
        }

        // A region-level transitionType also counts as an animation. When both are set, it takes
        // precedence over the media's transOut below.
        boolean hasAnimation = this.options.isAnimationOption("transitionType")
                || (source.params != null && source.params.isAnimationOption("transOut"));

        // A set outgoingMedia means a switch transition is already running, so no exit animation
        // is built.
        if (!shouldAnimate || now || !hasAnimation || !source.hasContent() || outgoingMedia != null) {
            // videos need proper exit/detach events as they need to release
            // their decoders.

            // so we need to NOT use a transition on videos and call stop on the ui thread
            // do it Immediately.

            // Don't animate is if currently stopping a widget without exiting the Region
            if (!now && (Configuration.useMultipleVideoDecoders() || !source.mediaType.equals("video"))) {
                if (outgoingMedia != null && transitionDuration > 0) {
                    // Waits for the running transition plus 200 ms before stopping.
                    new Handler().postDelayed(stopTask, transitionDuration + 200);
                } else if (Configuration.isSyncLead() && syncEnabled && source.hasContent()) {
                    // transition delay has to be at least syncSwitchDelay
                    transitionDuration = Configuration.syncSwitchDelay;
                    new Handler().postDelayed(stopTask, Configuration.syncSwitchDelay);
                } else {
                    // Without a transition, 300 ms is both recorded and waited.
                    transitionDuration = 300;
                    new Handler().postDelayed(stopTask, 300);
                }
            } else {
                Timber.tag("XFA:Region")
                        .i("stop: %s, stopping immediately for display manager" +
                                " or video without multiple decoders", describe());
                regionExit();
            }
            return;
        }

        // animate accordingly
        AnimatorSet out;
        if (this.options.isAnimationOption("transitionType")) {
            out = options.buildAnimation(layout.containerSize, source.getView(), null, "transitionType", "transitionDuration", "transitionDirection");
        } else {
            out = this.getCurrentMedia().params.buildAnimation(layout.containerSize, source.getView(), null, "transOut", "transOutDuration", "transOutDirection");
        }

        // Recorded so a later stop with outgoingMedia set can wait this long.
        this.transitionDuration = out.getDuration();

        // Create a listener to listen for the end of the animation so that we can call the media stop.
        // We don't deal with onAnimationRepeat so leave it empty
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public final void onAnimationCancel(Animator p1) {
            }

            @Override
            public final void onAnimationEnd(Animator p1) {
                Timber.tag("XFA:Region").i("stop: Animation ended calling stop. %s", LayoutRegion.this.describe());
                source.setInTransition(false);

                // The same stopTask instance is reused for every stop of this region.
                new Handler().postDelayed(LayoutRegion.this.stopTask, 10);
            }

            @Override
            public final void onAnimationRepeat(Animator p1) {
            }

            @Override
            public final void onAnimationStart(Animator p1) {
                Timber.tag("XFA:Region").i("stop: Animation started. %s", LayoutRegion.this.describe());
                source.setInTransition(true);
            }
        };

        // Pass the listeners to the build animation function.
        out.addListener(listener);
        out.start();
    }

    // This will only be called when a transition is required and animation is possible
    public final void stopWithTransition() throws Exception{
        // Nothing to animate when switchMedia already stopped and cleared the outgoing media.
        if (outgoingMedia == null) {
            return;
        }

        boolean hasTransition = outgoingMedia.hasContent()
                && outgoingMedia.params.isAnimationOption("transOut");

        if (!hasTransition) {
            Timber.tag("XFA:Region")
                    .e("stopWithTransition: %s, called without transition. Should never happen.", describe());
            outgoingMedia.stop();
            outgoingMedia = null;
            // even though we're not animating this is required to clear the outgoingMedia
            // and space for other animations
            new Handler().postDelayed(switchMediaTask, 10);
            return;
        }

        outgoingMedia.setInTransition(true);
        // Build the animation, any transition specified there always overrides.
        AnimatorSet out = outgoingMedia.params
                .buildAnimation(
                        layout.containerSize,
                        outgoingMedia.getView(),
                        null,
                        "transOut",
                        "transOutDuration",
                        "transOutDirection"
                );

        transitionDuration = out.getDuration();

        // Create a listener to listen for the end of the animation so that we can call the media stop.
        // We don't deal with onAnimationRepeat so leave it empty
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    Timber.tag("XFA:Region").i("stopWithTransition: Animation ended calling stop. %s", describe());
                    outgoingMedia.stop();
                    outgoingMedia = null;
                } catch (Exception e) {
                    Timber.tag("XFA:Region")
                            .e("stopWithTransition: Exception calling stop on Animation End. e = %s", e.getMessage());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        };

        // Pass the listeners to the build animation function.
        out.addListener(listener);

        if (Configuration.isSyncLead() && syncEnabled) {
            // In a sync group, the exit animation is held back by the same syncSwitchDelay that
            // startMedia waits before starting the next media.
            out.setStartDelay(Configuration.syncSwitchDelay);
        }

        // post a task to clear the "outgoingMedia" to free up space for another
        // animation to be started, in case of overlapping of animations.
        new Handler().postDelayed(switchMediaTask, 10);

        // Execute the animation we have built.
        out.start();
    }

    // This should be called by mediaExpired.
    public final void switchMedia() {
        try {
            Timber.tag("XFA:Region").d("switchMedia: %s", describe());

            // Mark the current media in the sequence as the outgoing media.
            outgoingMedia = this.getCurrentMedia();

            // Take MediaWidget that has been preloaded and switch with existing
            // if we have skipped some, keep skipping in sequence (after triggers)
            if (navigatedMedia != null) {
                // Stepping back one makes the increment in startNext land on the current index
                // again. The sequence then continues from the navigated position instead of
                // skipping one.
                sequence--;
            }
            // Must be cleared before startNext, or getCurrentMedia would keep returning the
            // navigated widget.
            navigatedMedia = null;
            startNext(false);
            // if we are stopping immediately, there is no reason to wait for any
            // transition to complete.
            if (!outgoingMedia.isPositioned()) {
                // Media that is not positioned is stopped at once. Positioned media stays in
                // outgoingMedia for the transition path.
                outgoingMedia.stop();
                outgoingMedia = null;
            }

            // move to next in "loop"
            int nextSeq = sequence + 1;

            // preLoad the next media item but only if this Region has more than 1 media item in the sequence.
            if (mediaCount > 1) {
                Timber.tag("XFA:Region")
                        .d("switchMedia: %s, current swapped, calling preLoadNext", describe());
                this.preLoadNext(nextSeq, 0, false);
            } else {
                Timber.tag("XFA:Region")
                        .d("switchMedia: %s, current swapped, cannot preLoadNext as only 1 Widget in Region", describe());
            }

            EventBus.getDefault().post(new MediaSwitchedEvent());

        } catch (Exception e) {
            Timber.tag("XFA:Region")
                    .i("switchMedia: %s, Exception switching media at sequence %s. e = %s", describe(),
                            sequence, e.getMessage());
            // Region is no longer running, return and do not perform any timeouts
            expired = true;
            // Any failure while switching ends the region rather than leaving it without running
            // media.
            layout.notifyRegionExpired(regionId);
        }
    }

    public final void changeToSequence(int seq, long expireTick, long videoPauseTick) {
        Timber.tag("XFA:Region").d("changeToSequence: %s, sequence: %s, tick: %s, videoPauseTick: %s",
                describe(), seq, expireTick, videoPauseTick);

        if (this.expired) {
            Timber.tag("XFA:Region").i("changeToSequence: %s, sequence is %s, region already expired.", describe(), seq);
        } else {
            // reset the expiredWithoutDelay flag on this and all later media
            for (int i = seq; i < media.size(); i++) {
                media.get(i).expiredWithoutDelay = false;
            }
            // Already on sequence 0: no jump is set. Only a later video pause time may be applied.
            if (sequence == 0 && seq == 0) {
                // change the video pause time
                if (videoPauseTick > expireTick) {
                    Timber.tag("XFA:Region")
                            .i("changeToSequence: %s, sequence is %s, already showing sequence 0, set videoPauseTick %s",
                                    describe(), seq, videoPauseTick);

                    media.get(0).resumeUptime = videoPauseTick;
                } else {
                    Timber.tag("XFA:Region")
                            .i("changeToSequence: %s, sequence is %s, already showing sequence 0, do nothing.", describe(), seq);
                }
                // do nothing other than send a log message
                return;
            }
        }

        // set the pending sequence
        this.pendingSequence = seq;

        // re-preload
        if (this.sequence != seq) {
            Timber.tag("XFA:Region")
                    .i("changeToSequence: %s, current sequence is %s, preloading %s.", describe(), sequence, seq);

            // re-preload
            this.preLoadNext(pendingSequence, videoPauseTick, false);
        }

        try {
            // expire it now, at time specified
            this.getCurrentMedia().expireAt(expireTick);
        } catch (Exception e) {

        ErrorReporter.report(new LogEntry(player.getApplicationContext(), 1,
                    "XFA:Region", new StringBuilder("changeToSequence: Exception expiring media: ")
                    .append(e.getMessage()).toString()), true);
            // reset the pending sequence
            this.pendingSequence = -1;
        }
    }
}
