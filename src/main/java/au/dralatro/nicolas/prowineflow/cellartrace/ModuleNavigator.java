/*
 * Maps a module's id to its hub screen and starts that screen from the given activity. The home
 * screen calls it both for grid taps and for entries in the modules submenu. An id with no
 * matching case returns without starting anything.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.app.Activity;
import android.content.Intent;

import au.dralatro.nicolas.prowineflow.cellartrace.barrel.BarrelHubActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.box.BoxHubActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.model.WineModule;
import au.dralatro.nicolas.prowineflow.cellartrace.pallet.PalletHubActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.rack.RackHubActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.tank.TankHubActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.wine.WineHubActivity;

public final class ModuleNavigator {

    /**
     * The private constructor blocks instantiation; the class only offers the static open method.
     */
    private ModuleNavigator() {
    }

    public static void open(Activity activity, WineModule module) {
        Intent intent;
        // Each case picks a hub activity. The default branch returns early, so
        // activity.startActivity is never reached with an unset intent.
        switch (module.id) {
            case BARRELS:
                intent = new Intent(activity, BarrelHubActivity.class);
                break;
            case TANKS:
                intent = new Intent(activity, TankHubActivity.class);
                break;
            case RACKS:
                intent = new Intent(activity, RackHubActivity.class);
                break;
            case WINES:
                intent = new Intent(activity, WineHubActivity.class);
                break;
            case BOXES:
                intent = new Intent(activity, BoxHubActivity.class);
                break;
            case PALLETS:
                intent = new Intent(activity, PalletHubActivity.class);
                break;
            default:
                return;
        }
        activity.startActivity(intent);
    }
}
