/*
 * Handles the response to a publication sync request on an executor thread. A 2xx body is parsed
 * into a publication model stamped with the sync time and stored in the shared PublicationRegistry
 * unless that publication is downloading, and then the caller's callback completes. A 401 in
 * development mode logs the user out and, if this request is not already a retry, signs in again
 * and reruns PublicationSynchronizer.synchronize with retried set, so a second 401 ends in
 * NotAllowed instead of looping. Other failures reach the callback's onError.
 */
package app.sync.publication;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;

import app.publication.cache.PublicationRegistry;
import app.stub.StubProvider;
import app.user.UserSession;
import app.user.login.LoginCallbackWrapper;
import app.util.AppContext;
import app.util.JsonUtils;
import app.util.AppUtils;
import dratazo.sync.UrlConfig;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class PublicationSyncTask implements Runnable {

    /**
     * Carries the caller's callback, the publication and the retried flag from the request that
     * produced this response.
     */
    public final SyncCallbackWrapper callbackHolder;
    public final Exception error;
    public final AsyncHttpResponse response;
    public final String body;

    public PublicationSyncTask(SyncCallbackWrapper callbackHolder, Exception error, AsyncHttpResponse response, String body) {
        this.callbackHolder = callbackHolder;
        this.error = error;
        this.response = response;
        this.body = body;
    }

    @Override
    public void run() {
        // A transport error means there is no usable response, so response is only read in this
        // branch.
        if (error == null) {
            int code = response.code();
            if (code >= 200 && code < 300) {
                HashMap<String, Object> data = JsonUtils.fromJson(body, HashMap.class);
                if (data != null) {
                    // Sync time is stored in whole seconds, and integer division truncates, so
                    // 5,999 ms becomes 5.
                    data.put("lastSyncTime", System.currentTimeMillis() / 1000);
                    PSCPublicationModel pubi = new PSCPublicationModel(data);
                    PublicationRegistry publicationRegistry = PublicationRegistry.getInstance();
                    PSCPublication publication = publicationRegistry.findPublicationById(pubi.id);
                    // A publication already in the registry is replaced only when it is not
                    // downloading, while an unknown one is always added.
                    if (publication == null) {
                        publicationRegistry.addOrUpdate(pubi);
                    } else if (publication != null && !publication.isDownloading()) {
                        publicationRegistry.addOrUpdate(pubi);
                    }
                    // Runs after either store decision, including when a downloading publication
                    // was left unchanged.
                    publicationRegistry.tick();
                    if (this.callbackHolder.callback != null) {
                        this.callbackHolder.callback.onComplete(this.callbackHolder.publication);
                    }
                } else if (this.callbackHolder.callback != null) {
                    this.callbackHolder.callback.onError(this.callbackHolder.publication, new PSCException(PSCException.PSCExceptionType.PublicationsIsNull));
                }
            } else {
                if (this.callbackHolder.callback != null) {
                    if (code == 401) {
                        PSCUserModel user = null;
                        // Only development mode logs out here; elsewhere user stays null, so a 401
                        // falls through to NotAllowed.
                        if (AppContext.isDevelopment()) {
                            user = UserSession.getInstance().logout();
                        }
                        if (!this.callbackHolder.retried && user != null) {
                            final String email = user.email;
                            // The session token is reused as the sign-in password and is passed to
                            // LoginCallbackWrapper, which stores it back once sign-in succeeds.
                            final String password = UserSession.getInstance().token;
                            PSCUser.PSCUserCallback callback = new PSCUser.PSCUserCallback() {
                                @Override
                                public void onComplete(PSCUser user) {
                                    // Reruns the sync with retried set to true, so a further 401
                                    // reports NotAllowed rather than signing in again.
                                    PublicationSynchronizer.synchronize(PublicationSyncTask.this.callbackHolder.publication, PublicationSyncTask.this.callbackHolder.callback, true);
                                }

                                @Override
                                public void onError(PSCException exception) {
                                    if (PublicationSyncTask.this.callbackHolder.callback != null) {
                                        PublicationSyncTask.this.callbackHolder.callback.onError(PublicationSyncTask.this.callbackHolder.publication, exception);
                                    }
                                }
                            };
                            AsyncHttpRequest lr = new AsyncHttpPost(UrlConfig.getHost() + "/users/sign_in.json");
                            // When offline, sign-in fails at once with NoInternetConnection;
                            // requireNonNull first throws NullPointerException if no stub is
                            // provided.
                            if (!AppUtils.isNetworkConnected()) {
                                Objects.requireNonNull(StubProvider.getStub());
                                callback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
                            } else {
                                try {
                                    // The request body is {"user":{"email":...,"password":...}}; a
                                    // JSON failure reports Unknown and returns before any request
                                    // is sent.
                                    JSONObject postParams = new JSONObject().put("user", new JSONObject().put("email", email).put("password", password));
                                    lr.setBody(new JSONObjectBody(postParams));
                                } catch (Exception e) {
                                    Objects.requireNonNull(StubProvider.getStub());
                                    callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, e));
                                    return;
                                }

                                // The wrapper stores the password in the session once sign-in succeeds
                                LoginCallbackWrapper loginCb = new LoginCallbackWrapper(password, callback);
                                AsyncHttpClient prq = AsyncHttpClient.getDefaultInstance();
                                // LoginTask handles the sign-in response and then calls the
                                // callback defined above.
                                prq.executeString(lr, loginCb);
                            }
                        } else {
                            // Reached on a 401 when this request is already a retry or when no
                            // user was logged out.
                            this.callbackHolder.callback.onError(this.callbackHolder.publication, new PSCException(PSCException.PSCExceptionType.NotAllowed));
                        }
                    } else {
                        // Non-401 HTTP failures are reported without a cause.
                        this.callbackHolder.callback.onError(this.callbackHolder.publication, new PSCException(PSCException.PSCExceptionType.Unknown, null));
                    }
                }
            }
        } else {
            if (this.callbackHolder.callback != null) {
                // Transport errors are wrapped as Unknown, with the original exception kept as the
                // cause.
                this.callbackHolder.callback.onError(this.callbackHolder.publication, new PSCException(PSCException.PSCExceptionType.Unknown, error));
            }
        }
    }
}
