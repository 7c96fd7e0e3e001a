package app.scene.detectors;

import f.g.b.a.a.a_2;

public interface ResultListener {
    public void onResult(a_2 result);
}
