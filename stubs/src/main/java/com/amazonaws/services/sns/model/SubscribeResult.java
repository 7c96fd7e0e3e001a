package com.amazonaws.services.sns.model;

/**
 * Stand-in (see AmazonSNSAsyncClient): the subscription made.
 */
public class SubscribeResult {
    /**
     * Unlike the SDK's, this is fixed at construction, with no setter.
     */
    private final String subscriptionArn;

    public SubscribeResult(String subscriptionArn) {
        this.subscriptionArn = subscriptionArn;
    }

    public String getSubscriptionArn() {
        return subscriptionArn;
    }
}
