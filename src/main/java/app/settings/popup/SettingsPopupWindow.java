/*
 * Builds a popup with a sort list, a filter list and a search box, all backed by values kept in
 * Prefs. Each row is a HashMap keyed by "label_key", "enable_key" and "flag_key", built by
 * buildSortItems or buildFilterItems from the current preferences. A tap writes the new
 * preference, then runs a SortRefresher or FilterRefresher through runOnUiThread, which rebuilds
 * the rows, redraws the list and dispatches a notification on NotificationBus. Submitting a search
 * stores the query and dispatches the filter notification directly.
 */
package app.settings.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;

import com.gospelurbain.radio.R;
import com.dratazo.components.controls.SwitchDynamicColor;
import com.dratazo.sdk.external.PSCHelper;

import app.appearance2.AppearanceManager;
import app.notify.NotificationBus;
import app.notify.SortFilterListener;
import app.sync.Prefs;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsPopupWindow extends PopupWindow {

    /**
     * SortRefresher replaces this adapter's items after a new sort key is saved.
     */
    public SortAdapter sortAdapter;
    /**
     * FilterRefresher replaces this adapter's items after a filter switch is toggled.
     */
    public FilterAdapter filterAdapter;

    public SettingsPopupWindow(Context context) {
        super(context, null, 0);

        LayoutInflater mLinflater = LayoutInflater.from(context);
        View view = mLinflater.inflate(R.layout.layout_main_settings_popup_window, null);
        setContentView(view);

        // Sort list
        ListView sortList = (ListView) view.findViewById(R.id.main_settings_popup_sort_list);
        sortAdapter = new SettingsPopupWindow.SortAdapter(context, buildSortItems());
        sortList.setAdapter(sortAdapter);
        // Scroll bars and the scroll container are turned off on both lists.
        sortList.setVerticalScrollBarEnabled(false);
        sortList.setHorizontalScrollBarEnabled(false);
        sortList.setScrollContainer(false);

        // Filter list
        ListView filterList = (ListView) view.findViewById(R.id.main_settings_popup_filters_list);
        filterAdapter = new SettingsPopupWindow.FilterAdapter(context, buildFilterItems());
        filterList.setAdapter(filterAdapter);
        filterList.setVerticalScrollBarEnabled(false);
        filterList.setHorizontalScrollBarEnabled(false);
        filterList.setScrollContainer(false);

        // Fixes the filter list height at 100 dp in pixels; applyDimension multiplies by the
        // display density and Math.round makes it an int, so density 2.0 gives 200 px.
        filterList.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.f, context.getResources().getDisplayMetrics()));

        // Search view
        SearchView searchView = view.findViewById(R.id.main_settings_popup_search_view);
        // Restores the last submitted query, and the false argument means no submit fires, so
        // opening the popup sends no notification.
        searchView.setQuery(Prefs.getString("filter_search_key"), false);
        searchView.setQueryHint(PSCHelper.RESOURCE().getString(R.string.settings_popup_window_filter_search_tint));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Only submitted text is saved, and onQueryTextChange ignores typing, so the
                // filter changes only on submit.
                Prefs.putString("filter_search_key", s);
                NotificationBus.getInstance().dispatch(SortFilterListener.SortFilterNotification.FILTER_NOTIFICATION);
                // Returning false leaves the search view's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        // The width is 260 dp in pixels, so density 1.5 gives 390 px, and the height follows the
        // content.
        setWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260.f, context.getResources().getDisplayMetrics())));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty bitmap background together with outside-touchable and focusable lets an outside
        // tap close the popup and lets the search box take keyboard focus.
        setBackgroundDrawable(new BitmapDrawable(null, (Bitmap) null));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * Draws one sort row per item, with a label and a check image that is visible only on the row
     * whose enable_key is true.
     */
    public class SortAdapter extends BaseAdapter {

        /**
         * Each row map carries label_key as a String, enable_key as a Boolean, and flag_key as the
         * sort key String.
         */
        public ArrayList<HashMap<String, Object>> items;

        public LayoutInflater inflater;

        public SortAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list shows as empty instead of throwing.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> item = items.get(position);
            final String label = (String) item.get("label_key");
            // Unboxing throws NullPointerException if a row has no enable_key, and buildSortItems
            // always sets one.
            final boolean enable = (Boolean) item.get("enable_key");
            // A recycled view is reused as it is, and because the label, image and visibility are
            // all set again below, nothing from an earlier row carries over.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.layout_main_settings_popup_sort_list_item, null);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applySortChoice(SettingsPopupWindow.this, item);
                }
            });

            AppCompatTextView tvLabel = convertView.findViewById(R.id.main_settings_popup_sort_list_item_label);
            AppCompatImageView imageView = convertView.findViewById(R.id.main_settings_popup_sort_list_item_image);
            // A new check drawable is loaded and tinted with the primary appearance color for
            // every row it draws.
            Drawable d = PSCHelper.RESOURCE().loadDrawable(R.drawable.settings_menu_check24dp);
            PSCHelper.RESOURCE().tintDrawable(d, AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.PRIMARY));
            imageView.setImageDrawable(d);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applySortChoice(SettingsPopupWindow.this, item);
                }
            });

            tvLabel.setText(label);
            // INVISIBLE rather than GONE keeps the check's space, so labels stay aligned whether
            // or not the row is selected.
            imageView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }

    }

    /**
     * Saves the item's flag_key as the sort key only when it differs from the stored one, then
     * runs a SortRefresher. For example, with sort_by_update stored, tapping the name row saves
     * sort_by_name and refreshes, while tapping the update row again does nothing.
     */
    public static void applySortChoice(SettingsPopupWindow popup, HashMap<String, Object> item) {
        String newSortKey = (String) item.get("flag_key");
        // With no stored key, sort_by_update counts as the current key, the same default
        // buildSortItems uses.
        String oldSortKey = Prefs.getStringOrDefault("sort_by_key", "sort_by_update");
        if (newSortKey != null && !newSortKey.equals(oldSortKey)) {
            Prefs.putString("sort_by_key", newSortKey);
            PSCHelper.THREAD().runOnUiThread(new SortRefresher(popup));
        }
    }

    /**
     * Returns three rows in the fixed order name, status, update; exactly one is enabled when the
     * stored key matches one of those flags, and none is enabled otherwise.
     */
    public final ArrayList<HashMap<String, Object>> buildSortItems() {
        ArrayList<HashMap<String, Object>> datas = new ArrayList<>();
        String currentKey = Prefs.getStringOrDefault("sort_by_key", "sort_by_update");

        HashMap<String, Object> itemName = new HashMap<>();
        itemName.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_sort_by_name));
        itemName.put("enable_key", currentKey.equals("sort_by_name"));
        itemName.put("flag_key", "sort_by_name");
        datas.add(itemName);

        HashMap<String, Object> itemStatus = new HashMap<>();
        itemStatus.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_sort_by_status));
        itemStatus.put("enable_key", currentKey.equals("sort_by_status"));
        itemStatus.put("flag_key", "sort_by_status");
        datas.add(itemStatus);

        HashMap<String, Object> itemUpdate = new HashMap<>();
        itemUpdate.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_sort_by_update));
        itemUpdate.put("enable_key", currentKey.equals("sort_by_update"));
        itemUpdate.put("flag_key", "sort_by_update");
        datas.add(itemUpdate);

        return datas;
    }

    /**
     * A row labelled separator_value is drawn as a thin grey, non-clickable divider, and any other
     * row shows its label and a switch bound to enable_key.
     */
    public class FilterAdapter extends BaseAdapter {

        public Context context;
        public ArrayList<HashMap<String, Object>> items;
        public LayoutInflater inflater;

        public FilterAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap<String, Object> item = items.get(position);
            String label = (String) item.get("label_key");
            int convertViewResId = R.layout.layout_main_settings_popup_filter_list_item;

            if (convertView == null) {
                convertView = this.inflater.inflate(convertViewResId, null);
            }

            AppCompatTextView tvLabel = convertView.findViewById(R.id.main_settings_popup_filter_list_item_label);
            SwitchDynamicColor switchDynamicColor = convertView.findViewById(R.id.main_settings_popup_filter_list_item_switch);

            // Because views are recycled, both branches reset background, visibility and
            // clickability, so one view can switch between divider and normal row.
            if (label != null && label.equals("separator_value")) {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.grayLight));
                tvLabel.setVisibility(View.GONE);
                switchDynamicColor.setVisibility(View.GONE);
                convertView.setClickable(false);
                // This minimum height is 3 pixels, not dp.
                convertView.setMinimumHeight(3);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
                convertView.setClickable(true);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFilter(SettingsPopupWindow.this, item);
                    }
                });

                tvLabel.setVisibility(View.VISIBLE);
                switchDynamicColor.setVisibility(View.VISIBLE);
                tvLabel.setText(label);
                // The switch only shows the stored state, and the toggling is done by the click
                // handler on the whole row.
                switchDynamicColor.setChecked((Boolean) item.get("enable_key"));
            }

            return convertView;
        }

    }

    /**
     * Passes true as the default for both filters, and each row's flag_key is the Prefs key that
     * the row toggles.
     */
    public final ArrayList<HashMap<String, Object>> buildFilterItems() {
        ArrayList<HashMap<String, Object>> datas = new ArrayList<>();

        HashMap<String, Object> itemName = new HashMap<>();
        itemName.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_filter_downloaded));
        itemName.put("enable_key", Prefs.getBooleanOrDefault("filter_downloaded_key", true));
        itemName.put("flag_key", "filter_downloaded_key");
        datas.add(itemName);

        HashMap<String, Object> itemStatus = new HashMap<>();
        itemStatus.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_filter_not_downloaded));
        itemStatus.put("enable_key", Prefs.getBooleanOrDefault("filter_not_downloaded_key", true));
        itemStatus.put("flag_key", "filter_not_downloaded_key");
        datas.add(itemStatus);

        return datas;
    }

    /**
     * Writes the opposite of the row's cached enable_key to the Prefs key in flag_key, then runs a
     * FilterRefresher that rebuilds the rows from Prefs. For example, a row built with true stores
     * false, and the refreshed row then reads false.
     */
    public static void toggleFilter(SettingsPopupWindow popup, HashMap<String, Object> item) {
        final String key = (String) item.get("flag_key");
        final boolean currentState = (Boolean) item.get("enable_key");
        Prefs.putBoolean(key, !currentState);
        PSCHelper.THREAD().runOnUiThread(new FilterRefresher(popup));
    }
}
