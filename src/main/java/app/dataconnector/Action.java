/*
 * Turns XML elements into Action records. parseNodeList and parseNodeListWithRegion read each
 * action element's attributes into the public fields, giving every parsed action the same region
 * and enabled flag. parseScheduleElement builds one webhook action from a schedule element, with
 * its source fixed to schedule and its target fixed to screen. getSourceType then maps the source
 * string to a numeric code for callers.
 */
package app.dataconnector;

import com.google.common.base.Strings;

import java.util.ArrayList;

import org.w3c.dom.Element;

import app.core.Region;
import timber.log.Timber;

public final class Action {
    private static final String TAG = "XFA:Action";

    public String actionType;
    public String triggerType;
    public String triggerCode;
    public int widgetId;
    public String source;
    public int sourceId;
    public String target;
    public int targetId;
    public String layoutCode;
    public String commandCode;
    public boolean enabled;
    public Region region;


    /**
     * Passes a zero region and enabled false, so actions parsed without region context are
     * disabled and sized 0 by 0.
     */
    public static ArrayList<Action> parseNodeList(ArrayList<Element> nodes ) {
        return parseNodeListWithRegion(nodes, 0, 0, 0, 0, false);
    }

    public static ArrayList<Action> parseNodeListWithRegion(
        ArrayList<Element> nodes,
        int regionLeft,
        int regionTop,
        int regionWidth,
        int regionHeight,
        boolean enabled
    ) {
        // getAttribute returns an empty string for a missing attribute, so the string fields are
        // never null here, and the three optional ids fall back to 0 when empty.
        ArrayList<Action> actions = new ArrayList<>();

        for(Element node : nodes) {
            try {
                Action action = new Action();
                // A missing or non-numeric id throws here. The catch below logs and skips just
                // that node, so the returned list can be shorter than the input.
                int actionId = Integer.parseInt(node.getAttribute("id"));
                action.actionType = node.getAttribute("actionType");
                action.triggerType = node.getAttribute("triggerType");
                action.triggerCode = node.getAttribute("triggerCode");
                action.widgetId = Strings.isNullOrEmpty(node.getAttribute("widgetId")) ? 0 : Integer.parseInt(node.getAttribute("widgetId"));
                action.sourceId = Strings.isNullOrEmpty(node.getAttribute("sourceId")) ? 0 : Integer.parseInt(node.getAttribute("sourceId"));
                action.source = node.getAttribute("source");
                action.targetId = Strings.isNullOrEmpty(node.getAttribute("targetId")) ? 0 : Integer.parseInt(node.getAttribute("targetId"));
                action.target = node.getAttribute("target");
                action.layoutCode = node.getAttribute("layoutCode");
                action.commandCode = node.getAttribute("commandCode");
                action.enabled = enabled;
                action.region = new Region(regionLeft, regionTop, regionWidth, regionHeight);
                actions.add(action);
            } catch (Exception e) {
                Timber.tag(TAG).d("createFromNodeList: failed to create action from node, e = %s", e.getMessage());
            }
        }

        return actions;
    }

    public static Action parseScheduleElement(Element element) {
        Action action = new Action();
        // Unlike the list parser, this method does not catch a non-numeric scheduleid, so the
        // exception reaches the caller.
        int actionId = Integer.parseInt(element.getAttribute("scheduleid"));
        action.actionType = element.getAttribute("actionType");
        action.triggerType = "webhook";
        action.triggerCode = element.getAttribute("triggerCode");
        action.widgetId = 0;
        action.sourceId = 0;
        action.source = "schedule";
        action.targetId = 0;
        action.target = "screen";
        action.layoutCode = element.getAttribute("layoutCode");
        action.commandCode = element.getAttribute("commandCode");
        action.enabled = false;
        action.region = new Region(0, 0, 0, 0);

        return action;
    }

    // Numeric code for the kind of source
    public final int getSourceType() {
        switch (this.source) {
            case "widget":
                return 1;
            case "region":
                return 2;
            case "layout":
                return 3;
            case "schedule":
                return 4;
            // Any other value, including an empty source, maps to 5. Actions built by
            // parseScheduleElement always return 4.
            default:
                return 5;
        }
    }
}
