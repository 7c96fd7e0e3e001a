package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/**
 * Stand-in for the cloud push service's credentials (not served here): it holds the identity pool it
 * was given; the stand-in client asks for no credentials.
 */
public class CognitoCachingCredentialsProvider {
    public final String identityPoolId;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
    }
}
