/*
 * Holds the shared state and timing of one playable item, plus the factory that picks a concrete
 * subclass from a type string. Widgets come from create and are then set up by configure; the
 * createAxeWidget and createSpacer helpers also attach player and sceneView. start clears flags,
 * obtains a handler, posts start stats and schedules durationRunnable; DurationElapsedRunnable
 * later reads expireUptime, expiring and durationLock from here. Child audio items play one at a
 * time through currentChildIndex, advanced by startNextChild and advanceChild. stop sends
 * proof-of-play tracking and end stats and, when a preload was requested, queues queuedPreload.
 */
package xfa.media;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Random;

import timber.log.Timber;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import uk.org.galrivio.player.Player;

import adspace.AdspaceItem;
import app.adspace.TrackingRequest;
import app.core.Layout;
import app.core.LocationTracker;
import app.core.Region;
import app.core.LayoutRegion;
import app.core.SceneView;
import app.util.ActionLogFormatter;
import app.log.LogEntry;
import app.device.PlatformFactory;
import app.schedule.SessionState;
import app.settings.Configuration;


import lombok.SneakyThrows;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;

/**
 * Base for one playable item in a region. Lifecycle: create and configure, markReady, start
 * schedules expiry, DurationElapsedRunnable expires it, stop sends end stats and cancels, and
 * preDestroy drops references.
 */
public abstract class MediaWidget
{
    public MediaOptions params;
    public String ownerName;
    public final String logTag = "XFA:Media";
    public Player player;
    public SceneView sceneView;
    public LayoutRegion region;
    public String mediaId;
    public String mediaType;
    public int durationSeconds;
    /**
     * Guards ready only through setReady and isReady; markReady writes the field without taking
     * it.
     */
    public final Object stateLock = new Object();
    public MediaWidget parentMedia;
    /**
     * Random value from 20 to 10019, used in describe and getViewTag to tell instances apart.
     */
    public final int uniqueId = new Random().nextInt(10000) + 20;
    public boolean webViewReady = false;
    public boolean ready = false;
    public boolean ownsHandler = false;
    public boolean showing = false;
    /**
     * Held by DurationElapsedRunnable for the whole decide-and-expire step.
     */
    public final Object durationLock = new Object();
    public long startUptime = 0L;
    public long endUptime = 0L;
    /**
     * Uptime in ms of a forced expiry, written only by expireAt. At 0, every durationRunnable run
     * passes its time check.
     */
    public long expireUptime = 0L;
    public long resumeUptime = 0L;
    public boolean durationElapsed = false;
    public boolean expiredWithoutDelay = false;
    /**
     * Set once a grace delay or forced expiry is pending; resetState clears it on each start.
     */
    public boolean expiring = false;
    /**
     * When true, natural expiry waits an extra 3000 ms once before it completes.
     */
    public boolean syncFollower = false;
    public boolean inTransition = false;
    /**
     * Consumed by stop, which queues queuedPreload and clears this flag.
     */
    public boolean preloadRequested = false;
    public int topOffset;
    public int leftOffset;
    public int width;
    public int height;
    public int regionId;
    /**
     * -1 means no child has started. startNextChild increments before use, so its first call
     * starts children.get(0).
     */
    public int currentChildIndex = -1;
    public DateTime validFrom;
    public DateTime validTo;
    public boolean reportStats = true;
    public final ArrayList<String> statTags = new ArrayList();
    public LocalDateTime statStart;
    public Location location = null;
    public final MediaUiRunnable queuedPreload;
    /**
     * Posts durationRunnable. When none is supplied, ensureHandler creates one and sets
     * ownsHandler.
     */
    public Handler handler;
    public final DurationElapsedRunnable durationRunnable;
    public ArrayList<AudioMedia> children = new ArrayList();
    /**
     * Proof-of-play URLs. stop sends one TrackingRequest for each entry, and a non-empty list
     * makes reportStart capture the location.
     */
    public final ArrayList<String> startTags = new ArrayList();
    public final ArrayList<String> errorTrackingUrls = new ArrayList();

    public abstract boolean isSourceAvailable();

    public abstract boolean hasContent();

  public abstract View getView();

