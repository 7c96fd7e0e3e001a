package com.dratazo.viewer.activity.settings;

import static com.dratazo.viewer.activity.publications.ScreensStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.publications.ScreensStandIn;
import com.gospelurbain.radio.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.DeleteDialogHolder;
import app.publication.cache.PublicationRegistry;

@RunWith(RobolectricTestRunner.class)
public class PublicationSettingsActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ScreensStandIn standIn = new ScreensStandIn();

    @After
    public void stop() {
        standIn.stop();
    }

    /** J7: the settings screen shows the details, clears the downloaded data, then deletes it. */
    @Test
    public void settingsClearTheDownloadThenDeleteThePublication() throws Exception {
        standIn.start(temp.newFolder(), false);
        ScreensStandIn.makeCurrent(PSCViewer.getInstance().getDefaultChannel());
        PSCPublication welcome = PSCViewer.getInstance().getPublication("pub-welcome");
        // Downloaded first, so the clear button has data to remove.
        welcome.download();
        waitFor(() -> welcome.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Finished);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationSettingsActivity.class);
        // The screen looks its publication up by the id in this extra.
        intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.ext_publication_id), "pub-welcome");
        PublicationSettingsActivity activity = Robolectric.buildActivity(PublicationSettingsActivity.class, intent).setup().get();
        // One looper pass lets the screen fill its views before they are read.
        ScreensStandIn.idle();
        assertEquals("Welcome", ((TextView) activity.findViewById(R.id.publication_settings_text)).getText().toString());
        assertEquals(activity.getString(R.string.publication_settings_title), activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.publication_settings_details_type_shared),
                activity.settingsFragment.findPreference("key_type").getSummary().toString());

        activity.clearButton.performClick();
        // The button stays disabled while clearing runs and is enabled again when it ends, which
        // the wait below detects.
        assertFalse(activity.clearButton.isEnabled());
        waitFor(() -> activity.clearButton.isEnabled());
        assertEquals(activity.getString(R.string.publication_settings_storage_clean_button), activity.clearButton.getText().toString());
        // Clearing resets the download state to None but keeps the publication.
        assertEquals(PSCPublication.PSCPublicationDownloadState.None, welcome.getDownloadState());

        assertEquals(View.VISIBLE, activity.deleteButton.getVisibility());
        // Clears earlier starts so the one that follows deletion is next.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        activity.deleteButton.performClick();
        // The confirmation dialog is read through DeleteDialogHolder's reference and confirmed
        // with its positive button.
        MaterialDialog dialog = DeleteDialogHolder.dialogRef.get();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> PublicationRegistry.getInstance().findPublicationById("pub-welcome") == null);
        // The return to the publications screen comes after deletion, so it is polled with peek,
        // which leaves the start queued for the get below.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(PublicationsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The publication is also gone from the viewer's lookup.
        assertNull(PSCViewer.getInstance().getPublication("pub-welcome"));
        // removed again (a later channel sync or cleanup): nothing left to remove
        PublicationRegistry.getInstance().remove(welcome);
    }
}
