/*
 * Subclass of the SDK user type that adds no members of its own.
 */
package app.user;

import com.dratazo.sdk.external.PSCUser;

public class PandaUser extends PSCUser {
}
