/*
 * Binds one publication row of a RecyclerView. The constructor looks up the child views and wires
 * the tap, long-press, action-button and progress-bar listeners, which report to the adapter's
 * observer. refresh and updateDownloadState post runnables to the row's root view, so the styling,
 * then the title and thumbnail, then the download-state visuals are applied in that queued order
 * on the UI thread. The adapter must set publication before refresh or any user input, because the
 * listeners and the posted code read it without a null check. The animation field is shared by the
 * tap and long-press listeners and blocks repeat actions while a row's fade is running.
 */
package app.publications.viewholder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.appearance2.AppearanceManager;
import app.publications.list.PublicationListAdapter;
import app.util.AppUtils;

import com.google.android.material.button.MaterialButton;
import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.misc.controls.progressbars.PSCCircularProgressBar;

import java.util.Locale;

/**
 * Custom View Holder
 */
public class PublicationViewHolder extends RecyclerView.ViewHolder {

    /**
     * Non-null only while the 300 ms tap fade runs. The tap and long-press handlers both ignore
     * input while it is set, and onAnimationEnd clears it.
     */
    public Animation animation;
    /**
     * May be null, so every listener checks it before acting, and also checks its recyclerView and
     * observer.
     */
    public PublicationListAdapter adapter;
    /**
     * Assigned from outside. Posted runnables read it when they execute, so rebinding the holder
     * before they run makes them show the newer publication.
     */
    public PSCPublication publication;

    public CardView imageCard;
    public ImageView image;
    public ImageView sharedIcon;
    public ImageView backgroundState;
    public ImageView iconState;
    public RelativeLayout actionContainer;
    public AppCompatTextView title;
    public AppCompatTextView status;
    public MaterialButton actionButton;
    public PSCCircularProgressBar progressBar;
    public AppCompatImageView progressCancelIcon;

    public ViewGroup root;

