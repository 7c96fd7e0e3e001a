package io.branch.referral;

/**
 * Stand-in for the deep-link client's error (see Branch): a code only. The stand-in's sessions
 * never fail, so it makes none.
 */
public class BranchError {
    private int code;

    public int getErrorCode() {
        return code;
    }
}