    public MediaWidget()
    {
        this.queuedPreload = new MediaUiRunnable(this, 0);
        this.durationRunnable = new DurationElapsedRunnable(this);
    }
    
    
    public final String getParentWidgetId()
    {
      // Returns an empty string when the option is absent; params must already be set by
      // configure.
      return this.params.getOptionOrDefault("parentWidgetId", "");
    }


    public void setInTransition(boolean state)
    {
        this.inTransition = state;
    }
    
    /**
     * Non-numeric ids, such as the "axe" set by createAxeWidget, and a null id all give 0, since
     * parseInt throws NumberFormatException for each.
     */
    public final int getIntMediaId()
    {
      try
      {
        return Integer.parseInt(this.mediaId);
      }
      catch (NumberFormatException e) {}
      return 0;
    }
    
    public final String describe()
    {
      return this.ownerName + ", mediaId: " + this.mediaId + "(" + this.uniqueId + ")";
    }
    
    public final String getViewTag()
    {
      return this.regionId + "_" + this.uniqueId + "_" + this.mediaType;
    }
    
    /**
     * Sets ready without stateLock. Subclasses override this to validate their source and then
     * call setReady.
     */
    public void markReady()
    {
        this.ready = true;
    }
    
    public final void setReady(boolean state)
    {
        synchronized (stateLock) 
        {
            ready = state;
        }
    }
    
    public final boolean isReady()
    {
        synchronized (stateLock) 
        {
            return ready;
        }
    }
    
    /**
     * Positioned means in transition; stop clears it through setInTransition(false).
     */
    public boolean isPositioned()
    {
      return this.inTransition;
    }

    /**
     * offset is the milliseconds already played. The order matters: resetState clears last run's
     * flags, ensureHandler must run before postDelayed, and reportStart sets the statStart that
     * stop needs before it sends end stats.
     */
    public void start(int offset)
    {
        Timber.tag(this.logTag).d("start: %s", this.describe());
        resetState();
        ensureHandler();
        reportStart();

        if (this.durationSeconds == 0) 
        {
            // A zero duration falls back to 10 seconds, and the widget keeps that value for later
            // runs.
            this.durationSeconds = 10;
        }
        this.startUptime = SystemClock.uptimeMillis();

        // calculate and set expiry time
        int durationMs = this.durationSeconds * 1000;

        // Example: 10 s with offset 4000 gives 6000 ms. An offset of 10000 or more leaves
        // remainingDuration at 0 or below, so the full 10000 ms is used instead.
        int remainingDuration = durationMs - offset;
        if (remainingDuration > 0) 
        {
            durationMs = remainingDuration;
        }

        this.endUptime = this.startUptime + durationMs;
        Timber.tag(this.logTag).d("start: %s, remainingDuration: %s, start: %s, end: %s", this.describe(), durationMs, this.startUptime, this.endUptime);

          handler.postDelayed(durationRunnable, durationMs);
          // Only the first child starts here. Each later child starts when the previous one
          // expires and advanceChild runs on this parent.
          startNextChild();

    }
    
    /**
     * Increments the index before fetching. If that index is past the list, get throws; the catch
     * reports the error with the player's context and resets the index to -1.
     */
    public final void startNextChild()
      {
        if (this.children.size() > 0) {
          try
          {
            this.currentChildIndex += 1;
            this.children.get(this.currentChildIndex).start(0);
          }
          catch (Exception e)
          {
            LogEntry logEntry = new LogEntry(this.player.getApplicationContext(), "Media - Start", ActionLogFormatter.format(e, new StringBuilder("Unable to start child audio. E = ")));
            ErrorReporter.report(logEntry, true);
            this.currentChildIndex = -1;
          }
        }
      }

