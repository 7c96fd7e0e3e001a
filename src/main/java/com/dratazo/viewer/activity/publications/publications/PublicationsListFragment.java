/*
 * Shows the publications of the current channel in a recycler view and reacts to events from the
 * SDK and the app. onCreateView builds the views, sets an observer on the list adapter that
 * decides on each tap whether to download, open or reject a publication, and registers the
 * fragment as a channel, publication, appearance and sort/filter listener. Channel sync start,
 * finish and error events drive the sync dialog and the progress bar through setLoading and
 * refreshList. Download and update events redraw only the affected publication. The list is
 * disabled while a load runs or a publication is being opened, and it is enabled again when
 * loading ends or a display event arrives.
 */
package com.dratazo.viewer.activity.publications.publications;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.publications.view.PublicationsRecyclerView;
import com.dratazo.viewer.activity.settings.PublicationSettingsActivity;

import app.util.AppUtils;
import app.channel.ModelChannel;
import app.appearance2.AppearanceManager;
import app.dialog.SyncDialog;
import app.dialog.SyncDialogDismisser;
import app.notify.AppearanceListener;
import app.notify.NotificationBus;
import app.notify.SortFilterListener;
import app.publications.list.PublicationListAdapter;
import app.publications.list.PublicationRefreshTask;
import app.sdk.events.CallbackDispatcher;
import app.sync.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class PublicationsListFragment extends Fragment implements PSCViewer.PSCChannelDelegate, PSCViewer.PSCPublicationDelegate, AppearanceListener, SortFilterListener {

    /**
     * All four view fields are set in onCreateView and are used by the listener callbacks below.
     */
    public FrameLayout fragmentLayout;
    public PublicationsRecyclerView recyclerView;
    public PublicationListAdapter adapter;
    public ProgressBar progressBar;

    /**
     * Shows the progress bar and asks the adapter to reload. When the adapter calls back, the
     * follow-up work is posted to the UI thread whatever thread the callback arrives on; it marks
     * the items selected and then ends loading through setLoading(false).
     */
    public void refreshList() {
        (PSCHelper.THREAD()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                (PublicationsListFragment.this).progressBar.setVisibility(View.VISIBLE);
                (PublicationsListFragment.this).adapter.refreshList(new Runnable() {
                    @Override
                    public void run() {
                        (PSCHelper.THREAD()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((PublicationsListFragment.this).recyclerView != null) {
                                    (PublicationsListFragment.this).recyclerView.setItemsSelected(true);
                                }
                                (PublicationsListFragment.this).setLoading(false);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * loading must not be null, because comparing it with true unboxes it. true only queues the
     * sync dialog; false dismisses the dialog, enables the list again and hides the progress bar.
     */
    public final void setLoading(final Boolean loading) {
        (PSCHelper.THREAD()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading == true) {
                    (PSCHelper.THREAD()).runOnUiThread(new SyncDialog(PublicationsListFragment.this.getContext()));
                } else {
                    (PSCHelper.THREAD()).runOnUiThread(new SyncDialogDismisser());
                    (PublicationsListFragment.this).recyclerView.setEnabled(true);
                    (PublicationsListFragment.this).progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Does nothing until onCreateView has set fragmentLayout, which is passed to the notification
     * as its container view.
     */
    public final void showError(String message) {
        if ((PublicationsListFragment.this).fragmentLayout != null) {
            (PSCHelper.NOTIFICATION()).show(getActivity(), PSCHelper.PSCNotificationType.Error, message, 3000, (PublicationsListFragment.this).fragmentLayout, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_main_publication_list_fragment, container, false);

        // The same accent colour is applied again in onAppearanceChanged whenever colours change.
        int progressBarColor = AppearanceManager.getInstance().getColor(AppearanceManager.ColorSlot.ACCENT);

        this.fragmentLayout = rootView.findViewById(R.id.publications_fragment_layout);
        this.progressBar = rootView.findViewById(R.id.publications_progress_bar);
        this.recyclerView = rootView.findViewById(R.id.publications_recycler_view);
        this.adapter = new PublicationListAdapter(this.recyclerView);
        this.recyclerView.setAdapter(this.adapter);
        this.progressBar.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
        // The adapter reports taps, "more options" requests and cancel requests through this
        // observer.
        this.adapter.observer = new PublicationListAdapter.PublicationListObserver() {
            public void onSelectPublication(PSCPublication publication, Boolean download) {

                // Taps are handled only when the scroll state is 0, RecyclerView's idle state, so
                // a tap that arrives while the list is scrolling is ignored.
                if (PublicationsListFragment.this.recyclerView.getScrollState() == 0) {
                    // Check if the publication list matches the channel
                    PSCChannel oldChannel = PSCViewer.getInstance().getCurrentChannel();
                    // With no current channel, the link check is skipped and the tap goes straight
                    // to the download or open decision.
                    if (oldChannel != null) {
                        // The current channel must be a ModelChannel for this cast. If its model
                        // is null, doesntNeedRefresh stays false and the tap is rejected with the
                        // invalid-channel message.
                        PSCChannelModel channelModel = ((ModelChannel) oldChannel).getModel();
                        boolean doesntNeedRefresh = false;
                        if (channelModel != null) {
                            String channelRevokeToken = channelModel.revokeToken;
                            String revokeTokenStored = channelModel.revokeTokenStored;
                            ArrayList<String> stringArrayList = channelModel.links;
                            ArrayList<String> linksStored = channelModel.linksStored;

                            // Each side is a copy of the model's list, or a new empty list if that
                            // list is null, so adding tokens below never changes the model itself.
                            ArrayList<String> revokeTokens = (stringArrayList == null) ? new ArrayList<String>() : (ArrayList<String>) stringArrayList.clone();
                            ArrayList<String> storedRevokeTokens = (linksStored == null) ? new ArrayList<String>() : (ArrayList<String>) linksStored.clone();
                            // The two tokens are added only when both are present; if just one is
                            // non-null, neither is added.
                            if (channelRevokeToken != null && revokeTokenStored != null) {
                                if (!revokeTokens.contains(channelRevokeToken)) {
                                    revokeTokens.add(channelRevokeToken);
                                }
                                if (!storedRevokeTokens.contains(revokeTokenStored)) {
                                    storedRevokeTokens.add(revokeTokenStored);
                                }
                            }

                            // With at least one entry on both sides, the channel is accepted on
                            // the first pair whose last URI segments overlap.
                            if (revokeTokens.size() != 0 && storedRevokeTokens.size() != 0) {
                                Iterator<String> revokeTokenIterator = revokeTokens.iterator(); // GET CHANNELS REVOKE TOKENS

                                while (revokeTokenIterator.hasNext()) {
                                    // A link is compared by its last URI segment. Two segments
                                    // match when either one contains the other; for example,
                                    // "abc123" and "abc" match. Null segments are skipped.
                                    String compareRevokeToken = AppUtils.getUriLastSegment(revokeTokenIterator.next());
                                    if (compareRevokeToken != null) {
                                        Iterator<String> storedTokenIterator = storedRevokeTokens.iterator();
                                        // The outer loop always runs exactly once: the inner loop
                                        // either breaks on a match or runs out, and the plain
                                        // break below then leaves.
                                        while (true) {
                                            while (storedTokenIterator.hasNext()) {
                                                String compareStoredToken = AppUtils.getUriLastSegment(storedTokenIterator.next());
                                                if (compareStoredToken != null && (compareStoredToken.contains(compareRevokeToken) || compareRevokeToken.contains(compareStoredToken))) {
                                                    doesntNeedRefresh = true;
                                                    break;
                                                }
                                            }
                                            break;
                                        }

                                        // The search stops at the first match; otherwise the next
                                        // channel link is tried.
                                        if (doesntNeedRefresh) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Nothing to compare on one side, the channel is accepted
                                doesntNeedRefresh = true;
                            }
                        }

                        // The rejected tap returns before the list is disabled, so the list stays
                        // usable after the error.
                        if (!doesntNeedRefresh) {
                            PublicationsListFragment.this.showError((PSCHelper.RESOURCE()).getString(R.string.notification_channel_invalid_message));
                            return;
                        }
                    }

                    // If the download is not Finished, or an update is waiting and a download was
                    // asked for: None or Finished starts a download, and any other state does
                    // nothing. A Finished publication opens only when nothing is displayed yet.
                    // For example, Finished with an update waiting and download true downloads
                    // again.
                    PSCPublication.PSCPublicationDownloadState status = publication.getDownloadState();
                    boolean updateWaitingToDownload = publication.isUpdateWaitingToDownload();

                    // The list is disabled up front. Every branch except the launch enables it
                    // again at once; after a launch it stays disabled until onPublicationDisplayed
                    // or onPublicationDisplayError enables it.
                    PublicationsListFragment.this.recyclerView.setEnabled(false);
                    if (status != PSCPublication.PSCPublicationDownloadState.Finished || (updateWaitingToDownload && download == true)) {
                        if (status == PSCPublication.PSCPublicationDownloadState.None || status == PSCPublication.PSCPublicationDownloadState.Finished) {
                            PublicationsListFragment.this.recyclerView.setEnabled(true);
                            publication.download();
                        } else {
                            PublicationsListFragment.this.recyclerView.setEnabled(true);
                        }
                    } else if (PSCViewer.getInstance().getCurrentDisplayingPublication() == null) {
                        PublicationActivity.launchPublication(publication, true);
                    } else {
                        PublicationsListFragment.this.recyclerView.setEnabled(true);
                    }
                }
            }

            // The publication id is passed under an extra key read from a string resource, so the
            // settings activity must read it with the same resource key.
            public void onOpenMoreOptions(PSCPublication publication) {
                Intent intent = new Intent(getActivity(), PublicationSettingsActivity.class);
                intent.putExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id), publication.getId());
                startActivity(intent);
            }

            public void onCancelPublication(PSCPublication publication) {
                // A cancel that ends in a CanceledByUser exception produces no error message in
                // onPublicationDownloadError.
                publication.cancelDownload();
            }
        };

        // Each registration here has a matching removal in onDestroyView, made before its super call.
        CallbackDispatcher.getInstance().addChannelDelegate(this);
        PSCViewer.getInstance().addPublicationDelegate(this);
        NotificationBus.getInstance().addAppearanceListener(this);
        NotificationBus.getInstance().addSortFilterListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        CallbackDispatcher.getInstance().removeChannelDelegate(this);
        PSCViewer.getInstance().removePublicationDelegate(this);
        NotificationBus.getInstance().removeSortFilterListener(this);
        NotificationBus.getInstance().removeAppearanceListener(this);
        super.onDestroyView();
    }

    @Override
    public void onAppearanceChanged(AppearanceListener.AppearanceNotification notification) {
        // Only the ALL and COLOR notifications are handled. The progress bar gets the new accent
        // colour, and the items are set as not selected; each view is checked for null first
        // because the callback can arrive before onCreateView.
        if (notification == AppearanceListener.AppearanceNotification.APPEARANCE_NOTIFICATION_ALL || notification == AppearanceListener.AppearanceNotification.APPEARANCE_NOTIFICATION_COLOR) {
            (PSCHelper.THREAD()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((PublicationsListFragment.this).progressBar != null) {
                        int progressBarColor = AppearanceManager.getInstance().getColor(AppearanceManager.ColorSlot.ACCENT);
                        (PublicationsListFragment.this).progressBar.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
                    }
                    if ((PublicationsListFragment.this).recyclerView != null) {
                        (PublicationsListFragment.this).recyclerView.setItemsSelected(false);
                    }
                }
            });
        }
    }

    /**
     * The list is disabled and the progress bar shown at once. The shared runnable reverses both
     * on the UI thread once the refresh finishes. Only the sort and filter notifications start a
     * refresh, and only that refresh's completion enables the list again.
     */
    @Override
    public void onSortFilterChanged(SortFilterListener.SortFilterNotification notification) {
        (PSCHelper.THREAD()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                (PublicationsListFragment.this).recyclerView.setEnabled(false);
                (PublicationsListFragment.this).progressBar.setVisibility(View.VISIBLE);
            }
        });
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                (PSCHelper.THREAD()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        (PublicationsListFragment.this).recyclerView.setEnabled(true);
                        (PublicationsListFragment.this).progressBar.setVisibility(View.GONE);
                    }
                });
            }
        };

        // For sorting, the adapter's sort key is read from preferences before the refresh task
        // runs, so the refresh uses the new key.
        if (notification == SortFilterListener.SortFilterNotification.SORT_NOTIFICATION) {
            (PublicationsListFragment.this).adapter.sortKey = Prefs.getString("sort_by_key");
            (PSCHelper.THREAD()).runOnUiThread(new PublicationRefreshTask((PublicationsListFragment.this).adapter, runnable));
        } else if (notification == SortFilterListener.SortFilterNotification.FILTER_NOTIFICATION) {
            (PublicationsListFragment.this).adapter.refreshList(runnable);
        }
    }

    /**
     * Loading is ended first, then the message is shown as "failure text (error detail)".
     */
    @Override
    public void onChannelSynchronizationError(PSCChannel channel, PSCException error) {
        (PublicationsListFragment.this).setLoading(false);
        (PublicationsListFragment.this).showError(String.format(Locale.getDefault(), "%s (%s)", (PSCHelper.RESOURCE()).getString(R.string.notification_synchronization_failed_message), AppUtils.getErrorMessage(error)));
    }

    /**
     * A finished sync reloads the list, and that reload also ends loading.
     */
    @Override
    public void onChannelSynchronizationFinish(PSCChannel channel) {
        (PublicationsListFragment.this).refreshList();
    }

    /**
     * A starting sync only shows the sync dialog; the progress bar appears when refreshList runs.
     */
    @Override
    public void onChannelSynchronizationStart(PSCChannel channel) {
        (PublicationsListFragment.this).setLoading(true);
    }

    /**
     * Posting to the recycler view makes the list enable again on the UI thread whichever thread
     * reports the error.
     */
    @Override
    public void onPublicationDisplayError(PSCPublication publication, PSCException error) {
        (PublicationsListFragment.this).recyclerView.post(new Runnable() {
            @Override
            public void run() {
                (PublicationsListFragment.this).recyclerView.setEnabled(true);
            }
        });
        (PublicationsListFragment.this).showError(AppUtils.getErrorMessage(error));
    }

    @Override
    public void onPublicationDisplayed(PSCPublication publication) {
        (PublicationsListFragment.this).recyclerView.post(new Runnable() {
            @Override
            public void run() {
                (PublicationsListFragment.this).recyclerView.setEnabled(true);
            }
        });
    }

    @Override
    public void onPublicationDownloadError(PSCPublication publication, PSCException error) {
        (PublicationsListFragment.this).recyclerView.updatePublication(publication);
        // A null error still shows the message; only a user cancellation is kept silent.
        if (error == null || error.type != PSCException.PSCExceptionType.CanceledByUser) {
            (PublicationsListFragment.this).showError(String.format(Locale.getDefault(), "%s (%s)", (PSCHelper.RESOURCE()).getString(R.string.notification_download_failed_message), AppUtils.getErrorMessage(error)));
        }
    }

    /**
     * Start, progress, finish and update events all redraw only the row of the given publication.
     */
    @Override
    public void onPublicationDownloadFinish(PSCPublication publication) {
        (PublicationsListFragment.this).recyclerView.updatePublication(publication);
    }

    @Override
    public void onPublicationDownloadProgress(PSCPublication publication) {
        (PublicationsListFragment.this).recyclerView.updatePublication(publication);
    }

    @Override
    public void onPublicationDownloadStart(PSCPublication publication) {
        (PublicationsListFragment.this).recyclerView.updatePublication(publication);
    }

    @Override
    public void onPublicationUpdated(PSCPublication publication) {
        (PublicationsListFragment.this).recyclerView.updatePublication(publication);
    }

    /**
     * These four publication events need no action in this list, but the delegate interface
     * requires the methods.
     */
    @Override
    public void onPublicationBackPressed(PSCPublication publication) {
    }

    @Override
    public void onPublicationClosed(PSCPublication publication) {
    }

    @Override
    public void onPublicationReloaded(PSCPublication publication) {
    }

    @Override
    public void onPublicationReloading(PSCPublication publication) {
    }
}
