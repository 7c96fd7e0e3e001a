// Stand-in for the AWS SDK's Cognito credentials provider (the AWS SDK is not served here): the
// SNS stand-in signs nothing, so no credentials are fetched.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
