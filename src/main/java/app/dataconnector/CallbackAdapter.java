package app.dataconnector;

import android.webkit.ValueCallback;

import logging.Log2;
import xfa.media.MediaWidget;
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
                final DataConnectorWebViewClient client = (DataConnectorWebViewClient) this.target;
                final String callback = (String) value;
                Log2.forTag("DataConnector").debug("xiboDC.initialise: %s, callback: %s", client.connector.describe(), callback);
                break;
            default:
                final MediaWidget media = (WebViewMedia) this.target;
                final String cb = (String) value;
                Log2.forTag("XFA:WebView").info("xiboIcSetVisible: %s, callback: %s", media.describe(), cb);
        }
    }
}
