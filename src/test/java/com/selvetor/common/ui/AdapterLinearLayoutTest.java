/*
 * Checks that AdapterLinearLayout keeps one child view per adapter item and follows only the
 * adapter set most recently.
 */
package com.selvetor.common.ui;

import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdapterLinearLayoutTest {
    private static ArrayAdapter<String> adapter(String... items) {
        // The items are copied into an ArrayList because ArrayAdapter.add on the fixed-size list
        // from Arrays.asList would throw UnsupportedOperationException.
        return new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(items)));
    }

    @Test
    public void oneChildPerItemRebuiltOnlyForTheCurrentAdapter() {
        AdapterLinearLayout layout = new AdapterLinearLayout(RuntimeEnvironment.getApplication(), null);
        ArrayAdapter<String> first = adapter("a", "b", "c");
        layout.setAdapter(first);
        assertEquals(3, layout.getChildCount());
        // ArrayAdapter.add notifies observers, so the layout rebuilds without another setAdapter.
        first.add("d");
        assertEquals(4, layout.getChildCount());

        layout.setAdapter(adapter("x"));
        // Adding to the replaced adapter must leave the count at 1, which shows the layout no
        // longer observes it.
        first.add("e");
        assertEquals(1, layout.getChildCount());
    }
}