      //reporting for proof of display
      public final void reportStart()
      {
        // statStart is set on every start, even without a region, and stop sends end stats only
        // while it is non-null.
        this.statStart = new LocalDateTime();

        //check if we need location data for widgets

        if ((this.startTags.size() > 0) && (Configuration.isRecordGeoLocationOnProofOfPlay) )
        {
          // collect some geo data

          // we need location updated to get the data so check this first
          if (LocationTracker.locationUpdated)
          {
            // The start location is kept so stop can pass both the start and the current location
            // to each tracking request.
            this.location = LocationTracker.currentLocation;
          }
          // fine to send a null location as it only will used if we are tracking location for proof of play
        }

        // we need a region to send the stats (the sub-playlist do not have a region)
        if ((this.region != null) && (this.region.layout != null))
        {
          // send the stats
          String title = "W" + describe();

          Layout layout = this.region.layout;
          int displayOrder = layout.layoutInfo.scheduleId;
          String elementName = this.mediaId;

          // The event carries reportStats, so widgets from createAxeWidget and createSpacer post
          // it with reporting turned off.
          SessionState statEvent = new SessionState("widget_start", this.reportStats);

          statEvent.title = title;
          statEvent.scheduleId = displayOrder;
          statEvent.layoutId = layout.layoutId;
          statEvent.mediaId = elementName;

          EventBus.getDefault().post(statEvent);
        }
        else
        {
          Timber.tag(this.logTag).d("startStat: skipping stats as there is no region. Probably child audio.");
        }
      }

      //reporting for proof of display
      public void stop()
      {
        Timber.tag(this.logTag).d("stop: %s", this.describe());

        // reporting for proof of display - we need:
        // we have a stat start time (if we don't we are not running)
        // we need a region (for the displayOrder)
        // we need the layout (for the id)

        if ((this.statStart != null) && (this.region != null) && (this.region.layout != null))
        {
          // do we have proof of play tags?
          if (this.startTags.size() > 0)
          {
            // Each start tag gets one TrackingRequest spanning statStart to now. When location
            // recording is on and a fix exists, the request also gets the current and start
            // locations.
            for (String pairedStartTag : this.startTags)
            {
              TrackingRequest endTrackingEvent = null;

              // check if we need location data for widgets

              if (Configuration.isRecordGeoLocationOnProofOfPlay && LocationTracker.locationUpdated)
              {
                  endTrackingEvent = new TrackingRequest(this.player.getApplicationContext(), pairedStartTag, this.statStart, new LocalDateTime(), LocationTracker.currentLocation, this.location);
              }
              else
              {
                  endTrackingEvent = new TrackingRequest(this.player.getApplicationContext(), pairedStartTag, this.statStart, new LocalDateTime());
              }

              // send the tracking request in the background
              ErrorReporter.instance.executor.execute(endTrackingEvent);

            }
          }

          // reset our stat start in case.
          this.statStart = null;

          // Log Widget Stop Date / Time
          SessionState endStatEvent = new SessionState("widget_end", this.reportStats);

          // reporting for proof of display
          String title = "W" + describe();

          Layout layout = this.region.layout;
          int displayOrder = layout.layoutInfo.scheduleId;
          String elementName = this.mediaId;

          endStatEvent.title = title;
          endStatEvent.scheduleId = displayOrder;
          endStatEvent.layoutId = layout.layoutId;
          endStatEvent.mediaId = elementName;

          // Add the closing stats tags.
          if (statTags.size() > 0)
          {
            // Add the stat tags to the log.
            for (String tag : statTags)
            {
              // The stat tags, such as the ad tag from createAxeWidget, ride only on the end
              // event.
              endStatEvent.tags.add(tag);
            }
          }

          EventBus.getDefault().post(endStatEvent);
        }


        if (ownsHandler && (this.handler != null)) 
        {
          // Callbacks are removed only from a handler this widget created; a handler supplied from
          // outside keeps any pending durationRunnable.
          this.handler.removeCallbacks(durationRunnable);
        }

        // stop audio / child widgets
        if ((this.currentChildIndex > -1) && (this.currentChildIndex < this.children.size())) 
        {
          // Only the current child is stopped, and its ready flag is cleared first. An index equal
          // to the list size, left by advanceChild after the last child, fails the range check and
          // is skipped.
          this.children.get(this.currentChildIndex).setReady(false);
          children.get(this.currentChildIndex).stop();
        }

        // reset variables for the next time the widget shows
        this.setInTransition(false);
        this.showing = false;

        // if preload is requested, then queue it now
        if (this.preloadRequested)
        {
          Timber.tag(this.logTag).d("stop: preload is requested, queuing preload.");
          // Clearing the flag before posting means one stop queues at most one preload.
          this.preloadRequested = false;

          try
          {
            // kick off the preload 500ms later
            Handler preloadHandler = new Handler();
            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one; the catch only logs that.
            preloadHandler.postDelayed(this.queuedPreload, 500);
          }
          catch (Exception e)
          {
            Timber.tag(this.logTag).e("stop: queued preload failed.");
          }
        }
      }

