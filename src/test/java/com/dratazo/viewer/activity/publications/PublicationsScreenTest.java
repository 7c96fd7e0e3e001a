package com.dratazo.viewer.activity.publications;

import static com.dratazo.viewer.activity.publications.ScreensStandIn.fragment;
import static com.dratazo.viewer.activity.publications.ScreensStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.menu.NavigationMenuFragment;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.dratazo.viewer.activity.settings.PublicationSettingsActivity;
import com.gospelurbain.radio.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.channel.ChannelRegistry;
import app.channel.ModelChannel;
import app.dialog.ChannelDeleteDialogHolder;
import app.publication.cache.PublicationRegistry;
import app.publications.viewholder.PublicationViewHolder;
import app.settings.popup.SettingsPopupWindow;
import app.sync.Prefs;

/**
 * The qualifiers fix a width and height, so layout resources resolve the same way on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1400dp-h1800dp")
public class PublicationsScreenTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ScreensStandIn standIn = new ScreensStandIn();

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * Names in adapter order, which is the order the grid shows after sort and filters; assertions
     * compare this list exactly.
     */
    private static List<String> names(PublicationsListFragment fragment) {
        List<String> names = new ArrayList<>();
        for (PSCPublication publication : fragment.adapter.publications) {
            names.add(publication.getName());
        }
        return names;
    }

    private static PublicationViewHolder holder(PublicationsListFragment fragment, String name) {
        // A row the RecyclerView has not laid out has no holder, and the call then returns null.
        int position = names(fragment).indexOf(name);
        return (PublicationViewHolder) fragment.recyclerView.findViewHolderForAdapterPosition(position);
    }

    /** J4: the grid shows the channel's publications and their state; a tap downloads, then opens. */
    @Test
    public void gridShowsThePublicationsAndATapDownloadsThenOpens() throws Exception {
        PublicationsActivity activity = standIn.openGrid(temp.newFolder());
        PublicationsListFragment fragment = fragment(activity);

        // With no sort chosen in this test, the five publications come alphabetically.
        assertEquals(Arrays.asList("City tour", "Members only", "Scene units", "Sensors and camera", "Welcome"), names(fragment));
        PublicationViewHolder welcome = holder(fragment, "Welcome");
        // Binding can trail the adapter, so the title is polled before the row's state is checked.
        waitFor(() -> "Welcome".contentEquals(welcome.title.getText()));
        // The update button shows only while an update waits.
        assertFalse(welcome.actionButton.isShown());
        // No status text shows before a download starts.
        assertEquals(View.INVISIBLE, welcome.status.getVisibility());

        // A tap on a publication that is not downloaded starts its download instead of opening it.
        welcome.root.performClick();
        List<String> shown = new ArrayList<>();
        // The status is sampled on every poll, because the progress states pass quickly and only
        // the final state is certain when the loop ends.
        waitFor(() -> {
            if (welcome.status.getVisibility() == View.VISIBLE) {
                shown.add(welcome.status.getText().toString());
            }
            return welcome.publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Finished
                    && welcome.actionContainer.getVisibility() == View.GONE;
        });
        List<String> labels = Arrays.asList(activity.getString(R.string.download_state_waiting),
                activity.getString(R.string.download_state_downloading), activity.getString(R.string.download_state_caching));
        // Passes if any sampled status starts with one of the three progress labels; on failure
        // the message prints every sample.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> labels.stream().anyMatch(text::startsWith)));
        assertFalse(welcome.actionButton.isShown());

        // Clears earlier starts so that getNextStartedActivity returns the one caused by this tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        waitFor(() -> welcome.animation == null);
        // Once the download has finished, the same tap opens the publication screen.
        welcome.root.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PublicationActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** The channel revocation check: a tap is refused with a banner unless a stored link matches. */
    @Test
    public void tapIsRefusedWhenTheChannelLinksNoLongerMatch() throws Exception {
        PublicationsActivity activity = standIn.openGrid(temp.newFolder());
        PublicationsListFragment fragment = fragment(activity);
        // openGrid made the default channel current, and its model holds the two link lists that
        // the tap check compares.
        PSCChannelModel model = ((ModelChannel) PSCViewer.getInstance().getCurrentChannel()).getModel();
        // The last segments, abc123 and zzz, do not contain one another, so no stored link matches
        // and the tap is refused.
        model.links = new ArrayList<>(Arrays.asList("https://app.example/l/abc123"));
        model.linksStored = new ArrayList<>(Arrays.asList("https://app.example/l/zzz"));

        // The banner is added as a new child of the fragment layout, so a higher child count marks
        // its arrival.
        int before = fragment.fragmentLayout.getChildCount();
        PublicationViewHolder tour = holder(fragment, "City tour");
        tour.root.performClick();
        waitFor(() -> fragment.fragmentLayout.getChildCount() > before);
        // The newest child is the banner.
        View banner = fragment.fragmentLayout.getChildAt(fragment.fragmentLayout.getChildCount() - 1);
        assertEquals(activity.getString(R.string.notification_channel_invalid_message), texts(banner).get(0));
        // A refused tap starts no download.
        assertEquals(PSCPublication.PSCPublicationDownloadState.None, tour.publication.getDownloadState());

        // The last segments contain one another ("abc123" holds "abc"): the tap goes through.
        model.linksStored = new ArrayList<>(Arrays.asList("https://app.example/l/abc"));
        // The first tap's animation must end before the second tap is made.
        waitFor(() -> tour.animation == null);
        tour.root.performClick();
        // Any state other than None shows the tap was accepted; the download is cancelled so that
        // it does not keep running after the test.
        waitFor(() -> tour.publication.getDownloadState() != PSCPublication.PSCPublicationDownloadState.None);
        tour.publication.cancelDownload();
    }

    /** J5: sort, filters and search from the popup are kept in preferences and applied to the grid. */
    @Test
    public void sortFilterAndSearchAreRememberedAndApplied() throws Exception {
        File folder = temp.newFolder();
        // Started without opening the grid, so the copied JSON can be edited before the channel is
        // synced and loaded.
        standIn.start(folder, false);
        // Newest first by update: Scene units, then Welcome, then the others by name.
        setUpdatedAt(folder, "pub-scene", "2024-03-01T10:00:00Z");
        setUpdatedAt(folder, "pub-welcome", "2024-02-01T10:00:00Z");
        ScreensStandIn.makeCurrent(PSCViewer.getInstance().getDefaultChannel());
        PublicationsActivity activity = ScreensStandIn.openGrid();
        PublicationsListFragment fragment = fragment(activity);
        assertEquals(Arrays.asList("Scene units", "Welcome", "City tour", "Members only", "Sensors and camera"), names(fragment));

        // The popup is never shown; its rows are taken from its adapters and clicked directly.
        SettingsPopupWindow popup = new SettingsPopupWindow(activity);
        ListView sortList = popup.getContentView().findViewById(R.id.main_settings_popup_sort_list);
        // Row 0 of the sort list is by name; the choice is stored at once, and the grid re-sorts
        // later, hence the wait.
        popup.sortAdapter.getView(0, null, sortList).performClick();
        assertEquals("sort_by_name", Prefs.getString("sort_by_key"));
        waitFor(() -> names(fragment).equals(Arrays.asList("City tour", "Members only", "Scene units", "Sensors and camera", "Welcome")));

        ListView filterList = popup.getContentView().findViewById(R.id.main_settings_popup_filters_list);
        // Row 1 of the filters turns filter_not_downloaded_key off, and since nothing is
        // downloaded in this test the grid empties.
        popup.filterAdapter.getView(1, null, filterList).performClick();
        assertFalse(Prefs.getBooleanOrDefault("filter_not_downloaded_key", true));
        waitFor(() -> fragment.adapter.getItemCount() == 0);
        // A second click turns the filter back on, and all five rows return.
        popup.filterAdapter.getView(1, null, filterList).performClick();
        waitFor(() -> fragment.adapter.getItemCount() == 5);

        SearchView search = popup.getContentView().findViewById(R.id.main_settings_popup_search_view);
        // The query is stored as typed, and it matches City tour whatever the case.
        search.setQuery("TOUR", true);
        assertEquals("TOUR", Prefs.getString("filter_search_key"));
        waitFor(() -> names(fragment).equals(Arrays.asList("City tour")));

        // A new screen reads them back: the name order checked, the search text shown.
        PublicationsActivity again = ScreensStandIn.openGridWhere(f -> names(f).equals(Arrays.asList("City tour")));
        SettingsPopupWindow reopened = new SettingsPopupWindow(again);
        // Sort row 0 comes back enabled and row 2 disabled, read from preferences by the new
        // popup.
        assertEquals(Boolean.TRUE, reopened.sortAdapter.items.get(0).get("enable_key"));
        assertEquals(Boolean.FALSE, reopened.sortAdapter.items.get(2).get("enable_key"));
        SearchView searchAgain = reopened.getContentView().findViewById(R.id.main_settings_popup_search_view);
        assertEquals("TOUR", searchAgain.getQuery().toString());
    }

    /** J6: the drawer lists the other channels; deleting the current one drops its orphan publications. */
    @Test
    public void drawerListsChannelsAndDeletingOneRemovesItsOrphans() throws Exception {
        File folder = temp.newFolder();
        standIn.start(folder, false);
        // Copies the tour's JSON as a new publication with its own id and name, which only the
        // second channel will list.
        String extra = FileUtils.readFileToString(new File(folder, "publications/pub-tour.json"), StandardCharsets.UTF_8)
                .replace("\"pub-tour\"", "\"pub-extra\"").replace("City tour", "Extra tour");
        FileUtils.writeStringToFile(new File(folder, "publications/pub-extra.json"), extra, StandardCharsets.UTF_8);
        // The second channel lists pub-welcome, which the demo channel also lists, and pub-extra,
        // which no other channel lists.
        FileUtils.writeStringToFile(new File(folder, "channels/second.json"), "{\"id\":\"second\",\"name\":\"Second channel\","
                + "\"token\":\"second-token\",\"type\":\"kiosk\",\"publications\":[{\"publication_id\":\"pub-welcome\"},"
                + "{\"publication_id\":\"pub-extra\"}]}", StandardCharsets.UTF_8);
        PSCChannel demo = PSCViewer.getInstance().getDefaultChannel();
        // Demo is synced first, so both channels are known to the viewer when the second one is
        // made current.
        ScreensStandIn.makeCurrent(demo);
        HashMap<String, String> link = new HashMap<>();
        link.put("channel_id", "second");
        link.put("channel_token", "second-token");
        link.put("channel_name", "Second channel");
        // Registers the channel from the same keys a link supplies.
        PSCChannel second = ChannelRegistry.getInstance().registerChannel(link);
        ScreensStandIn.makeCurrent(second);

        PublicationsActivity activity = ScreensStandIn.openGrid();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(android.view.Gravity.START));
        NavigationMenuFragment menu = (NavigationMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_menu_navigation_fragment);
        // The channel list leaves out the current channel, so with two channels it holds one row.
        waitFor(() -> menu.channelAdapter.getCount() == 1);
        ListView list = menu.getView().findViewById(R.id.main_menu_hub_channel_list);
        View row = menu.channelAdapter.getView(0, null, list);
        assertEquals("Demo channel", ((TextView) row.findViewById(R.id.main_menu_navigation_hub_item_text)).getText().toString());
        assertEquals("Second channel", menu.channelName.getText().toString());
        assertEquals("1.0", ((TextView) menu.getView().findViewById(R.id.main_menu_hub_channel_version)).getText().toString());
        assertEquals(View.VISIBLE, menu.settingsButton.getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The drawer's settings button asks to delete the current channel through the dialog held
        // by ChannelDeleteDialogHolder.
        menu.settingsButton.performClick();
        // One looper pass so the dialog is shown before its reference is read.
        ScreensStandIn.idle();
        MaterialDialog dialog = ChannelDeleteDialogHolder.dialogRef.get();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // pub-extra goes because only the deleted channel listed it, and the channel must also be
        // gone from the viewer.
        waitFor(() -> PublicationRegistry.getInstance().findPublicationById("pub-extra") == null
                && !PSCViewer.getInstance().getChannels().contains(second));
        // pub-welcome stays because the demo channel still lists it.
        assertNotNull(PublicationRegistry.getInstance().findPublicationById("pub-welcome"));
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), relaunch.getComponent().getClassName());
        // The launcher restarts on the remaining demo channel, which is passed by id in the intent
        // extra.
        assertEquals("demo", relaunch.getStringExtra(activity.getString(R.string.ext_channel_id)));
    }

    /** J7 is reached from the grid: a long press opens the publication's settings. */
    @Test
    public void longPressOpensThePublicationSettings() throws Exception {
        PublicationsActivity activity = standIn.openGrid(temp.newFolder());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A long press opens the settings screen directly, with no download.
        holder(fragment(activity), "Welcome").root.performLongClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PublicationSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen receives the publication's id in the extra named by
        // ext_publication_id.
        assertEquals("pub-welcome", settings.getStringExtra(activity.getString(R.string.ext_publication_id)));
    }

    /** J49: a failed refresh shows an error banner over the grid. */
    @Test
    public void refreshWithTheServerDownShowsAnErrorBanner() throws Exception {
        PublicationsActivity activity = standIn.openGrid(temp.newFolder());
        PublicationsListFragment fragment = fragment(activity);
        int before = fragment.fragmentLayout.getChildCount();
        standIn.server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> fragment.fragmentLayout.getChildCount() > before);
        View banner = fragment.fragmentLayout.getChildAt(fragment.fragmentLayout.getChildCount() - 1);
        // Only the start of the first text is compared, so text that follows the message does not
        // fail the test.
        assertTrue(texts(banner).get(0).startsWith(activity.getString(R.string.notification_synchronization_failed_message)));
    }

    /**
     * Replaces every copy of the sample's shared update timestamp in the copied JSON; it has to
     * run before the channel is synced so that the new value is loaded.
     */
    private static void setUpdatedAt(File folder, String id, String date) throws Exception {
        File file = new File(folder, "publications/" + id + ".json");
        String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace("2024-01-15T10:00:00Z", date);
        FileUtils.writeStringToFile(file, json, StandardCharsets.UTF_8);
    }

    /**
     * Depth first, a view before its children, skipping empty texts; a TextView that is also a
     * ViewGroup adds its own text and then its children's.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
