/*
 * Drives the side panel of a project folder screen: a header with the current publication's icon,
 * name, download status, action button and circular progress bar, above a list of screens that
 * each open a world when tapped. onCreateView binds the views and takes the publication from
 * PublicationRegistry. onViewCreated wires the click handlers, restores the screen list from the
 * activity's saved PublicationLoader data, posts SummaryIconLoader and registers the fragment as a
 * viewer delegate. Download start, progress, error, finish and update events for the same
 * publication all funnel into refreshDownloadState, which rebuilds the header from the download
 * state. onDestroyView clears the publication and unregisters, and the null checks throughout rely
 * on that cleared field.
 */
package projectfolder.summary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.sdk.misc.controls.progressbars.PSCCircularProgressBar;

import org.json.JSONObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.gospelurbain.radio.R;
import app.resources.DrawableIds;
import viewer.core.ReloadTask;
import viewer.core.ViewerImpl;
import dratazo.sync.UrlConfig;
import app.publication.cache.PublicationRegistry;
import app.publication.download.PublicationLoader;
import viewer.sdk.internal.core.ui.image.CornerBorderTransform;
import app.appearance.AppearanceColors;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Header and screen list for the current publication. It registers as a publication delegate in
 * onViewCreated and unregisters in onDestroyView(), and it reacts only to events for its own publication.
 */
public class ProjectFolderSummaryFragment extends Fragment implements PSCViewer.PSCPublicationDelegate {

    /**
     * Set from PublicationRegistry in onCreateView and cleared in onDestroyView; while it is null
     * every click handler, delegate callback and refresh does nothing.
     */
    public PSCPublication publication = null;
    public ListView menuList;
    public AppCompatTextView titleView;
    public AppCompatTextView statusView;
    public AppCompatImageView menuImage;
    public MaterialButton actionButton;
    public PSCCircularProgressBar progressBar;
    public AppCompatImageView cancelIcon;
    public MenuAdapter adapter;
    /**
     * Starts true so the first onResume after creation skips a refresh, since onViewCreated (which
     * runs before onResume) has just refreshed; each later resume refreshes, picking up changes
     * made while the fragment was paused.
     */
    public Boolean skipNextResume = true;


    /**
     * The state argument is a View visibility constant applied to the bar. The stop icon follows
     * it only for a determinate bar: Downloading passes (VISIBLE, false, p) and shows both,
     * Caching passes (VISIBLE, true, -1) and hides the icon behind a spinning bar, Finished passes
     * (INVISIBLE, false, -1) and hides both. The -1 progress is passed where the value is not
     * shown.
     */
    public static void setProgressState(
            ProjectFolderSummaryFragment fragment,
            int state, Boolean indeterminate, float progress) {

        fragment.cancelIcon.setVisibility(indeterminate ? View.INVISIBLE : state);
        fragment.progressBar.setVisibility(state);
        fragment.progressBar.setIndeterminate(indeterminate);
        fragment.progressBar.setProgress(progress);
    }


