package fr.welmevio.connectedpool.fragments;

/**
 * The pool home tab: the connected pool dashboard (water temperature, weather and actions to take)
 * of WaterairDashboardFragment, kept as one shared instance of its own.
 */
public class DashboardFragment extends WaterairDashboardFragment {

    private static DashboardFragment instance;

    /**
     * One shared fragment for the home tab. clearInstance drops it, so the next getInstance
     * builds a new one.
     */
    public static DashboardFragment getInstance() {
        if (instance == null) {
            instance = new DashboardFragment();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }
}
