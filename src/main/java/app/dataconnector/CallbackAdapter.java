package app.dataconnector;

import android.webkit.ValueCallback;

import logging.Log2;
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
                Log2.forTag("DataConnector").debug("xiboDC.initialise: %s, callback: %s", ((DataConnectorWebViewClient) target).connector.describe(), value);
                break;
            default:
                Log2.forTag("XFA:WebView").info("xiboIcSetVisible: %s, callback: %s", ((WebViewMedia) target).describe(), value);
        }
    }
}
