/*
 * Logs the value passed to this ValueCallback, cast to String, with the owner's description; a
 * value that is not a String throws ClassCastException at the cast.
 */
package xfa.media;

import android.webkit.ValueCallback;

import timber.log.Timber;

public final class IcNotifyCallback implements ValueCallback {
    public final WebViewMedia owner;

    public IcNotifyCallback(WebViewMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String callback = (String) value;
        Timber.tag("XFA:WebView").i("xiboIcNotify: %s, callback: %s", owner.describe(), callback);
    }
}
