package app.core;

import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import adspace.AdspaceItem;
import app.dataconnector.Action;
import app.errors.LayoutException;
import app.errors.RegionStartException;
import timber.log.Timber;
import app.media.SortComparator;
import app.log.LogEntry;
import app.schedule.ScheduleEntry;
import app.schedule.SessionState;
import app.settings.Configuration;
import app.settings.LicenceState;
import app.settings.SettingEvent;
import app.sorting.ActionComparator;
import app.tasks.DelayedRunnable;
import util.Assert;
import xfa.media.HtmlWidget;
import xfa.media.IcNotifyCallback;
import xfa.media.ImageElement;
import xfa.media.MediaOptions;
import xfa.media.MediaWidget;
import xfa.media.ShellCommandMedia;
import xfa.media.WebViewMedia;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;

public final class Layout 
{
	/**
	 * This lock guards stopping and destroyed, and notifyRegionExpired runs entirely under it.
	 */
	public final Object lock = new Object();
	
	public boolean destroyed = false;
	public final SceneView scene;
	public Player player;
	public Region containerSize;
	public boolean ready = false;
	public boolean stopping = false;
	
	public int width = 0;
	public int height = 0;
	public int offsetTop = 0;
	public int offsetLeft = 0;
	public int zIndex = 0;
	public double scale = 1;
	
	/* Random instance identifier for this layout */
	public final int instanceId;
	public final int layoutId;
	
	public ArrayList<LayoutRegion> regions;
	
	public boolean statEnabled;
	
	public String bgColor;
	public String background;
	public long fileLastModified = 0;
	
	public boolean expiredEventRaised = false;
	public boolean exited = false;
	public String fileName;
	public final LayoutSchedule layoutInfo;
		
	// Actions and action triggers in this layout
	public final ArrayList<Action> actions = new ArrayList<>();
	public LocalDateTime startTime;
	
	/** The drawer region*/
	public LayoutRegion drawer;
	
	public Layout(Player player, Region containerSize, LayoutSchedule schedule, SceneView scene) {
		// The instance id is in the range 20 to 10019 and appears in describe(). It separates two
		// instances of the same layoutId in logs but is not guaranteed unique.
		this.instanceId = new Random().nextInt(10000) + 20;
		this.player = player;
		this.containerSize = containerSize;
		this.regions = new ArrayList<>();
		this.statEnabled = true;
		this.layoutId = schedule.layoutId;
		this.fileName = schedule.fileName;
		this.layoutInfo = schedule;
		this.scene = scene;
	}

	public final void bringRegionsToFront()
	{
		if(this.regions != null)
		{
			for(LayoutRegion r : regions)
			{
				if(r.started)
				{
					Timber.tag("XFA:Region").d("bringToFront: %s", r.describe());
					
					try {
						if(r.getCurrentMedia().hasContent())
							r.getCurrentMedia().getView().bringToFront();
						
						if(r.outgoingMedia != null && r.outgoingMedia.hasContent())
						{
							r.outgoingMedia.getView().bringToFront();
						}
					} catch(Exception e) {
						Timber.tag("XFA:Region").i("bringToFront: %s, e: ", r.describe(), e.getMessage());
					}
				}
			}
		}
	}
	
	public final void sendErrorTrackers() {
		if(this.regions !=null) {
			for(LayoutRegion r : regions) {
				if((r.media != null)) {
					for(MediaWidget mi : r.media) {
						mi.sendErrorTrackers();
					}
				}
			}
		}
	}
	
	/**
	 * Can this layout run
	 * @return
	 */
	public final Boolean canRun()
	{
		// ready is set only after constructFromFile succeeds, so a layout that failed to build
		// never runs.
		if(!this.ready)
			return false;
		
		boolean canRun = true;
			
		// Test each region to see if it has media
		for(LayoutRegion r : this.regions)
		{
			Boolean regionRun = true;
			
			if(r.media.isEmpty())
			{
				String errorMessage = "Layout " + r.layout.layoutId + " cannot run as it has a region without any media assigned";
				ErrorReporter.report(new LogEntry(r.player.getApplicationContext(), 2, "XFA:Region", errorMessage), true);
				
				regionRun = false;
			}
			else
			{
				for(MediaWidget mi : r.media)
				{
					if(!mi.isSourceAvailable())
					{
						Timber.tag("XFA:Region").i("canRun: %s, %s in region %s failed its \"Can Run\" test. It is a %s",
                            r.describe(), mi.mediaId, r.regionId, mi.mediaType);
						regionRun = false;
					}
				}
			}
			
			if(!regionRun)
				canRun = false;
		}
		
		return canRun;
	}
	
