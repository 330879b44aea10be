/*
 * Manages an EGL10 display, config, context and window surface for drawing into a GLTextureView
 * that is held only weakly. The caller runs initAttributes first, then start2 to open the default
 * display and create a context from a matching config. After that, createSurface2 builds a window
 * surface on the view's SurfaceTexture and makes it current, swap presents each frame,
 * destroySurface2 releases the surface, and finish2 destroys the context and terminates the
 * display. Once the view has been collected, the native destroy calls are skipped and the fields
 * are just cleared.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.honor.vieweffect.glview.GLTextureView;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public final class EglHelper {
    private EGLDisplay display;

    private EGL10 egl;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface;
    protected int[] configSpec;
    protected int redSize;
    protected int greenSize;
    protected int blueSize;
    protected int alphaSize;
    protected int depthSize;
    protected int stencilSize;
    /**
     * A cleared reference means the view is gone; start2, releaseSurface and finish2 each check it
     * before touching native objects.
     */
    private WeakReference<GLTextureView> viewRef;

    public EglHelper(WeakReference viewRef) {
        this.viewRef = viewRef;
    }

    /**
     * The surface is unbound from the current thread before it is destroyed, because it may still
     * be current. The field is nulled even when the view is gone and the native destroy is
     * skipped.
     */
    private void releaseSurface() {
        if (this.surface == null || this.surface == EGL10.EGL_NO_SURFACE) {
            return;
        }
        this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (this.viewRef.get() != null) {
            this.egl.eglDestroySurface(this.display, this.surface);
        }
        this.surface = null;
    }

    /**
     * A failed query returns 0, so in start2 a failed query counts as a size of 0: it passes a
     * requested depth or stencil of 0 but fails a requested color size of 8.
     */
    private static int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }

    /**
     * Logs the function name, the EGL error code and the thread id, then always throws a
     * RuntimeException with the same message.
     */
    public static void throwEglException(int error, String function) {
        String message = function + " failed: " + error;
        Log.e("EGLCore", "throwEglException tid=" + Thread.currentThread().getId() + " " + message);
        throw new RuntimeException(message);
    }

    /**
     * Throws if start2 has not succeeded. Otherwise it returns false instead of throwing when the
     * surface cannot be created or made current, so the caller can try again later.
     */
    public final boolean createSurface2() {
        Log.w("EGLCore", "createSurface()  tid=" + Thread.currentThread().getId());
        if (this.egl == null) {
            throw new RuntimeException("egl not initialized");
        }
        if (this.display == null) {
            throw new RuntimeException("eglDisplay not initialized");
        }
        if (this.config == null) {
            throw new RuntimeException("eglConfig not initialized");
        }
        releaseSurface();
        TextureView view = this.viewRef.get();
        EGLSurface windowSurface = null;
        if (view != null) {
            SurfaceTexture surfaceTexture = view.getSurfaceTexture();
            try {
                // An IllegalArgumentException from an unusable SurfaceTexture is logged and
                // handled like a failed creation, leaving surface null.
                windowSurface = this.egl.eglCreateWindowSurface(this.display, this.config, surfaceTexture, null);
            } catch (IllegalArgumentException e) {
                Log.e("EGLCore", "eglCreateWindowSurface", e);
            }
            this.surface = windowSurface;
        } else {
            this.surface = null;
        }
        EGLSurface eglSurface = this.surface;
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            // Only the error the log names as a bad native window gets its own message; every
            // failure returns false.
            if (this.egl.eglGetError() == 12299) {
                Log.e("EGLCore", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
            }
            return false;
        }
        // The same surface is bound for both drawing and reading.
        if (this.egl.eglMakeCurrent(this.display, eglSurface, eglSurface, this.context)) {
            return true;
        }
        StringBuilder message = new StringBuilder("eglMakeCurrent failed: ");
        message.append(this.egl.eglGetError());
        Log.w("EGLHelper", message.toString());
        return false;
    }

    public final void destroySurface2() {
        Log.w("EGLCore", "destroySurface()  tid=" + Thread.currentThread().getId());
        releaseSurface();
    }

    /**
     * Throws if the context cannot be destroyed while the view still exists. The display is
     * terminated even when no context was created, so start2 must run again before the next
     * createSurface2.
     */
    public final void finish2() {
        Log.w("EGLCore", "finish() tid=" + Thread.currentThread().getId());
        EGLContext eglContext = this.context;
        if (eglContext != null) {
            if (this.viewRef.get() != null && !this.egl.eglDestroyContext(this.display, eglContext)) {
                Log.e("DefaultContextFactory", "display:" + this.display + " context: " + eglContext + "tid=" + Thread.currentThread().getId());
                throwEglException(this.egl.eglGetError(), "eglDestroyContext");
            }
            this.context = null;
        }
        EGLDisplay eglDisplay = this.display;
        if (eglDisplay != null) {
            this.egl.eglTerminate(eglDisplay);
            this.display = null;
        }
    }

    /**
     * context is null before start2 and after finish2, so calling this then throws
     * NullPointerException.
     */
    public final GL getGL() {
        return this.context.getGL();
    }

    /**
     * configSpec and the six size fields must agree, because start2 passes configSpec to
     * eglChooseConfig and then filters the results by the size fields; changing one without the
     * other can end in "No config chosen".
     */
    public final void initAttributes() {
        this.configSpec = new int[]{12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 0, 12326, 0, 12344};
        this.redSize = 8;
        this.greenSize = 8;
        this.blueSize = 8;
        this.alphaSize = 8;
        this.depthSize = 0;
        this.stencilSize = 0;
    }

    /**
     * Must follow initAttributes, since configSpec is null before it. Every failure throws instead
     * of returning a status, and surface is left null at the end.
     */
    public final void start2() {
        EGLConfig chosenConfig;
        Log.w("EGLCore", "start() tid=" + Thread.currentThread().getId());
        EGL10 eglInstance = (EGL10) EGLContext.getEGL();
        this.egl = eglInstance;
        EGLDisplay eglDisplay = eglInstance.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        this.display = eglDisplay;
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        if (!eglInstance.eglInitialize(eglDisplay, new int[2])) {
            throw new RuntimeException("eglInitialize failed");
        }
        // With the view gone, no config or context is created, so the check after this branch
        // throws for createContext.
        if (this.viewRef.get() != null) {
            int[] configCount = new int[1];
            EGL10 configEgl = this.egl;
            // The first call passes no array and only counts the matching configs; the second call
            // fills an array of exactly that size.
            if (!configEgl.eglChooseConfig(this.display, this.configSpec, null, 0, configCount)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }
            int numConfigs = configCount[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!configEgl.eglChooseConfig(this.display, this.configSpec, configs, numConfigs, configCount)) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }
            EGL10 attribEgl = this.egl;
            EGLDisplay attribDisplay = this.display;
            int index = 0;
            // Pick the first config with exact RGBA sizes and at least the requested depth and stencil.
            while (true) {
                if (index >= numConfigs) {
                    chosenConfig = null;
                    break;
                }
                EGLConfig candidate = configs[index];
                int depth = getConfigAttrib(attribEgl, attribDisplay, candidate, EGL10.EGL_DEPTH_SIZE);
                int stencil = getConfigAttrib(attribEgl, attribDisplay, candidate, EGL10.EGL_STENCIL_SIZE);
                // With the defaults (depth and stencil 0, each color 8), a config with depth 24,
                // stencil 8 and RGBA 8/8/8/8 is chosen, while an RGB 5/6/5 config is skipped
                // because color sizes must match exactly.
                if (depth >= this.depthSize && stencil >= this.stencilSize) {
                    int red = getConfigAttrib(attribEgl, attribDisplay, candidate, EGL10.EGL_RED_SIZE);
                    int green = getConfigAttrib(attribEgl, attribDisplay, candidate, EGL10.EGL_GREEN_SIZE);
                    int blue = getConfigAttrib(attribEgl, attribDisplay, candidate, EGL10.EGL_BLUE_SIZE);
                    int alpha = getConfigAttrib(attribEgl, attribDisplay, candidate, EGL10.EGL_ALPHA_SIZE);
                    if (red == this.redSize && green == this.greenSize && blue == this.blueSize && alpha == this.alphaSize) {
                        chosenConfig = candidate;
                        break;
                    }
                }
                index++;
            }
            if (chosenConfig == null) {
                throw new IllegalArgumentException("No config chosen");
            }
            this.config = chosenConfig;
            this.context = this.egl.eglCreateContext(this.display, chosenConfig, EGL10.EGL_NO_CONTEXT, new int[]{12440, 3, 12344});
        } else {
            this.config = null;
            this.context = null;
        }
        EGLContext createdContext = this.context;
        if (createdContext == null || createdContext == EGL10.EGL_NO_CONTEXT) {
            this.context = null;
            throwEglException(this.egl.eglGetError(), "createContext");
        }
        Log.w("EGLCore", "createContext " + this.context + " tid=" + Thread.currentThread().getId());
        // The surface is reset so that createSurface2 must run before swap.
        this.surface = null;
    }

    /**
     * Returns EGL_SUCCESS when the buffers are swapped, otherwise the code from eglGetError, which
     * lets the caller react to the failure.
     */
    public final int swap() {
        return !this.egl.eglSwapBuffers(this.display, this.surface) ? this.egl.eglGetError() : EGL10.EGL_SUCCESS;
    }
}
