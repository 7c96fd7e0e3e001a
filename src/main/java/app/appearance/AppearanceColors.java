/*
 * Keeps one shared map from the PRIMARY, SECONDARY and ACCENT appearance colors to color ints,
 * looked up by resource name through AppUtils. The constructor fills the map, and loadColors can
 * rebuild it by creating a fresh map and assigning it at the end.
 */
package app.appearance;

import app.util.AppUtils;

import com.dratazo.sdk.external.PSCHelper.PSCAppearanceColor;

import java.util.HashMap;

public class AppearanceColors {

    public static AppearanceColors instance;
    public HashMap<PSCAppearanceColor, Integer> colors;

    public AppearanceColors() {
        super();
        loadColors();
    }

    public static synchronized AppearanceColors getInstance() {
        if (instance == null) {
            instance = new AppearanceColors();
        }
        return instance;
    }

    /**
     * Returns 0 when the map is null or has no entry for the requested color.
     */
    public int getColor(PSCAppearanceColor color) {
        Integer colorValue = colors != null ? colors.get(color) : null;
        return colorValue != null ? colorValue : 0;
    }

    public void loadColors() {
        HashMap<PSCAppearanceColor, Integer> newColors = new HashMap<>();
        newColors.put(PSCAppearanceColor.PRIMARY, AppUtils.getColorByName("colorPrimary"));
        newColors.put(PSCAppearanceColor.SECONDARY, AppUtils.getColorByName("colorSecondary"));
        newColors.put(PSCAppearanceColor.ACCENT, AppUtils.getColorByName("colorAccent"));
        colors = newColors;
    }

}
