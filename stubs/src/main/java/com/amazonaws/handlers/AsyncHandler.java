package com.amazonaws.handlers;

import com.amazonaws.AmazonWebServiceRequest;

/**
 * Stand-in for the cloud push service's client library (not served here): the answer to an
 * asynchronous request.
 */
public interface AsyncHandler<REQUEST extends AmazonWebServiceRequest, RESULT> {
    void onError(Exception exception);

    void onSuccess(REQUEST request, RESULT result);
}
