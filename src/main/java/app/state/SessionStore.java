/*
 * Lazily creates one shared SessionStore on the first synchronized getInstance call; it holds no
 * state.
 */
package app.state;

public class SessionStore {

    public static SessionStore instance;

    public static synchronized SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }
}
