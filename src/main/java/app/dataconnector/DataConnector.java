package app.dataconnector;

import android.webkit.WebView;

import com.google.common.base.Strings;

import java.net.URLDecoder;
import java.util.Random;

import org.w3c.dom.Element;

import logging.Log2;

public final class DataConnector {
    public int scheduleId;
    public int dataSetId;
    public String dataParams;
    public WebView webView;

    public final int nonce = new Random().nextInt(10000) + 20;

    public static DataConnector fromScheduleElement(Element scheduleElement) {
        Log2.forTag("DataConnector").info("createFromScheduleElement");
        DataConnector connector = new DataConnector();
        connector.scheduleId = Integer.parseInt(scheduleElement.getAttribute("scheduleid"));
        connector.dataSetId = Integer.parseInt(scheduleElement.getAttribute("dataSetId"));
        scheduleElement.getAttribute("js");
        final String dataParams = scheduleElement.getAttribute("dataParams");
        if (!Strings.isNullOrEmpty(dataParams)) {
            try {
                connector.dataParams = URLDecoder.decode(dataParams, "UTF-8");
            } catch (Exception e) {
                Log2.forTag("DataConnector").error("createFromScheduleElement: %s, unable to decode params", connector.describe());
            }
        }
        return connector;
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
        return ((DataConnector)other).describe().equals(this.describe());
    }
}
