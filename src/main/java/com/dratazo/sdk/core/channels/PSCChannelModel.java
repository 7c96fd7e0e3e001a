/*
 * Builds a channel record from a loosely typed map by matching map keys to public field names
 * through reflection. Before the copy, it rewrites the map's tracked_links entry into a plain list
 * of link strings under links, so that field can be filled like the others.
 */
package com.dratazo.sdk.core.channels;

import androidx.annotation.Keep;

import app.stub.StubProvider;
import app.util.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class PSCChannelModel {
    @Keep
    public String id;
    @Keep
    public String name;
    @Keep
    public String type;
    @Keep
    public String token;
    @Keep
    public String revokeToken;
    @Keep
    public String revokeTokenStored;
    @Keep
    public String iconId;
    @Keep
    public String androidIconId;
    @Keep
    public ArrayList<String> linksStored;
    @Keep
    public ArrayList<String> links;

    @Keep
    public HashMap pushNotifications;
    @Keep
    public HashMap analytics;
    @Keep
    public HashMap inAppPurchases;
    @Keep
    public HashMap custom;
    @Keep
    public ArrayList publications;
    @Keep
    public ArrayList publicationsIds;

    public PSCChannelModel(HashMap data) {
        if (data != null) {
            // tracked_links must be an ArrayList or absent, otherwise this cast throws. Items that
            // are not maps, and maps without a link, are skipped. For example, [{link:"a"}, {x:1}]
            // becomes ["a"].
            ArrayList<HashMap> trackedLinks = (ArrayList<HashMap>) data.get("tracked_links");
            ArrayList<String> linksStringList = trackedLinks != null ? new ArrayList<>() : null;
            if (trackedLinks != null) {
                for (Object item : trackedLinks) {
                    if (item instanceof HashMap) {
                        String link = (String) ((HashMap) item).get("link");
                        if (link != null) {
                            linksStringList.add(link);
                        }
                    }
                }
            }
            if (linksStringList != null) {
                // Writes into the caller's map and overwrites any existing links entry. When
                // tracked_links is absent, links stays as supplied.
                data.put("links", linksStringList);
            }
        }
        // Copy every matching map entry into the field of the same name
        Class<?> clazz = PSCChannelModel.class;
        for (Field field : clazz.getDeclaredFields()) {
            // A null value leaves the field at its default, so missing keys never clear anything.
            Object value = AppUtils.getMapValueAnyCase(data, field.getName());
            if (value != null) {
                try {
                    // A value whose runtime type does not fit the field, such as a String for an
                    // ArrayList field, throws here. The exception is caught and that field is
                    // skipped.
                    field.set(this, value);
                } catch (Exception e) {
                    StubProvider.getStub().out();
                }
            }
        }
    }
}
