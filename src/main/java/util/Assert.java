package util;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small checks shared by the schedule, layout and ad code.
 */
public final class Assert {

    /**
     * Whether the point lies inside the GeoJSON fence: a Polygon or MultiPolygon, or a Feature or
     * FeatureCollection of them (inside any one of them is enough). Holes are left out.
     */
    public static boolean isInsideGeoFence(Point point, String geoJson) throws JSONException {
        return isInside(point.getPosition(), GeoJSON.parse(geoJson));
    }

    private static boolean isInside(Position position, GeoJSONObject shape) {
        if (shape instanceof FeatureCollection) {
            for (Feature feature : ((FeatureCollection) shape).getFeatures()) {
                if (isInside(position, feature)) {
                    return true;
                }
            }
        } else if (shape instanceof Feature) {
            return isInside(position, ((Feature) shape).getGeometry());
        } else if (shape instanceof MultiPolygon) {
            for (Polygon polygon : ((MultiPolygon) shape).getPolygons()) {
                if (isInside(position, polygon)) {
                    return true;
                }
            }
        } else if (shape instanceof Polygon) {
            // Even-odd ray cast over every ring, so a point in a hole counts as outside.
            boolean inside = false;
            double x = position.getLongitude();
            double y = position.getLatitude();
            for (Ring ring : ((Polygon) shape).getRings()) {
                List<Position> points = ring.getPositions();
                for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                    double xi = points.get(i).getLongitude(), yi = points.get(i).getLatitude();
                    double xj = points.get(j).getLongitude(), yj = points.get(j).getLatitude();
                    if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
            }
            return inside;
        }
        return false;
    }

    /**
     * The action elements of a layout, region or media element: its own "action" children and
     * those of its own "actions" child, not those of the elements nested further down.
     */
    public static ArrayList<Element> getActionNodes(Element element) {
        ArrayList<Element> actions = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals("action")) {
                actions.add((Element) child);
            } else if (child instanceof Element && child.getNodeName().equals("actions")) {
                actions.addAll(getActionNodes((Element) child));
            }
        }
        return actions;
    }

    /**
     * Whether the {vendor id, product id} pairs hold the device.
     */
    public static boolean containsDevice(int[][] devices, int vendorId, int productId) {
        for (int[] device : devices) {
            if (device[0] == vendorId && device[1] == productId) {
                return true;
            }
        }
        return false;
    }
}