	/**
	 * CHange a region to a particular sequence in the playlist
	 * @param sequence
	 * @param tick
	 * @param videoPauseTick
	 */
	public final void changeRegionToSequence(int sequence, long tick, long videoPauseTick, String regionSyncKey) {
		// Both ticks arrive relative to Xibo.lastTimestamp and are made absolute before being
		// compared with SystemClock.uptimeMillis(). For example, lastTimestamp 50000 and tick 2000
		// give 52000; at uptime 51500 the delay is 500, and a negative delay means the target time
		// has already passed.
		tick = tick +  Xibo.lastTimestamp;
		videoPauseTick = videoPauseTick + Xibo.lastTimestamp;

		long delay = tick - SystemClock.uptimeMillis();
		Timber.tag("XFA:Layout").d("changeRegionToSequence: regionSyncKey: %s, sequence: %s, tick: %s, videoPauseTick: %s, delay: %s", regionSyncKey, sequence, tick, videoPauseTick, delay);
		for (LayoutRegion region : this.regions) {
			// Only the first region whose syncKey option matches is changed. Its media are all
			// marked as sync followers before the sequence change.
			if (region.options.getOptionOrDefault("syncKey", region.regionId).equals(regionSyncKey)) {
				Timber.tag("XFA:Region").d("setExpiryDelay: %s, delay: %s", region.describe(), true);
				for (MediaWidget mediaItem : region.media) {
					mediaItem.syncFollower = true;
				}

				region.changeToSequence(sequence, tick, videoPauseTick);
				break;
			}
		}
	}
	