    /**
     * The listeners capture the adapter parameter, which shadows the field, so a later change to
     * the adapter field does not reach them. publication, by contrast, is read from the field each
     * time an event arrives.
     */
    public PublicationViewHolder(View itemView, PublicationListAdapter adapter) {
        super(itemView);

        this.adapter = adapter;

        // The cast throws ClassCastException if the row layout's root is not a ViewGroup.
        root = (ViewGroup) itemView;

        // Views
        imageCard = itemView.findViewById(R.id.publication_card_image_view);
        image = itemView.findViewById(R.id.publication_image_view);
        sharedIcon = itemView.findViewById(R.id.publication_shared_view);
        backgroundState = itemView.findViewById(R.id.publication_background_state_view);
        iconState = itemView.findViewById(R.id.publication_icon_state_view);
        actionContainer = itemView.findViewById(R.id.publication_action_container);
        title = itemView.findViewById(R.id.publication_title);
        status = itemView.findViewById(R.id.publication_status);
        actionButton = itemView.findViewById(R.id.publication_action_button);
        progressBar = itemView.findViewById(R.id.publication_progress_bar);
        progressCancelIcon = itemView.findViewById(R.id.publication_progress_bar_cancel_icon);

        // toUpperCase() uses the default locale, so the label's casing follows the device
        // language's rules.
        actionButton.setText(PSCHelper.RESOURCE().getString(R.string.global_update).toUpperCase());

        // Events
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (adapter != null && adapter.recyclerView != null) {
                    if (adapter.recyclerView.isEnabled()) {
                        // c is dereferenced without a null check, so a row must be bound to a
                        // publication before it can be long-pressed.
                        PSCPublication c = publication;
                        PSCPublication.PSCPublicationDownloadState state = c.getDownloadState();
                        if (animation == null && (state == PSCPublication.PSCPublicationDownloadState.None || state == PSCPublication.PSCPublicationDownloadState.Finished)) {
                            if (adapter != null && adapter.observer != null) {
                                adapter.observer.onOpenMoreOptions(publication);
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        });

        // A row tap is accepted only in the None or Finished state and only when no fade is
        // running. It fades the row in from 10% to full opacity over 300 ms and notifies the
        // observer with false. Taps in any other state, or during the fade, are ignored.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter == null || adapter.recyclerView == null) {
                    return;
                }

                if (!adapter.recyclerView.isEnabled()) {
                    return;
                }

                PSCPublication c = publication;
                PSCPublication.PSCPublicationDownloadState state = c.getDownloadState();
                if (state == PSCPublication.PSCPublicationDownloadState.None
                        || state == PSCPublication.PSCPublicationDownloadState.Finished) {
                    if (animation == null) {
                        animation = new AlphaAnimation(0.1f, 1.0f);
                        animation.setDuration(300);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Clearing the field re-enables taps and long presses on this row
                                // once the fade completes.
                                PublicationViewHolder.this.animation = null;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        view.startAnimation(animation);

                        // The observer is called right after the fade starts, not when it ends, so
                        // the selection is delivered once for each accepted tap.
                        if (adapter != null && adapter.observer != null) {
                            adapter.observer.onSelectPublication(publication, false);
                        }
                    }
                }
            }
        });

        // The action button selects the publication with true, which tells it apart from a row tap
        // that passes false. It is not gated by the download state or by a running fade.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter == null || adapter.recyclerView == null) {
                    return;
                }

                if (!adapter.recyclerView.isEnabled()) {
                    return;
                }

                if (adapter != null && adapter.observer != null)
                    adapter.observer.onSelectPublication(publication, true);
            }
        });

        // A progress-bar tap cancels only in the Downloading state. In Preparing or Caching the
        // bar is indeterminate and the cancel icon is hidden, so the tap does nothing.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PSCPublication.PSCPublicationDownloadState requiredState = PSCPublication.PSCPublicationDownloadState.Downloading;

                if (adapter == null || adapter.recyclerView == null) {
                    return;
                }

                if (!adapter.recyclerView.isEnabled()) {
                    return;
                }

                if (adapter != null && adapter.observer != null) {
                    PSCPublication c = publication;
                    if (c.getDownloadState() == requiredState) {
                        adapter.observer.onCancelPublication(publication);
                    }
                }
            }
        });
    }

    /**
     * Posting to root queues the runnables on the UI thread, and they run later in posting order:
     * style, then info, then download state. Nothing is posted while publication or root is null.
     */
    public void refresh() {
        if (publication != null && root != null) {
            root.post(new PublicationStyleRunnable(this));
        }

        if (publication != null && root != null) {
            root.post(new PublicationInfoRunnable(this));
        }

        // updateDownloadState does its own null checks, so it is also called on its own when only
        // the download state or progress changes.
        updateDownloadState();
    }

    /**
     * Posts one runnable that maps the publication's download state to row visuals. The state is
     * read when the runnable executes, so several quick calls each show the latest state, not the
     * state at the time of the call.
     */
    public void updateDownloadState() {
        if (publication != null && root != null) {
            root.post(new Runnable() {
                @Override
                public void run() {
                    PSCPublication.PSCPublicationDownloadState state = publication.getDownloadState();

                    // Only the None case changes cornerColor, so every other state leaves the root
                    // background at this initial colour.
                    int cornerColor = Color.parseColor("#FFFFFF");
                    Drawable cornerDrawable = null;

                    int iconColor = Color.parseColor("#EEEEEE");
                    Drawable iconDrawable = null;

                    // state must not be null, because a switch on a null enum reference throws
                    // NullPointerException.
                    switch (state) {
                        // Every state has its case; the background is set to white below.
                        case None:
                            // None: the corner image is prepared but kept invisible, the download
                            // icon shows, the action container is gone, the action button is
                            // visible and the progress bar is hidden.
                            cornerColor = Color.parseColor("#FBFBFB");
                            cornerDrawable = AppUtils.loadDrawable(R.drawable.publication_corner_state_50x40dp, true);
                            iconDrawable = AppUtils.loadDrawable(R.drawable.publication_icon_download_50x40dp, true);

                            AppUtils.tintDrawable(cornerDrawable, cornerColor);
                            AppUtils.tintDrawable(iconDrawable, iconColor);

                            backgroundState.setImageDrawable(cornerDrawable);
                            backgroundState.setVisibility(View.INVISIBLE);
                            iconState.setImageDrawable(iconDrawable);

                            actionContainer.setVisibility(View.GONE);
                            status.setVisibility(View.INVISIBLE);
                            actionButton.setVisibility(View.VISIBLE);

                            applyProgressState(PublicationViewHolder.this, View.INVISIBLE, false, -1);
                            break;
                        // Preparing and Caching use an indeterminate bar with the cancel icon
                        // hidden. Like Downloading, they leave the backgroundState and iconState
                        // images as last set and change only visibilities and the status text.
                        case Preparing:
                            backgroundState.setVisibility(View.VISIBLE);

                            actionContainer.setVisibility(View.VISIBLE);
                            actionButton.setVisibility(View.INVISIBLE);
                            status.setVisibility(View.VISIBLE);

                            status.setText(PSCHelper.RESOURCE().getString(R.string.download_state_waiting));

                            applyProgressState(PublicationViewHolder.this, View.VISIBLE, true, -1);
                            break;
                        case Downloading:
                            // Example: progress 42.46 is shown as the downloading string followed
                            // by (42.5%) in an English locale, or (42,5%) where the default locale
                            // uses a decimal comma. The same value drives the determinate bar.
                            float progress = publication.getDownloadingProgress();

                            backgroundState.setVisibility(View.VISIBLE);

                            actionContainer.setVisibility(View.VISIBLE);
                            actionButton.setVisibility(View.INVISIBLE);
                            status.setVisibility(View.VISIBLE);

                            status.setText(String.format(Locale.getDefault(), "%s (%.1f%%)", PSCHelper.RESOURCE().getString(R.string.download_state_downloading), progress));

                            applyProgressState(PublicationViewHolder.this, View.VISIBLE, false, progress);
                            break;
                        case Caching:
                            backgroundState.setVisibility(View.VISIBLE);

                            actionContainer.setVisibility(View.VISIBLE);
                            actionButton.setVisibility(View.INVISIBLE);
                            status.setVisibility(View.VISIBLE);

                            status.setText(PSCHelper.RESOURCE().getString(R.string.download_state_caching));

                            applyProgressState(PublicationViewHolder.this, View.VISIBLE, true, -1);
                            break;
                        // Finished: with no update waiting, the row shows the downloaded icon on a
                        // primary-tinted corner and the action container is gone. With an update
                        // waiting, it shows the download icon on an accent-tinted corner and the
                        // action container is visible.
                        case Finished:
                            // Check if the update is waiting for download
                            boolean updateWaitingToDownload = publication.isUpdateWaitingToDownload();

                            cornerDrawable = AppUtils.loadDrawable(R.drawable.publication_corner_state_50x40dp, true);

                            iconColor = Color.parseColor("#FFFFFF");

                            backgroundState.setVisibility(View.VISIBLE);
                            status.setVisibility(View.INVISIBLE);
                            applyProgressState(PublicationViewHolder.this, View.INVISIBLE, false, -1);
                            actionButton.setVisibility(View.VISIBLE);

                            if (updateWaitingToDownload) {
                                actionContainer.setVisibility(View.VISIBLE);
                                iconDrawable = AppUtils.loadDrawable(R.drawable.publication_icon_download_50x40dp, true);

                                AppUtils.tintDrawable(cornerDrawable, AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.ACCENT));
                                AppUtils.tintDrawable(iconDrawable, iconColor);

                            } else {
                                actionContainer.setVisibility(View.GONE);
                                iconDrawable = AppUtils.loadDrawable(R.drawable.publication_icon_downloaded_50x40dp, true);

                                AppUtils.tintDrawable(cornerDrawable, AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.PRIMARY));
                                AppUtils.tintDrawable(iconDrawable, iconColor);
                            }

                            backgroundState.setImageDrawable(cornerDrawable);
                            iconState.setImageDrawable(iconDrawable);
                            break;
                    }

                    // This runs after every case, so the root background is reset on each state
                    // change, even for states that set no colour of their own.
                    root.setBackgroundColor(cornerColor);
                }
            });
        }
    }

    /**
     * The cancel icon follows the bar's visibility only when the bar is determinate. Example:
     * Downloading passes VISIBLE and false, so the icon shows; Preparing passes VISIBLE and true,
     * so the icon is hidden. The Boolean is unboxed, so null throws NullPointerException. Callers
     * pass -1 as the value whenever the bar is hidden or indeterminate.
     */
    public static void applyProgressState(PublicationViewHolder holder, int visibility, Boolean indeterminate, float value) {
        holder.progressCancelIcon.setVisibility(indeterminate ? View.INVISIBLE : visibility);
        holder.progressBar.setVisibility(visibility);
        holder.progressBar.setIndeterminate(indeterminate);
        holder.progressBar.setProgress(value);
    }

}
