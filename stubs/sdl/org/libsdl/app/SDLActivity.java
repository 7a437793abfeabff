/*
 * Stand-in for SDL's SDLActivity (SDL is served by no registry): only the members that the
 * launcher uses. It loads the libraries, marks them broken when that fails, and gives the activity
 * a layout holding a surface; the SDL engine itself is not rebuilt.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    /** True when loadLibraries failed, so no native method may be called. */
    protected static boolean mBrokenLibraries;
    protected static View mSurface;
    protected static FrameLayout mLayout;

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    public void loadLibraries() {
        for (String library : getLibraries()) System.loadLibrary(library);
    }

    protected String getMainSharedObject() {
        return "lib" + getLibraries()[getLibraries().length - 1] + ".so";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError e) {
            Log.e("SDL", "libraries not loaded: " + e.getMessage());
            mBrokenLibraries = true;
        }
        mSurface = new SurfaceView(this);
        mLayout = new FrameLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    /** Mouse input for SDL: logged here, as no SDL engine runs. */
    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Log.i("SDL", "onNativeMouse button " + button + " action " + action + " x " + x + " y " + y
                + " relative " + relative);
    }
}
