package app.core;

import org.w3c.dom.Element;

/**
 * One criterion of a schedule item, action, command or data connector: the value stored in
 * CriteriaManager under key must meet condition against value. type "weather" marks one that
 * needs the CMS weather.
 */
public final class Criteria {
    public String key;
    public String value;
    public String type;
    public String condition;

    /**
     * Reads {@code <criteria metric="KEY" condition="eq" type="...">VALUE</criteria>}.
     */
    public static Criteria fromElement(Element element) {
        Criteria criteria = new Criteria();
        criteria.key = element.getAttribute("metric");
        criteria.condition = element.getAttribute("condition");
        criteria.type = element.getAttribute("type");
        criteria.value = element.getTextContent();
        return criteria;
    }
}
