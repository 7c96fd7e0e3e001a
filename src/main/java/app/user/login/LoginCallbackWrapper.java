package app.user.login;

import com.dratazo.sdk.external.PSCUser;

import app.util.ThreadUtils;

import f.j.a.f0.b_2;
import f.j.a.f0.l_2;

public final class LoginCallbackWrapper extends b_2.i_2 {

    public final PSCUser.PSCUserCallback callback;

    // Password stored in the session once sign-in succeeds
    public final String password;

    public LoginCallbackWrapper(String password, PSCUser.PSCUserCallback callback) {
        super();
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void a(Exception e, Object response, Object body) {
        LoginTask task = new LoginTask(this, e, (l_2) response, (String) body);
        ThreadUtils.scheduledExecutor.execute(task);
    }
}
