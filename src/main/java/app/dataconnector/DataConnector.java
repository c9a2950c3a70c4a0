/*
 * Holds a data connector read from a schedule element, whose script runs in its own WebView.
 * fromScheduleElement fills in the ids, the script name and the decoded parameters. start builds
 * the WebView, wires up DataConnectorWebViewClient, ConsoleChromeClient and the
 * DataConnectorInterface bridge, and loads the local connector page. stop destroys the WebView.
 * Identity comes from describe, so equals and hashCode depend only on dataSetId and scheduleId.
 */
package app.dataconnector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import com.google.common.base.Strings;

import java.net.URLDecoder;
import java.util.Random;

import org.w3c.dom.Element;

import app.core.FileManager;
import app.settings.Configuration;
import timber.log.Timber;

public final class DataConnector {
    public int scheduleId;
    public int dataSetId;
    public String dataParams;
    public String js;
    public WebView webView;

    /**
     * Fixed per instance in the range 20 to 10019, because nextInt(10000) gives 0 to 9999 and 20
     * is added.
     */
    public final int nonce = new Random().nextInt(10000) + 20;

    public static DataConnector fromScheduleElement(Element scheduleElement) {
        Timber.tag("DataConnector").i("createFromScheduleElement");
        DataConnector connector = new DataConnector();
        // A non-numeric scheduleid or dataSetId throws to the caller. A params decode failure is
        // only logged and leaves dataParams null, which the web view client sends as an empty
        // string.
        connector.scheduleId = Integer.parseInt(scheduleElement.getAttribute("scheduleid"));
        connector.dataSetId = Integer.parseInt(scheduleElement.getAttribute("dataSetId"));
        connector.js = scheduleElement.getAttribute("js");
        final String dataParams = scheduleElement.getAttribute("dataParams");
        if (!Strings.isNullOrEmpty(dataParams)) {
            try {
                connector.dataParams = URLDecoder.decode(dataParams, "UTF-8");
            } catch (Exception e) {
                Timber.tag("DataConnector").e("createFromScheduleElement: %s, unable to decode params", connector.describe());
            }
        }
        return connector;
    }

    /**
     * Runs the connector's script in a hidden web view (on the UI thread): the page loads xiboDC.js
     * and the script, the bridge is exposed to it, and xiboDC.initialise runs once it has loaded.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public final void start(Context context) {
        Timber.tag("DataConnector").i("start: %s, js: %s", describe(), this.js);
        FileManager.getInstance(context).copyAsset(context, "data_connector.html");
        FileManager.getInstance(context).copyAsset(context, "xiboDC.js");
        this.webView = new WebView(context);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new DataConnectorWebViewClient(this));
        this.webView.setWebChromeClient(new ConsoleChromeClient(this));
        this.webView.addJavascriptInterface(new DataConnectorInterface(), "xiboDCInterface");
        this.webView.loadUrl(Configuration.getLocalServerUrl() + "data_connector.html?js=" + this.js);
    }

    public final void stop() {
        if (this.webView != null) {
            // The field is cleared after destroy, so a second call does nothing.
            this.webView.destroy();
            this.webView = null;
        }
    }

    public final String describe() {
        return "dataConnector: " + this.dataSetId + "(" + this.scheduleId + ")";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataConnector)) {
            return false;
        }
        // Two connectors with the same dataSetId and scheduleId are equal even when js or
        // dataParams differ; for example, both would describe as dataConnector: 7(12).
        return ((DataConnector)other).describe().equals(this.describe());
    }

    @Override
    public final int hashCode() {
        return describe().hashCode();
    }
}
