package app.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.ImageView;

import app.camera.marker.ImageLoadCallback;
import app.scene.core.Priority;

import f.e.a.Glide;
import f.e.a.RequestBuilder;
import f.e.a.RequestManager;
import f.e.a.m.n.r;
import f.e.a.q.RequestOptions;

import java.util.ArrayList;

public final class ImageLoadTask
        implements Runnable {

    // Immutable model data
    public final String url;
    public final Priority priority;
    public final int width;
    public final int height;
    public final ImageCallback callback;
    public final ImageView imageView;

    public ImageLoadTask(String url, Priority priority, int width, int height, ImageCallback callback, ImageView imageView) {
        this.url = url;
        this.priority = priority;
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.imageView = imageView;
    }

    @Override
    public void run() {

        if (this.url != null) {

            final RequestManager requestManager = Glide.d(AppContext.getApplication());

            // Bitmap request builder
            RequestBuilder loader = new RequestBuilder(requestManager.k, requestManager, Bitmap.class, requestManager.l).b(RequestManager.v);

            f.e.a.q.a_2<RequestOptions> reqOpts = new RequestOptions();

            // Map sdk priority to glide's one
            switch (priority) {
                case IMMEDIATE:
                    reqOpts = reqOpts.i(app.scene.core.Priority.IMMEDIATE);
                    break;
                case HIGH:
                    reqOpts = reqOpts.i(app.scene.core.Priority.HIGH);
                    break;
                case NORMAL:
                    reqOpts = reqOpts.i(app.scene.core.Priority.NORMAL);
                    break;
                case LOW:
                    reqOpts = reqOpts.i(app.scene.core.Priority.LOW);
                    break;
                default:
                    reqOpts = reqOpts.i(app.scene.core.Priority.NORMAL);
                    break;
            }

            RequestOptions requestOptions = (RequestOptions) reqOpts;

            if (this.width > DeviceInfo.getMaxTextureSize() || this.height > DeviceInfo.getMaxTextureSize()) {
                Point sizePoint = null;
                int width = this.width;
                int height = this.height;
                int maxSize = DeviceInfo.getMaxTextureSize();

                if (!(width <= maxSize && height <= maxSize)) {
                    if (width > height) {
                        float rate = width;
                        rate /= maxSize;
                        sizePoint = new Point(maxSize, (int) (height / rate));
                    } else {
                        float rate = height;
                        rate /= maxSize;
                        sizePoint = new Point((int) (width / rate), maxSize);
                    }
                }

                if (sizePoint != null) {
                    requestOptions = (RequestOptions) requestOptions.h(sizePoint.x, sizePoint.y);
                }
            }

            loader = loader.b(requestOptions);

            if (this.callback != null) {
                f.e.a.q.e_2 listener = new f.e.a.q.e_2() {
                    @Override
                    public boolean a(Object resource, Object model, f.e.a.q.i.i_2 target, f.e.a.m.a_2 dataSource, boolean isFirstResource) {
                        Bitmap bitmap = (Bitmap) resource;
                        ((ImageLoadCallback) callback).onImageLoaded(bitmap, dataSource);
                        return false;
                    }

                    @Override
                    public boolean b(r imageError, Object model, f.e.a.q.i.i_2 target, boolean isFirstResource) {
                        ((ImageLoadCallback) callback).onImageLoadFailed();
                        return false;
                    }
                };
                loader.Q = null;
                loader.Q = new ArrayList();
                loader.Q.add(listener);
            }

            loader.P = AssetCache.resolveCachedPath(this.url);
            loader.T = true;

            final RequestBuilder finalLoader = loader;
            ThreadUtils.runOnUiThread(new Runnable() {
                                          public void run() {
                                              finalLoader.t(imageView);
                                          }
                                      }
            );

        } else {
            AppUtils.attachImageListener(imageView);

            if (callback != null) {
                ((ImageLoadCallback) callback).onImageLoaded(null, null);
            }
        }
    }

}
