/*
 * Shows a live TV passthrough input in a region. markReady resolves the sourceId option,
 * defaulting to HDMI, to an input id through a shared TvInputCache that is filled once from
 * TvInputManager. It reports a fault when nothing matches and sets readiness from the result.
 * start then builds a TvView tuned to that id and adds it to the scene at the stored bounds, and
 * stop hides and removes it.
 */
package xfa.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.net.Uri;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

import app.core.Region;
import app.logging.ErrorEvent;
import timber.log.Timber;
import app.device.PlatformFactory;
import xfa.tv.TvInputCache;
import log.FaultManager;

public final class TvMedia extends MediaWidget {
    public TvView tvView;

    /**
     * Id of the TV input chosen by markReady for the configured source; it stays null when no
     * input matched, which leaves the item not ready.
     */
    public String inputId;

    @Override
    @SuppressLint("WrongConstant")
    public final void start(int position) {
        TvView view = new TvView(player);
        this.tvView = view;

        Uri uri = Uri.parse("content://android.media.tv/channel/1");
        // inputId comes from markReady, so markReady has to run first for the view to tune to a
        // real input.
        view.tune(this.inputId, uri);

        // Set its position from the options
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(width, height, leftOffset, topOffset);
        view.setLayoutParams(layoutParams);

        // Add to the view switcher - not ready to be shown
        addViewToScene();

        // The requested position is not passed on; the base start always receives 0.
        super.start(0);
    }

    @Override
    public final void stop() {
        View v = tvView;
        if (v != null) {
            // Hidden before it is removed from the scene.
            v.setVisibility(View.GONE);
        }
        removeViewFromScene();
        super.stop();
    }

    @Override
    public final boolean isSourceAvailable() {
        if (!isReady()) {
            return false;
        }
        // Both conditions must hold: the item is ready (an input was found) and
        // PlatformFactory.isTelevision is set.
        return PlatformFactory.isTelevision;
    }

    @Override
    public final View getView() {
        return tvView;
    }

    @Override
    public final boolean hasContent() {
        return tvView != null;
    }

    @Override
    public final void markReady() {
        // Handle showFullScreen if it's set
        String showFullScreen = params.getOptionOrDefault("showFullScreen", "0");
        // Only the exact string 1 enables full screen; the layout's container bounds then replace
        // the item's own offsets and size, which start uses for the layout params.
        if (showFullScreen.equals("1")) {
            Region bounds = region.layout.containerSize;
            this.leftOffset = bounds.left;
            this.topOffset = bounds.top;
            this.width = bounds.width;
            this.height = bounds.height;
        }

        String sourceId = params.getOptionOrDefault("sourceId", "HDMI");

        // Get the shared input cache
        Context applicationContext = player.getApplicationContext();
        TvInputCache cache;
        // The class lock makes concurrent callers share one lazily created cache.
        synchronized (TvInputCache.class) {
            if (TvInputCache.instance == null) {
                TvInputCache.instance = new TvInputCache(applicationContext);
            }
            cache = TvInputCache.instance;
        }

        // Load the passthrough inputs, one per input type
        HashMap<Integer, String> inputs = cache.inputs;
        // Inputs are queried only while the map is empty; once it is filled, later items reuse it
        // without asking TvInputManager again.
        if (inputs.size() == 0) {
            inputs.clear();
            Context context = cache.context;
            for (TvInputInfo info : ((TvInputManager) context.getSystemService("tv_input")).getTvInputList()) {
                if (info.isPassthroughInput() && !info.isHidden(context)) {
                    Timber.tag("TvInfo").i("reloadInputs: found %s", info.getId());
                    // The first input listed for each type wins; a second input of the same type
                    // is logged but not stored.
                    if (!inputs.containsKey(info.getType())) {
                        inputs.put(info.getType(), info.getId());
                    }
                }
            }
        }

        // Map the configured source to an input type
        int inputType;
        // Matching ignores case, so DP and dp both give TYPE_DISPLAY_PORT; any unlisted value,
        // including the default HDMI, falls to TYPE_HDMI.
        switch (sourceId.toLowerCase()) {
            case "dp":
                inputType = TvInputInfo.TYPE_DISPLAY_PORT;
                break;
            case "dvi":
                inputType = TvInputInfo.TYPE_DVI;
                break;
            case "ops":
                inputType = TvInputInfo.TYPE_OTHER;
                break;
            case "rgb":
                inputType = TvInputInfo.TYPE_COMPONENT;
                break;
            default:
                inputType = TvInputInfo.TYPE_HDMI;
                break;
        }

        inputId = inputs.getOrDefault(inputType, null);

        // A missing input raises a fault keyed tvsource_ plus the source, for example
        // tvsource_DVI, carrying a time 3600 seconds ahead and this item's media id.
        if (inputId == null) {
            int mediaId = getIntMediaId();
            ErrorEvent event = new ErrorEvent(2001, sourceId + " not available on this device", new LocalDateTime().plusSeconds(3600), mediaId);
            event.key = "tvsource_" + sourceId;
            FaultManager.report(event);
        }
        Timber.tag("AndroidTVVideoIn").i("initialize: source set to %s", inputId);
        // With no input, setReady(false) makes isSourceAvailable return false.
        setReady(inputId != null);
    }
}