    /**
     * Posts the header rebuild through ThreadUtils.runOnUiThread so delegate callbacks can call it
     * directly; with no publication nothing is posted.
     */
    public final void refreshDownloadState() {
        if (publication != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // PRIMARY colours the Relaunch and Open button backgrounds; the Update branch
                    // uses ACCENT instead.
                    PSCHelper.PSCAppearanceColor appearanceColor = PSCHelper.PSCAppearanceColor.PRIMARY;

                    // Checked again because the runnable can run after onDestroyView() has cleared the
                    // publication.
                    if (publication != null) {
                        switch (publication.getDownloadState()) {
                            // A state without a case (None) leaves the views as they are.
                            case Caching:
                                // The title is 40dp whenever a status line or action button shares
                                // the header, and 80dp only in Finished with no pending update,
                                // where both are hidden. For example on a density 2.0 screen 40dp
                                // rounds to 80 px and 80dp to 160 px.
                                titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                menuImage.setAlpha(1.0f);
                                actionButton.setVisibility(View.INVISIBLE);
                                statusView.setVisibility(View.VISIBLE);
                                statusView.setText(getResources().getString(R.string.download_state_caching));
                                setProgressState(ProjectFolderSummaryFragment.this, View.VISIBLE, true, -1);
                                break;

                            case Downloading:
                                titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                menuImage.setAlpha(1.0f);
                                // Read once so the status text and the bar show the same value.
                                // The format keeps one decimal in the default locale, so 42.37
                                // gives "(42.4%)", with a comma separator in some locales.
                                float downloadingProgress = publication.getDownloadingProgress();
                                actionButton.setVisibility(View.INVISIBLE);
                                statusView.setVisibility(View.VISIBLE);
                                statusView.setText(String.format(Locale.getDefault(), "%s (%.1f%%)", getResources().getString(R.string.download_state_downloading), downloadingProgress));
                                setProgressState(ProjectFolderSummaryFragment.this, View.VISIBLE, false, downloadingProgress);
                                break;

                            case Preparing:
                                titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                menuImage.setAlpha(1.0f);
                                actionButton.setVisibility(View.INVISIBLE);
                                statusView.setVisibility(View.VISIBLE);
                                statusView.setText(getResources().getString(R.string.download_state_waiting));
                                setProgressState(ProjectFolderSummaryFragment.this, View.VISIBLE, true, -1);
                                break;

                            // The button is made visible first and then each branch below sets its
                            // final visibility, text and colour.
                            case Finished:
                                menuImage.setAlpha(1.0f);
                                statusView.setVisibility(View.INVISIBLE);
                                setProgressState(ProjectFolderSummaryFragment.this, View.INVISIBLE, false, -1);

                                actionButton.setVisibility(View.VISIBLE);
                                // Waiting to download is tested before waiting to display, so if
                                // both hold the button offers Update; the button's click handler
                                // in onViewCreated tests them in the same order, so the label and
                                // the action agree.
                                if (publication.isUpdateWaitingToDownload()) {
                                    titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                    actionButton.setVisibility(View.VISIBLE);
                                    actionButton.setText(getResources().getString(R.string.global_update).toUpperCase());
                                    actionButton.setBackgroundColor(AppearanceColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.ACCENT));
                                } else if (publication.isUpdateWaitingToDisplay()) {
                                    titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                    actionButton.setVisibility(View.VISIBLE);
                                    actionButton.setText(getResources().getString(R.string.global_relaunch).toUpperCase());
                                    actionButton.setBackgroundColor(AppearanceColors.getInstance().getColor(appearanceColor));
                                } else {
                                    // Nothing is pending, so the button is labelled Open but
                                    // hidden and the title takes the full 80dp.
                                    titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
                                    actionButton.setVisibility(View.INVISIBLE);
                                    actionButton.setText(getResources().getString(R.string.global_open).toUpperCase());
                                    actionButton.setBackgroundColor(AppearanceColors.getInstance().getColor(appearanceColor));
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final PSCHelper.PSCAppearanceColor appearanceColor = PSCHelper.PSCAppearanceColor.PRIMARY;
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View common = inflater.inflate(R.layout.psc_project_folder_summary_fragment, container, false);
        Drawable backIcon = AppUtils.loadDrawable(DrawableIds.psc_icon_back24dp);
        Drawable stopIcon = AppUtils.loadDrawable(DrawableIds.psc_icon_stop28dp);
        DrawableCompat.setTint(backIcon, AppearanceColors.getInstance().getColor(appearanceColor));
        // The stop icon is tinted a light grey and shown over the progress bar as the cancel
        // target.
        DrawableCompat.setTint(stopIcon, Color.parseColor("#CCCCCC"));

        // May be null; then the icon loader is not posted, refreshes do nothing and the header
        // keeps its layout defaults.
        publication = PublicationRegistry.getInstance().currentPublication;
        menuList = common.findViewById(R.id.psc_project_folder_menu_list);
        menuImage = common.findViewById(R.id.psc_project_folder_menu_image);
        titleView = common.findViewById(R.id.psc_project_folder_menu_title);
        statusView = common.findViewById(R.id.psc_project_folder_menu_status);
        actionButton = common.findViewById(R.id.psc_project_folder_menu_action_button);
        progressBar = common.findViewById(R.id.psc_project_folder_menu_progress_bar);
        cancelIcon = common.findViewById(R.id.psc_project_folder_menu_progress_bar_cancel_icon);

        // Starts with no screenInfos, so getCount is 0 and the list is empty until onViewCreated
        // restores saved entries.
        adapter = new MenuAdapter(getActivity(), null);
        statusView.setAlpha(0.6f);

        progressBar.setBarColor(AppearanceColors.getInstance().getColor(appearanceColor));
        progressBar.setSpinBarColor(AppearanceColors.getInstance().getColor(appearanceColor));
        cancelIcon.setImageDrawable(stopIcon);

        return common;
    }

    @Override
    public void onDestroyView() {
        // Cleared before unregistering so a refresh runnable already queued, or a callback
        // arriving late, sees null and leaves the destroyed views alone.
        publication = null;
        PSCViewer.getInstance().removePublicationDelegate(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (skipNextResume) {
            skipNextResume = false;
        } else {
            refreshDownloadState();
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        // The saved state is read from the foreground activity rather than from getActivity(), so
        // restoring only happens when that activity is a PSCProjectFolderActivity.
        Activity activity = AppUtils.getForegroundActivity();

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finished with an update to download starts the download; Finished with a
                // downloaded update to display reloads the viewer on the UI thread. In any other
                // case, including the hidden Open button, a tap does nothing.
                if (publication != null) {
                    PSCPublication.PSCPublicationDownloadState state = publication.getDownloadState();
                    if (state == PSCPublication.PSCPublicationDownloadState.Finished && publication.isUpdateWaitingToDownload()) {
                        publication.download();
                    } else if (state == PSCPublication.PSCPublicationDownloadState.Finished && publication.isUpdateWaitingToDisplay()) {
                        ThreadUtils.runOnUiThread(new ReloadTask((ViewerImpl) PSCViewer.getInstance(), false));
                    }
                }
            }
        });

        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a running download can be cancelled; taps during caching, preparing or
                // after finishing are ignored.
                if (publication != null && publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Downloading) {
                    publication.cancelDownload();
                }
            }
        });


