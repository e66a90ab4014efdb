package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos2d-x engine's GL view: no rendering, only the GL thread, on which queued
 * events run one at a time in order.
 */
public class Cocos2dxGLSurfaceView {
    /**
     * getInstance never returns null here, while the engine's returns the view the activity
     * created.
     */
    private static final Cocos2dxGLSurfaceView instance = new Cocos2dxGLSurfaceView();

    private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public static Cocos2dxGLSurfaceView getInstance() {
        return instance;
    }

    public void queueEvent(Runnable event) {
        glThread.execute(event);
    }
}
