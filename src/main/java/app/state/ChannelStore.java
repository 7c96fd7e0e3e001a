package app.state;

public class ChannelStore {

    public static ChannelStore instance;

    /**
     * Synchronized so concurrent first callers share one lazily created instance.
     */
    public static synchronized ChannelStore getInstance() {
        if (instance == null) {
            instance = new ChannelStore();
        }
        return instance;
    }
}
