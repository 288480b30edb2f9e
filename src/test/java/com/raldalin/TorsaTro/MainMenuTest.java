/*
 * Checks the launcher menu end to end under Robolectric. FirstMenuActivity shows six buttons, and
 * the second one starts MainActivity with its section name in the "menuID" extra. MainActivity,
 * built from that same intent, opens the video section with tab 1 selected.
 */
package com.raldalin.TorsaTro;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void launcherShowsSixButtonsAndVideoOpensItsSection() {
        FirstMenuActivity menu = Robolectric.buildActivity(FirstMenuActivity.class).setup().get();
        // Runs the main looper's queued tasks so the RecyclerView has laid out its rows before
        // they are counted.
        shadowOf(menu.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, list.getChildCount());
        assertEquals("ВИДЕОКОЛЛЕКЦИИ", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        list.getChildAt(1).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Видеоколлекции", started.getStringExtra("menuID"));

        // Feeding back the started intent, not a hand-built one, proves that the extra the menu
        // sends is the one MainActivity reads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals(false, main.isFinishing());
        assertEquals("Видеоколлекции", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
    }
}
