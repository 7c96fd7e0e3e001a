/*
 * Holds one publication, filled by reflection from a map, with a map of projects keyed by type.
 * The constructor builds that map from a "folders" list, keeping only folders whose status matches
 * the build mode. getCurrentProject picks the project named by currentProjectKey, or else the
 * first one found in getDeviceTypes order. The value getters read from that project, and
 * isDownloaded checks both its id and its download id against PublicationCache. updateFrom merges
 * in a newer copy and keeps the local download fields, while clearDownloads strips those fields
 * and evicts cached versions.
 */
package com.dratazo.sdk.core.publications;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.collections.CollectionUtils;

import app.stub.StubProvider;
import app.publication.download.PublicationCache;
import app.publication.cache.PublicationRegistry;
import app.channel.socket.PublicationSocket;
import app.util.AppContext;
import app.util.AppUtils;
import app.util.DeviceInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PSCPublicationModel {
    @Keep
    public String id;
    @Keep
    public String name;
    @Keep
    public String iconId;
    @Keep
    public Boolean shared;
    @Keep
    public String userId;
    /**
     * Jackson skips this field, but the map constructor can still set it.
     */
    @JsonIgnore
    public HashMap metadata;
    /**
     * Maps a folder's "type" string to its folder map. Lookups use the strings from
     * getDeviceTypes, and download data lives in the keys "d_id", "d_updated_at" and "d_size".
     */
    @Keep
    public HashMap projects = new HashMap<>();
    @Keep
    public String currentProjectKey;
    @Keep
    public ArrayList<String> links;
    /**
     * -1 is the default, and updateFrom never copies an incoming -1. hasBeenSynced is false only
     * for null or -2, so the default -1 counts as synced.
     */
    @Keep
    public Number lastSyncTime = -1;

    /**
     * Built once by getDeviceTypes and shared by all instances.
     */
    @JsonIgnore
    public static ArrayList<String> deviceTypes = null;

    /**
     * The order is the fallback preference: mobile, tablet, desktop on a phone, and tablet,
     * mobile, desktop otherwise.
     */
    @JsonIgnore
    public static ArrayList<String> getDeviceTypes() {
        if (deviceTypes == null) {
            deviceTypes = new ArrayList<>();
            if (DeviceInfo.isPhone()) {
                deviceTypes.add("mobile");
                deviceTypes.add("tablet");
            } else {
                deviceTypes.add("tablet");
                deviceTypes.add("mobile");
            }
            deviceTypes.add("desktop");
        }
        return deviceTypes;
    }

    /**
     * Fields are filled by name through AppUtils.getMapValueAnyCase. A null map skips the folder
     * step.
     */
    public PSCPublicationModel(HashMap map) {
        Field[] fields = PSCPublicationModel.class.getDeclaredFields();

        if (map != null) {
            ArrayList<HashMap> folders = (ArrayList<HashMap>)map.get("folders");
            if (folders != null) {
                HashMap newProjects = new HashMap();
                // Development builds keep "dev" folders and all other builds keep "prod" folders.
                String projectStatus = (AppContext.getBuildMode() == AppContext.BuildMode.Development) ? "dev" : "prod";
                for (HashMap project : folders) {
                    String type = (String)project.get("type");
                    if (type != null) {
                        String status = (String)project.get("status");
                        if (status != null && status.equals(projectStatus)) {
                            // When two kept folders share a type, the later one in the list
                            // replaces the earlier.
                            newProjects.put(type, project);
                        }

                    }
                }
                // Writes into the caller's map so the field loop below assigns the filtered map to
                // projects.
                map.put("projects", newProjects);
            }
        }

        for (Field field : fields) {
            Object value = AppUtils.getMapValueAnyCase(map, field.getName());
            if (value != null) {
                try {
                    field.set(this, value);
                } catch (Exception e) {
                    // A value of the wrong type is skipped, unless StubProvider.getStub() returns null.
                    if (StubProvider.getStub() == null) {
                        throw new NullPointerException();
                    }
                }
            }
        }

    }

    /**
     * Works on each device-type project in place and removes its three download keys.
     * removeOtherVersions with -1L is called for the project id and for the download id.
     * deleteSummary is unboxed, so a null throws NullPointerException.
     */
    @JsonIgnore
    public boolean clearDownloads(Boolean deleteSummary) {
        // returns true if there is a download
        boolean hasDownloads = false;
        for (String type : getDeviceTypes()) {
            HashMap project = (HashMap) projects.get(type);
            if (project != null) {
                String downloadId = (String)project.get("d_id");
                String projectId = (String)project.get("id");
                project.remove("d_id");
                project.remove("d_updated_at");
                project.remove("d_size");
                PublicationCache cache = PublicationCache.getInstance();
                if (projectId != null) {
                    cache.removeOtherVersions(projectId, -1L);
                }
                if (downloadId != null) {
                    PublicationCache downloadCache = PublicationCache.getInstance();
                    downloadCache.removeOtherVersions(downloadId, -1L);
                    hasDownloads = true;
                }
            }
        }
        PublicationSocket.getInstance().unsubscribe(id);
        if (deleteSummary) {
            PublicationRegistry.getInstance().tick();
        }
        return hasDownloads;
    }

    /**
     * Example: on a phone where currentProjectKey is "desktop" but projects holds only "tablet"
     * and "desktop", the "desktop" project is returned. If currentProjectKey were missing from
     * projects, the order mobile then tablet would return "tablet". The result is null when no
     * device-type key is present.
     */
    @JsonIgnore
    public HashMap getCurrentProject() {
        String projectKey = currentProjectKey;

        HashMap project = null;

        if (projectKey != null) {
            project = (HashMap) projects.get(projectKey);
        }
        if (project == null) {
            for (String type : getDeviceTypes()) {
                project = (HashMap) projects.get(type);
                if (project != null) {
                    break;
                }
            }
        }

        return project;
    }

    /**
     * Returns null when there is no current project or the key is absent. The typed getters below
     * cast the result, so a non-String value throws ClassCastException.
     */
    @JsonIgnore
    public final Object getProjectValue(String name) {
        HashMap project = getCurrentProject();
        Object value = null;
        if (project != null) {
            value = project.get(name);
        }
        return value;
    }

    @JsonIgnore
    public String getDownloadId() {
        return (String) getProjectValue("d_id");
    }

    @JsonIgnore
    public long getDownloadUpdatedAt() {
        return AppUtils.parseIsoDate((String) getProjectValue("d_updated_at"));
    }

    @JsonIgnore
    public long getUpdatedAt() {
        return AppUtils.parseIsoDate((String) getProjectValue("updated_at"));
    }

    @JsonIgnore
    public String getProjectId() {
        return (String) getProjectValue("id");
    }

    /**
     * Tries the project id with "updated_at" first, and only if that is not ready tries the
     * download id with "d_updated_at".
     */
    @JsonIgnore
    public Boolean isDownloaded() {
        final Boolean res = PublicationCache.getInstance().isReady(getProjectId(), getUpdatedAt());
        if (res) {
            return res;
        }
        return PublicationCache.getInstance().isReady(getDownloadId(), getDownloadUpdatedAt());
    }

    @JsonIgnore
    public boolean hasBeenSynced() {
        return lastSyncTime != null && lastSyncTime.longValue() != -2;
    }

    @JsonIgnore
    public void updateFrom(PSCPublicationModel publication) {
        // Merge with previous publication if any

        if (publication.id != null) id = publication.id;
        // Like id, each scalar is replaced only when the incoming value is non-null, so a partial
        // update keeps existing values.
        if (publication.name != null) name = publication.name;
        if (publication.iconId != null) iconId = publication.iconId;
        if (publication.shared != null) shared = publication.shared;
        if (publication.userId != null) userId = publication.userId;
        if (publication.metadata != null) metadata = publication.metadata;
        if (publication.currentProjectKey != null) currentProjectKey = publication.currentProjectKey;

        // An empty or null incoming projects map leaves the current one untouched.
        if (publication.projects != null && publication.projects.size() > 0) {
            HashMap newProjects = publication.projects;
            if (projects != null) {
                for (String type : getDeviceTypes()) {
                    // The variable names are reversed: prevProject is the incoming project and
                    // newProject is the current one. The current download fields are copied into
                    // the incoming project.
                    HashMap prevProject = (HashMap) publication.projects.get(type);
                    if (prevProject != null) {
                        HashMap newProject = (HashMap) projects.get(type);
                        if (newProject != null) {
                            Object downloadId = newProject.get("d_id");
                            Object downloadUpdatedAt = newProject.get("d_updated_at");
                            Object downloadSize = newProject.get("d_size");
                            if (downloadId != null) {
                                prevProject.put("d_id", downloadId);
                            }
                            if (downloadUpdatedAt != null) {
                                prevProject.put("d_updated_at", downloadUpdatedAt);
                            }
                            if (downloadSize != null) {
                                prevProject.put("d_size", downloadSize);
                            }
                        }
                    }
                }
            }
            // The incoming map replaces the old one, so any type missing from it is dropped along
            // with its download fields.
            projects = newProjects;
        }
        if (publication.links != null && publication.links.size() > 0) {
            ArrayList<String> newLinks = publication.links;
            if (links != null && links.size() > 0) {
                // Incoming links go ahead of the existing ones before being passed to CollectionUtils.uniq.
                List merged = CollectionUtils.copy(publication.links);
                // Example: incoming [b, c] with existing [a, b] gives [b, c, a, b] before uniq.
                merged.addAll(CollectionUtils.copy(this.links));
                newLinks = (ArrayList<String>) CollectionUtils.uniq(merged);
            }
            links = newLinks;
        }
        if (publication.lastSyncTime != null && publication.lastSyncTime.longValue() != -1) {
            lastSyncTime = publication.lastSyncTime;
        }
    }
}
