/*
 * Checks ReflectionHelper.GetFieldType, which reports a public field's type by its canonical name,
 * such as "java.lang.Thread.State[]" for an array of a nested type. It returns null for an unknown
 * class, a non-public field or a missing field.
 */
package io.motive.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReflectionHelperTest {
    @Test
    public void tellsPublicFieldTypeAndNullWhenMissing() {
        // The class is looked up by its binary name with "$", while the result uses the canonical
        // form with dots and "[]".
        assertEquals("java.lang.Thread.State[]", ReflectionHelper.GetFieldType("io.motive.core.ReflectionHelperTest$Fields", "states"));
        assertNull(ReflectionHelper.GetFieldType("io.motive.core.NoSuchClass", "states"));
        // The hidden field exists but is package-private, so it is treated the same as a missing
        // field.
        assertNull(ReflectionHelper.GetFieldType("io.motive.core.ReflectionHelperTest$Fields", "hidden"));
        assertNull(ReflectionHelper.GetFieldType("io.motive.core.ReflectionHelperTest$Fields", "missing"));
    }

    /**
     * Public and static, so the helper can reach the class by name without an enclosing instance.
     */
    public static class Fields {
        public Thread.State[] states;
        int hidden;
    }
}
