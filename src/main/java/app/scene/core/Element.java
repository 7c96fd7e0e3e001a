package app.scene.core;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;

import app.scene.manager.JsCallback;
import n.d.i_2;

public interface Element {
    void clear();

    i_2 request(JsCallback manager, String element, HashMap request);

    void runOnEvent(String eventName, Runnable action);

    void destroy();

    void start();

    void stop();

    void release();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean isAttached();

    HashMap getData();

    JsCallback getManager();

    boolean getHidden();

    String getProxyId();

    boolean isChildOf(Element parent);

    void setNeedToBeAllocated(boolean allocated);

    i_2 schedule(Priority priority);

    void dispatchEvent(String eventName);

    void resume();

    void requestPermissions(List<String> permissions);
}
