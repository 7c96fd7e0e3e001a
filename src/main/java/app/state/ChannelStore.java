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

    /** Called when the publications screen pauses; nothing is kept yet. */
    public void onPause() {
    }

    /** Called when the publications screen resumes; nothing is kept yet. */
    public void onResume() {
    }
}
