package com.qualetra.zgs;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The GL surface of the game view. Tasks registered with registerThreadShutdownTask run on the
 * rendering thread before that thread ends, when the view leaves its window.
 */
public class ZGIGLSurfaceView extends GLSurfaceView
{
    private static final long SHUTDOWN_TIMEOUT_MS = 2000;

    private final CopyOnWriteArrayList<Runnable> threadShutdownTasks = new CopyOnWriteArrayList<Runnable>();

    public ZGIGLSurfaceView(Context context)
    {
        super(context);
    }

    public void registerThreadShutdownTask(Runnable task)
    {
        threadShutdownTasks.add(task);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The rendering thread drops queued events once it is told to exit, so the tasks are run
        // and awaited before the superclass stops the thread.
        final CountDownLatch done = new CountDownLatch(1);
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    for (Runnable task : threadShutdownTasks)
                        task.run();
                }
                finally
                {
                    done.countDown();
                }
            }
        });
        try
        {
            done.await(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        super.onDetachedFromWindow();
    }
}
