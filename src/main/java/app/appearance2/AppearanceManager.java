/*
 * Holds the app's current theme colors and view style values. They are seeded from the PSCHelper
 * appearance and string resources, and a channel can override them. getInstance lazily creates one
 * shared object, and its constructor builds both maps. applyChannel rebuilds the maps, pushes the
 * primary color back through setColor, applies a channel's custom entries, then notifies every
 * NotificationBus listener. getColor reads the map, so it reflects the last build or setColor
 * call.
 */
package app.appearance2;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import app.appearance.AppearanceColors;
import app.channel.ModelChannel;
import app.notify.AppearanceListener;
import app.notify.NotificationBus;
import app.util.AppContext;
import app.util.AppUtils;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;

import java.util.HashMap;

public class AppearanceManager {

    public enum ColorSlot {
        PRIMARY,
        SECONDARY,
        ACCENT
    }

    public enum StyleKey {
        NAV_BAR_CENTER_VIEW,
        THUMB_PROJECT_RADIUS
    }

    public static AppearanceManager instance;

    /**
     * Keyed by slot. buildColors fills all three slots, so getColor finds a value for each while
     * the map comes from it.
     */
    public HashMap<ColorSlot, Integer> colors;
    /**
     * Values have mixed types: NAV_BAR_CENTER_VIEW holds a String or a Uri, and
     * THUMB_PROJECT_RADIUS holds a Float.
     */
    public HashMap<StyleKey, Object> viewValues;

    public boolean dynamicLoading = false;

