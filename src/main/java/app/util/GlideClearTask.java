package app.util;

import f.e.a.Glide;

public final class GlideClearTask implements Runnable {

    @Override
    public void run() {
        Glide glide = Glide.b(AppContext.getApplication());
        f.e.a.s.j_2.a();
        ((f.e.a.s.g_2) glide.l).e(0L);
        glide.k.d();
        glide.o.d();
    }
}
