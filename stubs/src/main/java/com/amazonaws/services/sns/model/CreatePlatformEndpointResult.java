package com.amazonaws.services.sns.model;

/**
 * Stand-in (see AmazonSNSAsyncClient): the endpoint made for a device token.
 */
public class CreatePlatformEndpointResult {
    private final String endpointArn;

    public CreatePlatformEndpointResult(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