    public AppearanceManager() {
        this.colors = buildColors();
        this.viewValues = buildViews();

        // Stays false when there is no application context. A missing or unreadable
        // ps_use_dynamic_loading resource also leaves it false.
        Context context = AppContext.getApplication();
        if (context != null) {
            try {
                this.dynamicLoading = context.getResources().getBoolean(R.bool.ps_use_dynamic_loading);
            } catch (Exception e) {
                dynamicLoading = false;
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one object.
     */
    public static synchronized AppearanceManager getInstance() {
        if (instance == null) {
            instance = new AppearanceManager();
        }
        return instance;
    }

    public final HashMap<ColorSlot, Integer> buildColors() {

        // Reads the current PSCHelper appearance, so after setColor a later build returns the
        // values set there.
        int colorPrimary = PSCHelper.APPEARANCE().getColor(PSCHelper.PSCAppearanceColor.PRIMARY);
        int colorSecondary = PSCHelper.APPEARANCE().getColor(PSCHelper.PSCAppearanceColor.SECONDARY);
        int colorAccent = PSCHelper.APPEARANCE().getColor(PSCHelper.PSCAppearanceColor.ACCENT);

        HashMap<ColorSlot, Integer> rep = new HashMap<>();
        rep.put(ColorSlot.PRIMARY, colorPrimary);
        rep.put(ColorSlot.SECONDARY, colorSecondary);
        rep.put(ColorSlot.ACCENT, colorAccent);

        return rep;
    }

    public final HashMap<StyleKey, Object> buildViews() {
        Object navBarCenterView = PSCHelper.RESOURCE().getString(R.string.app_name);
        // -1 marks no configured radius. It remains when channel_thumb_radius is absent, empty or
        // unparsable: "abc" gives -1, while "12.5" gives 12.5.
        float thumbProjectRadius = -1f;

        String radiusString = AppUtils.getStringByName("channel_thumb_radius");
        if (radiusString != null && radiusString.length() > 0) {
            try{
                thumbProjectRadius = Float.parseFloat(radiusString);
            }
            catch(Exception e){
                // keep the default radius
            }
        }

        HashMap<StyleKey, Object> rep = new HashMap<>();
        rep.put(StyleKey.NAV_BAR_CENTER_VIEW, navBarCenterView);
        // Autoboxed to Float, so readers must cast the Object to Float, not Double.
        rep.put(StyleKey.THUMB_PROJECT_RADIUS, thumbProjectRadius);
        return rep;
    }

    public void applyChannel(PSCChannel channel) {

        // Colors are reloaded before the maps are rebuilt, so buildColors reads fresh values and
        // any earlier channel overrides are dropped.
        AppearanceColors.getInstance().loadColors();

        colors = buildColors();
        viewValues = buildViews();

        // buildColors always fills PRIMARY, so unboxing into setColor's int cannot hit null here.
        setColor(ColorSlot.PRIMARY, colors.get(ColorSlot.PRIMARY));

        if (channel != null) {
            HashMap<String, Integer> remoteColors = null;
            HashMap<String, Object> remoteViews = null;

            // The channel must be a ModelChannel; any other PSCChannel type fails this cast with
            // ClassCastException.
            ModelChannel modelChannel = (ModelChannel) channel;
            PSCChannelModel model = modelChannel.getModel();
            String key;

            // Collects only the four listed custom keys whose values are Strings. Non-String keys
            // or values are skipped.
            if (model != null && model.custom != null) {
                remoteColors = new HashMap<>();
                for (Object objectKey : model.custom.keySet()) {
                    if ((objectKey instanceof String) == false) continue;
                    key = (String) objectKey;
                    if(!key.equals("PandaAppearanceColorButtonUpdate") && !key.equals("PandaAppearanceColorDefault") && !key.equals("PandaAppearanceColorIcon") && !key.equals("PandaAppearanceColorNavBarBackground")) continue;
                    Object object = model.custom.get(key);
                    if ((object instanceof String) == false) continue;
                    // Color.parseColor throws IllegalArgumentException on a malformed string. Such
                    // a value is skipped.
                    try {
                        remoteColors.put(key, Color.parseColor((String) object));
                    } catch (IllegalArgumentException e) {
                        // keep the default color
                    }
                }
            }

            // An empty result becomes null so that the apply step below is skipped.
            if (remoteColors == null || remoteColors.size() <= 0) remoteColors = null;

            model = modelChannel.getModel();
            if (model != null && model.custom != null) {
                remoteViews = new HashMap<>();
                for (Object objectKey : model.custom.keySet()) {
                    if ((objectKey instanceof String) == false) continue;
                    key = (String) objectKey;
                    if(!key.equals("PandaAppearanceStyleNavBarCenterView")) continue;
                    Object object = model.custom.get(key);
                    if ((object instanceof String) == false) continue;
                    // A value starting with http is passed on as a Uri; any other String is kept
                    // as text.
                    if(((String)object).startsWith("http")) object = Uri.parse((String)object);
                    remoteViews.put(key, object);
                }
            }

            if (remoteViews == null || remoteViews.size() <= 0) remoteViews = null;

            if (remoteColors != null) {
                for (Object objectKey : remoteColors.keySet()) {
                    if ((objectKey instanceof String) == false) continue;
                    // Only accepts those color loading in Application
                    if (((String) objectKey).equals("PandaAppearanceColorIcon")) {
                        setColor(ColorSlot.SECONDARY, remoteColors.get(objectKey));
                    }
                    else if (((String) objectKey).equals("PandaAppearanceColorButtonDefault") || ((String) objectKey).equals("PandaAppearanceColorDefault")) {
                            setColor(ColorSlot.PRIMARY, remoteColors.get(objectKey));
                    }
                }
            }

            if (remoteViews != null) {
                for (Object objectKey : remoteViews.keySet()) {
                    if((objectKey instanceof String)&& ((String)objectKey).equals("PandaAppearanceStyleNavBarCenterView")) {
                        // Replaces the app-name default set by buildViews.
                        viewValues.put(StyleKey.NAV_BAR_CENTER_VIEW, remoteViews.get(objectKey));
                    }
                }
            }
        }

        // Listeners get APPEARANCE_NOTIFICATION_ALL on every call, even when the channel is null.
        NotificationBus notificationBus = NotificationBus.getInstance();
        for (AppearanceListener listener : notificationBus.listeners) {
            listener.onAppearanceChanged(AppearanceListener.AppearanceNotification.APPEARANCE_NOTIFICATION_ALL);
        }
    }

    public int getColor(ColorSlot slot) {
        // Unboxes the stored Integer; a slot absent from colors would throw NullPointerException
        // here.
        return colors.get(slot);
    }

    public final void setColor(ColorSlot slot, int value) {
        // Updates the local map first, then mirrors the value into the matching PSCHelper slot so
        // that a later buildColors keeps it.
        colors.put(slot, value);
        if(slot == ColorSlot.PRIMARY) PSCHelper.APPEARANCE().setColor(PSCHelper.PSCAppearanceColor.PRIMARY, value);
        else if(slot == ColorSlot.SECONDARY) PSCHelper.APPEARANCE().setColor(PSCHelper.PSCAppearanceColor.SECONDARY, value);
        else if(slot == ColorSlot.ACCENT) PSCHelper.APPEARANCE().setColor(PSCHelper.PSCAppearanceColor.ACCENT, value);

    }
}
