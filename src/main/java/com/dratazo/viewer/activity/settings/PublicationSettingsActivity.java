/*
 * Shows the settings screen of one publication, looked up by an id passed in the launching intent.
 * onCreate fills the header image and name and hosts a PublicationDetailsFragment, which lists the
 * publication's projects and their stored sizes as preferences. The clear button runs a
 * PublicationCompleteTask on the background executor, and its callback returns to the UI thread to
 * refresh the fragment and restore the button. The delete button opens a DeleteDialog whose
 * confirm action removes the publication from PublicationRegistry on a background thread. A second
 * later, that action opens either the launcher or the publications list. The shared publication
 * field is checked for null before use, and it is cast to CachedPublication wherever cache or
 * model data is needed.
 */
package com.dratazo.viewer.activity.settings;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import app.base.ui.BaseActivity;
import app.publication.cache.CachedPublication;
import app.publication.cache.PublicationCompleteTask;
import app.publication.cache.PublicationRegistry;
import app.util.ThreadUtils;
import app.user.UserSession;
import app.dialog.DeleteDialog;

import com.google.android.material.button.MaterialButton;
import com.gospelurbain.radio.R;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PublicationSettingsActivity extends BaseActivity {

    public PublicationDetailsFragment settingsFragment;
    public MaterialButton clearButton;
    public MaterialButton deleteButton;
    public PSCPublication publication;

    /**
     * The button is disabled and shows its loading label until the callback fires, so repeated
     * taps cannot start a second task meanwhile. With a null publication, nothing runs and the
     * button keeps its normal state.
     */
    public void onClearButtonClick(final View view) {
        if (publication != null) {
            if (clearButton != null) {
                clearButton.setText(R.string.publication_settings_storage_clean_button_loading);
                clearButton.setEnabled(false);
            }

            PSCPublication.PSCPublicationCacheCallback callback =
                    new PSCPublication.PSCPublicationCacheCallback() {
                        @Override
                        public void onComplete(PSCPublication publication) {
                            // The callback comes from the background task, so the fragment refresh
                            // and the button updates are posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (settingsFragment != null) {
                                        PublicationDetailsFragment.refreshDetails(settingsFragment);
                                    }
                                    if (clearButton != null) {
                                        clearButton.setText(R.string.publication_settings_storage_clean_button);
                                        clearButton.setEnabled(true);
                                    }
                                }
                            });
                        }
                    };
            // The same object is passed twice to the task as a CachedPublication; a publication of
            // another type would throw ClassCastException here.
            CachedPublication cachedPublication = (CachedPublication) publication;
            ThreadUtils.backgroundExecutor.execute(
                    new PublicationCompleteTask(cachedPublication, cachedPublication, callback));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_activity);

        Toolbar toolbar = findViewById(R.id.publication_settings_toolbar);

        // The extra's key is itself a string resource, so the launching code must put the id under
        // that same resource value.
        String publicationId = getIntent().getStringExtra(
                PSCHelper.RESOURCE().getString(R.string.ext_publication_id));
        publication = PSCViewer.getInstance().getPublication(publicationId);

        clearButton = findViewById(
                R.id.publication_settings_button_clear_data);
        deleteButton = findViewById(
                R.id.publication_settings_button_delete_button);

        // replace swaps any fragment already in the container for this new instance, which carries
        // the publication just looked up.
        settingsFragment = new PublicationDetailsFragment(publication);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.publication_settings, settingsFragment);
        transaction.commit();

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        if (publication != null) {
            ImageView imageView = findViewById(R.id.publication_settings_image_view);
            // The cast requires the layout to declare this view as an AppCompatTextView.
            TextView textView = (AppCompatTextView) findViewById(R.id.publication_settings_text);

            RequestCreator request = Picasso.get().load(publication.getIconUri());
            request.placeholder(publication.getPlaceHolder());
            request.into(imageView, null);

            textView.setText(publication.getName());

            // The delete button keeps its layout-defined visibility unless the publication is
            // neither the user's own nor a debug one; the same test guards the removal in
            // onDeleteButtonClick.
            if (!publication.isMy() && !publication.isDebug()) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the confirm action of DeleteDialog runs deleteRunnable; the dialog itself is posted
     * through ThreadUtils.runOnUiThread, so it must be a Runnable.
     */
    public void onDeleteButtonClick(View view) {
        final Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                if (publication != null) {
                    PSCHelper.THREAD().runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            // The viewer's current user is read on the background thread before
                            // removal and captured for the delayed navigation step.
                            final PSCUser currentUser = PSCViewer.getInstance().getCurrentUser();
                            CachedPublication publication = (CachedPublication) PublicationSettingsActivity.this.publication;
                            // tick follows every remove; own and debug publications are skipped
                            // here, but navigation still happens afterwards.
                            if (!publication.isMy() && !publication.isDebug()) {
                                PublicationRegistry.getInstance().remove(publication);
                                PublicationRegistry.getInstance().tick();
                            }
                            // remaining is a copy of publicationsByModel's values, taken only when
                            // the session has a user and the map exists; otherwise it stays null,
                            // which the delayed step treats like an empty list.
                            ArrayList remaining = null;
                            if (UserSession.getInstance().getCurrentUser() != null) {
                                PublicationRegistry registry = PublicationRegistry.getInstance();
                                if (registry.publicationsByModel != null) {
                                    remaining = new ArrayList<>(registry.publicationsByModel.values());
                                }
                            }
                            final ArrayList remainingPublications = remaining;
                            // Navigation waits 1000 ms on the main handler. For example, with a
                            // viewer user, a session model without an id and no remaining
                            // publications, the launcher opens with a null channel; a model id, a
                            // null session model with one publication left, or no viewer user all
                            // lead to the publications list.
                            ThreadUtils.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Without a signed-in account and with no publications left,
                                    // the start screen is shown instead of the publication list
                                    if (currentUser != null) {
                                        PSCUserModel model = UserSession.getInstance().getCurrentUser();
                                        if ((model != null ? model.id : null) == null) {
                                            if (remainingPublications == null
                                                    || remainingPublications.size() == 0) {
                                                LauncherActivity.launchWithChannel(null, true);
                                                return;
                                            }
                                        }
                                    }
                                    PublicationsActivity.start(true);
                                }
                            }, 1000L);
                        }
                    });
                }
            }
        };

        ThreadUtils.runOnUiThread(new DeleteDialog(this, deleteRunnable));

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Up navigation is routed through onBackPressed, and returning true marks the event as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Preference screen inflated from the publication_settings XML, with updateDetails writing its
     * summaries, titles and storage rows. The no-argument constructor leaves publication null, and
     * updateDetails then takes its default branch.
     */
    public static class PublicationDetailsFragment extends PreferenceFragmentCompat {

        public PSCPublication publication;

        public PublicationDetailsFragment() {
        }

        public PublicationDetailsFragment(PSCPublication publication) {
            this.publication = publication;
        }

        /**
         * "mobile" and "desktop" get their own labels; null and every other value, "tablet"
         * included, fall back to the tablet label.
         */
        public final String getSupportName(String type) {
            if (type != null) {
                if (type.equals("mobile")) {
                    return PSCHelper.RESOURCE().getString(
                            R.string.publication_settings_support_mobile);
                } else if (type.equals("desktop")) {
                    return PSCHelper.RESOURCE().getString(
                            R.string.publication_settings_support_desktop);
                }
            }
            return PSCHelper.RESOURCE().getString(R.string.publication_settings_support_tablet);
        }

        /**
         * Static entry point used by the activity's clear callback to rerun updateDetails on the
         * hosted fragment.
         */
        public static void refreshDetails(PublicationDetailsFragment fragment) {
            fragment.updateDetails();
        }

        /**
         * Each preference is looked up by key and may be null if the XML lacks it, so every write
         * is guarded. Date and time both format getUpdatedDate with the device's long-date and
         * time formats and are joined with a single space.
         */
        public final void updateDetails() {

            final PreferenceCategory usedCategory = (PreferenceCategory)
                    findPreference("key_used_category");
            final Preference updatedAt = findPreference("key_updated_at");
            final Preference type = findPreference("key_type");
            final ListPreference support = (ListPreference) findPreference("key_support");

            String date = publication != null
                    ? DateFormat.getLongDateFormat(getContext()).format(publication.getUpdatedDate())
                    : "";
            String time = publication != null
                    ? DateFormat.getTimeFormat(getContext()).format(publication.getUpdatedDate())
                    : "";

            if (publication != null) {
                // The model's current project supplies the title and selected value of the support
                // list. The model's projects map supplies the list entries and the used-storage
                // rows.
                PSCPublicationModel model = ((CachedPublication) publication).getModel();
                HashMap project = (model != null ? model.getCurrentProject() : null);
                if (project != null) {
                    String projectType = (String) project.get("type");
                    Number supportWidth = (Number) project.get("width");
                    Number supportHeight = (Number) project.get("height");
                    String supportName = getSupportName(projectType);
                    HashMap projects = null;
                    if (((CachedPublication) publication).getModel() != null) {
                        projects = ((CachedPublication) publication).getModel().projects;
                    }
                    if (projects != null) {
                        Collection c = projects.values();
                        // Both arrays are sized to every value in projects, but only HashMap
                        // values fill a slot. If some values are not maps, the trailing slots stay
                        // null.
                        CharSequence[] entries = new CharSequence[c.size()];
                        String[] entryValues = new String[c.size()];
                        if (usedCategory != null) {
                            synchronized (usedCategory) {
                                // Runs once per entry present at the start, always taking index 0;
                                // each removal notifies the hierarchy.
                                for (int i = usedCategory.getPreferenceCount() - 1; i >= 0; i--) {
                                    Preference p = usedCategory.getPreference(0);
                                    usedCategory.removePreference(p);
                                }
                            }
                        }
                        // i counts only the map entries actually written, keeping entries and
                        // entryValues aligned slot for slot.
                        int i = 0;
                        for (Object obj : projects.values()) {
                            if (obj instanceof HashMap) {
                                HashMap p = (HashMap) obj;
                                String pType = (String) p.get("type");
                                Number size = (Number) p.get("d_size");

                                Number pWidth = (Number) p.get("width");
                                Number pHeight = (Number) p.get("height");
                                String supportType = getSupportName(pType);

                                if (usedCategory != null && getContext() != null) {
                                    // One row per project: the title is its support label, and the
                                    // summary is d_size formatted as a file size, with a missing
                                    // d_size shown as zero bytes. Rows are added only while the
                                    // fragment has a context.
                                    Preference usedProject = new Preference(getContext(), null);
                                    usedProject.setTitle(supportType);
                                    usedProject.setSummary(
                                            Formatter.formatFileSize(getContext(), size != null ? size.longValue() : 0));
                                    usedCategory.addPreference(usedProject);
                                }

                                entryValues[i] = pType;
                                // Dimensions are appended only when both are present, and intValue
                                // truncates them. A mobile project 1080.7 wide and 1920 high shows
                                // the mobile label followed by (1080x1920).
                                if (pWidth != null && pHeight != null) {
                                    entries[i] = String.format(Locale.getDefault(), "%s (%dx%d)",
                                            supportType, pWidth.intValue(),
                                            pHeight.intValue()
                                    );
                                } else {
                                    entries[i] = supportType;
                                }
                                i++;
                            }
                        }
                        if (support != null) {
                            support.setEntryValues(entryValues);
                            support.setEntries(entries);
                        }

                    }

                    if (support != null) {
                        // A current project with no type selects "tablet" and keeps the tablet
                        // label as title. Otherwise, the value is the project's own type and the
                        // title carries its dimensions when both exist.
                        if (projectType != null) {
                            if (supportWidth != null && supportHeight != null) {
                                support.setTitle(
                                        String.format(Locale.getDefault(), "%s (%dx%d)",
                                                supportName, supportWidth.intValue(),
                                                supportHeight.intValue()
                                        ));
                            } else {
                                support.setTitle(supportName);
                            }
                            support.setValue(projectType);
                        } else {
                            support.setValue("tablet");
                            support.setTitle(supportName);
                        }

                    }

                } else {
                    // Without a model or current project, the list falls back to the tablet value
                    // and title.
                    if (support != null) {
                        support.setValue("tablet");
                        support.setTitle(
                                R.string.publication_settings_support_tablet);
                    }
                }

                if (updatedAt != null) {
                    updatedAt.setSummary(String.format("%s %s", date, time));
                }
                if (type != null) {
                    // isMy false gives the shared label and true gives the own label; with no
                    // publication, the else branch below also shows the own label.
                    if (!publication.isMy()) {
                        type.setSummary(R.string.publication_settings_details_type_shared);
                    } else {
                        type.setSummary(R.string.publication_settings_details_type_own);
                    }
                }
            } else {
                if (type != null) {
                    type.setSummary(R.string.publication_settings_details_type_own);
                }
                if (updatedAt != null) {
                    updatedAt.setSummary("");
                }
                if (support != null) {
                    support.setValue("tablet");
                    support.setTitle(
                            R.string.publication_settings_support_tablet);
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey lets this fragment show a nested screen of the same XML when one is
            // requested.
            setPreferencesFromResource(R.xml.publication_settings, rootKey);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup rootContainer,
                Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, rootContainer, savedInstanceState);

            // The listener returns false, so a choice made in the list dialog is rejected, and the
            // value stays as updateDetails set it.
            final ListPreference support = (ListPreference) findPreference("key_support");
            if (support != null) {
                support.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        return false;
                    }
                });
            }

            // Runs after super.onCreateView, once the preferences from onCreatePreferences can be
            // found. Each view creation clears and rebuilds the used-storage rows.
            updateDetails();

            return v;
        }
    }
}