	/**
	 * Build this layout, either as a single ad region or by parsing its XLF file
	 */
	public final void constructFromFile() throws Exception {
		try {
            // The ad space path builds one region that fills the container and reads no XLF file.
            // Stats are disabled for it.
            if (this.layoutInfo.isAdspaceExchange) {
                // Build a single full size region showing an ad item
                LayoutRegion region;

                this.width = this.containerSize.width;
                this.height = this.containerSize.height;
                this.bgColor = "#000000";
                this.statEnabled = false;

                AdspaceItem adItem = player.displayManager.getAdspaceManager().getAd(null, width, height, false);

                region = new LayoutRegion(player, this.scene);
                region.setRegion(this, "axe", width, height, this.offsetTop, this.offsetLeft, 0);
                region.addMedia(MediaWidget.createAxeWidget(player, this.scene, region, adItem));
                this.regions.add(region);
                this.ready = true;
            } else {
                // Get Xlf file to parse
                File xlf = FileManager.getStoredFile(player, fileName);
                this.fileLastModified = xlf.lastModified();

                FileManager fileManager = FileManager.getInstance(player);
                FileInputStream infile = fileManager.openStoredFile(player, fileName);

                // Create the DocumentBuilder and parse the file
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // If the platform parser rejects these features, parsing continues with the
                // parser's defaults.
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // The platform parser does not support these features
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom;
                try {
                    dom = db.parse(new InputSource(infile));
                } finally {
                    infile.close();
                }
                // Get the document's root XML node
                Element root = dom.getDocumentElement();

                // Start to parse the XLF, starting with the layout node
                this.width = Integer.parseInt(root.getAttribute("width"));
                this.height = Integer.parseInt(root.getAttribute("height"));
                this.bgColor = root.getAttribute("bgcolor");
                this.background = root.getAttribute("background");

                // A missing or invalid zindex becomes -1. This value is passed to the background
                // region.
                try {
                    zIndex = Integer.parseInt(root.getAttribute("zindex"));
                } catch (Exception e) {
                    zIndex = -1;
                }

                // Logging
                Timber.tag("XFA:Layout").d("constructFromFile: %s, size: %s", this.describe(), containerSize.describe());

                // computeScale must run after the XLF width and height are read and before any
                // region is built. It replaces width and height with the scaled size and sets the
                // centring offsets, and both the background region and every region below use
                // those values.
                computeScale();

                if (root.hasAttribute("enableStat") && root.getAttribute("enableStat").equals("0"))
                    this.statEnabled = false;

                // An empty bgcolor falls back to opaque black.
                if (this.bgColor.equals(""))
                    this.bgColor = "#000000";

                // For 0.xlf, stats are always off, and a non-empty configured replacement
                // overrides the XLF background.
                if (this.fileName.equals("0.xlf")) {
                    this.statEnabled = false;

                    // Use the configured replacement background when set
                    if (!Configuration.splashScreenReplacement.equals(""))
                        this.background = Configuration.splashScreenReplacement;
                }

                // add background region
                if (!this.background.equals(""))
                    addBackgroundRegion(zIndex);

                // Handle actions on the root layout element
                try {
                    // Unparsable layout actions are logged and skipped, and construction
                    // continues.
                    actions.addAll(Action.parseNodeList(Assert.getActionNodes(root)));
                } catch (Exception e) {
                    Timber.tag("XFA:Layout").i("constructFromFile: unable to parse layout actions, e = %s", e.getMessage());
                }

                // Handle the drawer
                try {
                    // Only the first drawer element is used. The drawer is not added to regions,
                    // so the loops over regions never start, stop, sort or size it. Only its
                    // actions join the layout's action list.
                    NodeList drawers = dom.getElementsByTagName("drawer");

                    if (drawers.getLength() > 0) {
                        Node drawerNode = drawers.item(0);

                        if (drawerNode instanceof Element) {
                            Element drawerElement = (Element) drawerNode;

                            this.drawer = new LayoutRegion(player, this.scene);
                            drawer.actionsEnabled = true;

                            String id = drawerElement.getAttribute("id");
                            NodeList media = drawerElement.getElementsByTagName("media");
                            NodeList options = drawerElement.getElementsByTagName("options");

                            // Set off our region properties
                            drawer.setRegionData(this, id, 0, 0, 0, 0, 0, media, options, 0, 0, drawerElement.getAttribute("id"));

                            // Also add its actions to the action list
                            actions.addAll(drawer.actions);
                        }
                    }
                } catch (Exception e) {
                    Timber.tag("XFA:Layout").i("constructFromFile: unable to parse drawer, e = %s", e.getMessage());
                }

                // Find all our regions
                LayoutRegion region;

                NodeList regionNodes = dom.getElementsByTagName("region");

                // A layout with no region elements fails through the generic catch below, which
                // also clears ready.
                if (regionNodes.getLength() == 0)
                    throw new Exception("Unable to create Layout without any Regions");

                int maxZIndex = 0;

                for (int i = 0; i < regionNodes.getLength(); i++) {
                    // Protect against too many regions
                    if (Configuration.hasMaxRegions() && (i + 1) > Configuration.maxRegionCount) {
                        Timber.tag("XFA:Layout").e(
                                "Layout %s has more Regions [%s] than the maximum allowed by this Player [%s].",
                                layoutId, (i + 1), Configuration.maxRegionCount
                        );
                        break;
                    }

                    // Get the region node
                    Node node = regionNodes.item(i);

                    if (node instanceof Element) {
                        Element e = (Element) node;
                        // Region geometry is scaled and floored. For example, width 1920 at scale
                        // 0.5 gives 960. The backup sizes below keep the unscaled, floored XLF
                        // values.
                        int width = (int) Math.floor(Double.parseDouble(e.getAttribute("width")) * scale);
                        int height = (int) Math.floor(Double.parseDouble(e.getAttribute("height")) * scale);
                        int top = (int) Math.floor(Double.parseDouble(e.getAttribute("top")) * scale);
                        int left = (int) Math.floor(Double.parseDouble(e.getAttribute("left")) * scale);
                        int originalWidth = (int) (Math.floor(Double.parseDouble(e.getAttribute("width"))));
                        int originalHeight = (int) (Math.floor(Double.parseDouble(e.getAttribute("height"))));

                        // Fall back to a minimum size when the scaled size is zero
                        if (width == 0) {
                            width = 10;
                            originalWidth = 10;
                        }

                        if (height == 0) {
                            height = 10;
                            originalHeight = 10;
                        }

                        // A region without a parsable zindex is placed one above the highest
                        // z-index seen so far. For example, regions with zindex 3 then none get 3
                        // and 4, and a first region without one gets 1.
                        int regionZIndex;
                        try {
                            regionZIndex = Integer.parseInt(e.getAttribute("zindex"));
                        } catch (Exception ex) {
                            regionZIndex = maxZIndex + 1;
                        }

                        maxZIndex = Math.max(regionZIndex, maxZIndex);

                        region = new LayoutRegion(this.player, this.scene);
                        String id = e.getAttribute("id");
                        // The layout offsets are added after scaling, so region and action
                        // coordinates are in container space. The region actions parsed below rely
                        // on these offset values.
                        top += this.offsetTop;
                        left += this.offsetLeft;
                        NodeList media = e.getElementsByTagName("media");
                        NodeList options = e.getElementsByTagName("options");

                        String syncKey = e.getAttribute("syncKey");
                        region.setRegionData(this, id, width, height, top, left, regionZIndex, media, options, originalWidth, originalHeight, syncKey);

                        // Handle actions on the region (this ensures the correct offsets are used for interactive actions)
                        try {
                            actions.addAll(Action.parseNodeListWithRegion(Assert.getActionNodes(e), top, left, width, height, false));
                            actions.addAll(region.actions);
                        } catch (Exception ex) {
                            Timber.tag("XFA:Layout").i("constructFromFile: unable to parse actions from region, e: %s", ex.getMessage());
                        }

                        this.regions.add(region);
                    }
                }

                // The notice is given a z-index above every XLF region.
                if (this.fileName.equals("0.xlf") && LicenceState.getLicenceMode(player) == 3) {
                    addUnlicensedNotice(maxZIndex + 1);
                }

                // Sorting happens after the background, drawer actions, regions and notice have
                // all been added, so the view indices assigned below follow the sorted order.
                Collections.sort(actions, new ActionComparator(11));
                Collections.sort(this.regions, new SortComparator(9));

                // Each region gets a view index from 0 to n - 1 in sorted order, and this index is
                // set before preLoad runs.
                int viewIndex = 0;

                for (LayoutRegion reg : regions) {
                    // View index
                    reg.viewIndex = viewIndex;
                    viewIndex++;

                    reg.preLoad();
                }

                this.ready = true;
            }
        } catch (LayoutException | exceptions.AdspaceUnavailableException e) {
            this.ready = false;

            throw e;
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(player.getApplicationContext(), "XFA:Layout", "Construct Layout " + this.describe() + ". E = " + e.getMessage()), true);
            FileManager.getInstance(player).removeChecksum(fileName);
            this.ready = false;

            throw new Exception("Unable to create layout");
        }
    }

    /**
     * Destroy the entire layout
     */
	public final void destroy() {
		Timber.tag("XFA:Layout").i("destroy: %s", this.describe());
		// Without a player, the flags are set directly on this thread. Otherwise destruction is
		// posted to the UI thread.
		if (player == null) {
			Timber.tag("XFA:Layout").d("destroy: %s, player null.", this.describe());
			synchronized (lock) {
				stopping = false;
			}

			synchronized (lock) {
				destroyed = true;
			}
		} else {
			player.runOnUiThread(new DelayedRunnable(this, 14));
		}
	}
	
	/**
	 * Execute a shell command
	 * @param widgetId
	 */
	public final void executeWidget(int widgetId) 
	{
		MediaWidget widgetToExecute = drawer.getMediaById( widgetId );

		if (widgetToExecute != null && widgetToExecute.mediaType.equals("shellcommand")) {
			((ShellCommandMedia) widgetToExecute).executeCommand();
		} else {
			Timber.tag("XFA:Layout").i("executeWidget: not a shell command, widgetId: ", widgetId);
		}
	}

	/**
	 * Returns the Layout Rectangle
	 * @return
	 */
	public final Region getRect() {
		return new Region(this.offsetTop, this.offsetLeft, this.width, this.height);
	}

	/**
	 * The layout runs while any region is started. After destroy it always reports false.
	 */
	public final boolean isRunning() {
		synchronized (lock) {
			if (destroyed) {
				return false;
			}
			boolean running = false;

			if (this.regions != null) {
				for (LayoutRegion region : regions) {
					if (region.started) {
						running = true;
					}
				}
			}

			return running;
		}
	}
	
	/**
	 * Is the media with the provided id currently showing in any region?
	 * @param mediaId
	 * @return
	 */
	public final boolean isWidgetShowing(String mediaId) {
		boolean contained = false;
		
		for (LayoutRegion r : this.regions) {
			if (r.getCurrentMedia().mediaId.equals(mediaId))
				contained = true;
		}
		
		return contained;
	}
	
	/**
	 * Is the media with the provided id showing in a region containing the XY coord specified
	 * @param mediaId
	 * @return
	 */
	public final boolean isWidgetShowingAt(String mediaId, float x, float y) {
		boolean contained = false;
		
		for (LayoutRegion r : this.regions) {
			if (r.getBounds().containsPoint(x, y) && r.getCurrentMedia().mediaId.equals(mediaId))
				contained = true;
		}
		
		return contained;
	}

	public final String describe() {
		return "instanceId: " + instanceId + ", layoutId: " + layoutId;
	}

	/**
	 * Has this layout already been torn down after its regions exited?
	 */
	public final boolean hasExited() {
		return exited;
	}

	/**
	 * Called as each region exits: once none is started any more, the layout is destroyed, once.
	 */
	public final void exit() {
		for (LayoutRegion region : regions) {
			if (region.started)
				return;
		}

		Timber.tag("XFA:Layout").d("exit: %s, all regions exited.", describe());
		exited = true;
		destroy();
	}
	
	/**
	 * Notify this layout that a region has expired
	 * @param regionId
	 * @return
	 */
	public final Boolean notifyRegionExpired(String regionId) {
		synchronized (lock) {
			// Deal with this layout expired event
			// Get an object indicating if all our regions are expired
			boolean isAllRegionsExpired = true;
			boolean isAllRegionsNearlyExpired = true;

			// The region sending the notification is skipped, so it is treated as expired and
			// nearly expired by both checks.
			for (LayoutRegion region : regions) {
				// We ignore this 'expired' event if the notification is for our current region
				if (region.regionId.equalsIgnoreCase(regionId))
					continue;

				if (!region.expired) {
					isAllRegionsExpired = false;
				}

				// A region showing its last widget, or a navigated widget, may be approaching the end.
				// We want to determine if it will be finished transitioning out in 1500ms
				boolean isOnLastWidget = (region.navigatedMedia != null) || (region.sequence >= region.media.size() - 1);

				if (isOnLastWidget) {
					long regionEndIn = region.getCurrentMedia().endUptime - SystemClock.uptimeMillis();

					// A region is nearly expired when under 1500 ms remain on its current widget.
					// For example, endUptime 10000 at uptime 9000 leaves 1000, which counts. Any
					// region not on its last widget clears isAllRegionsNearlyExpired.
					boolean isRegionNearlyExpired = (regionEndIn - 1500) < 0;
					Timber.tag("XFA:Region").d("isNearlyExpired: %s, result: %s, remaining: %s", region.describe(), isRegionNearlyExpired, regionEndIn);

					if (isRegionNearlyExpired)
						continue;
				}

				isAllRegionsNearlyExpired = false;
			}

			Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, regionId: %s, isAllRegionsExpired: %s, isAllRegionsNearlyExpired: %s, isOverlay: %s",
					describe(), regionId, isAllRegionsExpired, isAllRegionsNearlyExpired, layoutInfo.isOverlay);

			boolean raiseExpiryEvent = true;

			// A tag other than "0" marks a layout opened by an action. Its expiry and widget hold
			// both depend on the display manager reporting the action as fulfilled.
			if (!this.layoutInfo.tag.equals("0")) {
				// This layout comes from an action: only raise the expiry event once it is fulfilled
				raiseExpiryEvent = player.displayManager.isActionFulfilled(this.layoutInfo);

				Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, this is an action: %s. Is fulfilled %s.", describe(), this.layoutInfo.tag, raiseExpiryEvent);
			}

			// isRunning and the nested block both take the same lock already held here, which
			// works because Java monitors are reentrant.
			if (raiseExpiryEvent && isAllRegionsExpired && isRunning()) {
				// We want to raise the expire event now. But make sure we only do so if we aren't stopping
				boolean isStopping;

				synchronized (lock) {
					isStopping = stopping;
				}

				if (!isStopping) {
					// Ensure the layout expired event is only raised once
					if (!expiredEventRaised) {
						expiredEventRaised = true;
						Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, raising layout expired event.", describe());
						EventBus.getDefault().post(new ScheduleEntry(layoutId, this.layoutInfo, describe()));
					} else {
						Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, layout expired event already raised previously.", describe());
					}
				} else {
					Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, layout still active.", describe());
				}
			} else {
				Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, layout still active.", describe());
			}

			// Only a full screen layout holds the widget, once all regions are expired or nearly expired
			// and any action is fulfilled. An overlay never holds the widget.
			boolean isHoldWidget = false;

			// The return value tells the caller whether the expiring region should keep showing
			// its widget.
			if (!this.layoutInfo.isOverlay) {
				if ((isAllRegionsExpired || isAllRegionsNearlyExpired) && raiseExpiryEvent) {
					isHoldWidget = true;
				}
			}

			Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, isHoldWidget: %s", describe(), isHoldWidget);

			return isHoldWidget;
		}
	}
	
	/**
	 * Notify any web widget in this layout about new data. 
	 * 
	 * @param message
	 */
	public final void notifyWidgets(String message) {
		Timber.tag("XFA:Layout").d("notifyWidgets: %s", message);

		for (LayoutRegion region : regions) {
			MediaWidget currentMedia = region.getCurrentMedia();
            if(currentMedia.webViewReady){
				WebViewMedia webViewMedia = (WebViewMedia) currentMedia;
				Timber.tag("XFA:WebView").d("xiboIcNotify: %s", message);
				WebView webView = webViewMedia.webView;
				if (webView != null) {
					webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.notifyData(" + message + ");}",
							new IcNotifyCallback(webViewMedia));
				}
			}
		}
	}
	
	/**
	 * Request to show a particular widget
	 * @param regionId
	 * @param widgetId
	 */
	public final void showWidget(int regionId, int widgetId) {
		MediaWidget widget = drawer.getMediaById(widgetId);

		if(widget !=null) {
			for(LayoutRegion region : regions) {
				// Region ids are strings, so the numeric id is compared as text. Only the first
				// matching region is handled.
				if(region.regionId.equals("" + regionId)) {
					boolean started = true;
					
					try {
						Timber.tag("XFA:Region").d("showWidget: %s. widgetId: %s", region.describe(), widget.mediaId);

						MediaWidget currentWidget = region.getCurrentMedia();

						// Asking for the widget that is already current does nothing, and its
						// action locations are left as they were.
						if(!currentWidget.mediaId.equals(widget.mediaId)) {
							// Set up the widget object
							widget.region = region;
							Region regionBounds = region.getBounds();
							widget.width = regionBounds.width;
							widget.height = regionBounds.height;
							widget.topOffset = regionBounds.top;
							widget.leftOffset = regionBounds.left;
							
							// Start the new item
	        				region.startMedia(widget);
	        		
	        				// Store that this has been navigated to
	        				region.navigatedMedia = widget;
	        			
	        				// Ensure that the current widget is stopped
	        				if(!currentWidget.isPositioned()) {
	        					Timber.tag("XFA:Region").d("showWidget: %s. stopping widgetId: %s", region.describe(), currentWidget.mediaId);					
	        					currentWidget.stop();
	        				}
	        				else
	        					Timber.tag("XFA:Region").i("showWidget: %s. existing widget already stopping: %s", region.describe(), currentWidget.mediaId);
	        			
	        				region.preLoadNext(region.sequence, 0, false);
	        				new Handler().postDelayed(new DelayedRunnable(1), 200);
						}
						else {
							Timber.tag("XFA:Region").d("showWidget: %s. widget already showing, ignoring.", region.describe(), widget.mediaId);
							started = false;
						}
					} catch (Exception e) {
						Timber.tag("XFA:Region").e("showWidget: failed to show widgetId %s, e = %s", widget.mediaId, e.getMessage());
						started = false;
					}
					
					// If we started a widget, make sure the action triggers have their locations updated
					if(started) {
						for(Action action : actions) {
							// Is this action a widget action and does it relate to the widget we have just navigated to
							if(action.enabled && action.source.equals("widget") && action.sourceId == widgetId)
								action.region = region.getBounds();
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Change the duration for the widget in the region
	 * @param regionId
	 * @param duration
	 */
	public final void extendWidget(int regionId, int duration) {
		for (LayoutRegion region : regions) {
			if(region.regionId.equals("" + regionId)) {
				MediaWidget widget = region.getCurrentMedia();
				// The change is added to the current duration, so a negative value shortens it.
				widget.setDuration(widget.durationSeconds + duration);
			}
		}
	}
	
	/**
	 * Replay the region
	 * @param regionId
	 */
	public final void nextSequence(int regionId) {
		for (LayoutRegion region : regions) {
			if(region.regionId.equals("" + regionId)) {
				new Handler().post(region.regionNextTask);
			}
		}
	}
	
	/**
	 * Move to the previous sequence
	 * @param regionId
	 */
	public final void previousSequence(int regionId) {
		for (LayoutRegion region : regions) {
			if(region.regionId.equals("" + regionId)) {
				// A region with at most one media replays through its regionNext task. Otherwise the
				// sequence wraps, so going back from 0 with 3 media lands on 2.
				if(region.mediaCount <= 1)
					new Handler().post(region.regionNextTask);
				else {
					// Send to previous
					int toSequence = region.sequence - 1;
					if(toSequence < 0)
						toSequence = region.media.size() - 1;
					
					region.changeToSequence(toSequence, 0, 0);
				}
			}
		}
	}


	/**
	 * Resize the layout
	 * @param containerSize
	 */
	public final void resize(Region containerSize) {
		this.containerSize = containerSize;
		int oldTop = this.offsetTop;
		int oldLeft = this.offsetLeft;

		// The scale and offsets are recomputed for the new container before the regions are
		// updated. The scale is then relative to the size the layout had before.
		computeScale();

		for (LayoutRegion region : regions) {
			// each region keeps its place in the layout
			int regWidth = (int) (region.width * scale);
			int regHeight = (int) (region.height * scale);
			int regTop = (int) ((region.top - oldTop) * scale) + this.offsetTop;
			int regLeft = (int) ((region.left - oldLeft) * scale) + this.offsetLeft;

			region.width = regWidth;
			region.height = regHeight;
			region.top = regTop;
			region.left = regLeft;
			
			try {
				for (MediaWidget mediaItem : region.media) {
					mediaItem.width = regWidth;
					mediaItem.height = regHeight;
					mediaItem.topOffset = regTop;
					mediaItem.leftOffset = regLeft;
				}
				
				if (region.started && region.getCurrentMedia().hasContent()) {
					MediaWidget mediaItem = region.getCurrentMedia();
					AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(mediaItem.width, mediaItem.height, mediaItem.leftOffset, mediaItem.topOffset);
					mediaItem.getView().setLayoutParams(lp);
					region.scene.rootView.requestLayout();
				}
			} catch (Exception e) {
				LogEntry log = new LogEntry(region.player.getApplicationContext(), 2, "XFA:Region", "resize: " + e.getMessage());
				ErrorReporter.report(log, true);
			}
		}
	}

	/**
	 * Add background region to the regions list
	 * @param zIndex
	 */
	public final void addBackgroundRegion(int zIndex) {

		LayoutRegion region = new LayoutRegion(player, scene);
		region.setRegion(this, "background", width, height, offsetTop, offsetLeft, zIndex);

		MediaOptions mediaOptions = new MediaOptions();
		mediaOptions.setOption("uri", background);
		mediaOptions.setOption("scaleType", "stretch");

		final MediaWidget backgroundMediaElement = new ImageElement();
		backgroundMediaElement.player = player;
		backgroundMediaElement.sceneView = scene;
		backgroundMediaElement.configure(region, "background", "image", width, height, offsetTop, offsetLeft, 1, false, mediaOptions);
		region.addMedia(backgroundMediaElement);
		regions.add(region);
	}
	
	@Override
	public final String toString() {
		return "Layout: " + this.layoutId;
	}
	
	/**
	 * Compute Scale based on the Xlf size and the container size
	 */
	public final void computeScale()
	{
		// The smaller of the two ratios keeps the aspect ratio and fits the layout inside the
		// container. For example, a 1080x1920 layout in a 1920x1080 container gives min(1.777,
		// 0.5625) = 0.5625, a scaled size of 607x1080 and a left offset of (1920 - 607) / 2 = 656.
		this.scale = Math.min((double)this.containerSize.width / this.width, (double)this.containerSize.height / this.height);
		
		// A container dimension of 0 gives a scale of 0, which would collapse every region, so 1
		// is used instead.
		if (this.scale == 0) {
			this.scale = 1;
		}
		
		this.width *= this.scale;
		this.height *= this.scale;
		
		// Centre the scaled layout: offset by half of the free space on each axis.
		
		int diffWidth = 0; 
		int diffHeight = 0;
		
		try {
			// Integer division floors odd differences. For example, 1313 gives 656.
			diffWidth = Math.abs(this.containerSize.width - this.width);
			diffHeight = Math.abs(this.containerSize.height - this.height);
			
			if(diffWidth != 0)
				diffWidth = diffWidth / 2;
			if(diffHeight != 0)
				diffHeight = diffHeight / 2;
		}
		catch(Exception ex) {
			diffWidth = 0;
			diffHeight = 0;
		}
		
		// The container's own top and left are added, so offsets are absolute within the root
		// view.
		this.offsetTop = diffHeight + this.containerSize.top; 
		this.offsetLeft = diffWidth + this.containerSize.left;	
	}

	/**
	 * Add unlicenced notice
	 * @param zIndex
	 */
	public final void addUnlicensedNotice(int zIndex) {
		LayoutRegion region = new LayoutRegion(player, scene);
		// Deal with this as its own region
		region.setRegion(this, "notice", width, 100, (height / 2) - 100, 0, zIndex);

		MediaOptions textOptions = new MediaOptions();

		textOptions.setOption("scaleFactor", this.scale + "");
		textOptions.setOption("originalWidth", this.width + "");
		textOptions.setOption("originalHeight", this.height + "");
		textOptions.setOption("text", "<div style='text-align: center; font-size: 50px; color: #FFF'>This Player is not licenced. Please contact your provider for instructions.</div>");

		final MediaWidget textMediaWidget = new HtmlWidget(1);
		textMediaWidget.player = player;
		textMediaWidget.sceneView = scene;
		textMediaWidget.configure(region, "notice", "text", width, 100, (height / 2) - 100, zIndex, 30, false, textOptions);
		region.addMedia(textMediaWidget);
		regions.add(region);
	}

	/**
	 * Start this Layout
	 * @throws RegionStartException
	 */
	public final void start() throws RegionStartException {
		Timber.tag("XFA:Layout").d("start: %s", this.describe());

		// The expiry flag is reset so that the expiry event can be raised again on every start.
		expiredEventRaised = false;

		startTime = new LocalDateTime();

		SessionState layoutStart = new SessionState("layout_start", this.statEnabled);
		layoutStart.title = "L" + describe();
		layoutStart.scheduleId = layoutInfo.scheduleId;
		layoutStart.layoutId = layoutId;
		layoutStart.status = layoutInfo.maxPlaysPerHour;
		EventBus.getDefault().post(layoutStart);

		synchronized (lock) {
			stopping = false;
		}

		Timber.tag("XFA:Layout").d("setBackgroundColour: %s", this.describe());

		// Overlay layouts leave the root background untouched.
		if (!this.layoutInfo.isOverlay && !this.bgColor.equals("")) {
			int color = Color.BLACK;

			// Set the layout background colour
			try {
				// A four character colour such as "#abc" becomes "#aabbcc", which has the seven
				// characters Color.parseColor accepts. If parsing fails, opaque black is still
				// applied.
				if (this.bgColor.length() == 4)
					this.bgColor = this.bgColor.replaceAll("([0-9a-fA-F])", "$1$1");

				// Parse the color string and return an int.
				color = Color.parseColor(this.bgColor);
			} catch (Exception e) {
				ErrorReporter.report(new LogEntry(player.getApplicationContext(), "start", e.getMessage()), true);
			}

			scene.rootView.setBackgroundColor(color);
		}
		
		// started is set before startNext, so isRunning and notifyRegionExpired see the region as
		// running. The next widget is preloaded only when there is more than one.
		for (LayoutRegion region : regions) {
			region.started = true;

			Timber.tag("XFA:Region").d("start: %s, view index is %s", region.describe(), region.viewIndex);
			// Start the region
			region.startNext(true);
			
			// preload the next widget
			if (region.media.size() > 1)
				region.preLoadNext(region.sequence + 1, 0, false);
		}

		// Only full screen layouts report themselves as the current layout.
		if (Configuration.sendLayoutStatus && !this.layoutInfo.isOverlay) {
			ErrorReporter.post(new SettingEvent(player.getApplicationContext(), "currentLayoutId", "" + layoutId));
		}
	}
	
	public final void stop(boolean displayManagerStopping) {
		boolean isStopping;

		synchronized (lock) {
			isStopping = stopping;
		}

		Timber.tag("XFA:Layout").i("stop: layoutId: %s, display manager stopping: %s, layout stopping: %s", describe(), displayManagerStopping, isStopping);
		
		// stop runs once. A second call while stopping, or any call after destroy, returns without
		// doing anything.
		synchronized (lock) {
			if (stopping) {
				Timber.tag("XFA:Layout").i("stop: Already stopping for %s", describe());
				return;
			}
		}

		synchronized (lock) {
			if (destroyed) {
				Timber.tag("XFA:Layout").i("stop: Already stopped and destroyed for %s", describe());
				return;
			}
		}

		synchronized (lock) {
			stopping = true;
		}

		// The duration is 0 when the layout was never started. layoutDurations keeps one duration per
		// layoutId, and each stop overwrites it.
		int duration = 0;

		// CLear start time
		if (startTime != null) {
			duration = Seconds.secondsBetween(startTime, new LocalDateTime()).getSeconds();
			startTime = null;

			SessionState layoutEnd = new SessionState("layout_end", this.statEnabled);
			layoutEnd.title = "L" + describe();
			layoutEnd.scheduleId = layoutInfo.scheduleId;
			layoutEnd.layoutId = layoutId;
			layoutEnd.status = layoutInfo.maxPlaysPerHour;
			EventBus.getDefault().post(layoutEnd);
		}

		FileManager.getInstance(player.getApplicationContext()).layoutDurations.put(layoutId, duration);

		if (this.regions == null) {
			Timber.tag("XFA:Layout").d("stop: %s. Regions null, this is odd.", describe());
			return;
		}

		// Stop each region in turn
		for (LayoutRegion region : regions) {
			// A failing region is exited directly, and the remaining regions are still stopped.
			try {
				region.stop(displayManagerStopping);
			} catch (Exception e) {
				// Catch all stops
				Timber.tag("XFA:Layout").i("stop: Exception stopping region: %s", e.getMessage());

				region.regionExit();
			}
		}
	}
}
