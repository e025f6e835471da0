package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.engine.EmuEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * The game screen: an OpenGL ES 1 view, drawn on request, that shows the engine's picture at the
 * layout's game-frame rect and the virtual pad over it. It owns the pad and passes it
 * its touches. The engine draws into getPixelBuffer() on the emulation thread. Only while a GL
 * surface exists does renderAndWait wait for the draw; without one (a host with no GL, such as
 * Robolectric) the view draws the picture in software when it is drawn.
 */
@SuppressLint("ViewConstructor")
public class EmuView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final int TEXTURE_SIZE = 256;
    private static final long DRAW_TIMEOUT_MS = 100;

    private final FrameLayout frame;
    private final Handler handler;
    private final EmuLayout layout;
    private final EmuVirtualPad pad;
    private final boolean smooth;
    private final int width = EmuEngine.getBitmapWidth(0);
    private final int height = EmuEngine.getBitmapHeight(0);
    private final ByteBuffer pixels;
    /** Game-frame rect, set on the UI thread and read on the GL thread; guarded by itself. */
    private final Rect frameRect = new Rect();
    private final Object drawLock = new Object();
    private boolean drawn = false;
    private volatile boolean hasSurface = false;
    private volatile boolean frameReady = false;
    private volatile boolean padEnabled = true;
    private volatile boolean padVisible = true;
    private volatile boolean padAutoHide = false;
    private volatile boolean padLoaded = false;
    private volatile boolean padTexturesStale = true;
    private volatile boolean frameTextureStale = true;
    private int frameTexture = 0;

    public EmuView(Activity activity, FrameLayout frame, Handler handler, EmuLayout layout,
                   boolean smooth) {
        super(activity);
        this.frame = frame;
        this.handler = handler;
        this.layout = layout;
        this.smooth = smooth;
        pixels = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.nativeOrder());
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setWillNotDraw(false);
        frame.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        pad = new EmuVirtualPad(activity, handler, frame, layout);
    }

    public final ByteBuffer getPixelBuffer() {
        return pixels;
    }

    /** Called after the engine drew a frame into the pixel buffer. */
    public final void renderAndWait() {
        frameReady = true;
        if (!hasSurface) {
            return;
        }
        synchronized (drawLock) {
            drawn = false;
            requestRender();
            long end = System.nanoTime() / 1000000 + DRAW_TIMEOUT_MS;
            while (!drawn && hasSurface) {
                long left = end - System.nanoTime() / 1000000;
                if (left <= 0) {
                    break;
                }
                try {
                    drawLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    @Override
    public void requestRender() {
        super.requestRender();
        if (!hasSurface) {
            postInvalidate();
        }
    }

    /** A new RGB_565 bitmap of the last frame, or null before the first frame. */
    public final Bitmap captureBitmap() {
        if (!frameReady) {
            return null;
        }
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int c = pixels.getShort(i * 2) & 0xFFFF;
            int r = (c >> 11) & 0x1F;
            int g = (c >> 5) & 0x3F;
            int b = c & 0x1F;
            colors[i] = 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** The next draw starts from a new frame texture; a waiting renderAndWait returns. */
    public final void resetBuffers() {
        frameTextureStale = true;
        synchronized (drawLock) {
            drawn = true;
            drawLock.notifyAll();
        }
        requestRender();
    }

    public final void layoutDisplay() {
        pad.applyLayout();
        Rect r = layout.getRect(DefaultLayout.GAME_FRAME);
        synchronized (frameRect) {
            if (r != null) {
                frameRect.set(r);
            } else {
                frameRect.setEmpty();
            }
        }
        requestRender();
    }

    public final int getVirtualPadState() {
        return padEnabled ? pad.pollButtons() : 0;
    }

    public final View getVirtualPadView() {
        return pad.getMenuButton();
    }

    /** A disabled pad keeps only its menu and function buttons, and reports no buttons. */
    public final void setPadEnabled(boolean enabled) {
        padEnabled = enabled;
        pad.setCustomLayout(enabled);
    }

    /** With auto-hide on, the pad images are drawn only while the pad is set visible. */
    public final void setPadVisible(boolean visible) {
        padVisible = visible;
        requestRender();
    }

    public final void setPadAutoHide(boolean autoHide) {
        padAutoHide = autoHide;
        requestRender();
    }

    /** One screen here: there is no pad mode to set. */
    public final void setPadMode(int mode) {
    }

    public final void setPadScale(float scale) {
        pad.setScale(scale);
        requestRender();
    }

    public final void applySettings(Context context) {
        pad.loadPreferences(context);
        padLoaded = true;
        padTexturesStale = true;
        requestRender();
    }

    public final void releasePad() {
        pad.unloadResources();
        padLoaded = false;
        padTexturesStale = true;
        requestRender();
    }

    /** The view has no settings of its own. */
    public static void setDefaultPreferences(Context context) {
    }

    /** The screen got its size: the activity lays it out again (message 2). */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        handler.sendEmptyMessage(2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pad.onTouch(event);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        synchronized (drawLock) {
            drawLock.notifyAll();
        }
        super.surfaceDestroyed(holder);
    }

    /** Software drawing of the picture while there is no GL surface. */
    @Override
    protected void onDraw(Canvas canvas) {
        Rect r;
        synchronized (frameRect) {
            r = new Rect(frameRect);
        }
        Bitmap bitmap = (hasSurface || r.isEmpty()) ? null : captureBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, r, null);
            bitmap.recycle();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glClearColor(0, 0, 0, 1);
        // A new context holds none of the old textures.
        frameTexture = 0;
        frameTextureStale = true;
        padTexturesStale = true;
        hasSurface = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        gl.glViewport(0, 0, w, h);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (padTexturesStale) {
            padTexturesStale = false;
            pad.releaseTextures(gl);
            if (padLoaded) {
                pad.loadTextures(gl);
            }
        }
        if (frameTextureStale) {
            frameTextureStale = false;
            int[] id = {frameTexture};
            if (frameTexture != 0) {
                gl.glDeleteTextures(1, id, 0);
            }
            gl.glGenTextures(1, id, 0);
            frameTexture = id[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, frameTexture);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, TEXTURE_SIZE, TEXTURE_SIZE, 0,
                    GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5,
                    ByteBuffer.allocateDirect(TEXTURE_SIZE * TEXTURE_SIZE * 2));
            int filter = smooth ? GL10.GL_LINEAR : GL10.GL_NEAREST;
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
            ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                    new int[] {0, height, width, -height}, 0);
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        Rect r;
        synchronized (frameRect) {
            r = new Rect(frameRect);
        }
        if (frameReady && !r.isEmpty()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, frameTexture);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
            pixels.position(0);
            gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, pixels);
            ((GL11Ext) gl).glDrawTexiOES(r.left, frame.getHeight() - r.bottom, 0,
                    r.width(), r.height());
        }
        if (!padAutoHide || padVisible) {
            pad.draw(gl);
        }
        synchronized (drawLock) {
            drawn = true;
            drawLock.notifyAll();
        }
    }
}
