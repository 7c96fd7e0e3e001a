package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud push service (not reachable here), written from the app's calls: it keeps
 * endpoints and topic subscriptions in memory, process-wide, and answers each request on its own
 * worker thread, as the real asynchronous client does. An endpoint's ARN is its platform
 * application's ARN plus "/endpoint/" and the token; a subscription's is the topic's ARN plus ":"
 * and a counter. Unsubscribing an unknown subscription is an error.
 */
public class AmazonSNSAsyncClient {
    private static final Map<String, String> endpoints = new HashMap<>();
    private static final Map<String, String> subscriptions = new HashMap<>();
    private static int counter;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Region region;

    public AmazonSNSAsyncClient(CognitoCachingCredentialsProvider credentials) {
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void createPlatformEndpointAsync(final CreatePlatformEndpointRequest request,
            final AsyncHandler<CreatePlatformEndpointRequest, CreatePlatformEndpointResult> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String arn = request.getPlatformApplicationArn() + "/endpoint/" + request.getToken();
                synchronized (endpoints) {
                    endpoints.put(arn, request.getToken());
                }
                handler.onSuccess(request, new CreatePlatformEndpointResult(arn));
            }
        });
    }

    public void subscribeAsync(final SubscribeRequest request, final AsyncHandler<SubscribeRequest, SubscribeResult> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String arn;
                synchronized (endpoints) {
                    arn = request.getTopicArn() + ":" + (++counter);
                    subscriptions.put(arn, request.getEndpoint());
                }
                handler.onSuccess(request, new SubscribeResult(arn));
            }
        });
    }

    public void unsubscribeAsync(final UnsubscribeRequest request, final AsyncHandler<UnsubscribeRequest, Void> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean known;
                synchronized (endpoints) {
                    known = subscriptions.remove(request.getSubscriptionArn()) != null;
                }
                if (known) {
                    handler.onSuccess(request, null);
                } else {
                    handler.onError(new IllegalArgumentException("Unknown subscription " + request.getSubscriptionArn()));
                }
            }
        });
    }
}
