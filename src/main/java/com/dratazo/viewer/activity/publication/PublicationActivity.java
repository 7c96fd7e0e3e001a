/*
 * Shows download progress for the publication named in the intent, then hands it to the viewer and
 * closes. The activity registers itself as a publication delegate in onReady and unregisters in
 * onDestroy. Every callback is filtered by equality with currentPublication, so events for other
 * publications are ignored. loadPublication starts the work; download progress, errors and
 * completion come back through the delegate methods, which update the progress UI, show a retry
 * dialog, or open the publication.
 */
package com.dratazo.viewer.activity.publication;

import android.content.Context;
import android.content.Intent;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.application.Application;

import viewer.core.PublicationOpener;
import viewer.core.RefreshTask;
import viewer.core.ViewerImpl;
import app.util.AppUtils;
import app.util.ThreadUtils;
import app.fullscreen.FullscreenLoadingActivity;
import app.fullscreen.SetProgressRunnable;
import app.dialog.ErrorDialog;

import java.util.Locale;

public class PublicationActivity extends FullscreenLoadingActivity implements PSCViewer.PSCPublicationDelegate {
    /**
     * The publication this screen is tracking; replaced, and its download cancelled, on each
     * loadPublication.
     */
    public PSCPublication  currentPublication = null;

    /**
     * The id extra is read back in loadPublication; a null publication leads to a screen that
     * tracks nothing.
     */
    public static void launchPublication(PSCPublication publication, boolean animated) {
        Context context = Application.instance.getContext();

        Intent intent = new Intent(context, PublicationActivity.class);
        if (publication != null) {
            intent.putExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id), publication.getId());
        }
        if (!animated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        context.startActivity(intent);
    }

    @Override
    public void onReady() {
        // Registered before loading so that callbacks triggered by download() reach this activity.
        PSCViewer.getInstance().addPublicationDelegate(PublicationActivity.this);
        loadPublication();
    }

    @Override
    public void onDestroy() {
        PSCViewer.getInstance().removePublicationDelegate(PublicationActivity.this);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent for the same publication is ignored. Any other id, including one the viewer
        // cannot resolve, replaces the intent and reloads.
        String publicationtId = intent.getStringExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id));
        PSCPublication newPublication = PSCViewer.getInstance().getPublication(publicationtId);

        if (newPublication != null && newPublication.isEqual(currentPublication)) {

        }
        else {
            setIntent(intent);
            loadPublication();
        }
    }

    public static void showLoading(final PublicationActivity that, final Boolean bidon) {
        that.setProgressVisible(bidon);
    }

    /**
     * Reads the id from the current intent, so onNewIntent must call setIntent first. An unknown
     * id leaves currentPublication null; then no download starts and no callback will match.
     */
    public final void loadPublication() {
        String publicationId = getIntent().getStringExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id));
        PSCPublication newPublication = PSCViewer.getInstance().getPublication(publicationId);

        if (currentPublication != null) {
            // A download error of type CanceledByUser is ignored below, so cancelling here does
            // not raise a dialog.
            currentPublication.cancelDownload();
        }

        currentPublication = newPublication;
        if (currentPublication != null) {
            // An already downloaded publication goes straight to the finish handling, without
            // waiting for a callback.
            if (currentPublication.isDownloaded()) {
                onPublicationDownloadFinish(currentPublication);
            }
            else {
                currentPublication.download();
            }
        }
    }

    /**
     * Resets the progress UI to an indeterminate state with no text. Retry reloads from the
     * current intent; the other action reopens the launcher on the current channel without
     * animation.
     */
    public final void showErrorMessage(String message) {
        setProgressVisible(false);
        setProgressIndeterminate(true);
        setProgressText("");

        Runnable tryAgain = new Runnable() {
            @Override
            public void run() {
                showLoading(PublicationActivity.this, true);
                loadPublication();
            }
        };
        Runnable launchLuncher = new Runnable() {
            @Override
            public void run() {
                LauncherActivity.launchWithChannel(PSCViewer.getInstance().getCurrentChannel(), false);
            }
        };

        PSCHelper.PSCThreadHelper helper = PSCHelper.THREAD();
        ErrorDialog errorDialog = new ErrorDialog(this, message, tryAgain, launchLuncher);

        if (helper == null) {
            throw null;
        }
        ThreadUtils.runOnUiThread(errorDialog);
    }

    /* ***** Delegate ***** */
    @Override
    public void onPublicationBackPressed(PSCPublication publication) { }

    @Override
    public void onPublicationClosed(PSCPublication publication) {
        // Reruns the finish handling for the tracked publication, not for the closed one passed
        // in.
        onPublicationDownloadFinish(currentPublication);
    }

    @Override
    public void onPublicationDisplayError(PSCPublication publication, PSCException exception) {
        if (currentPublication != null && currentPublication.isEqual(publication)) {
            String message = AppUtils.getErrorMessage(exception);
            showErrorMessage(message);
        }
    }

    @Override
    public void onPublicationDisplayed(PSCPublication publication) {
        // The activity closes once the viewer shows the tracked publication.
        if (currentPublication != null && currentPublication.isEqual(publication)) {
            finish();
        }
    }

    @Override
    public void onPublicationDownloadError(PSCPublication publication, PSCException exception) {
        if (currentPublication != null && currentPublication.isEqual(publication) ) {
            if (exception != null && exception.type == PSCException.PSCExceptionType.CanceledByUser) {
                return;
            }

            String infos = AppUtils.getErrorMessage(exception);
            // Produces "<download failed text> (<error text>)".
            String message = String.format(Locale.getDefault(), "%s (%s)", PSCHelper.RESOURCE().getString(R.string.notification_download_failed_message), infos);

            showErrorMessage(message);
        }
    }

    @Override
    public void onPublicationDownloadFinish(PSCPublication publication) {
        // Three cases, based on what the viewer is already displaying.
        if (currentPublication != null && currentPublication.isEqual(publication)) {
            PSCPublication currentDisplayingPublication = PSCViewer.getInstance().getCurrentDisplayingPublication();

            setProgressIndeterminate(true);
            setProgressText("");

            // Nothing is displayed, so the publication is opened; this activity stays until
            // onPublicationDisplayed finishes it.
            if (currentDisplayingPublication == null) {
                PSCViewer viewer = PSCViewer.getInstance();
                PSCPublication publicationToOpen = currentPublication;
                ViewerImpl viewerImpl = (ViewerImpl)viewer;
                if (viewerImpl == null) {
                    throw null;
                }

                ThreadUtils.scheduledExecutor.execute(new PublicationOpener(viewerImpl, publicationToOpen, false));
            }
            else if (!currentDisplayingPublication.isEqual(currentPublication)) {
                // A different publication is displayed, so only a refresh is posted to the UI
                // thread.
                ViewerImpl viewerImpl = (ViewerImpl)PSCViewer.getInstance();
                if (viewerImpl == null) {
                    throw null;
                }

                ThreadUtils.runOnUiThread(new RefreshTask(viewerImpl, false));
            }
            else {
                // The same publication is already displayed; it is reopened with the true flag and
                // this activity finishes at once.
                PSCViewer viewer = PSCViewer.getInstance();
                PSCPublication publicationToOpen = currentPublication;
                ViewerImpl viewerImpl = (ViewerImpl)viewer;
                if (viewerImpl == null) {
                    throw null;
                }

                ThreadUtils.scheduledExecutor.execute(new PublicationOpener(viewerImpl, publicationToOpen, true));

                if (currentPublication != null && currentPublication.isEqual(publication)) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onPublicationDownloadProgress(final PSCPublication publication) {
        if (currentPublication != null && currentPublication.isEqual(publication)) {
            PSCHelper.PSCThreadHelper helper = PSCHelper.THREAD();
            Runnable progressUpdate = new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread and reads the state again when it runs, not when the
                    // event arrived.
                    PSCPublication.PSCPublicationDownloadState state = currentPublication.getDownloadState();

                    if (state == PSCPublication.PSCPublicationDownloadState.Downloading) {
                        float progress = currentPublication.getDownloadingProgress();
                        // A progress of 42.37 gives "(42.4%)" in the text, and the bar receives
                        // Math.round, which is 42.
                        String description = String.format(Locale.getDefault(), "%s (%.1f%%)", PSCHelper.RESOURCE().getString(R.string.download_state_downloading), progress);

                        setProgressIndeterminate(false);

                        FullscreenLoadingActivity that = PublicationActivity.this;
                        int progressInt = Math.round(progress);
                        // The bar is updated only when the rounded value changes, which avoids
                        // posting a runnable for every fractional step.
                        if (that.progressBar.getProgress() != progressInt) {
                            PSCHelper.PSCThreadHelper threadHelper = PSCHelper.THREAD();
                            SetProgressRunnable progressRunnable = new SetProgressRunnable(that, progressInt);
                            if (threadHelper == null) {
                                throw null;
                            }
                            ThreadUtils.runOnUiThread(progressRunnable);
                        }

                        setProgressText(description);
                    }
                    else if (state == PSCPublication.PSCPublicationDownloadState.Preparing) {
                        setProgressIndeterminate(true);
                        setProgressText(PSCHelper.RESOURCE().getString(R.string.download_state_synchronizing));
                    }
                    else if (state == PSCPublication.PSCPublicationDownloadState.Caching) {
                        setProgressIndeterminate(true);
                        setProgressText(PSCHelper.RESOURCE().getString(R.string.download_state_caching));
                    }
                }
            };
            if (helper == null) {
                throw null;
            }
            ThreadUtils.runOnUiThread(progressUpdate);
        }
    }

    @Override
    public void onPublicationDownloadStart(PSCPublication publication) {

    }

    @Override
    public void onPublicationReloaded(PSCPublication publication) {

    }

    @Override
    public void onPublicationReloading(PSCPublication publication) {

    }

    @Override
    public void onPublicationUpdated(PSCPublication publication) {

    }
}
