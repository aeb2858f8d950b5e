// Stand-in for ksoap2 (no reachable registry serves it): a SOAP element with named, ordered
// properties. A reply element with child elements, or with no content at all, is a SoapObject;
// an empty one prints as "anyType{}" like ksoap2's.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.name = name;
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    /** Throws IndexOutOfBoundsException past the last property, as ksoap2 does. */
    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public void getPropertyInfo(int index, PropertyInfo propertyInfo) {
        PropertyInfo stored = properties.get(index);
        propertyInfo.name = stored.name;
        propertyInfo.type = stored.type;
        propertyInfo.value = stored.value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append("{");
        for (PropertyInfo property : properties) {
            text.append(property.name).append("=").append(property.value).append("; ");
        }
        return text.append("}").toString();
    }
}
