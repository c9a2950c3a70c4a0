/*
 * Logs the value returned by a WebView script evaluation, picking the log line by kind. Kind 0
 * expects a DataConnectorWebViewClient target and reports its connector, while any other kind
 * casts the target to WebViewMedia.
 */
package app.dataconnector;

import android.webkit.ValueCallback;

import timber.log.Timber;
import xfa.media.WebViewMedia;

public final class CallbackAdapter implements ValueCallback {

    public final Object target;
    public final int kind;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceiveValue(Object value) {
        switch (this.kind) {
            case 0:
                Timber.tag("DataConnector").d("xiboDC.initialise: %s, callback: %s", ((DataConnectorWebViewClient) target).connector.describe(), value);
                break;
            default:
                Timber.tag("XFA:WebView").i("xiboIcSetVisible: %s, callback: %s", ((WebViewMedia) target).describe(), value);
        }
    }
}
