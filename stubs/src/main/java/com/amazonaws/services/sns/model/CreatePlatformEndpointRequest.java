/*
 * Unlike the SDK request, it holds no user data or attributes.
 */
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

/**
 * Stand-in (see AmazonSNSAsyncClient): registers a device token under a platform application.
 */
public class CreatePlatformEndpointRequest extends AmazonWebServiceRequest {
    private String platformApplicationArn;
    private String token;

    public void setPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
    }

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