      /**
       * Preload this media
       */
      public void requestPreload()
      {
        // The base preload only marks the widget as showing; resetState and stop clear it again.
        this.showing = true;
      }

      // add the view to the scene, at the zIndex for the region
      public final void addViewToScene()
      {
        // region, its scene and sceneView must all be set, because this log line reads them before
        // the view is checked.
        Timber.tag("Scene").d("addViewToScene: %s, zIndex:%s, startingViewIndex: %s, viewStubIndex: %s, children: %s", describe(), this.region.zOrder, this.region.viewIndex, (this.region.stub == null) ? this.region.viewIndex : this.region.scene.container.indexOfChild(this.region.stub), this.sceneView.getChildCount());

        // A null view is only logged and nothing is added.
        View view = getView();

        if (view != null)
        {
          // if we have less children, than the starting view index for this region then we add it to the screen
          if (this.sceneView.getChildCount() < this.region.viewIndex )
          {
              // addView with an index past the child count throws. So the view is appended while
              // there are fewer children than region.viewIndex, and inserted at viewIndex otherwise.
              view.setTag(getViewTag());
              this.sceneView.container.addView(view);
          }

          else
          {
              view.setTag(getViewTag());
              this.sceneView.container.addView(view, this.region.viewIndex);
          }

        }
        else
        {
          Timber.tag("Scene").e("addViewToScene: %s, view is null. Widget type is %s.", this.describe(), this.mediaType);
        }
      }



      /**
       * Remove the view from the FrameLayout (scene)
       */
      public final void removeViewFromScene()
      {
        Timber.tag("Scene").d("removeViewFromScene: %s, children: %s", describe(), this.sceneView.getChildCount());

        View view = getView();

        if (view != null)
        {
            // The tag is reapplied before removal, matching what addViewToScene set.
            view.setTag(getViewTag());
            sceneView.container.removeView(view);
        }
      }

      /**
       * Fire any error tracking urls
       */
      public final void sendErrorTrackers()
      {
        if (!errorTrackingUrls.isEmpty())
        {
          for (String errorUrl : this.errorTrackingUrls)
          {
            // Every URL gets its [ERRORCODE] placeholder replaced by the same fixed code, and
            // player must be set to build each request.
            String url = errorUrl.replace("[ERRORCODE]", "405");
            TrackingRequest errorTrackingEvent = new TrackingRequest(this.player.getApplicationContext(), url, new LocalDateTime());
            ErrorReporter.instance.executor.execute(errorTrackingEvent);
          }
        }
      }

      /**
       * Create a new handler if not already set
       */
      public final void ensureHandler() 
      {
        // The created Handler binds to the calling thread's Looper, so the first start must run on
        // a Looper thread.
        if (this.handler == null) 
        {
        this.handler = new Handler();
        this.ownsHandler = true;
        }
      }

      /**
       * Clears the per-run flags that DurationElapsedRunnable checks, so a restarted widget can
       * expire again.
       */
      public final void resetState() 
      {
      this.showing = false;
      this.durationElapsed = false;
      this.expiring = false;
      }

      /**
       * Called when there has been a force on duration to the media to expire it
       * at a particular time.
       */
      public final void expireAt(long timeUpTick) 
      {
      // timeUpTick uses the SystemClock.uptimeMillis base, the same one postAtTime expects.
      // Example: tick 5000 at uptime 3000 posts 2000 ms ahead, while tick 2000 at uptime 3000 runs
      // on the UI thread now. expiring is set in both branches, so a sync follower gets no grace
      // delay.
      this.expireUptime = timeUpTick;
      long msLeftToExpire = timeUpTick - SystemClock.uptimeMillis();

      Timber.tag(this.logTag).d("expireAt: %s, expire after %s to make tick: %s", this.describe(), msLeftToExpire, timeUpTick);
      // Removing the pending run first leaves a single scheduled expiry.
      this.handler.removeCallbacks(this.durationRunnable);
      if (msLeftToExpire <= 0L) 
        {
          this.expiring = true;
          this.player.runOnUiThread(this.durationRunnable);
        }
      else 
        {
          this.expiring = true;
          this.handler.postAtTime(this.durationRunnable, timeUpTick);
        }
      }

