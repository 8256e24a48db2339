package de.dallera.app.shop;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.fragments.shop.ShopsFragment;
import de.dallera.app.models.ShopsItem;

/** The shop finder as a user sees it: the map the fragment draws on, its side list and its search field. */
final class ShopScreen {
    final HermesActivity activity;
    final ShopsFragment shops;

    ShopScreen() {
        activity = Screens.open("shops");
        shops = (ShopsFragment) Screens.content(activity);
    }

    GoogleMap map() {
        return ReflectionHelpers.getField(shops.getChildFragmentManager().findFragmentById(R.id.mapView), "map");
    }

    List<Marker> markers() {
        // The map's own marker list, read in place, so later adds and clears show in it.
        return ReflectionHelpers.getField(map(), "markers");
    }

    void moveTo(double lat, double lon) {
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15f));
        Harness.settle();
    }

    ListView list() {
        return activity.findViewById(R.id.shops);
    }

    List<String> listed() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((ShopsItem) list().getAdapter().getItem(i)).getName());
        }
        return names;
    }

    void search(String text) {
        EditText search = activity.findViewById(R.id.search);
        search.setText(text);
        // Only the key-down of Enter is sent, which is what submits the search field.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Harness.settle();
    }
}
