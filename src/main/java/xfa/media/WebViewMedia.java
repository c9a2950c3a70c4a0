/*
 * Shows web content in an Android WebView placed inside a region, with preloading, optional early
 * navigation and a local page cache. The usual order is markReady, then requestPreload, which
 * resets the flags and builds the view on the UI thread. start then shows that view, or builds it
 * when no preload ran. stop and preDestroy tear the view down. The flags started, preloaded,
 * initialised and navigated are shared between these methods and the web view callbacks to decide
 * which of them loads the url and which sends the visible notice.
 */
package xfa.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.FileManager;
import app.core.Region;
import app.dataconnector.CallbackAdapter;
import app.download.DownloadException;
import app.logging.ErrorEvent;
import timber.log.Timber;
import app.log.LogEntry;
import app.schedule.NameIdPair;
import app.settings.Configuration;
import app.settings.FileRetrievalTask;

import lombok.SneakyThrows;

import org.joda.time.LocalDateTime;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;
import log.FaultManager;

public class WebViewMedia extends MediaWidget {
    public WebView webView;

    /**
     * This is the name posted with value 0 on the event bus when a page load fails; when it is
     * null or empty, the view is destroyed instead.
     */
    public String pageLoadErrorTrigger = null;

    /**
     * Defaults to true, and subclasses may set it from options before setup. A transparent view
     * gets a clear background.
     */
    public boolean transparent = true;

    public boolean started = false;        // Has start been called (is this the current page)
    public boolean preloaded = false;      // Has preload been called
    public boolean initialised = false;    // Has initialise finished
    public boolean preNavigate = false;    // Should pre-navigation be attempted
    public boolean forceVisibleOffScreen = false;  // Force visible true pre-navigation
    public boolean navigated = false;      // Have we navigated yet
    public boolean cacheEnabled = true;    // By default we have cache enabled

    @Override
    public void start(int startPosition) {
        Timber.tag("XFA:WebView").i("start: %s, preNavigate: %s, initialiseStarted: %s, initialiseFinished: %s, navigated: %s", describe(), preNavigate, preloaded, initialised, navigated);

        // After a completed preload the view already exists and only needs showing. Otherwise
        // initialiseWebView calls startWebView itself, because started is set first.
        if (initialised) {
            startWebView();
        }

        started = true;

        // Without a preload the view is built here on the calling thread. Since started is already
        // true, that build loads the visible url and shows the page at once.
        if (!preloaded)
            initialiseWebView();

        super.start(0);
    }

