/*
 * Builds one EGL10 proxy when the class loads and returns that same object from every getEGL()
 * call. Its handler keeps no state. eglChooseConfig is handled on its own, and every other call
 * gets a default chosen by its return type.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

/**
 * Test-only EGLContext whose getEGL() is a native-free EGL10 that reports one config, so that
 * libGDX's Android graphics can be created under Robolectric.
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
                if (method.getName().equals("eglChooseConfig")) {
                    // The arguments follow eglChooseConfig(display, attribList, configs,
                    // configSize, numConfig). A null count or a null or empty configs array is
                    // skipped.
                    int[] count = (int[]) args[4];
                    if (count != null) count[0] = 1;
                    EGLConfig[] configs = (EGLConfig[]) args[2];
                    if (configs != null && configs.length > 0) configs[0] = new EGLConfig() { };
                    return true;
                }
                Class<?> type = method.getReturnType();
                // Boolean calls return true, so every EGL call reads as a success. Returning null
                // for a primitive return type would make the proxy throw.
                if (type == boolean.class) return true;
                if (type == int.class) return 0;
                return null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();
}
