package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(CTMTestRunner.class)
public class StartTest {

    @Test
    public void opensOnWelcomePageWithDrawerItems() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.mainContent) instanceof CTMWelcome);
        assertEquals("CTM Welcome", activity.getActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        assertEquals(9, drawer.getAdapter().getCount());
    }
}
