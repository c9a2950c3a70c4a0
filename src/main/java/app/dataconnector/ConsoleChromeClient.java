package app.dataconnector;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import logging.Log2;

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
        Log2.forTag("DataConnector").debug("console: %s. %s @ %s: %s",
            this.connector.describe(),
            consoleMessage.message(),
            consoleMessage.lineNumber(),
            consoleMessage.sourceId());
        return true;
    }

    @Override
    public final boolean onJsAlert(
        WebView view,
        String url,
        String message,
        JsResult result
    ) {
        Log2.forTag("DataConnector").debug("jsAlert: %s. %s from %s", connector.describe(), message, url);
        result.cancel();
        return true;
    }
}
