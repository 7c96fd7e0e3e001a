/*
 * Carries a failure category and an optional underlying exception. It does not extend Throwable,
 * so it is handed to callbacks rather than thrown.
 */
package com.dratazo.sdk.external;

public class PSCException {

    public enum PSCExceptionType {
        Unknown, NoFolders, NotAllowed, NoInternetConnection, NoLoggedUser, UnableToCreateFiles,
        FilesCorrupted, CanceledByUser, InvalidUserOrBadPassword, UnableToCreateProjectData,
        ParsingJSON, GeneratingJSON, ChannelIsNull, PublicationsIsNull, WebServiceFailed
    }

    public Exception cause;
    public PSCExceptionType type;

    /**
     * Leaves cause null for failures that have no underlying exception.
     */
    public PSCException( PSCExceptionType type) {
        this.type = type;
        this.cause = null;
    }

    public PSCException( PSCExceptionType type, Exception cause) {
        this.type = type;
        this.cause = cause;
    }
}
