// Stand-in for the AWS SDK's asynchronous SNS client (the AWS SDK and SNS are not served here):
// the three calls the app makes run on the client's own worker thread and answer as SNS does when
// they succeed. An endpoint's ARN is the platform application's ARN with "app/" turned into
// "endpoint/" and an id made from the device token; a subscription's ARN is the topic's ARN and
// an id made from the endpoint. The same input gives the same ARN.
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AmazonSNSAsyncClient {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "sns-client");
        thread.setDaemon(true);
        return thread;
    });
    private Region region;

    public AmazonSNSAsyncClient(CognitoCachingCredentialsProvider credentials) {
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public Future<CreatePlatformEndpointResult> createPlatformEndpointAsync(
            final CreatePlatformEndpointRequest request,
            final AsyncHandler<CreatePlatformEndpointRequest, CreatePlatformEndpointResult> handler) {
        return call(request, handler, () -> new CreatePlatformEndpointResult(
                request.getPlatformApplicationArn().replace(":app/", ":endpoint/") + "/" + id(request.getToken())));
    }

    public Future<SubscribeResult> subscribeAsync(final SubscribeRequest request,
            final AsyncHandler<SubscribeRequest, SubscribeResult> handler) {
        return call(request, handler, () -> new SubscribeResult(request.getTopicArn() + ":" + id(request.getEndpoint())));
    }

    public Future<Void> unsubscribeAsync(final UnsubscribeRequest request,
            final AsyncHandler<UnsubscribeRequest, Void> handler) {
        return call(request, handler, () -> null);
    }

    private static String id(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private <Q extends com.amazonaws.AmazonWebServiceRequest, R> Future<R> call(final Q request,
            final AsyncHandler<Q, R> handler, final Callable<R> work) {
        return executor.submit(() -> {
            R result;
            try {
                result = work.call();
            } catch (Exception e) {
                if (handler != null) {
                    handler.onError(e);
                }
                throw e;
            }
            if (handler != null) {
                handler.onSuccess(request, result);
            }
            return result;
        });
    }
}
