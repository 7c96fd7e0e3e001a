package app.scene.core;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;

import app.scene.manager.JsCallback;
import org.jdeferred.Promise;

/**
 * A scene unit. Its lifecycle: scheduleAttach (or attach) opens it, detach closes it, and clear
 * closes it for good before it leaves the registry. The script's load and unload reach resume and
 * stop, which only move it into and out of the foreground. show and hide open and close a unit on
 * a script call (popups, hidden units).
 */
public interface Element {
    void clear();

    Promise request(JsCallback manager, String element, HashMap request);

    void runOnEvent(String eventName, Runnable action);

    void attach();

    void detach();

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

    Promise scheduleAttach(Priority priority);

    void show();

    void hide();

    void removeEventListener(String eventName);

    void resume();

    void requestPermissions(List<String> permissions);
}