    public final String buildUrl(boolean visible) {
        // Build our url with width
        String url = params.getOption("uri");

        url += (url.contains("?")) ? "&width=" + this.width : "?width=" + this.width;
        url += "&visible=" + ((visible) ? "1" : "0");

        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initialiseWebView() {
        Timber.tag("XFA:WebView").i("initialiseWebView: %s", describe());
        // Returns early when the media is not ready or the view is already built, so repeated
        // calls from requestPreload and start create only one WebView.
        if (!isReady()) {
            Timber.tag("XFA:WebView").w("initialiseWebView: %s, Media no longer initialised.", describe());
            return;
        }

        if (initialised) {
			Timber.tag("XFA:WebView").w("initialiseWebView: %s, already finished.", describe());
            return;
		}

        webView = new WebView(player);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // For the plugin state, an empty value or DEMAND gives on-demand, ON and OFF map directly
        // in any letter case, and any other value falls back to on-demand.
        settings.setPluginState((Strings.isNullOrEmpty(Configuration.webViewPluginState) || Configuration.webViewPluginState.equalsIgnoreCase("DEMAND")) ? WebSettings.PluginState.ON_DEMAND : ((Configuration.webViewPluginState.equalsIgnoreCase("ON") ? WebSettings.PluginState.ON : ((Configuration.webViewPluginState.equalsIgnoreCase("OFF") ? WebSettings.PluginState.OFF : WebSettings.PluginState.ON_DEMAND)))));
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (this.cacheEnabled)
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        else
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSavePassword(false);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setNeedInitialFocus(false);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadsImagesAutomatically(true);

        CookieManager cookieMan=CookieManager.getInstance();
        cookieMan.setAcceptCookie(true);
        cookieMan.setAcceptThirdPartyCookies(webView, true);

        settings.setMediaPlaybackRequiresUserGesture(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // A transparent view uses a software layer unless hardware mode is 1. An opaque view uses
        // one only when the mode is 0, so a mode of 2 keeps hardware layers for opaque views only.
        if (transparent) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            if (Configuration.hardwareAccelerateMode != 1)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            if (Configuration.hardwareAccelerateMode == 0)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Timber.tag("XFA:WebView").i("console: %s. %s @ %s: %s", describe(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
                // Returning true marks the console message as handled once it is logged.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Timber.tag("XFA:WebView").w("jsAlert: %s. %s from %s", describe(), message, url);
                // Alerts are cancelled at once, so a page never waits on a dialog.
                result.cancel();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Timber.tag("XFA:WebView").i("onPageFinished: %s, url: %s", describe(), url);
                // Only a started page sends the visible notice; a page that finishes loading off
                // screen waits for startWebView to send it.
                if (started)
                    notifyVisible();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
                Timber.tag("XFA:WebView").e("onReceivedError: %s, Code = %s, Description = %s", failingUrl, errorCode, description);

                // With a trigger set, the view is hidden but kept and the trigger is posted with
                // value 0. Without one, the view is destroyed.
                if (!Strings.isNullOrEmpty(pageLoadErrorTrigger)) {
                    // we have a trigger set, publish it with a value of 0
                    Timber.tag("XFA:WebView").i("onReceivedError: processing page load trigger %s", pageLoadErrorTrigger);
                    view.setVisibility(View.GONE);
                    EventBus.getDefault().post(new NameIdPair(pageLoadErrorTrigger, 0));
                } else {
                    Timber.tag("Scene").i("onReceivedError: removing view on web view error.");
                    destroyView();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash exists only from API 26, so on older systems the reason is logged as
                // unknown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!detail.didCrash())
                        Timber.tag("XFA:WebView").e("onRenderProcessGone: web view ran out of memory");
                    else
                        Timber.tag("XFA:WebView").e("onRenderProcessGone: web view crashed");
                } else {
                    Timber.tag("XFA:WebView").e("onRenderProcessGone: unknown reason");
                }

                // Clean up the view
                destroyView();

                // We crashed, so lets move onto the next thing
                if (player != null && started)
                    player.runOnUiThread(durationRunnable);

                // Returning true tells the system the app dealt with the lost renderer, so the app
                // process is not killed with it. By this point the view is destroyed and, for a
                // started page, durationRunnable has been posted to move on.
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                try {
                    String username = params.getOption("username");
                    String password = params.getOption("password");

                    // The credentials come from the uri's userinfo. If either option is missing,
                    // the NullPointerException is swallowed; in that case, as when either value is
                    // empty, the request is neither answered nor cancelled.
                    if (!username.isEmpty() && !password.isEmpty()) {
                        handler.proceed(username, password);
                    }
                } catch (NullPointerException ignore) {}
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow links and redirects itself.
                return false;
            }
        });

        // Position the View off screen to start with
        positionOffScreen();

        // Add to the view
        addViewToScene();

        // Pre-navigation
        if (this.preNavigate || this.started) {
            // The page loads early when pre-navigation is requested or start already ran. The
            // visible flag is 1 only for a started page or when visibility is forced while off
            // screen.
            this.navigated = true;
            this.webView.loadUrl(buildUrl(this.started || this.forceVisibleOffScreen));
        }

        // If start arrived before setup finished, it skipped startWebView, so startWebView runs
        // here instead.
        if (this.started)
            startWebView();

        // Set only after full setup, so start calls startWebView only on a complete view.
        initialised = true;
    }

    public final String getScriptTags()
    {
        File dir = player.getFilesDir();
        // The scripts ship as assets: copy them there first
        for (String script : new String[] {"legacy_jquery.min.js", "legacy_jquery-cycle.min.js", "legacy_jquery.marquee.js", "legacy_jquery.fittext.js", "legacy_xibo-text-render.js"})
            FileManager.getInstance(player).copyAsset(player, script);
        // Each src is the absolute path of the copy in the files directory, and the tags are
        // joined with no separator in the order listed.
        String baseScript = "<script type=\"text/javascript\" src=\"" + dir + "/legacy_jquery.min.js\"></script>";
        String cycleScript = "<script type=\"text/javascript\" src=\"" + dir + "/legacy_jquery-cycle.min.js\"></script>";
        String marqueeScript = "<script type=\"text/javascript\" src=\"" + dir + "/legacy_jquery.marquee.js\"></script>";
        String fittextScript = "<script type=\"text/javascript\" src=\"" + dir + "/legacy_jquery.fittext.js\"></script>";
        String renderScript = "<script type=\"text/javascript\" src=\"" + dir + "/legacy_xibo-text-render.js\"></script>";

        return baseScript + cycleScript + marqueeScript + fittextScript + renderScript;
    }

    public final void startWebView() {
        Timber.tag("XFA:WebView").i("startWebView: %s", describe());
        boolean notifyNeeded = true;

        // On a first load here, onPageFinished sends the visible notice, because started is
        // already true. notifyNeeded stays true only when the page was loaded earlier, so the
        // notice must be sent from here.
        if (!this.navigated) {
            String url = buildUrl(true);
            Timber.tag("XFA:WebView").i("startWebView: %s, loading %s", describe(), url);

            // Navigate
            this.navigated = true;
            webView.loadUrl(url);
            notifyNeeded = false;
        }

        // Have we configured a transition on this layout?
        boolean animating = false;

        // If we have the transition code available to do something nice
        // then start that here instead, otherwise just make it visible.
        if (this.params.isAnimationOption("transIn")) {
            try {
                Region webViewRegion = new Region(this.topOffset, this.leftOffset, this.width, this.height);
                AnimatorSet animator = this.params.animateIn(this.region.layout.containerSize, this.webView, webViewRegion);

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) { notifyVisible(); }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });

                animator.start();

                // And we are animating now
                animating = true;

            } catch (Exception ignored) {}
        }

        if (!animating) {
            // Plain placement moves the view from its off-screen spot to its region offsets at
            // full size.
            this.webView.setLayoutParams(new AbsoluteLayout.LayoutParams(this.width, this.height, this.leftOffset, this.topOffset));

            if(notifyNeeded)
                notifyVisible();
        }
    }

    /**
     * Points the uri at the local server copy of this media's page, named
     * layoutId_regionId_mediaId.html, e.g. 12_3_45.html. The same name in the base directory
     * becomes the cacheFilePath option.
     */
    public final void loadCachedPage(int defaultUpdateInterval) {
        String localFileName = this.region.layout.layoutId + "_" + this.region.regionId + "_" + mediaId + ".html";

        // Store a reference to the path of the file
        this.params.setOption("cacheFilePath", FileManager.getBaseDir(this.player) + File.separator + localFileName);

        // Construct a url which will be used in the callbacks later
        String url = Configuration.getLocalServerUrl() + localFileName;
        this.params.setOption("uri", url);

        boolean doUpdate = false;

        try {
            // The update interval is in minutes. A non-numeric value throws into the outer catch,
            // which marks the media not ready.
            int updateInterval = Integer.parseInt(this.params.getOptionOrDefault("updateInterval", "" + defaultUpdateInterval));

            boolean fileExists = false;
            File file = FileManager.getStoredFile(player, localFileName);

            if (file.exists())
                fileExists = true;

            // Decide whether the cached file needs refreshing
            Date updateTime = new Date();

            // A missing file or an interval of 0 fetches the page now, then checks again, and the
            // media is marked not ready if the file is still missing. Otherwise, a file older than
            // the layout or than the interval is used as it is and refetched afterwards. For
            // example, at interval 5 a file written 6 minutes ago is shown now and then fetched
            // again.
            if (!fileExists || updateInterval == 0) {
                try {
                    // we want to update now regardless
                    ErrorReporter.runTask(new FileRetrievalTask(player.getApplicationContext(), region.layout.layoutId, region.regionId, mediaId, localFileName));
                } catch (DownloadException e) {

                    ErrorReporter.report(new LogEntry(player.getApplicationContext(), 2, "XFA:WebView", e.getMessage()), true);
                }

                // try reading the file here
                if (!file.exists())
                    throw new Exception("File does not exist");

            } else if (file.lastModified() < this.region.layout.fileLastModified || (file.lastModified() + (updateInterval * 60L * 1000L)) < updateTime.getTime()) {
                doUpdate = true;
            }

            // Read the duration from the cached file
            String fileContents = Files.asCharSource(file, StandardCharsets.UTF_8).read();

            try {
                // The page may state its length in a comment, e.g. "<!-- DURATION=30 -->" sets
                // durationSeconds to 30. A bad number is reported and the duration is left as it
                // was.
                Pattern pattern = Pattern.compile("<!-- DURATION=(.*?) -->");
                Matcher matcher = pattern.matcher(fileContents);
                if (matcher.find())
                    durationSeconds = Integer.parseInt(matcher.group(1));
            } catch (Exception e) {

                ErrorReporter.report(new LogEntry(player.getApplicationContext(), 1, "XFA:WebView", "Unable to extract duration. Ex = " + e.getMessage()), true);
            }

        } catch (Exception ignored) {
            setReady(false);
            return;
        }

        // Finally trigger an update ready for next time
        if (doUpdate) {
            // This refresh runs only after the current copy has been read, so reading the file and
            // refetching it never overlap within this call.
            try {
                ErrorReporter.runTask(new FileRetrievalTask(player.getApplicationContext(), region.layout.layoutId, region.regionId, mediaId, localFileName));
            } catch (DownloadException e) {

                ErrorReporter.report(new LogEntry(player.getApplicationContext(), 2, "XFA:WebView", e.getMessage()), true);
            }
        }

        setReady(true);
    }

    public final void saveTempFile(String fileName, String contents) {
        try {
            File temporaryFile = FileManager.getStoredFile(this.player, fileName);
            // getBytes uses the platform default charset, and a write failure is only reported,
            // not thrown.
            Files.write(contents.getBytes(), temporaryFile);
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(player.getApplicationContext(), "XFA:WebView", "Unable to save the temporary file to disk for " + this.mediaId), true);
        }
    }
	
	public final void notifyVisible() {
	    if (this.webView != null)
		{
            // Calls the page's setVisible only when the page defines a xiboIC object, so plain
            // pages ignore the notice. The result goes to CallbackAdapter with code 1.
            this.webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.setVisible();}", new CallbackAdapter(this, 1));
        }
	}

    @Override
    public final View getView() {
        return this.webView;
    }

    @Override
    public final boolean hasContent() {
        return this.webView != null;
    }

	@Override
	public void markReady() {
        // Sets both ready flags with no checks; subclasses add their own checks and may call
        // setReady(false) afterwards.
        this.ready = true;
        super.webViewReady = true;
    }

    @Override
    public void requestPreload() {
        Timber.tag("XFA:WebView").i("preLoad: %s", describe());
        // While a stop transition is still running, the request is only recorded in
        // preloadRequested and nothing is built.
        if (inTransition) {
            Timber.tag("XFA:WebView").i("preLoad: %s, still stopping", describe());
            this.preloadRequested = true;
            return;
        }

        // Reset the state and read the pre-navigation options
        this.started = false;
        this.initialised = false;
        this.navigated = false;
        this.preloaded = true;
        // The options are read again on each preload, so the pre-navigation settings follow the
        // current params.
        this.preNavigate = this.params.getIntOption(0, "isPreNavigate") == 1;
        this.forceVisibleOffScreen = this.params.getIntOption(0, "isForceVisibleOffScreen") == 1;
        this.pageLoadErrorTrigger = this.params.getOptionOrDefault("pageLoadErrorTrigger", null);

        Timber.tag("XFA:WebView").i("preLoad: %s, preNavigate: %s", describe(), preNavigate);

        // Initialise the WebView on the UI thread
        // - start phase will trigger the WebView to display
        this.player.runOnUiThread(this::initialiseWebView);

        showing = true;
    }

    @Override
    public void preDestroy() {
        Timber.tag("XFA:WebView").i("preDestroy: %s", describe());
        destroyView();
        super.preDestroy();
    }

    @Override public final void stop() {
        Timber.tag("XFA:WebView").i("stop: %s", describe());
        // Clearing every flag lets the next requestPreload or start rebuild the view from scratch.
        this.started = false;
        this.preloaded = false;
        this.initialised = false;
        this.navigated = false;
        destroyView();
        super.stop();
    }

    public final void destroyView() {
        Timber.tag("XFA:WebView").i("destroyView: %s", describe());
        if (this.webView != null) {
            try {
                // Errors while pausing and clearing are logged and teardown goes on. The finally
                // block nulls webView even when destroy throws, so later calls see no view.
                try {
                    this.webView.onPause();
                    this.webView.removeAllViews();
                    this.webView.destroyDrawingCache();
                } catch (Exception ex) {
                    Timber.tag("XFA:WebView").e("destroyView: %s, clear resources error: %s", describe(), ex.getMessage());
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                    this.webView.loadUrl("about:blank");

                removeViewFromScene();
                this.webView.destroy();
            } catch (Exception ex) {
                Timber.tag("XFA:WebView").e("destroyView: %s, error: %s", describe(), ex.getMessage());
            } finally {
                this.webView = null;
            }
        }
    }

    @SneakyThrows
    public final String readAssetHtml() {
        AssetManager assets = player.getAssets();
        InputStream buf = assets.open("xibo.html");
        Reader reader = new InputStreamReader(buf, "UTF-8");
        BufferedReader bufReader = new BufferedReader(reader);
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = bufReader.readLine()) != null) {
            builder.append(line);
        }
        bufReader.close();
        reader.close();
        buf.close();
        return builder.toString();
    }

    @Override
    public boolean isSourceAvailable() {
        // Not available while an entry for this media is registered; expired entries are removed
        int tryMediaId = this.getIntMediaId();

        String expiredFaultKey = null;
        boolean found = false;
        // Stops at the first fault entry with this media id, so only that entry is checked for
        // expiry. An entry with no expiry never expires.
        for (Map.Entry<String, ErrorEvent> entry : FaultManager.getInstance().faults.entrySet()) {
            if (entry.getValue().mediaId == tryMediaId) {

                boolean expired = entry.getValue().expiry != null && entry.getValue().expiry.isBefore(new LocalDateTime());
                if (expired)
                    expiredFaultKey = entry.getKey();

                found = true;
                break;
            }
        }

        // The removal waits until after the loop, because removing an entry while iterating the
        // entry set can throw ConcurrentModificationException. found is still true for an expired
        // entry, so the media stays unavailable on this call and becomes available on the next.
        if (expiredFaultKey != null)
            FaultManager.getInstance().faults.remove(expiredFaultKey);

        return !found;
    };
}
