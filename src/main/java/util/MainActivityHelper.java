package util;

import com.altefen.translator.ui.MainActivity;

/**
 * Created once by MainActivity's onCreate and not kept; the screen asks nothing more of it.
 */
public class MainActivityHelper {

    /**
     * Stores nothing from activity, so building it has no effect on the screen.
     */
    public MainActivityHelper(MainActivity activity) {
    }
}
