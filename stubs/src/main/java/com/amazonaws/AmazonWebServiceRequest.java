// Stand-in for the AWS SDK's AmazonWebServiceRequest (the AWS SDK is not served here): the base of
// the SNS requests.
package com.amazonaws;

public abstract class AmazonWebServiceRequest {
}
