/*
 * Unlike the SDK request, no constructor takes the topic, protocol and endpoint.
 */
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

/**
 * Stand-in (see AmazonSNSAsyncClient): subscribes an endpoint to a topic.
 */
public class SubscribeRequest extends AmazonWebServiceRequest {
    private String topicArn;
    private String protocol;
    private String endpoint;

    public void setTopicArn(String topicArn) {
        this.topicArn = topicArn;
    }

    public String getTopicArn() {
        return topicArn;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
