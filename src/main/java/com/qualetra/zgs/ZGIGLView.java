/*
 * Hosts a native engine in an OpenGL ES surface. It picks an EGL config and creates an ES 3
 * context, and its renderer forwards surface creation, resizes and per-frame updates to ZGILib.
 * Touch, back, pause and resume events reach the same library through queueEvent, so those native
 * calls run from queued runnables rather than on the caller's thread. Each touch carries an input
 * generation from FenvoliaVideoPlayer, and a queued touch whose generation is no longer current is
 * dropped. Closing is confirmed with a dialog on the UI thread and ends by finishing the activity
 * there.
 */
package com.qualetra.zgs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.opengl.GLES30;
import android.view.MotionEvent;

import com.fenvolia.fenvolia.Native;
import com.fenvolia.video.FenvoliaVideoPlayer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class ZGIGLView extends ZGIGLSurfaceView
{
    public ZGIGLView(Context context, ZGIActivity zgiActivity, final String[] externalCasketPaths)
    {
        super(context);

        mActivity = zgiActivity;

        // Context factory, config chooser and the preserve flag are all set before setRenderer is
        // called.
        setEGLContextFactory(new ZGIContextFactory());
        setEGLConfigChooser(new ZGIConfigChooser());
        setPreserveEGLContextOnPause(true);

        renderer_ = new Renderer();
        setRenderer(renderer_);

        // Native init is queued right after the renderer is set, so it sits ahead of every touch,
        // back, pause and resume runnable this view queues later.
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                ZGILib.init(zgiActivity, context.getAssets(), externalCasketPaths);
            }
        });

        // Native release is registered as a shutdown task rather than queued.
        registerThreadShutdownTask(new Runnable()
        {
            @Override
            public void run()
            {
                ZGILib.release();
            }
        });
    }

    /**
     * Sets the calling thread's input generation, so onTouchEvent on this thread uses it instead
     * of asking FenvoliaVideoPlayer for one. Returns the previous value, or null if there was
     * none, for endInputDispatch to restore; this lets dispatches nest.
     */
    static Long beginInputDispatch(long generation)
    {
        Long previous_generation = input_dispatch_generation_.get();
        input_dispatch_generation_.set(generation);
        return previous_generation;
    }

    /**
     * Restores the value that beginInputDispatch returned. Null removes the thread-local entry, so
     * a later onTouchEvent on this thread falls back to recordGameTouchEventForDispatch.
     */
    static void endInputDispatch(Long previous_generation)
    {
        if (previous_generation == null)
            input_dispatch_generation_.remove();
        else
            input_dispatch_generation_.set(previous_generation);
    }

    /**
     * Reads and clears the pending EGL error. The codes listed below are logged with the stage
     * name and give true; any other code, including success, gives false without logging. The
     * "Pre-" stages drain an earlier error, so the check after a call reflects only that call.
     */
    static boolean hasEGLError(EGL10 egl10, String stage)
    {
        String error_string = null;

        switch (egl10.eglGetError())
        {
            default:
                return false;
            case EGL10.EGL_NOT_INITIALIZED:
                error_string = "EGL_NOT_INITIALIZED";
                break;
            case EGL10.EGL_BAD_ACCESS:
                error_string = "EGL_BAD_ACCESS";
                break;
            case EGL10.EGL_BAD_ALLOC:
                error_string = "EGL_BAD_ALLOC";
                break;
            case EGL10.EGL_BAD_ATTRIBUTE:
                error_string = "EGL_BAD_ATTRIBUTE";
                break;
            case EGL10.EGL_BAD_CONTEXT:
                error_string = "EGL_BAD_CONTEXT";
                break;
            case EGL10.EGL_BAD_CONFIG:
                error_string = "EGL_BAD_CONFIG";
                break;
            case EGL10.EGL_BAD_CURRENT_SURFACE:
                error_string = "EGL_BAD_CURRENT_SURFACE";
                break;
            case EGL10.EGL_BAD_DISPLAY:
                error_string = "EGL_BAD_DISPLAY";
                break;
            case EGL10.EGL_BAD_SURFACE:
                error_string = "EGL_BAD_SURFACE";
                break;
            case EGL10.EGL_BAD_MATCH:
                error_string = "EGL_BAD_MATCH";
                break;
            case EGL10.EGL_BAD_PARAMETER:
                error_string = "EGL_BAD_PARAMETER";
                break;
            case EGL10.EGL_BAD_NATIVE_PIXMAP:
                error_string = "EGL_BAD_NATIVE_PIXMAP";
                break;
            case EGL10.EGL_BAD_NATIVE_WINDOW:
                error_string = "EGL_BAD_NATIVE_WINDOW";
                break;
        }

        Native.log("*** EGL error: '" + error_string + "' at '" + stage + "'");

        return true;
    }

    private class ZGIContextFactory implements EGLContextFactory
    {
        /**
         * Requests an ES 3 context by pairing EGL_CONTEXT_CLIENT_VERSION with 3, and shares with
         * no other context. A failure is logged, but the result is still returned, even when it is
         * null or EGL_NO_CONTEXT.
         */
        public EGLContext createContext(EGL10 egl10, EGLDisplay display, EGLConfig config)
        {
            hasEGLError(egl10, "Pre-eglCreateContext");
            if (log_)
            {
                Native.log("  Creating EGL context");
                Native.log("    EGL_VENDOR = " + egl10.eglQueryString(display, EGL10.EGL_VENDOR));
                Native.log("    EGL_VERSION = " + egl10.eglQueryString(display, EGL10.EGL_VERSION));
                Native.log("    EGL_EXTENSIONS = " + egl10.eglQueryString(display, EGL10.EGL_EXTENSIONS));
            }
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE};
            EGLContext context = egl10.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
            if (hasEGLError(egl10, "eglCreateContext") || context == null || context == EGL10.EGL_NO_CONTEXT)
                Native.log("  *** Failed to create context.");

            return context;
        }

        public void destroyContext(EGL10 egl10, EGLDisplay display, EGLContext context)
        {
            hasEGLError(egl10, "Pre-eglDestroyContext");
            // Logs when eglDestroyContext returns false, or when it returns true but an EGL error
            // is pending; the error check is skipped in the first case.
            if (!egl10.eglDestroyContext(display, context) || hasEGLError(egl10, "eglDestroyContext"))
                Native.log(" *** Error destroying context.");
        }

        /**
         * Attribute key that createContext pairs with the value 3 to request the client API
         * version.
         */
        private int EGL_CONTEXT_CLIENT_VERSION = 12440;
    }

    private class ZGIConfigChooser implements EGLConfigChooser
    {
        /**
         * Gives default_value when the query fails, so every attribute read in this chooser yields
         * 0 for an unreadable field.
         */
        private int GetAttrib(EGL10 egl10, EGLDisplay display, EGLConfig config, int attribute, int default_value)
        {
            int[] value = new int[1];
            if (egl10.eglGetConfigAttrib(display, config, attribute, value))
                return value[0];

            return default_value;
        }

        /**
         * Logs one line per config, in array order, so each printed index matches the index
         * SelectConfig reports. The attribute queries run even when log_ is off.
         */
        private void DumpConfigs(EGL10 egl10, EGLDisplay display, EGLConfig[] configs)
        {
            int config_index = 0;
            for (EGLConfig config : configs)
            {
                int r = GetAttrib(egl10, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = GetAttrib(egl10, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = GetAttrib(egl10, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = GetAttrib(egl10, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                int d = GetAttrib(egl10, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = GetAttrib(egl10, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                int c = GetAttrib(egl10, display, config, EGL10.EGL_CONFIG_CAVEAT, 0);
                int buf = GetAttrib(egl10, display, config, EGL10.EGL_BUFFER_SIZE, 0);
                int cb = GetAttrib(egl10, display, config, EGL10.EGL_COLOR_BUFFER_TYPE, 0);
                int sb = GetAttrib(egl10, display, config, EGL10.EGL_SAMPLE_BUFFERS, 0);
                int ss = GetAttrib(egl10, display, config, EGL10.EGL_SAMPLES, 0);
                int rt = GetAttrib(egl10, display, config, EGL10.EGL_RENDERABLE_TYPE, 0);

                if (log_)
                {
                    Native.log(String.format(
                        "    Config %2d: rgba%d%d%d%d depth%d stencil%d buff%d caveat%x cb%x samples%d/%d rt%x",
                        config_index, r, g, b, a, d, s, buf, c, cb, ss, sb, rt));
                }
                config_index++;
            }
        }

        /**
         * Scans configs in array order and keeps the first index for each of three tiers: 8-bit
         * RGB with depth at least 24 and no multisampling; then at least 5/6/5 RGB without
         * multisampling; then at least 5/6/5 with any multisampling. Returns the config of the
         * best tier found, or null when nothing qualifies, including for an empty array.
         */
        private EGLConfig SelectConfig(EGL10 egl10, EGLDisplay display, EGLConfig[] configs)
        {
            EGLConfig selected_config = null;
            int selected_index = -1;
            int fallback_index = -1;
            int fallback_index_lowbit = -1;
            int config_index = 0;

            for (EGLConfig config : configs)
            {
                int b = GetAttrib(egl10, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int g = GetAttrib(egl10, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int r = GetAttrib(egl10, display, config, EGL10.EGL_RED_SIZE, 0);
                int d = GetAttrib(egl10, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int sb = GetAttrib(egl10, display, config, EGL10.EGL_SAMPLE_BUFFERS, 0);
                int sc = GetAttrib(egl10, display, config, EGL10.EGL_SAMPLES, 0);
                int rt = GetAttrib(egl10, display, config, EGL10.EGL_RENDERABLE_TYPE, 0);

                if (d < 16)
                {
                    // The index is advanced on every path, these skips included, so it always
                    // equals the config's position in the array.
                    config_index++;
                    continue;
                }

                // With use_es3_ set, a config must carry both the ES 3 and the ES 2 renderable
                // bits.
                if (use_es3_ && ((rt & EGL_OPENGL_ES3_BIT) != EGL_OPENGL_ES3_BIT || (rt & EGL_OPENGL_ES2_BIT) != EGL_OPENGL_ES2_BIT))
                {
                    config_index++;
                    continue;
                }

                // The else-if chain places each config in at most one tier, and a config that fits
                // an already filled tier falls to the next one. Example: config 0 is 565 with
                // depth 16 and 4 samples, config 1 is 565 with depth 16 and none, config 2 is 888
                // with depth 24 and none. They fill low-bit=0, fallback=1 and selected=2, so
                // configs[2] is returned; without config 2, configs[1] would be.
                if (selected_index == -1 && b >= 8 && g >= 8 && r >= 8 && d >= 24 && sb == 0 && sc == 0)
                    selected_index = config_index;
                else if (fallback_index == -1 && b >= 5 && g >= 6 && r >= 5 && sb == 0 && sc == 0)
                    fallback_index = config_index;
                else if (fallback_index_lowbit == -1 && b >= 5 && g >= 6 && r >= 5)
                    fallback_index_lowbit = config_index;

                config_index++;
            }

            if (selected_index == -1)
            {
                if (fallback_index != -1)
                    selected_index = fallback_index;
                else
                    selected_index = fallback_index_lowbit;
            }

            if (selected_index != -1)
            {
                if (log_)
                    Native.log("  Selected config " + selected_index);
                selected_config = configs[selected_index];
            }

            return selected_config;
        }

        /**
         * Queries EGL twice with the same spec: first with no array to get the count, then to fill
         * an array of that size. Either failure logs and throws IllegalArgumentException. The
         * spec's minimums (5/6/5 RGB, depth 16, and the ES 3 or ES 2 renderable bit per use_es3_)
         * narrow the list before SelectConfig applies its stricter tiers.
         */
        public EGLConfig chooseConfig(EGL10 egl10, EGLDisplay display)
        {
            hasEGLError(egl10, "Pre-chooseConfig");

            final int EGL_OPENGL_ES_BIT_FOR_DEVICE = use_es3_ ? EGL_OPENGL_ES3_BIT : EGL_OPENGL_ES2_BIT;

            int[] configSpec = new int[]
            {
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT_FOR_DEVICE,
                EGL10.EGL_NONE
            };

            int[] numConfigs = new int[1];
            if (!egl10.eglChooseConfig(display, configSpec, null, 0, numConfigs))
            {
                hasEGLError(egl10, "eglChooseConfig (count)");
                Native.log("  *** Failed to get the number of EGL configs.");
                throw new IllegalArgumentException("eglChooseConfig (count) failed");
            }

            if (log_)
                Native.log("  Found " + numConfigs[0] + " EGL configs");

            EGLConfig[] configs = new EGLConfig[numConfigs[0]];
            if (!egl10.eglChooseConfig(display, configSpec, configs, configs.length, numConfigs))
            {
                hasEGLError(egl10, "eglChooseConfig (get)");
                Native.log("  *** Failed to get the EGL configs.");
                throw new IllegalArgumentException("eglChooseConfig (get) failed");
            }

            DumpConfigs(egl10, display, configs);

            return SelectConfig(egl10, display, configs);
        }
    }

    /**
     * Holds no state; update runs once per drawn frame, resize gets the new surface size, and
     * surfaceCreated follows the GL string logging.
     */
    private static class Renderer implements ZGIGLSurfaceView.Renderer
    {
        public void onDrawFrame(GL10 gl)
        {
            ZGILib.update();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            ZGILib.resize(width, height);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            if (log_)
            {
                Native.log("  GL Surface created");
                Native.log("    GL_VENDOR = " + GLES30.glGetString(GLES30.GL_VENDOR));
                Native.log("    GL_RENDERER = " + GLES30.glGetString(GLES30.GL_RENDERER));
                Native.log("    GL_VERSION = " + GLES30.glGetString(GLES30.GL_VERSION));
                Native.log("    GL_SHADING_LANGUAGE_VERSION = " + GLES30.glGetString(GLES30.GL_SHADING_LANGUAGE_VERSION));
                Native.log("    GL_EXTENSIONS = " + GLES30.glGetString(GLES30.GL_EXTENSIONS));
            }
            ZGILib.surfaceCreated();
        }
    }

    /**
     * Takes the input generation set by beginInputDispatch on this thread, or else one from
     * recordGameTouchEventForDispatch; a negative generation consumes the event without queuing
     * anything. The event is copied with MotionEvent.obtain because the caller's instance may be
     * recycled after this returns. The queued runnable owns the copy and recycles it in its
     * finally block.
     */
    public boolean onTouchEvent(MotionEvent me)
    {
        Long dispatch_generation = input_dispatch_generation_.get();
        long tracking_generation =
            dispatch_generation != null ? dispatch_generation :
            FenvoliaVideoPlayer.recordGameTouchEventForDispatch(me);
        if (tracking_generation < 0)
            return true;
        final long inputGeneration = tracking_generation;
        final MotionEvent event = MotionEvent.obtain(me);
        try
        {
            queueEvent(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The generation can change between queuing and running. A stale event is
                        // dropped, and the move throttle is reset so the next current move is not
                        // held back.
                        if (!FenvoliaVideoPlayer.isGameInputGenerationCurrent(inputGeneration))
                        {
                            time_set_ = false;
                            return;
                        }

                        int n = event.getPointerCount();
                        int action = event.getActionMasked();
                        int actionIndex = event.getActionIndex();

                        switch (action)
                        {
                            // ACTION_DOWN falls through with index 0 into the POINTER_DOWN loop.
                            // Only the pointer at actionIndex gets touchBegan, and the loop stops
                            // early if the generation goes stale mid-event.
                            case MotionEvent.ACTION_DOWN:
                                actionIndex = 0;
                            case MotionEvent.ACTION_POINTER_DOWN:
                            {
                                for (int i = 0; i < n && FenvoliaVideoPlayer.isGameInputGenerationCurrent(inputGeneration); ++i)
                                {
                                    int id = event.getPointerId(i);

                                    if (i == actionIndex)
                                        ZGILib.touchBegan(event.getX(i), event.getY(i), id);
                                }
                                break;
                            }
                            // Same fall-through as for a press: only the lifted pointer at
                            // actionIndex gets touchEnded.
                            case MotionEvent.ACTION_UP:
                                actionIndex = 0;
                            case MotionEvent.ACTION_POINTER_UP:
                            {
                                for (int i = 0; i < n && FenvoliaVideoPlayer.isGameInputGenerationCurrent(inputGeneration); ++i)
                                {
                                    int id = event.getPointerId(i);

                                    if (i == actionIndex)
                                        ZGILib.touchEnded(event.getX(i), event.getY(i), id);
                                }
                                break;
                            }
                            case MotionEvent.ACTION_MOVE:
                            {
                                // Moves are limited to one per 1/60 s, which is 16,666,666 ns
                                // after integer division. For example, moves at 0, 10 and 20 ms
                                // forward the first and the third. Every pointer then gets
                                // touchMoved, and the early return still recycles the event
                                // through finally.
                                long now = System.nanoTime();

                                if (time_set_)
                                {
                                    if (now - time_ < 1000000000l / 60)
                                        return;
                                }

                                time_set_ = true;
                                time_ = now;

                                for (int i = 0; i < n && FenvoliaVideoPlayer.isGameInputGenerationCurrent(inputGeneration); ++i)
                                {
                                    int id = event.getPointerId(i);
                                    ZGILib.touchMoved(event.getX(i), event.getY(i), id);
                                }
                                break;
                            }
                            case MotionEvent.ACTION_CANCEL:
                                ZGILib.cancelInput();
                                break;
                            default:
                                Native.log(" *** unknown action " + action);
                                break;
                        }
                    }
                    finally
                    {
                        event.recycle();
                    }
                }
            });
            return true;
        }
        catch (RuntimeException e)
        {
            // The runnable never runs if queueEvent throws, so the copy is recycled here before
            // the exception is rethrown.
            event.recycle();
            throw e;
        }
    }

    /**
     * Finishes the activity via runOnUiThread, so it can be called from any thread.
     */
    public void doClose()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mActivity.finish();
            }
        });
    }

    /**
     * Shows the confirmation on the UI thread and keeps it in mBackDialog until it is cancelled or
     * a button is chosen. The positive button only forgets the dialog; the negative one closes the
     * game.
     */
    public void askClose()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(getString("back_dialog_message"));
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        mBackDialog = null;
                    }
                });
                builder.setPositiveButton(getString("back_dialog_cancel"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        mBackDialog = null;
                    }
                });
                builder.setNegativeButton(getString("back_dialog_close_game"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        doCloseOnRenderingThread();
                        mBackDialog = null;
                    }
                });

                mBackDialog = builder.show();
            }
        });
    }

    /**
     * Routes the close through the event queue, so it runs after events already queued. It then
     * posts to the UI thread, where doClose posts the finish once more.
     */
    private void doCloseOnRenderingThread()
    {
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doClose();
                    }
                });
            }
        });
    }

    /**
     * The native library gets the first chance at the back press, inside a queued runnable. If it
     * does not handle it, state is saved before the close dialog is offered. Returns true at once,
     * before that decision is made.
     */
    public boolean onBackPressed()
    {
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                if (ZGILib.onBackPressed())
                    return;

                ZGILib.save();
                askClose();
            }
        });

        return true;
    }

    @Override
    public void onResume()
    {
        // A dialog still open from before the pause is dismissed and forgotten, so its buttons can
        // no longer trigger a close.
        if (mBackDialog != null)
        {
            mBackDialog.dismiss();
            mBackDialog = null;
        }

        // The native onResume is queued before super.onResume runs.
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                ZGILib.onResume();
            }
        });
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The native onPause is queued before super.onPause runs.
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                ZGILib.onPause();
            }
        });
        super.onPause();
    }

    /**
     * Looks a string resource up by name in the app package. getIdentifier gives 0 for an unknown
     * name, which makes getString throw, and any exception returns the name itself, e.g.
     * "back_dialog_message".
     */
    protected String getString(String name)
    {
        try
        {
            Resources resources = mActivity.getResources();

            return resources.getString(resources.getIdentifier(name, "string", mActivity.getApplicationContext().getPackageName()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return name;
        }
    }

    // EGL_RENDERABLE_TYPE bits for OpenGL ES 2 and 3
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_OPENGL_ES3_BIT = 64;

    /**
     * Read by chooseConfig and SelectConfig only; it does not change the version 3 that
     * createContext requests.
     */
    private boolean use_es3_ = true;
    /**
     * Static because the static Renderer reads it as well as the instance code.
     */
    private static boolean log_ = true;
    /**
     * Dialog shown by askClose, cleared by its handlers and by onResume; null when none is open.
     */
    private AlertDialog mBackDialog = null;
    private ZGIActivity mActivity;

    /**
     * Per-thread generation set by beginInputDispatch and read by onTouchEvent; no entry means
     * none.
     */
    private static final ThreadLocal<Long> input_dispatch_generation_ = new ThreadLocal<Long>();

    private Renderer renderer_ = null;
    private boolean time_set_ = false;
    /**
     * System.nanoTime of the last forwarded move, meaningful only while time_set_ is true; both
     * fields are written only inside queued runnables.
     */
    private long time_ = 0;
}