      public final void setDuration(int durationSeconds) 
      {
      // Example: started 7.9 s ago with a new duration of 10 gives progress 7 through integer
      // division and 3 s left. Expiry is then posted 3000 ms out, landing about 0.9 s past the 10
      // s mark. A new duration of 7 or less expires now on the UI thread.
      long progress = SystemClock.uptimeMillis() - this.startUptime;
      int progressSecs = (int)(progress / 1000L);
      Timber.tag(this.logTag).d("setDuration: %s. duration: %s, progress: %s", this.describe(), durationSeconds, progressSecs);
      int secondsLeft = durationSeconds - progressSecs;
      this.handler.removeCallbacks(this.durationRunnable);
      this.durationSeconds = durationSeconds;
      if (secondsLeft <= 0) 
        {
          this.expiring = true;
          this.player.runOnUiThread(this.durationRunnable);
        }
      else 
        {
          this.handler.postDelayed(this.durationRunnable, secondsLeft * 1000L);
        }
      }

      public final void positionOffScreen() 
      {
      Timber.tag(this.logTag).d("positionOffScreen: %s, region dimensions.", this.describe());
      applyPosition(this.region.getBounds());
      }

      public final void applyPosition(Region in)
      {
      Timber.tag(this.logTag).d("positionOffScreen: %s, in = %s", this.describe(), in.describe());

      int finalTop = in.top;
      int finalLeft = in.left;
      int finalWidth = in.width;
      int finalHeight = in.height;

      // With a transIn animation, the view moves one container length away along transInDirection:
      // N puts it below (top equals container height), S above, W to the right, and any other
      // value to the left. Without an animation it goes left by the container width, and the size
      // always stays that of in.
      if (this.params.isAnimationOption("transIn")) 
        {
          switch (this.params.getOptionOrDefault("transInDirection", "")) 
          {
            case "N" :
              finalTop = this.region.layout.containerSize.height;
              break;
            case "S" :
              finalTop = -1 * this.region.layout.containerSize.height;
              break;
            case "W" :
              finalLeft = this.region.layout.containerSize.width;
                break;
            default:
              finalLeft = -1 * this.region.layout.containerSize.width;
              break;
          }
        }
      else 
        {
          finalLeft = -1 * this.region.layout.containerSize.width;
        }

      // getView must return a view here; region and its layout must also be set.
      getView().setLayoutParams(new AbsoluteLayout.LayoutParams(finalWidth, finalHeight, finalLeft, finalTop));
      Timber.tag(this.logTag).d("positionOffScreen: %s, out = %s", this.describe(), finalWidth + "x" + finalHeight + "(" + finalTop + "," + finalLeft + ")");
      }

      public void preDestroy()
      {
        // Afterwards children is null, so advanceChild on this widget returns without work, and
        // children are torn down recursively before the list is dropped.
        Timber.tag(this.logTag).d("preDestroy: %s - %s", this.mediaId, this.mediaType);

        setReady(false);
          
        if (this.params != null)
        {
          this.params.options.clear();
          this.params.options = null;
        }

        if (this.children != null)
        {
          for (AudioMedia child : this.children)
          {
            child.preDestroy();
          }
          this.children.clear();
          this.children = null;
        }

        this.params = null;
        this.region = null;
        this.player = null;
        this.sceneView = null;
        this.handler = null;
    }

