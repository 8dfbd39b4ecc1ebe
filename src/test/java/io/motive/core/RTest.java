/*
 * Checks that every public field in R.drawable is the id of a drawable resource whose entry name
 * equals the field's name, and that the app name string resolves to the expected text.
 */
package io.motive.core;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {
    @Test
    public void idsNamePackagedResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Every public field of R.drawable is checked, so each new drawable id is covered without
        // changing the test.
        for (Field field : R.drawable.class.getFields()) {
            assertEquals(field.getName(), res.getResourceEntryName(field.getInt(null)));
            assertEquals("drawable", res.getResourceTypeName(field.getInt(null)));
        }
        assertEquals("Mindwar", res.getString(R.string.app_name));
    }
}
