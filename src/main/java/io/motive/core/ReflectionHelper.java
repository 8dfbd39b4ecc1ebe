/*
 * Looks up a public field, declared or inherited, by class and field name and returns its type's
 * canonical name, for example "int"; it returns null when either name is not found.
 */
package io.motive.core;

import java.lang.reflect.Field;

public class ReflectionHelper {
    public static String GetFieldType(String className, String fieldName) {
        String result = null;
        try {
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getField(fieldName);
            result = field.getType().getCanonicalName();
        } catch (NoSuchFieldException e) {
            // Thrown by getField
        } catch (ClassNotFoundException e) {
            // Thrown by forName
        }
        return result;
    }
}