    /**
     * Stops the current child and moves the index on by one, starting the next child only if it
     * exists. After the last child, the index equals the list size.
     */
    public static void advanceChild(MediaWidget mediaWidget)
    {
        if (mediaWidget.children != null && mediaWidget.children.size() != 0) {
            int nextIndex;
            mediaWidget.children.get(mediaWidget.currentChildIndex).stop();
            nextIndex = mediaWidget.currentChildIndex + 1 ;
            mediaWidget.currentChildIndex = nextIndex;
            if (nextIndex < mediaWidget.children.size()) {
                mediaWidget.children.get(mediaWidget.currentChildIndex).start(0);
            }
        }
    }

            
	  @SneakyThrows
	  public static MediaWidget create(String viewType, String type)
    {
      if (type.equals("image")) {
              return new ImageElement();
      }

      if (type.equals("video")) {
          return (Configuration.useExoPlayer() ? new LocalMedia(0) : new VideoWidget(1));
      }

      if (type.equals("localvideo")) {
          return (Configuration.useExoPlayer() ? new UriMedia() : new VideoWidget(0));
      }

      if (type.equals("hls")) {
          return new LocalMedia(1);
      }

      if (type.equals("text")) {
          return new HtmlWidget(1);
      }

      if (type.equals("webpage")) {
          return new TaggedWebPage();
      }

      if (type.equals("flash")) {
          return new HtmlWidget(0);
      }

      if (type.equals("ticker")) {
          return new TransparentWidget();
      }

      if (type.equals("embedded")) {
          return new HtmlMedia();
      }

      if (type.equals("datasetview")) {
          return new CachedWebPage();
      }

      if (type.equals("shellcommand")) {
          return new ShellCommandMedia();
      }

      if (type.equals("audio")) {
          return new AudioMedia();
      }

      if (type.equals("htmlpackage")) {
          return new PackagedHtmlMedia();
      }

      if (type.equals("videoin") && PlatformFactory.isTpvDevice()) {
          return new ExternalSourceMedia();
      }

      if (type.equals("videoin") && PlatformFactory.isTelevision) {
          return new TvMedia();
      }

      if (type.equals("spacer")) {
          return new NullMedia();
      }

      if (type.equals("ssp")) {
          return new AdMedia();
      }

      if (viewType.equals("html")) {
          return new TransparentWidget(type.equals("global"));
      }

      throw new Exception("Unknown Type");
    }
	  
	  /**
	   * Callers pass the region bounds' top and left as top and left.
	   */
	  public final void configure(LayoutRegion region, String mediaId, String mediaType, int width, int height, int top, int left, int durationSeconds, boolean reportStats, MediaOptions options) {
        // Values are copied without checks. region supplies ownerName and regionId, which describe
        // and getViewTag use.
        this.ownerName = region.describe();
        regionId = region.layoutInstanceId;
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.region = region;
        this.width = width;
        this.height = height;
        this.topOffset = top;
        this.leftOffset = left;
        this.durationSeconds = durationSeconds;
        this.reportStats = reportStats;
        this.params = options;
    }

    public static MediaWidget createAxeWidget(Player player, SceneView sceneView, LayoutRegion region, AdspaceItem axeItem) {
        MediaWidget widget = create("native", axeItem.type);
        widget.player = player;
        widget.sceneView = sceneView;
        // One stat tag built from the item's id and creativeId goes on the end stats. The
        // impressions become start tags, and the error URLs feed sendErrorTrackers.
        String statTag = "id: " + axeItem.id + ",adId:null,creativeId:" + axeItem.creativeId;
        widget.statTags.add(statTag);
        widget.startTags.addAll(axeItem.impressions);
        widget.errorTrackingUrls.addAll(axeItem.errorUrls);
        Region bounds = region.getBounds();
        MediaOptions options = new MediaOptions();
        options.setOption("uri", axeItem.getUri());
        // The mediaId is fixed to "axe" and reportStats is false. The duration comes from the ad's
        // duration.
        widget.configure(region, "axe", axeItem.type, bounds.width, bounds.height, bounds.top, bounds.left, AdspaceItem.parseDuration(axeItem.duration), false, options);

        return widget;
    }

    public static MediaWidget createSpacer(Player player, SceneView sceneView, LayoutRegion region, String mediaId) {
        MediaWidget spacer = create("native", "spacer");
        spacer.player = player;
        spacer.sceneView = sceneView;
        Region bounds = region.getBounds();
        MediaOptions options = new MediaOptions();
        // A spacer gets a fixed 2-second duration, empty options and stats off.
        spacer.configure(region, mediaId, "spacer", bounds.width, bounds.height, bounds.top, bounds.left, 2, false, options);
        return spacer;
    }
}
