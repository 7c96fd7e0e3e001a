package app.util;

import com.bumptech.glide.Glide;

public final class GlideClearTask implements Runnable {

    @Override
    public void run() {
        // Empties the memory cache, the bitmap pool and the array pool; must run on the main thread.
        Glide.get(AppContext.getApplication()).clearMemory();
    }
}
