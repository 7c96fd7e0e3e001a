package app.sync.publication;

import com.dratazo.sdk.external.PSCPublication;

import app.util.ThreadUtils;

import f.j.a.f0.b_2;
import f.j.a.f0.l_2;

public final class SyncCallbackWrapper extends b_2.i_2 {
    public final PSCPublication.PSPublicationSynchronizeCallback callback;

    public final PSCPublication publication;

    // Whether this sync already follows an automatic sign-in
    public final boolean retried;

    public SyncCallbackWrapper(
            PSCPublication.PSPublicationSynchronizeCallback callback,
            PSCPublication publication,
            boolean retried) {
        super();
        this.callback = callback;
        this.publication = publication;
        this.retried = retried;
    }

    @Override
    public void a(Exception e, Object response, Object body) {
        PublicationSyncTask task = new PublicationSyncTask(this, e, (l_2) response, (String) body);
        ThreadUtils.scheduledExecutor.execute(task);
    }
}
