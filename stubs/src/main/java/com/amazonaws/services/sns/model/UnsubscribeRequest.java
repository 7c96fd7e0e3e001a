/*
 * Unlike the SDK, there is no constructor taking the ARN.
 */
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

/**
 * Stand-in (see AmazonSNSAsyncClient): ends a subscription.
 */
public class UnsubscribeRequest extends AmazonWebServiceRequest {
    private String subscriptionArn;

    public void setSubscriptionArn(String subscriptionArn) {
        this.subscriptionArn = subscriptionArn;
    }

    public String getSubscriptionArn() {
        return subscriptionArn;
    }
}
