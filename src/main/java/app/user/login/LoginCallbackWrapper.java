/*
 * Adapts the HTTP client's string callback for sign-in by keeping the user callback and password
 * and deferring each completed response to LoginTask on ThreadUtils.scheduledExecutor.
 */
package app.user.login;

import com.dratazo.sdk.external.PSCUser;

import app.util.ThreadUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

public final class LoginCallbackWrapper extends AsyncHttpClient.StringCallback {

    public final PSCUser.PSCUserCallback callback;

    // Password stored in the session once sign-in succeeds
    public final String password;

    public LoginCallbackWrapper(String password, PSCUser.PSCUserCallback callback) {
        super();
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Exception e, AsyncHttpResponse response, String body) {
        // The password may be null, in which case LoginTask leaves the stored token unchanged.
        LoginTask task = new LoginTask(this, e, response, body);
        ThreadUtils.scheduledExecutor.execute(task);
    }
}
