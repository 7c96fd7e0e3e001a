// Stand-in for the AWS SDK's AsyncHandler (the AWS SDK is not served here): the outcome of an
// asynchronous call.
package com.amazonaws.handlers;

import com.amazonaws.AmazonWebServiceRequest;

public interface AsyncHandler<REQUEST extends AmazonWebServiceRequest, RESULT> {
    void onError(Exception exception);

    void onSuccess(REQUEST request, RESULT result);
}
