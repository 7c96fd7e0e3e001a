package com.amazonaws;

/**
 * Stand-in for the cloud push service's client library (not served here): the base of its requests.
 */
public class AmazonWebServiceRequest {
}