        // The adapter is set before restoring so notifyDataSetChanged below redraws a list that is
        // already attached.
        menuList.setAdapter(adapter);

        // Récupération de la sauvegarde
        if (activity instanceof PSCProjectFolderActivity) {
            PSCProjectFolderActivity projectActivity = ((PSCProjectFolderActivity) activity);
            PublicationLoader state = projectActivity.folderState;

            if (state != null) {
                // Récupération de la liste des IDs
                ArrayList<String> viewFolderIds = (ArrayList<String>) state.data.get("viewFolderIds");
                HashMap<String, JSONObject> worldIds = (HashMap<String, JSONObject>) state.data.get("worldIds");

                // The previous screen list is reused only when the saved folder ids, world ids and
                // screen infos are all present and non-empty; otherwise the list stays empty.
                if (viewFolderIds != null && viewFolderIds.size() > 0 && worldIds != null && worldIds.size() > 0) {
                    // On active l'utilisation de la précédente liste
                    ArrayList<HashMap> screenInfos = (ArrayList<HashMap>) state.data.get("screenInfos");
                    if (screenInfos != null && screenInfos.size() > 0) {
                        adapter.screenInfos = screenInfos;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // SummaryIconLoader reads the publication without a null check, so it is posted only when
        // one exists.
        if (publication != null) {
            ThreadUtils.runOnUiThread(new SummaryIconLoader(this));
        }

        // Refreshes once with the current state and then registers, so events arriving from here
        // on refresh again.
        refreshDownloadState();
        PSCViewer.getInstance().addPublicationDelegate(this);
    }

    /**
     * Each row of screenInfos is a map with "id", "name" and "thumb" strings; the list view reads
     * rows straight from it in getView.
     */
    public class MenuAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<HashMap> screenInfos = null;

        public MenuAdapter(Context context, ArrayList<HashMap> screenInfos) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (screenInfos != null) {
                return screenInfos.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int pos) {
            // Rows are read by position in getView and the click handler, so getItem is not used
            // to reach them.
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            // getView is called only for positions below getCount, which is 0 while screenInfos is
            // null, so the list is non-null here.
            HashMap info = screenInfos.get(pos);

            final String id = (String) info.get("id");
            final String name = (String) info.get("name");
            final String thumb = (String) info.get("thumb");


            View v;
            if (convertView == null) {
                // Inflated with no parent; recycled rows are reused as they are and every field
                // below is overwritten.
                v = inflater.inflate(R.layout.psc_project_folder_summary_item, null);
            } else {
                v = convertView;
            }

            AppCompatTextView indexView = v.findViewById(R.id.psc_project_folder_menu_list_item_index);
            AppCompatImageView imageView = v.findViewById(R.id.psc_project_folder_menu_list_item_image);
            TextView nameView = v.findViewById(R.id.psc_project_folder_menu_list_item_name);

            // The index shown is one-based: position 0 shows "1".
            indexView.setText(String.format(Locale.getDefault(), "%d", pos + 1));
            nameView.setText(name);

            RequestManager m = Glide.with(getContext());

            // The local placeholder is passed as the thumbnail request, so it shows with the same
            // rounded border until the remote thumbnail loads.
            RequestBuilder<Drawable> req = m.asDrawable().load(DrawableIds.psc_summary_placeholder60dp)
                    .apply(RequestOptions.bitmapTransform(new CornerBorderTransform(getContext(), 5, 1, "#CCCCCC", 1)));

            RequestManager m2 = Glide.with(getContext());
            // The URL is the data host plus "/resource/", the thumb id and a fixed size suffix;
            // thumb "abc" gives host + "/resource/abc-2x_fit_97_97".
            Uri thumbUri = Uri.parse(UrlConfig.getDataHost() + "/resource/" + thumb + "-2x_fit_97_97");
            m2.asDrawable().load(thumbUri).thumbnail(req)
                    .apply(RequestOptions.bitmapTransform(new CornerBorderTransform(getContext(), 5, 1, "#CCCCCC", 1)))
                    .into(imageView);

            // A tap closes the drawer if present, closes any open views, then selects the row's
            // world by id; it acts only when the foreground activity is a
            // PSCProjectFolderActivity.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = AppUtils.getForegroundActivity();

                    if (activity instanceof PSCProjectFolderActivity) {
                        PSCProjectFolderActivity projectActivity = (PSCProjectFolderActivity) activity;
                        DrawerLayout drawer = projectActivity.findViewById(R.id.psc_project_folder_drawer_layout);
                        if (drawer != null) {
                            drawer.closeDrawer(Gravity.START);
                        }
                        projectActivity.closeOpenViews();

                        String worldId = id;
                        projectActivity.selectWorld(worldId);
                    }
                }
            });

            return v;
        }
    }

    /**
     * The delegate interface requires these callbacks; reload, close, back press, display and
     * display error events leave the header unchanged.
     */
    @Override
    public void onPublicationReloading(@NonNull PSCPublication pscPublication) {

    }

    @Override
    public void onPublicationReloaded(@NonNull PSCPublication pscPublication) {

    }

    @Override
    public void onPublicationClosed(@NonNull PSCPublication pscPublication) {

    }

    @Override
    public void onPublicationBackPressed(@NonNull PSCPublication pscPublication) {

    }

    @Override
    public void onPublicationDownloadStart(@NonNull PSCPublication pscPublication) {
        // Every delegate receives events for all publications, so each handler compares with
        // isEqual and reacts only to its own.
        if (publication != null && pscPublication != null && publication.isEqual(pscPublication)) {
            refreshDownloadState();
        }
    }

    @Override
    public void onPublicationUpdated(@NonNull PSCPublication pscPublication) {
        if (publication != null && pscPublication != null && publication.isEqual(pscPublication)) {
            // An update that has arrived is downloaded at once unless a download is already
            // running, then the header is refreshed and a notification with a duration argument of
            // 3000 is shown in the activity's content view.
            if (!publication.isDownloading() && publication.isUpdateWaitingToDownload()) {
                publication.download();
            }
            refreshDownloadState();

            NotificationHelper.show(
                    getActivity(),
                    PSCHelper.PSCNotificationType.Notify,
                    getResources().getString(R.string.update_available_notification_message),
                    3000,
                    (ViewGroup) getActivity().findViewById(R.id.psc_project_folder_content),
                    null
            );
        }
    }

    @Override
    public void onPublicationDisplayed(@NonNull PSCPublication publication) {

    }

    @Override
    public void onPublicationDisplayError(@NonNull PSCPublication publication, @NonNull PSCException e) {

    }

    @Override
    public void onPublicationDownloadProgress(@NonNull PSCPublication pscPublication) {
        if (publication != null && pscPublication != null && publication.isEqual(pscPublication)) {
            refreshDownloadState();
        }
    }

    @Override
    public void onPublicationDownloadError(@NonNull PSCPublication pscPublication, PSCException e) {
        if (publication != null && pscPublication != null && publication.isEqual(pscPublication)) {
            refreshDownloadState();
        }
    }

    @Override
    public void onPublicationDownloadFinish(@NonNull PSCPublication pscPublication) {
        if (publication != null && pscPublication != null && publication.isEqual(pscPublication)) {
            refreshDownloadState();

            // The finish notification is given a duration of -1 and a click handler that reloads
            // the viewer, the same action as the Relaunch button.
            NotificationHelper.show(
                    getActivity(),
                    PSCHelper.PSCNotificationType.Success,
                    getResources().getString(R.string.updated_notification_message),
                    -1,
                    (ViewGroup) getActivity().findViewById(R.id.psc_project_folder_content),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThreadUtils.runOnUiThread(new ReloadTask((ViewerImpl) PSCViewer.getInstance(), false));
                        }

                    }
            );

        }
    }
}
