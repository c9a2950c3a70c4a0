/*
 * Starts a connector's script once its page has loaded by evaluating window.xiboDC.initialise with
 * the data set id and the escaped parameters. The value the script returns is logged through
 * CallbackAdapter kind 0.
 */
package app.dataconnector;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;

import timber.log.Timber;

public final class DataConnectorWebViewClient extends WebViewClient {
    public final DataConnector connector;

    public DataConnectorWebViewClient(DataConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Timber.tag("DataConnector").d("onPageFinished: %s, url: %s", this.connector.describe(), url);

        // Escape the params so they stay inside the single-quoted JavaScript string
        final String params = Strings.nullToEmpty(this.connector.dataParams)
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
        final String js = "window.xiboDC.initialise(" + this.connector.dataSetId + ", '" + params + "');";
        this.connector.webView.evaluateJavascript(js, new CallbackAdapter(this, 0));
    }
}
