/*
 * Builds a user model by copying values out of a loosely keyed map into its public fields through
 * reflection, looking each field up by name with AppUtils.getMapValueAnyCase. The linked user
 * object is left out of both the filling and JSON.
 */
package com.dratazo.sdk.core.users;

import androidx.annotation.Keep;

import com.dratazo.sdk.external.PSCUser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.AppUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

public class PSCUserModel {
    @Keep
    public String id;
    @Keep
    public String email;
    @SuppressWarnings("WeakerAccess")
    @Keep
    public String planId;
    @Keep
    public Boolean isWatermark;

    /**
     * Kept out of Jackson serialization and filled separately from the map.
     */
    @JsonIgnore
    public PSCUser user;

    public PSCUserModel(HashMap data) {
        // Fill every field from the map by its name, except the user reference
        for (Field field : PSCUserModel.class.getDeclaredFields()) {
            if (!field.getName().equals("user")) {
                Object value = AppUtils.getMapValueAnyCase(data, field.getName());
                // A missing key or null value leaves the field at its default of null.
                if (value != null) {
                    try {
                        // The map value must already have the field's type, for example a Boolean
                        // for isWatermark, or set throws an unchecked IllegalArgumentException
                        // that is not caught here.
                        field.set(this, value);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
