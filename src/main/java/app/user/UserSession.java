/*
 * Holds the app-wide session, a user model and a token, behind a lazily created shared instance,
 * and resets it on logout. getCurrentUser treats a model without an id as nobody signed in.
 */
package app.user;

import com.dratazo.sdk.core.users.PSCUserModel;

import app.channel.socket.PublicationSocket;
import app.sdk.events.LocalStorage;
import app.util.AppContext;
import app.util.AppUtils;

import java.util.HashMap;

/**
 * Identify the usage information about the user.
 */
public class UserSession {
    public static UserSession instance;

    public PSCUserModel user = new PSCUserModel(new HashMap<>());
    public String token = null;

    public static UserSession getInstance() {
        // The instance is created on first use and reused by every later call.
        if (instance == null) {
            instance = new UserSession();
        }

        return instance;
    }

    /**
     * The signed-in user's model, or null while no user with an id is signed in.
     */
    public PSCUserModel getCurrentUser() {
        return user != null && user.id != null ? user : null;
    }

    public PSCUserModel logout() {
        // Outside development builds, logout changes nothing and returns null.
        if (AppContext.isDevelopment()) {
            if (this.user != null) {
                // Clearing happens only when a user model is present and no token is held;
                // otherwise the current model is returned unchanged.
                if (this.token == null) {
                    synchronized (this) {
                        PublicationSocket.getInstance().unsubscribe(this.user.id);

                        // Drops the stored user and password entries and the saved cookie
                        // preference before resetting the in-memory state.
                        LocalStorage.getInstance().saveObject("_u", null);
                        LocalStorage.getInstance().saveObject("_pw", null);
                        AppUtils.removePref("_com.dratazo.dratazo.cookie");

                        this.token = null;
                        this.user = new PSCUserModel(new HashMap<>());
                    }
                }
            }
            return this.user;
        } else {
            return null;
        }
    }
}
