/*
 * Acts as the home screen and only shows it to registered users whose licence is allowed;
 * otherwise it opens the registration or blocked screen and closes itself. Once past those checks
 * it shows a horizontal row of dashboard figures and a three-column grid of modules. It also
 * builds an overflow menu in code on each button press. Each settings submenu takes its item ids
 * from a base number plus an index into one of the static category arrays. The click listener
 * reads the same arrays back, so menu building and click handling stay in step. onResume reloads
 * the figures and rebuilds the module grid each time the screen returns.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.box.DestockReasonListActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.data.AppPreferences;
import au.dralatro.nicolas.prowineflow.cellartrace.data.CellarTraceRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.DestockReasonStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceAccess;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceClient;
import au.dralatro.nicolas.prowineflow.cellartrace.model.DashboardKpi;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.model.WineModule;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.KpiAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.update.AppUpdateChecker;
import au.dralatro.nicolas.prowineflow.cellartrace.update.AppUpdateDialog;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ModuleAdapter.OnModuleClickListener {

    /**
     * Fixed ids for single menu entries; they sit below 2000 so they cannot collide with any of
     * the range bases below.
     */
    private static final int MENU_LANGUAGE = 1001;
    private static final int MENU_VIEWS = 1002;
    private static final int MENU_ABOUT = 1006;
    private static final int MENU_SUPPORT = 1007;
    private static final int MENU_FEEDBACK = 1008;
    private static final int MENU_MY_ACCOUNT = 1009;
    private static final int MENU_DONATIONS = 1010;
    private static final int MENU_MY_DATA = 1011;

    /**
     * Each submenu entry gets id base + index, so every block holds up to 1000 ids before it
     * reaches the next base. Modules use 2000 + index, which stays clear of 3000 only while there
     * are fewer than 1000 modules.
     */
    private static final int MENU_MODULES_BASE = 2000;
    private static final int MENU_BARREL_BASE = 3000;
    private static final int MENU_TANK_BASE = 4000;
    private static final int MENU_RACK_BASE = 5000;
    private static final int MENU_WINE_BASE = 6000;
    private static final int MENU_BOX_BASE = 7000;
    private static final int MENU_PALLET_BASE = 8000;
    /**
     * These ids sit inside the box and pallet blocks but past their lookup entries. For example,
     * box lookups use 7000 to 7002, so 7100 stays distinct only while BOX_SETTINGS has fewer than
     * 100 entries.
     */
    private static final int MENU_BOX_DESTOCK_REASONS = 7100;
    private static final int MENU_PALLET_SEND_REASONS = 8100;

    /**
     * Stays null when onCreate redirects early; onResume uses that null to skip rebuilding the
     * grid.
     */
    private ModuleAdapter moduleAdapter;
    /**
     * Array order sets both menu position and item id: WOODS at index 4 becomes id 3004, and the
     * click handler maps 3004 back to index 4. Reordering is safe because both sides read this
     * array.
     */
    private static final LookupCategory[] BARREL_SETTINGS = {
            LookupCategory.COOPERS,
            LookupCategory.OWNERS,
            LookupCategory.TYPES,
            LookupCategory.VOLUMES,
            LookupCategory.WOODS,
            LookupCategory.LOCATIONS,
            LookupCategory.ADDITIVES,
            LookupCategory.SUGARS,
            LookupCategory.YEASTS,
            LookupCategory.CHECKS
    };
    /**
     * Shares several categories with the barrel list, so the same category opens from either
     * submenu under different ids (3000s or 4000s).
     */
    private static final LookupCategory[] TANK_SETTINGS = {
            LookupCategory.TYPES,
            LookupCategory.VOLUMES,
            LookupCategory.LOCATIONS,
            LookupCategory.ADDITIVES,
            LookupCategory.SUGARS,
            LookupCategory.YEASTS,
            LookupCategory.CHECKS
    };
    private static final LookupCategory[] RACK_SETTINGS = {
            LookupCategory.RACK_LOCATIONS
    };
    private static final LookupCategory[] WINE_SETTINGS = {
            LookupCategory.GRAPE_VARIETIES,
            LookupCategory.GROWERS,
            LookupCategory.VINEYARDS,
            LookupCategory.PARCELS,
            LookupCategory.BLOCKS,
            LookupCategory.REGIONS,
            LookupCategory.COUNTRIES,
            LookupCategory.WINE_COLOURS
    };
    /**
     * LOCATIONS and BOX_CLIENTS also appear in PALLET_SETTINGS, so both submenus open the same
     * lookup lists.
     */
    private static final LookupCategory[] BOX_SETTINGS = {
            LookupCategory.BOX_CARTON_TYPES,
            LookupCategory.LOCATIONS,
            LookupCategory.BOX_CLIENTS
    };
    private static final LookupCategory[] PALLET_SETTINGS = {
            LookupCategory.PALLET_TYPES,
            LookupCategory.LOCATIONS,
            LookupCategory.BOX_CLIENTS
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unregistered users go to registration. Returning here skips all view setup, which leaves
        // moduleAdapter null.
        if (!AccountStore.isRegistered(this)) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
            return;
        }
        // Reached only by registered accounts and runs before the licence is evaluated.
        AccountStore.ensureInstallEpoch(this);
        // A denied licence sends the user to the blocked screen and ends this activity before any
        // content is shown.
        if (!LicenceAccess.evaluate(this).allowed) {
            startActivity(LicenceBlockedActivity.intent(this));
            finish();
            return;
        }

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars. The insets are returned unchanged so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        findViewById(R.id.menuButton).setOnClickListener(this::showOverflowMenu);

        RecyclerView kpiRecycler = findViewById(R.id.kpiRecycler);
        // The adapter for this row is attached later, by refreshDashboard's callback, so the row
        // starts empty.
        kpiRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        RecyclerView modulesRecycler = findViewById(R.id.modulesRecycler);
        modulesRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        // Only modules marked visible in preferences appear in the grid; the overflow menu lists
        // all of them.
        moduleAdapter = new ModuleAdapter(visibleModules(), this);
        modulesRecycler.setAdapter(moduleAdapter);

        LicenceClient.refreshIfNeeded(this);

        // The result arrives in a callback, which may come after the user has left. The
        // isFinishing check stops a dialog from being shown over a closing activity.
        AppUpdateChecker.checkOnLaunch(this, info -> {
            if (!isFinishing()) {
                AppUpdateDialog.show(this, info);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return to this screen, so the figures reload each
        // time the user comes back.
        refreshDashboard();
        // Rebuilding the adapter from visibleModules picks up visibility changes made on other
        // screens. The null check skips this when onCreate redirected before building the grid.
        if (moduleAdapter != null) {
            moduleAdapter = new ModuleAdapter(visibleModules(), this);
            RecyclerView modulesRecycler = findViewById(R.id.modulesRecycler);
            modulesRecycler.setAdapter(moduleAdapter);
        }
    }

    private void refreshDashboard() {
        // A new repository is made on each refresh, and the stats come back through a callback.
        // The callback looks the view up again and gives up if it is gone or the activity is
        // finishing.
        AssetRepository repository = new AssetRepository(this);
        repository.getOverviewStats(stats -> {
            RecyclerView kpiRecycler = findViewById(R.id.kpiRecycler);
            if (kpiRecycler == null || isFinishing()) {
                return;
            }
            List<DashboardKpi> kpis = new ArrayList<>();
            // Paired figures are joined with " / ". For example, 12 active and 9 filled barrels
            // shows as "12 / 9". The racks entry shows used before active.
            kpis.add(new DashboardKpi(
                    stats.barrelsActive + " / " + stats.barrelsFilled,
                    R.string.kpi_barrels,
                    R.string.kpi_active_filled_hint
            ));
            kpis.add(new DashboardKpi(
                    stats.tanksActive + " / " + stats.tanksFilled,
                    R.string.kpi_tanks,
                    R.string.kpi_active_filled_hint
            ));
            kpis.add(new DashboardKpi(
                    String.valueOf(stats.boxes),
                    R.string.kpi_boxes,
                    R.string.kpi_boxes_hint
            ));
            kpis.add(new DashboardKpi(
                    String.valueOf(stats.pallets),
                    R.string.kpi_pallets,
                    R.string.kpi_pallets_hint
            ));
            kpis.add(new DashboardKpi(
                    stats.racksUsed + " / " + stats.racksActive,
                    R.string.kpi_racks_used,
                    R.string.kpi_racks_used_hint
            ));
            kpis.add(new DashboardKpi(
                    String.valueOf(stats.rackActiveStock),
                    R.string.kpi_rack_stock,
                    R.string.kpi_rack_stock_hint
            ));
            kpis.add(new DashboardKpi(
                    String.valueOf(stats.wines),
                    R.string.kpi_wines,
                    R.string.kpi_wines_hint
            ));
            // A new adapter replaces the old one on every refresh instead of updating it in place.
            kpiRecycler.setAdapter(new KpiAdapter(kpis));
        });
    }

    /**
     * Keeps the repository's order and drops hidden modules; the result is an empty grid if every
     * module is hidden.
     */
    private List<WineModule> visibleModules() {
        List<WineModule> visible = new ArrayList<>();
        for (WineModule module : CellarTraceRepository.modules()) {
            if (AppPreferences.isModuleVisible(this, module.id)) {
                visible.add(module);
            }
        }
        return visible;
    }

    private void showOverflowMenu(View anchor) {
        // Gravity.END aligns the popup with the right edge of the menu button.
        PopupMenu popup = new PopupMenu(this, anchor, Gravity.END);

        // The order argument fixes top-level positions: account 0, data 1, submenus 2 to 10, about
        // 11.
        popup.getMenu().add(Menu.NONE, MENU_MY_ACCOUNT, 0, R.string.my_account_menu);
        popup.getMenu().add(Menu.NONE, MENU_MY_DATA, 1, R.string.my_data_menu);

        // Submenu headers get Menu.NONE as their id, which matches no branch in the click listener
        // below.
        SubMenu settingsMenu = popup.getMenu().addSubMenu(Menu.NONE, Menu.NONE, 2, R.string.settings_menu);
        settingsMenu.add(Menu.NONE, MENU_LANGUAGE, 0, R.string.settings_language);
        settingsMenu.add(Menu.NONE, MENU_VIEWS, 1, R.string.settings_views);
        SubMenu barrelMenu = popup.getMenu().addSubMenu(Menu.NONE, Menu.NONE, 3, R.string.settings_barrel);
        // Entry i gets id MENU_BARREL_BASE + i and position i; the other lookup submenus follow
        // the same pattern with their own base.
        for (int i = 0; i < BARREL_SETTINGS.length; i++) {
            barrelMenu.add(Menu.NONE, MENU_BARREL_BASE + i, i, BARREL_SETTINGS[i].titleRes);
        }
        SubMenu tankMenu = popup.getMenu().addSubMenu(Menu.NONE, Menu.NONE, 4, R.string.settings_tank);
        for (int i = 0; i < TANK_SETTINGS.length; i++) {
            tankMenu.add(Menu.NONE, MENU_TANK_BASE + i, i, TANK_SETTINGS[i].titleRes);
        }
        SubMenu rackMenu = popup.getMenu().addSubMenu(Menu.NONE, Menu.NONE, 5, R.string.settings_rack);
        for (int i = 0; i < RACK_SETTINGS.length; i++) {
            rackMenu.add(Menu.NONE, MENU_RACK_BASE + i, i, RACK_SETTINGS[i].titleRes);
        }
        SubMenu wineMenu = popup.getMenu().addSubMenu(Menu.NONE, Menu.NONE, 6, R.string.settings_wine);
        for (int i = 0; i < WINE_SETTINGS.length; i++) {
            wineMenu.add(Menu.NONE, MENU_WINE_BASE + i, i, WINE_SETTINGS[i].titleRes);
        }
        SubMenu boxMenu = popup.getMenu().addSubMenu(Menu.NONE, Menu.NONE, 7, R.string.settings_box);
        for (int i = 0; i < BOX_SETTINGS.length; i++) {
            boxMenu.add(Menu.NONE, MENU_BOX_BASE + i, i, BOX_SETTINGS[i].titleRes);
        }
        // Using BOX_SETTINGS.length as the order places the reasons entry after every box lookup.
        boxMenu.add(Menu.NONE, MENU_BOX_DESTOCK_REASONS, BOX_SETTINGS.length,
                R.string.setting_destock_reasons);
        SubMenu palletMenu = popup.getMenu().addSubMenu(Menu.NONE, Menu.NONE, 8, R.string.settings_pallet);
        for (int i = 0; i < PALLET_SETTINGS.length; i++) {
            palletMenu.add(Menu.NONE, MENU_PALLET_BASE + i, i, PALLET_SETTINGS[i].titleRes);
        }
        palletMenu.add(Menu.NONE, MENU_PALLET_SEND_REASONS, PALLET_SETTINGS.length,
                R.string.setting_pallet_send_reasons);
        SubMenu modulesMenu = popup.getMenu().addSubMenu(Menu.NONE, Menu.NONE, 9, R.string.modules_menu);
        // The lambda below captures this same list, so an id's index always points into the list
        // the menu was built from.
        List<WineModule> modules = CellarTraceRepository.modules();
        for (int i = 0; i < modules.size(); i++) {
            modulesMenu.add(Menu.NONE, MENU_MODULES_BASE + i, i, modules.get(i).titleRes);
        }
        SubMenu contactMenu = popup.getMenu().addSubMenu(Menu.NONE, Menu.NONE, 10, R.string.contact_us_menu);
        contactMenu.add(Menu.NONE, MENU_SUPPORT, 0, R.string.support_menu);
        contactMenu.add(Menu.NONE, MENU_FEEDBACK, 1, R.string.feedback_menu);
        contactMenu.add(Menu.NONE, MENU_DONATIONS, 2, R.string.donations_menu);
        popup.getMenu().add(Menu.NONE, MENU_ABOUT, 11, R.string.about_menu);

        // Fixed ids are checked first, then the ranges. Returning true consumes the click, and an
        // id matching nothing returns false.
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == MENU_MY_ACCOUNT) {
                startActivity(MyAccountActivity.intent(this));
                return true;
            }
            if (id == MENU_MY_DATA) {
                startActivity(MyDataActivity.intent(this));
                return true;
            }
            if (id == MENU_LANGUAGE) {
                startActivity(new Intent(this, LanguageActivity.class));
                return true;
            }
            if (id == MENU_VIEWS) {
                startActivity(new Intent(this, ViewsActivity.class));
                return true;
            }
            if (id == MENU_SUPPORT) {
                startActivity(new Intent(this, SupportActivity.class));
                return true;
            }
            if (id == MENU_FEEDBACK) {
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            }
            if (id == MENU_DONATIONS) {
                startActivity(DonationsActivity.intent(this));
                return true;
            }
            if (id == MENU_ABOUT) {
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            }
            // The upper bound is exclusive. With ten barrel categories, ids 3000 to 3009 match,
            // and id 3004 opens index 4, WOODS.
            if (id >= MENU_BARREL_BASE && id < MENU_BARREL_BASE + BARREL_SETTINGS.length) {
                openLookup(BARREL_SETTINGS[id - MENU_BARREL_BASE]);
                return true;
            }
            if (id >= MENU_TANK_BASE && id < MENU_TANK_BASE + TANK_SETTINGS.length) {
                openLookup(TANK_SETTINGS[id - MENU_TANK_BASE]);
                return true;
            }
            if (id >= MENU_RACK_BASE && id < MENU_RACK_BASE + RACK_SETTINGS.length) {
                openLookup(RACK_SETTINGS[id - MENU_RACK_BASE]);
                return true;
            }
            if (id >= MENU_WINE_BASE && id < MENU_WINE_BASE + WINE_SETTINGS.length) {
                openLookup(WINE_SETTINGS[id - MENU_WINE_BASE]);
                return true;
            }
            if (id >= MENU_BOX_BASE && id < MENU_BOX_BASE + BOX_SETTINGS.length) {
                openLookup(BOX_SETTINGS[id - MENU_BOX_BASE]);
                return true;
            }
            // Checked after the box range, which 7100 falls outside of because box lookups end at
            // 7002.
            if (id == MENU_BOX_DESTOCK_REASONS) {
                startActivity(DestockReasonListActivity.intent(this));
                return true;
            }
            if (id >= MENU_PALLET_BASE && id < MENU_PALLET_BASE + PALLET_SETTINGS.length) {
                openLookup(PALLET_SETTINGS[id - MENU_PALLET_BASE]);
                return true;
            }
            if (id == MENU_PALLET_SEND_REASONS) {
                // Pallet send reasons reuse the destock reason list, with the PALLET kind passed
                // in; the box entry uses the single-argument intent.
                startActivity(DestockReasonListActivity.intent(
                        this, DestockReasonStore.Kind.PALLET));
                return true;
            }
            // Indexes the captured list, so the menu can open modules that are hidden from the
            // grid.
            if (id >= MENU_MODULES_BASE && id < MENU_MODULES_BASE + modules.size()) {
                ModuleNavigator.open(this, modules.get(id - MENU_MODULES_BASE));
                return true;
            }
            return false;
        });

        popup.show();
    }

    private void openLookup(LookupCategory category) {
        startActivity(LookupListActivity.intent(this, category));
    }

    @Override
    public void onModuleClick(WineModule module) {
        ModuleNavigator.open(this, module);
    }
}
