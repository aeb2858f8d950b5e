package com.priretec.priretec.extensions;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import java.lang.reflect.Field;

public class SOAPExtensions {
    /**
     * Makes a new instance of the class and fills each public field whose name matches a property
     * of the SoapObject, converting the text by the field's type. Properties without a matching
     * field, and empty values (a SoapObject), leave the field as it is.
     */
    public static Object DeSerialize(Class<?> type, SoapObject soapObject) throws Exception {
        Object result = type.newInstance();
        PropertyInfo property = new PropertyInfo();

        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            soapObject.getPropertyInfo(i, property);
            if (property.getValue() == null || property.getValue() instanceof SoapObject)
                continue;

            Field field;
            try {
                field = type.getField(property.getName());
            } catch (NoSuchFieldException e) {
                continue;
            }

            String value = property.getValue().toString();
            Class<?> fieldType = field.getType();

            if (fieldType == String.class)
                field.set(result, value);
            else if (fieldType == int.class || fieldType == Integer.class)
                field.set(result, Integer.parseInt(value));
            else if (fieldType == long.class || fieldType == Long.class)
                field.set(result, Long.parseLong(value));
            else if (fieldType == double.class || fieldType == Double.class)
                field.set(result, Double.parseDouble(value));
            else if (fieldType == boolean.class || fieldType == Boolean.class)
                field.set(result, Boolean.parseBoolean(value));
        }
        return result;
    }
}
