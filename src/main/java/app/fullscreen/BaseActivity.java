package app.fullscreen;

import d.b.k.l_2;

/**
 * Adds nothing to its superclass. FullscreenLoadingActivity extends it.
 */
public class BaseActivity extends l_2 {

}
