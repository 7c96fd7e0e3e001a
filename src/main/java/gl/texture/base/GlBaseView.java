/*
 * Runs GL rendering on a TextureView's surface texture. Each time the texture becomes available, a
 * GlThread starts. It builds an EGL display, config, context and window surface, calls
 * onSurfaceCreated once, then loops over frames until it is finished. The UI thread passes size
 * changes and render requests to it through flags guarded by the thread's monitor, woken with
 * notifyAll. In RENDERMODE_WHEN_DIRTY the loop waits for one of these; otherwise it draws frame
 * after frame. clientVersion and configSizes are read only when a thread starts, so they must be
 * set before the surface is available.
 */
package gl.texture.base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView drawn by a renderer on a GL thread of its own, as GLSurfaceView does for a
 * SurfaceView: the thread runs while the view's surface texture is available, makes an EGL
 * context of the version and config asked for, and calls the renderer on creation, on size
 * changes and for each frame (continuously, or when renderIfReady asks).
 */
public class GlBaseView extends TextureView implements TextureView.SurfaceTextureListener
{
    /** The calls GLSurfaceView.Renderer has, on this view's GL thread. */
    public interface GlRenderer
    {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    /**
     * While null, the GL thread still runs and clears its flags but draws nothing.
     */
    public GlRenderer glRenderer = null;
    public int clientVersion = 2;
    /**
     * Bit sizes in the order red, green, blue, alpha, depth, stencil; eglChooseConfig takes them
     * as minimums.
     */
    public int[] configSizes = {8, 8, 8, 8, 16, 0};
    /**
     * Read by the GL thread on every pass of its wait check, not only when it starts.
     */
    public int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    /**
     * Non-null only from onSurfaceTextureAvailable until onSurfaceTextureDestroyed has joined the
     * thread.
     */
    public GlThread glThread = null;

    public GlBaseView(Context context)
    {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version)
    {
        clientVersion = version;
    }

    public void setEglConfig(int red, int green, int blue, int alpha, int depth, int stencil)
    {
        configSizes = new int[] {red, green, blue, alpha, depth, stencil};
    }

    public void setRenderer(GlRenderer renderer)
    {
        glRenderer = renderer;
    }

    public void setRenderMode(int mode)
    {
        renderMode = mode;
        // Wakes a thread that is waiting in RENDERMODE_WHEN_DIRTY so it re-reads the mode; a
        // switch to continuous rendering would otherwise wait for the next request or resize.
        renderIfReady();
    }

    /** Asks for one frame; nothing happens while the surface is not there. */
    public void renderIfReady()
    {
        // The field is read once, so the null check and the call use the same thread even if the
        // UI thread clears glThread in between.
        GlThread thread = glThread;
        if (thread != null)
            thread.requestRender();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // sizeChanged and renderRequested start true, so the first pass reports this width and
        // height and draws one frame even in RENDERMODE_WHEN_DIRTY.
        glThread = new GlThread(surface, width, height);
        glThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        if (glThread != null)
            glThread.resize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        if (glThread != null)
        {
            // The surface is released on return: the thread stops drawing on it first.
            glThread.finish();
            try
            {
                // Waits until run has destroyed the EGL surface and context; if interrupted, the
                // interrupt flag is restored and the surface is released without waiting.
                glThread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            glThread = null;
        }
        // True lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

    public class GlThread extends Thread
    {
        public final SurfaceTexture surface;
        public int width, height;
        /**
         * Written by the UI thread and read by run, always under this thread's monitor.
         */
        public boolean sizeChanged = true, renderRequested = true, done = false;

        public GlThread(SurfaceTexture surface, int width, int height)
        {
            super("GlBaseView");
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        public synchronized void requestRender()
        {
            renderRequested = true;
            notifyAll();
        }

        public synchronized void resize(int w, int h)
        {
            width = w;
            height = h;
            sizeChanged = true;
            notifyAll();
        }

        public synchronized void finish()
        {
            // The loop stops at its next check; a frame already being drawn is completed first.
            done = true;
            notifyAll();
        }

        @Override
        public void run()
        {
            final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
            // EGL_OPENGL_ES2_BIT and EGL_OPENGL_ES3_BIT_KHR
            final int renderableType = clientVersion >= 3 ? 0x40 : 4;
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            // Key and value pairs, ended by EGL_NONE.
            int[] attribs = {EGL10.EGL_RED_SIZE, configSizes[0], EGL10.EGL_GREEN_SIZE, configSizes[1],
                    EGL10.EGL_BLUE_SIZE, configSizes[2], EGL10.EGL_ALPHA_SIZE, configSizes[3],
                    EGL10.EGL_DEPTH_SIZE, configSizes[4], EGL10.EGL_STENCIL_SIZE, configSizes[5],
                    EGL10.EGL_RENDERABLE_TYPE, renderableType, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // With no matching config, the thread ends without calling the renderer. The view
            // stays blank, and a later destroy still joins it normally.
            if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0)
            {
                egl.eglTerminate(display);
                return;
            }
            EGLConfig config = configs[0];
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[] {EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
            EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface, null);
            // Makes the context current on this thread, which makes all of the renderer's GL calls
            // here valid.
            egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
            GL10 gl = (GL10) context.getGL();

            if (glRenderer != null)
                glRenderer.onSurfaceCreated(gl, config);
            while (true)
            {
                int w, h;
                boolean changed;
                synchronized (this)
                {
                    // Waits only in RENDERMODE_WHEN_DIRTY with nothing pending. An interrupt is
                    // treated as finish.
                    while (!done && !sizeChanged && !renderRequested && renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY)
                    {
                        try
                        {
                            wait();
                        }
                        catch (InterruptedException e)
                        {
                            done = true;
                        }
                    }
                    if (done)
                        break;
                    // The flags are copied and cleared under the lock, and drawing happens outside
                    // it, so resize and requestRender never block on a frame. Example: resize(800,
                    // 600) during a frame sets sizeChanged again, and the next pass calls
                    // onSurfaceChanged with 800 by 600.
                    changed = sizeChanged;
                    w = width;
                    h = height;
                    sizeChanged = false;
                    renderRequested = false;
                }
                if (glRenderer == null)
                    continue;
                if (changed)
                    glRenderer.onSurfaceChanged(gl, w, h);
                glRenderer.onDrawFrame(gl);
                egl.eglSwapBuffers(display, eglSurface);
            }

            // Teardown is in reverse order of setup: unbind the context, destroy the surface and
            // context, then terminate the display.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, eglSurface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
    }
}
