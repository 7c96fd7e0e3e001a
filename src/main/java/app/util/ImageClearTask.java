package app.util;

import android.widget.ImageView;

import f.e.a.Glide;
import f.e.a.RequestManager;

public final class ImageClearTask implements Runnable {

    public final ImageView imageView;

    public ImageClearTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void run() {
        RequestManager requestManager = Glide.d(AppContext.getApplication());

        requestManager.m(new RequestManager.b_2(this.imageView));
    }

}
