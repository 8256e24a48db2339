package de.dallera.app.shop;

import android.widget.CompoundButton;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.shop.ShopsFilterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: filter the shops; the choices are kept and change the next search. */
@RunWith(RobolectricTestRunner.class)
public class ShopFilterTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void filterChoicesAreKeptAndReloadTheShops() {
        ShopScreen screen = new ShopScreen();
        screen.activity.findViewById(R.id.btnFilter).performClick();
        Harness.settle();
        assertTrue(Screens.content(screen.activity) instanceof ShopsFilterFragment);
        ((CompoundButton) screen.activity.findViewById(R.id.hasBoxesSwitch)).setChecked(true);
        ((CompoundButton) screen.activity.findViewById(R.id.onHolidaySwitch)).setChecked(true);
        screen.activity.getSupportFragmentManager().popBackStackImmediate();
        Harness.settle();
        // boxes only, and shops on holiday too: the parcel lock goes, the shop on holiday comes
        assertEquals(Arrays.asList("Kiosk am Rathaus", "Schreibwaren Meier"), screen.listed());
        // on the map shown after Back, which loads the shops as it is panned
        assertEquals(2, screen.markers().size());
        screen.moveTo(52.5200, 13.4050);
        assertEquals(Arrays.asList("Späti Alexanderplatz"), screen.listed());
        assertEquals(3, screen.markers().size());

        screen.activity.findViewById(R.id.btnFilter).performClick();
        Harness.settle();
        assertTrue(((CompoundButton) screen.activity.findViewById(R.id.hasBoxesSwitch)).isChecked());
        assertTrue(((CompoundButton) screen.activity.findViewById(R.id.onHolidaySwitch)).isChecked());
    }
}
