package app.stub.impl;

/**
 * Has no state or behaviour of its own.
 */
public class Stub {
}
