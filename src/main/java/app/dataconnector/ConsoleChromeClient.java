/*
 * Sends a data connector page's JavaScript console messages and alerts to the debug log, tagging
 * each with the connector's description.
 */
package app.dataconnector;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import timber.log.Timber;

public final class ConsoleChromeClient extends WebChromeClient
{
    public final DataConnector connector;

    public ConsoleChromeClient(DataConnector connector)
    {
        this.connector = connector;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        Timber.tag("DataConnector").d("console: %s. %s @ %s: %s",
            this.connector.describe(),
            consoleMessage.message(),
            consoleMessage.lineNumber(),
            consoleMessage.sourceId());
        // Returning true tells the WebView that the client has handled the message.
        return true;
    }

    @Override
    public final boolean onJsAlert(
        WebView view,
        String url,
        String message,
        JsResult result
    ) {
        Timber.tag("DataConnector").d("jsAlert: %s. %s from %s", connector.describe(), message, url);
        // Cancelling the result and returning true means no alert dialog is shown, and the
        // script's alert call returns at once.
        result.cancel();
        return true;
    }
}
