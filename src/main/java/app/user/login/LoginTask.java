/*
 * Processes a sign-in response on an executor thread. A 2xx body becomes a user model, and any
 * session cookie is saved to preferences for later sync requests. The user and password are then
 * written into the shared UserSession and local storage before the callback receives the user.
 * Failures reach the callback's onError as Unknown, or as InvalidUserOrBadPassword for a 401.
 */
package app.user.login;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;

import app.channel.socket.PublicationSocket;
import app.sdk.events.LocalStorage;
import app.stub.StubProvider;
import app.user.PandaUser;
import app.user.UserSession;
import app.util.AppUtils;
import app.util.JsonUtils;

import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LoginTask implements Runnable {

    public final LoginCallbackWrapper callbackHolder;
    public final Exception error;
    public final AsyncHttpResponse response;
    public final String body;

    public LoginTask(LoginCallbackWrapper callbackHolder, Exception error, AsyncHttpResponse response, String body) {
        this.callbackHolder = callbackHolder;
        this.error = error;
        this.response = response;
        this.body = body;
    }

    @Override
    public void run() {
        if (this.error == null) {
            int code = this.response.code();
            if (code >= 200 && code < 300) {
                HashMap<String, Object> data = JsonUtils.fromJson(this.body, HashMap.class);
                PSCUserModel user = null;
                if (data != null) {
                    // These keys are removed before the model is built, so they never reach
                    // PSCUserModel.
                    data.remove("boot");
                    data.remove("custom_attributes");
                    user = new PSCUserModel(data);
                }

                // Extract cookies and update storage
                String cookieHdr = "Set-Cookie".toLowerCase(Locale.US);
                List<String> cookies = this.response.headers().getAll(cookieHdr);
                if (cookies != null) {
                    String session = null;
                    for (String cookie : cookies) {
                        if (cookie.startsWith("_dratazo_session")) {
                            // Only the first session cookie counts, and only its name=value part,
                            // so "s=abc; Path=/" becomes "s=abc".
                            session = cookie.split(";")[0];
                            break;
                        }
                    }
                    if (session != null) {
                        // Saved even when the body did not parse, and read back by
                        // PublicationSynchronizer as the Cookie header in development mode.
                        AppUtils.putPref("_com.dratazo.dratazo.cookie", session);
                    }
                }
                if (user != null) {
                    UserSession userSession = UserSession.getInstance();
                    String password = this.callbackHolder.password;
                    // Locked on the session so that the user, socket id, stored user and token
                    // change together for code that also locks it.
                    synchronized (userSession) {
                        userSession.user = user;
                        PublicationSocket.getInstance().setUserId(userSession.user.id);
                        LocalStorage.getInstance().saveObject("_u", user);
                        // A null password leaves the existing token and stored password untouched.
                        if (password != null) {
                            userSession.token = password;
                            LocalStorage.getInstance().saveObject("_pw", password);
                        }
                    }
                    if (this.callbackHolder.callback != null) {
                        // The callback always gets a non-null user, falling back to a new
                        // PandaUser.
                        if (user.user == null) {
                            user.user = new PandaUser();
                        }
                        this.callbackHolder.callback.onComplete(user.user);
                    }
                } else if (this.callbackHolder.callback != null) {
                    // A 2xx response whose body does not parse reports Unknown with no cause.
                    this.callbackHolder.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                }
            } else {
                if (this.callbackHolder.callback != null) {
                    PSCException ex = new PSCException(PSCException.PSCExceptionType.Unknown, null);
                    if (code == 401) {
                        ex = new PSCException(PSCException.PSCExceptionType.InvalidUserOrBadPassword, null);
                    }
                    // requireNonNull throws NullPointerException if no stub is provided, before
                    // the callback is reached.
                    Objects.requireNonNull(StubProvider.getStub());
                    this.callbackHolder.callback.onError(ex);
                }
            }
        } else {
            Objects.requireNonNull(StubProvider.getStub());
            if (this.callbackHolder.callback != null) {
                // Transport errors keep the original exception as the cause.
                this.callbackHolder.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, error));
            }
        }
    }
}
