/*
 * Hosts an OpenGL ES surface for a native application and carries platform events into it. The GL
 * thread's renderer callbacks create, resize and run the native window, whose handle is kept in
 * cRenderWindow once the first size is known. Touch, key, joystick, mouse and text-input events
 * are wrapped in runnables passed to queueEvent, so every SG2DNative call runs on the GL thread in
 * the order the events were queued. Soft-keyboard requests take one of two paths chosen by
 * UseAndroidEdit: an overlaid EditText whose final text is sent back in one piece, or the view's
 * own input connection, with a polling adjuster that moves the view or reports the keyboard area.
 * A custom config chooser and context factory set up EGL before the renderer is attached.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinex.sg2d.android.clip.ClipBoard;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class GLESView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	/**
	 * Opaque native application handle given by the creator and forwarded to the native calls that
	 * take the application as well as the window.
	 */
	private long cApplication;
	/**
	 * Native window handle; stays zero until the first onSurfaceChanged creates the window, and
	 * the surface callbacks use that zero test to tell first creation from a recreated surface.
	 */
	private long cRenderWindow;
	
	/**
	 * Display density from the application resources, passed to the native side on window creation
	 * and on every resize.
	 */
	private float  mScreenDensity;
	/**
	 * Offset added to the y coordinate of the input rectangle in showKeyboard; zero unless set
	 * from outside.
	 */
	public  int    mContentTopHeight;
	
	private static String TAG = "GLESView";
    private static final boolean DEBUG = false;
    /**
     * Wrapper used only before Honeycomb; null on later versions.
     */
    private RelativeLayout mLayoutView;
    private Context mContext;
    /**
     * Last reported integer position per pointer, keyed by pointer id plus one, used to drop move
     * events that change nothing.
     */
    private HashMap<Integer, Point> mPointerPositionMap;
    /**
     * While true, onTouchEvent consumes every touch and sends nothing; the edit overlay sets it on
     * show and clears it on hide.
     */
    public Boolean mTouching;
    
    /**
     * Selects the soft-keyboard path in showKeyboard: true uses the overlaid EditText, false uses
     * this view's own input connection plus the adjuster.
     */
    public static Boolean UseAndroidEdit = false;
    /**
     * Open overlay editor, or null; the overlay clears this field itself when it closes.
     */
    private InputViewCollector mInputViewCollector;
    /**
     * Made on the first accepted keyboard show on the non-overlay path, then kept and reused until
     * the view is detached.
     */
    private InputViewAdjuster  mInputViewAdjuster;
    
    /**
     * Bound to the looper of the thread that constructed the view; showKeyboard posts its IME and
     * layout work through it.
     */
    private Handler mUIThreadHandler = new Handler(Looper.myLooper());
    
    /**
     * Last keyboard and return types given to showKeyboard; read later by onCreateInputConnection
     * and the overlay to build the input type, IME flags and action.
     */
    private int mKeyboardType;
    private int mReturnType;
    
    private GLESFrameHandler frameHandler;
    
    public GLESView(Context context,int version,long cApplication)
    {
        super(context);
        
        this.cApplication = cApplication;

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        
        // The client version, context factory and config chooser must be set before setRenderer,
        // as GLSurfaceView requires; setRenderer then starts the GL thread.
        setEGLContextClientVersion(version);
        setEGLContextFactory(new ContextFactory());
        // Asks for exactly 8 bits each of red, green, blue and alpha, with no minimum depth,
        // stencil or sample count.
        setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 0, 0, 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Asks GLSurfaceView to keep the EGL context across a pause where the platform
            // supports it.
            setPreserveEGLContextOnPause(true);
        }
        setRenderer(this);
        mScreenDensity     = context.getApplicationContext().getResources().getDisplayMetrics().density;
        mContentTopHeight  = 0;
        
        Log.d(TAG, "screen density = " + mScreenDensity);
        // Before Honeycomb the view is wrapped in a RelativeLayout, and getView hands out that
        // wrapper instead of the view itself.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            mLayoutView = new RelativeLayout(context);
            mLayoutView.addView(this);
        }
        
        this.mContext = context;
        mPointerPositionMap = new HashMap<Integer, Point>();
        mTouching = false;
        
        // Created and started with a rate of 60; setFrameRate changes the rate later.
        frameHandler = new GLESFrameHandler(this, 60);
        frameHandler.start();
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // The clipboard singleton gets the system clipboard manager only on Honeycomb and
            // later.
            ClipBoard.getSingleton().setClipBoardMgr((ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE));
        }
    }
    
    public View getView()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            return mLayoutView;
        }
        else
        {
            return this;
        }
    }
    
    /**
     * Runs on the GL thread each time a surface is created. A nonzero cRenderWindow means the
     * native window already exists, so this is a recreated surface and the native side is told; on
     * first creation nothing is sent and onSurfaceChanged does the setup.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
        if(cRenderWindow != 0)
        {
            SG2DNative.windowSurfaceCreated(this,cApplication,cRenderWindow);
        }
    }
    
    /**
     * The first call creates the native window from the surface size and density and stores its
     * handle; every later call only resizes that window.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
        if(cRenderWindow == 0)
        {
            cRenderWindow = SG2DNative.windowInitialize(this,cApplication, width,height,mScreenDensity);
        }
        else
        {
            SG2DNative.windowReisze(cRenderWindow, width,height,mScreenDensity);
        }
    }
    
    /**
     * Runs one native frame per draw callback on the GL thread.
     */
    public void onDrawFrame(GL10 gl) 
    {
        SG2DNative.applicationRunFrame(cApplication,cRenderWindow);    
    }
    
    /**
     * Turns touch events into native touch calls carrying (id, x, y) triples and always returns
     * true so the view keeps receiving the rest of the gesture.
     */
    public boolean onTouchEvent(final MotionEvent event)
    {
        final int pointerCount = event.getPointerCount();
        // A fresh array per event, because the queued runnable reads it later on the GL thread and
        // must not see a later event's data.
        final int[] data = new int[pointerCount * 3];
        if(mTouching)
        {
            return true;
        }
        
        // Masking drops the pointer index bits, so multi-touch ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP reach their cases.
        final int eventType = event.getAction() & MotionEvent.ACTION_MASK;
        int actionIndex = event.getActionIndex();
        switch(eventType)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Down and pointer-down send only the pointer that changed, as one triple with
                // count 1; e.g. pointer id 0 at (12.7, 40.2) gives {1, 12, 40}. Storing its
                // position lets a following move at the same integer spot be dropped.
                updatePointerPosition(event, actionIndex);
                makeTouchPointData(data, 0, event, actionIndex);
                queueEvent(new Runnable()
                {
                    public void run()
                    {
                        SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_DOWN, 1,data);
                    }
                });
                break;
            }
            
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            {
                // Up removes the pointer's stored position, so the map only holds pointers that
                // are still down, then sends that one pointer with count 1.
                removePointerPosition(event, actionIndex);
                makeTouchPointData(data, 0, event, actionIndex);
                queueEvent(new Runnable()
                {
                    public void run()
                    {
                        SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_UP, 1,data);
                    }
                });
                break;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            {
                // A cancel always goes out, since it ends the gesture.
                boolean needAddEvent = eventType == MotionEvent.ACTION_CANCEL;
                // Move and cancel send every pointer, at offsets 0, 3, 6 and so on. A move goes
                // out only when at least one pointer's integer position differs from the stored
                // one.
                for(int i = 0; i < pointerCount; i++)
                {
                    if(updatePointerPosition(event, i))
                    {
                        needAddEvent = true;
                    }
                    makeTouchPointData(data, i * 3, event, i);
                }
                
                if(needAddEvent)
                {
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            // pointerCount tells the native side how many triples to read from
                            // data; the event kind is chosen from the captured eventType.
                            SG2DNative.windowTouch(cRenderWindow,eventType != MotionEvent.ACTION_CANCEL ? SG2DNative.WND_TCH_MOVE : SG2DNative.WND_TCH_CANCEL, pointerCount,data);
                        }
                    });
                }
                if(eventType == MotionEvent.ACTION_CANCEL)
                {
                    // After a cancel every stored position is dropped, so no pointer from the
                    // ended gesture lingers in the map.
                    mPointerPositionMap.clear();
                }
                break;
            }
        }
        
        return true;
    }
    
    /**
     * Builds the IME setup from the stored keyboard and return types. The action id is both ORed
     * into imeOptions and set as actionId, and the no-extract-UI flag is always included.
     * showKeyboard calls restartInput after changing the types so this runs again.
     */
    public InputConnection onCreateInputConnection (EditorInfo outAttrs)
    {
        outAttrs.imeOptions |= getCurrentInputImeOptions() | getCurrentInputActionId();
        outAttrs.inputType = getCurrentInputType();
        outAttrs.actionId  = getCurrentInputActionId();
        return new SGADInputConnection(this,true);
    }
    
    /**
     * Keyboard-source downs and ups go to onKeyEvent and then continue on, so super still sees
     * them; gamepad-source downs and ups become joystick button events and are consumed. An event
     * whose source has both bits gets onKeyEvent and the joystick event, and super is skipped.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        final int source = event.getSource();
        if((source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
        {
            switch (event.getAction())
            {
                case KeyEvent.ACTION_DOWN:
                case KeyEvent.ACTION_UP:
                {
                    onKeyEvent(event);
                    break;
                }
                
                default:
                    // Pass through to super method for ACTION_MULTIPLE
                    break;
            }
        }
        
        if((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
        {
            // The device id string is the descriptor from Jelly Bean on, and the numeric device id
            // as text before that.
            final String devId =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? event.getDevice().getDescriptor():String.valueOf(event.getDevice().getId());
            final int    keyCode = event.getKeyCode();
            switch (event.getAction())
            {
                case KeyEvent.ACTION_DOWN:
                {
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_BTN_DOWN, 0, 0, keyCode);
                        }
                    });
                    return true;
                }
                
                case KeyEvent.ACTION_UP:
                {
                    // On the overlay path, a gamepad Back release closes the open editor and is
                    // not sent to the native side.
                    if(UseAndroidEdit && mInputViewCollector != null && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        mInputViewCollector.hide();
                        return true;
                    }
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_BTN_UP, 0, 0, keyCode);
                        }
                    });
                    return true;
                }
            }
        }
        
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Each text-input callback here forwards its arguments to the matching native window call on
     * the GL thread, in the order the input connection or overlay raised them.
     */
    public void onInputText(final String text)
    {
        queueEvent(new Runnable()
        {
            public void run()
            {
                SG2DNative.windowInputText(cRenderWindow,text);
            }
        });
    }
    
    public void onSetComposingText(final String text)
    {
        queueEvent(new Runnable()
        {
            public void run()
            {
                SG2DNative.windowSetComposingText(cRenderWindow, text);
            }
        });
    }
    
    public void onSetComposingRegion(final int start,final int end)
    {
        queueEvent(new Runnable()
        {
            public void run()
            {
                SG2DNative.windowSetComposingRegion(cRenderWindow,start, end);
            }
        });
    }
    
    public void onDeleteSurroundingText(final int leftLength,final int rightLength)
    {
        queueEvent(new Runnable()
        {
            public void run()
            {
                SG2DNative.windowDeleteSurroundingText(cRenderWindow,leftLength, rightLength);
            }
        });
    }
    
    /**
     * Passes the application handle as well as the window; showKeyboard queues it on every
     * overlay-path show.
     */
    public void onInitText()
    {
        queueEvent(new Runnable()
        {
            public void run()
            {
                SG2DNative.windowInitEditText(cApplication,cRenderWindow);
            }
        });
    }
    
    /**
     * Queued by the overlay's hide after any final text, closing the native keyboard state.
     */
    public void onInputFinish()
    {
        queueEvent(new Runnable()
        {
            public void run()
            {
                SG2DNative.windowCloseKeyBoard(cApplication,cRenderWindow);
            }
        });
    }
    
    /**
     * Reduces the meta state to three bits, control 0x1, shift 0x2 and alt 0x4, so control plus
     * shift gives 3; other meta keys are dropped. Only down and up actions are sent, each with the
     * key code and scan code.
     */
    public void onKeyEvent(KeyEvent event)
    {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        final int scanCode =event.getScanCode();
        final int rawMetaState = event.getMetaState();
        
        int modifiers = 0;
        if((rawMetaState & KeyEvent.META_CTRL_ON) != 0)
        {
            modifiers |= 0x1;
        }
        
        if((rawMetaState & KeyEvent.META_SHIFT_ON) != 0)
        {
            modifiers |= 0x2;
        }
        
        if((rawMetaState & KeyEvent.META_ALT_ON) != 0)
        {
            modifiers |= 0x4;
        }
        
        final int metaState = modifiers;
        if(action == KeyEvent.ACTION_DOWN)
        {
            queueEvent(new Runnable()
            {
                public void run()
                {
                    SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_DOWN, keyCode, scanCode, metaState);
                }
            });
        }
        else if((action == KeyEvent.ACTION_UP))
        {
            queueEvent(new Runnable()
            {
                public void run()
                {
                    SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_UP, keyCode, scanCode, metaState);
                }
            });
        }

    }
    
    /**
     * Joystick moves send the X and Y axes; pointer hovers send x and y with a zero scroll; scroll
     * events send the vertical scroll axis with zero coordinates. Events not matched by these
     * cases go to super.
     */
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        if (((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) ==
                InputDevice.SOURCE_CLASS_JOYSTICK) &&
                event.getAction() == MotionEvent.ACTION_MOVE)
        {
            final String devId =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? event.getDevice().getDescriptor():String.valueOf(event.getDevice().getId());
            // Only the primary X and Y axes are read; no other axis is sent.
            final float x = event.getAxisValue(MotionEvent.AXIS_X);
            final float y = event.getAxisValue(MotionEvent.AXIS_Y);
            queueEvent(new Runnable()
            {
                public void run()
                {
                    SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_AXES_MOVE, x, y, 0);
                }
            });
            return true;
        }
        else if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == InputDevice.SOURCE_CLASS_POINTER)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_HOVER_MOVE:
                {
                    final float x = event.getX();
                    final float y = event.getY();
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_MOVE, x, y,0);
                        }
                    });
                    return true;
                }
                
                case MotionEvent.ACTION_SCROLL:
                {
                    final float delta = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_SCROLL, 0, 0,delta);
                        }
                    });
                    return true;
                }

            }
        }
        return super.onGenericMotionEvent(event);
    }
    
    /**
     * Creates the EGL context with the client version attribute set to 2 and no shared context,
     * logging any EGL errors pending before and after the call.
     */
    private static class ContextFactory implements EGLContextFactory
    {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
        {
            Log.w(TAG, "creating OpenGL ES 2.0 context");
            checkEglError("Before eglCreateContext", egl);
            int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig,
                                                      EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }
        
        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context)
        {
            egl.eglDestroyContext(display, context);
        }
    }
    
    /**
     * Writes one triple at data[index] to data[index + 2]: pointer id plus one, then x and y
     * truncated toward zero. updatePointerPosition and removePointerPosition apply the same
     * plus-one shift, so their map keys match the ids sent.
     */
    private void makeTouchPointData(int[] data,int index,MotionEvent event,int actionIndex)
    {
        data[index + 0] = event.getPointerId(actionIndex) + 1; 
        data[index + 1] = (int) (event.getX(actionIndex)); 
        data[index + 2] = (int) (event.getY(actionIndex)); 
    }
    
    /**
     * Returns true when the pointer is new or its truncated position changed, updating the stored
     * Point in place, and false when it is unchanged. E.g. stored (10, 20) and a reading of (10.9,
     * 20.3) truncate to the same spot and return false.
     */
    private boolean updatePointerPosition(MotionEvent event,int index)
    {
        int pointerId = event.getPointerId(index) +1;
        int x = (int) (event.getX(index)); 
        int y = (int) (event.getY(index)); 
        Point point = mPointerPositionMap.get(pointerId);
        if(point == null)
        {
            point = new Point(x,y);
            mPointerPositionMap.put(pointerId, point);
            return true;
        }
        else if(point.x == x && point.y == y)
        {
            return false;
        }
        else
        {
            point.x = x;
            point.y = y;
            return true;
        }
    }
    
    private void removePointerPosition(MotionEvent event,int index)
    {
        int pointerId = event.getPointerId(index) +1;
        mPointerPositionMap.remove(pointerId);
    }
    
    /**
     * Picks an EGL config in two steps: eglChooseConfig filters by the minimum attributes in
     * s_configAttribs2, then the results are scanned for the first that meets the depth, stencil
     * and sample minimums and matches the colour sizes exactly.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        protected int   mRedSize;
        protected int   mGreenSize;
        protected int   mBlueSize;
        protected int   mAlphaSize;
        protected int   mDepthSize;
        protected int   mStencilSize;
        protected int   mSampler;
        /**
         * One-slot out buffer shared by every findConfigAttrib call, so each result is read before
         * the next query overwrites it.
         */
        private   int[] mValue = new int[1];
        private static int EGL_OPENGL_ES2_BIT = 0x0004;
        /**
         * Minimum request handed to EGL: at least 4 bits per colour channel and ES 2 renderable;
         * exact sizes are checked afterwards in Java.
         */
        private static int[] s_configAttribs2 =
        {
            EGL10.EGL_RED_SIZE ,        4,
            EGL10.EGL_GREEN_SIZE,       4,
            EGL10.EGL_BLUE_SIZE,        4,
            EGL10.EGL_RENDERABLE_TYPE,  EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };
        
        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, int samplers)
        {
            mRedSize     = r;
            mGreenSize   = g;
            mBlueSize    = b;
            mAlphaSize   = a;
            mDepthSize   = depth;
            mStencilSize = stencil;
            mSampler     = samplers;
        }
        
        /**
         * Calls eglChooseConfig twice, first with a null array to learn how many configs match,
         * then with an array of that size to fetch them. Zero matches throws
         * IllegalArgumentException.
         */
        public EGLConfig chooseConfig(EGL10 egl,EGLDisplay display)
        {
            int[]       num_config = new int[1];
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
            int numConfigs = num_config[0];
            if (numConfigs <= 0)
            {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
            return chooseConfig(egl, display, configs);
        }
        
        /**
         * Returns the first config, in EGL's order, whose depth and stencil reach the requested
         * sizes, whose sample buffers and samples meet mSampler when it is above zero, and whose
         * red, green, blue and alpha sizes equal the requested ones. With the constructor's
         * arguments that is the first 8-8-8-8 config; with no match the result is null.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,EGLConfig[] configs)
        {
            for (EGLConfig config : configs)
            {
                int d = findConfigAttrib(egl, display, config,EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config,EGL10.EGL_STENCIL_SIZE, 0);
                if ((d >= mDepthSize) && (s >= mStencilSize))
                {
                    int r = findConfigAttrib(egl, display, config,EGL10.EGL_RED_SIZE, 0);
                    int g = findConfigAttrib(egl, display, config,EGL10.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl, display, config,EGL10.EGL_BLUE_SIZE, 0);
                    int a = findConfigAttrib(egl, display, config,EGL10.EGL_ALPHA_SIZE, 0);
                    if (mSampler > 0)
                    {
                        int sampl_buff   = findConfigAttrib(egl, display, config,EGL10.EGL_SAMPLE_BUFFERS, 0);
                        int sampl_number = findConfigAttrib(egl, display, config,EGL10.EGL_SAMPLES, 0);
                        if ((sampl_number < mSampler) || (sampl_buff < 1))
                        {
                            continue;
                        }
                    }
                    if ((r == mRedSize) && (g == mGreenSize) && (b == mBlueSize) && (a == mAlphaSize))
                    {
                        return config;
                    }
                }
            }
            
            return null;
        }
        /**
         * Returns the attribute value, or defaultValue when the query fails; every caller here
         * passes 0, so a failed query reads as a size of zero.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display,EGLConfig config, int attribute, int defaultValue)
        {
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue))
            {
                return mValue[0];
            }
            return defaultValue;
        }
        
        /**
         * Logs the number of configs and then each config's attributes in array order.
         */
        private void printConfigs(EGL10 egl, EGLDisplay display,EGLConfig[] configs)
        {
            int numConfigs = configs.length;
            Log.w(TAG, String.format("%d configurations", numConfigs));
            for (int i = 0; i < numConfigs; i++)
            {
                Log.w(TAG, String.format("Configuration %d:\n", i));
                printConfig(egl, display, configs[i]);
            }
        }
        
        /**
         * The attributes and names arrays are parallel: entry i of one labels entry i of the
         * other, so both must change together.
         */
        private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
            int[] attributes = new int[] {
                    EGL10.EGL_BUFFER_SIZE,
                    EGL10.EGL_ALPHA_SIZE,
                    EGL10.EGL_BLUE_SIZE,
                    EGL10.EGL_GREEN_SIZE,
                    EGL10.EGL_RED_SIZE,
                    EGL10.EGL_DEPTH_SIZE,
                    EGL10.EGL_STENCIL_SIZE,
                    EGL10.EGL_CONFIG_CAVEAT,
                    EGL10.EGL_CONFIG_ID,
                    EGL10.EGL_LEVEL,
                    EGL10.EGL_MAX_PBUFFER_HEIGHT,
                    EGL10.EGL_MAX_PBUFFER_PIXELS,
                    EGL10.EGL_MAX_PBUFFER_WIDTH,
                    EGL10.EGL_NATIVE_RENDERABLE,
                    EGL10.EGL_NATIVE_VISUAL_ID,
                    EGL10.EGL_NATIVE_VISUAL_TYPE,
                    0x3030, // EGL_PRESERVED_RESOURCES
                    EGL10.EGL_SAMPLES,
                    EGL10.EGL_SAMPLE_BUFFERS,
                    EGL10.EGL_SURFACE_TYPE,
                    EGL10.EGL_TRANSPARENT_TYPE,
                    EGL10.EGL_TRANSPARENT_RED_VALUE,
                    EGL10.EGL_TRANSPARENT_GREEN_VALUE,
                    EGL10.EGL_TRANSPARENT_BLUE_VALUE,
                    0x3039, // EGL_BIND_TO_TEXTURE_RGB
                    0x303A, // EGL_BIND_TO_TEXTURE_RGBA
                    0x303B, // EGL_MIN_SWAP_INTERVAL
                    0x303C, // EGL_MAX_SWAP_INTERVAL
                    EGL10.EGL_LUMINANCE_SIZE,
                    EGL10.EGL_ALPHA_MASK_SIZE,
                    EGL10.EGL_COLOR_BUFFER_TYPE,
                    EGL10.EGL_RENDERABLE_TYPE,
                    0x3042  // EGL_CONFORMANT
            };
            String[] names = new String[] {
                    "EGL_BUFFER_SIZE",
                    "EGL_ALPHA_SIZE",
                    "EGL_BLUE_SIZE",
                    "EGL_GREEN_SIZE",
                    "EGL_RED_SIZE",
                    "EGL_DEPTH_SIZE",
                    "EGL_STENCIL_SIZE",
                    "EGL_CONFIG_CAVEAT",
                    "EGL_CONFIG_ID",
                    "EGL_LEVEL",
                    "EGL_MAX_PBUFFER_HEIGHT",
                    "EGL_MAX_PBUFFER_PIXELS",
                    "EGL_MAX_PBUFFER_WIDTH",
                    "EGL_NATIVE_RENDERABLE",
                    "EGL_NATIVE_VISUAL_ID",
                    "EGL_NATIVE_VISUAL_TYPE",
                    "EGL_PRESERVED_RESOURCES",
                    "EGL_SAMPLES",
                    "EGL_SAMPLE_BUFFERS",
                    "EGL_SURFACE_TYPE",
                    "EGL_TRANSPARENT_TYPE",
                    "EGL_TRANSPARENT_RED_VALUE",
                    "EGL_TRANSPARENT_GREEN_VALUE",
                    "EGL_TRANSPARENT_BLUE_VALUE",
                    "EGL_BIND_TO_TEXTURE_RGB",
                    "EGL_BIND_TO_TEXTURE_RGBA",
                    "EGL_MIN_SWAP_INTERVAL",
                    "EGL_MAX_SWAP_INTERVAL",
                    "EGL_LUMINANCE_SIZE",
                    "EGL_ALPHA_MASK_SIZE",
                    "EGL_COLOR_BUFFER_TYPE",
                    "EGL_RENDERABLE_TYPE",
                    "EGL_CONFORMANT"
            };
            int[] value = new int[1];
            for (int i = 0; i < attributes.length; i++) {
                int attribute = attributes[i];
                String name = names[i];
                if (egl.eglGetConfigAttrib(display, config, attribute, value))
                {
                    Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
                } else {
                    // A failed query reads EGL errors until EGL_SUCCESS, so this query's error
                    // does not carry into the next attribute.
                    while (egl.eglGetError() != EGL10.EGL_SUCCESS)
                    {
                    }
                }
            }
        }
    }

    /**
     * Reads EGL errors until EGL_SUCCESS, logging each one read with the given prompt.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }
    
    /**
     * Full-screen edit overlay for the UseAndroidEdit path: show covers the activity with a tinted
     * background and an EditText, and hide sends the text typed up to its first newline and
     * removes both views. mCloseFlag starts true, is cleared by show and set again by hide, so
     * hide does its work once per show.
     */
    private static class InputViewCollector
    {
        private Activity  mActivity;
        private GLESView  mGLESView;
        private EditText  mEditText;
        private TextView  mBackGround;
        private String    mText;
        private boolean   mCloseFlag;
        
        public InputViewCollector(Activity activity, GLESView view, String text)
        {
            mActivity       = activity;
            mGLESView       = view;
            // A null initial text becomes an empty string, and empty text is not put into the
            // editor.
            if(text != null)
            {
                mText = text;
            }
            else
            {
                mText = "";
            }
            
            mCloseFlag = true;
        }
        
        public void show()
        {
            mCloseFlag = false;
            // Touches on the GL view are blocked before the overlay is built.
            mGLESView.mTouching = true;
            final InputViewCollector collector = this;
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Views are built only when neither exists yet.
                    if(mBackGround == null && mEditText == null)
                    {
                        mBackGround = new TextView(mActivity);
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.x      = 0;
                        params.y      = 0;
                        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        mBackGround.setBackgroundColor(0xd0000000);
                        mActivity.addContentView(mBackGround, params);
                        
                        mEditText = new EditText(mActivity);
                        WindowManager.LayoutParams params2 = new WindowManager.LayoutParams();
                        params2.x      = 0;
                        params2.y      = 0;
                        params2.width  = ViewGroup.LayoutParams.MATCH_PARENT;
                        // A full-width strip 120 pixels tall, added after the background so it is
                        // drawn above it.
                        params2.height = 120;
                        mActivity.addContentView(mEditText, params2);
                        if(mText.length() > 0)
                        {
                            mEditText.setText(mText);
                        }
                        // The input type follows the last keyboard type given to showKeyboard,
                        // while the action is fixed to Done.
                        mEditText.setInputType(mGLESView.getCurrentInputType());
                        mEditText.requestFocus();
                        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            public boolean onEditorAction(TextView edit,int actionID, KeyEvent arg2)
                            {
                                  // Done, Go, Next, Send, Search, none and unspecified all close
                                  // the overlay; any other action id is left to the editor.
                                  if(actionID == EditorInfo.IME_ACTION_SEND ||
                                     actionID == EditorInfo.IME_ACTION_DONE ||
                                     actionID == EditorInfo.IME_ACTION_GO ||
                                     actionID == EditorInfo.IME_ACTION_NEXT ||
                                     actionID == EditorInfo.IME_ACTION_NONE ||
                                     actionID == EditorInfo.IME_ACTION_UNSPECIFIED ||
                                     actionID == EditorInfo.IME_ACTION_SEARCH
                                     )
                                  {
                                      collector.hide();
                                      return true;
                                  }
                                return false;
                            }
                        });
                        mEditText.addTextChangedListener(new TextWatcher() 
                        {
                            public void afterTextChanged(Editable s)
                            {
                                // Text ending in a newline closes the overlay; hide then sends
                                // only the part before the first newline.
                                if (s.toString().endsWith("\n"))
                                {
                                    collector.hide();
                                }
                            }

                            public void beforeTextChanged(CharSequence s,int start, int count, int after)
                            {
                            }

                            public void onTextChanged(CharSequence s,int start, int before, int count)
                            {
                            }
                        });
                        
                        mEditText.setOnKeyListener(new View.OnKeyListener()
                        {
                            public boolean onKey(View v, int keyCode, KeyEvent event)
                            {
                                // Enter reaches this for both key down and key up; only the first
                                // call does work, since hide sets mCloseFlag.
                                if (keyCode == KeyEvent.KEYCODE_ENTER)
                                {
                                    collector.hide();
                                    return true;
                                }
                                return false;
                            }
                        });
                        
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        {
                            // viewClicked from Ice Cream Sandwich on, then showSoftInput; the
                            // result is only logged.
                            imm.viewClicked(mEditText);
                        }
                        
                        if (imm.showSoftInput(mEditText, 0))
                        {
                            Log.w(TAG, "can show keyBoard");
                        }
                        else
                        {
                            Log.w(TAG, "can not show keyBoard");
                        }
                    }
                }
            });
        }
        
        /**
         * Does nothing unless the overlay is open. Hides the IME, sends the text up to the first
         * newline if it is not empty, removes both views, queues the finish call and unblocks
         * touches. E.g. abc, a newline, then def sends abc; a leading newline sends nothing but
         * still finishes.
         */
        public void hide()
        {
            if(!mCloseFlag)
            {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                String lastLineText = mEditText.getText().toString();
                int pos = lastLineText.indexOf('\n');
                if(pos != -1)
                {
                    lastLineText = lastLineText.substring(0, pos);
                }
                
                if(lastLineText.length() > 0)
                {
                    // Queued before onInputFinish below, and queueEvent keeps order, so the native
                    // side gets the text before the close.
                    mGLESView.onInputText(lastLineText);
                }
                mEditText.clearFocus();
                // Emptying the editor runs the text watcher, but empty text does not end with a
                // newline, so it does not call hide again while mCloseFlag is still false.
                mEditText.setText("");
                
                ViewGroup parent = (ViewGroup)mEditText.getParent();
                parent.removeView(mEditText);
                
                parent = (ViewGroup)mBackGround.getParent();
                parent.removeView(mBackGround);
                
                mGLESView.onInputFinish();
                
                mGLESView.mTouching = false;
                mCloseFlag = true;
                // Closed from its own Done, Enter or newline too, so the next show makes a new one.
                mGLESView.mInputViewCollector = null;
            }
        }
    }
    
    /**
     * Closes the overlay editor if one is open and reports whether one was; the IME-only path is
     * not touched.
     */
    public boolean checkHideKeyBoard()
    {
        if(mInputViewCollector != null)
        {
            mInputViewCollector.hide();
            return true;
        }
        return false;
    }
    
    /**
     * Shows or dismisses the soft keyboard; all the work is posted to mUIThreadHandler and runs
     * later on its thread.
     */
    public void showKeyboard(final boolean show,final int x, final int y, final int width, final int height,final String text,final boolean adaptiveKeyboard,final int keyboardType,final int returnType)
    {
        // The text is copied before posting; a null text throws here, on the caller's thread.
        final String tmpText = new String(text);
        final GLESView view = this;
        mUIThreadHandler.post(new Runnable()
        {
            public void run()
            {
                // If the view cannot take focus nothing happens, not even storing the new types.
                if(!requestFocus())
                {
                    return;
                }
               
                // Stored before any IME call so getCurrentInputType and onCreateInputConnection
                // see the new types.
                mKeyboardType = keyboardType;
                mReturnType   = returnType;
                if(UseAndroidEdit)
                {
                    if(show)
                    {
                        // The native editor is initialised on every show, even when an overlay is
                        // already open and no new one is made.
                        onInitText();
                        if(mInputViewCollector == null )
                        {
                            Activity activity = (Activity)mContext;
                            mInputViewCollector = new InputViewCollector(activity,view,tmpText);
                            mInputViewCollector.show();
                        }
                    }
                    else if(mInputViewCollector != null)
                    {
                        mInputViewCollector.hide();
                    }
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (show)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        {
                            imm.viewClicked(view);
                        }
                        
                        // Only when the IME accepts does the adjuster get made, once, and each
                        // show gives it the new rectangle. restartInput then makes the IME rebuild
                        // its connection with the new types.
                        if(imm.showSoftInput(view, 0))
                        {
                            if(mInputViewAdjuster == null)
                            {
                                mInputViewAdjuster = new InputViewAdjuster(view);
                                mInputViewAdjuster.start();
                            }
                            
                            // mContentTopHeight shifts the rectangle's y, e.g. y 400 with a top
                            // height of 60 gives a top of 460.
                            mInputViewAdjuster.setInputRect(x, mContentTopHeight + y, width, height,adaptiveKeyboard);
                            
                            imm.restartInput(view);
                        }
                        else
                        {
                            Log.w(TAG, "can not show keyBoard");
                        }
                    }
                    else
                    {
                        imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });
    }
    
    /**
     * Maps the stored keyboard type to an input class and variation; plain text and unknown types
     * fall back to TYPE_CLASS_TEXT. The ASCII type uses the password variation, and
     * getCurrentInputImeOptions adds the force-ASCII flag for it.
     */
    private int getCurrentInputType()
    {
        switch(mKeyboardType)
        {
            case SG2DNative.TextInputKeyboardNumbers:
                return InputType.TYPE_CLASS_NUMBER;
                
            case SG2DNative.TextInputKeyboardPhonePad:
                return InputType.TYPE_CLASS_PHONE;
            case SG2DNative.TextInputKeyboardDecimal:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                
            case SG2DNative.TextInputKeyboardURL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                
            case SG2DNative.TextInputKeyboardEmailAddress:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                
            case SG2DNative.TextInputKeyboardASCII:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            default:
                return InputType.TYPE_CLASS_TEXT;
        } 
    }

    private int getCurrentInputImeOptions()
    {
        if (mKeyboardType == SG2DNative.TextInputKeyboardASCII)
        {
            return EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_FORCE_ASCII;
        }
        else
        {
            return EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        }
    }
    
    /**
     * Maps the stored return type to an IME action; Join and Done both give Done, and an unmatched
     * type gives IME_ACTION_UNSPECIFIED.
     */
    private int getCurrentInputActionId()
    {
        switch(mReturnType)
        {
            case SG2DNative.TextInputReturnKey:
                return EditorInfo.IME_ACTION_GO;
            case SG2DNative.TextInputReturnKeyJoin:
                return EditorInfo.IME_ACTION_DONE;
            case SG2DNative.TextInputReturnKeyNext:
                return EditorInfo.IME_ACTION_NEXT;
            case SG2DNative.TextInputReturnKeySearch:
                return EditorInfo.IME_ACTION_SEARCH;
            case SG2DNative.TextInputReturnKeySend:
                return EditorInfo.IME_ACTION_SEND;
            case SG2DNative.TextInputReturnKeyDone:
                return EditorInfo.IME_ACTION_DONE;
        }
        
        return EditorInfo.IME_ACTION_UNSPECIFIED;
    }

    
    /**
     * Polls the window's visible frame while the keyboard may be up. In adaptive mode it moves the
     * view up through its margins so the input rectangle stays in the visible frame; otherwise it
     * tells the native side the keyboard height whenever it changes.
     */
    private static class InputViewAdjuster extends CountDownTimer
    {
        private Rect      mInputRect;
        private Rect      mViewVisibleRect;
        private GLESView  mTargetView;
        private boolean   mAdaptiveKeyboard;
        private int       mKeyboardHeight;
        
        public InputViewAdjuster(GLESView view)
        {
            // A total of Integer.MAX_VALUE milliseconds, about 24.8 days, with a tick every 500 ms
            // keeps it polling until onDetachedFromWindow cancels it.
            super(Integer.MAX_VALUE, 500);
            mTargetView     = view;
            mInputRect      = new Rect();
            mViewVisibleRect = new Rect();
            mAdaptiveKeyboard = true;
            mKeyboardHeight   = 0;
        }
        
        public void setInputRect(int x,int y,int width,int height,boolean adaptiveKeyboard)
        {
            // Turns x, y, width and height into edges, e.g. (0, 460, 720, 80) gives a bottom of
            // 540. Resetting mKeyboardHeight makes the non-adaptive branch report again on the
            // next tick while a keyboard is showing.
            mInputRect.set(x, y, x + width, y + height);
            mAdaptiveKeyboard = adaptiveKeyboard;
            mKeyboardHeight   = 0;
        }
        
        //do not need
        @Override
        public void onFinish()
        {
            
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            mTargetView.getWindowVisibleDisplayFrame(mViewVisibleRect);
            // The keyboard height is the part of the view's height outside the visible frame, e.g.
            // a 1920-pixel view with a 1200-pixel visible frame gives 720.
            int keyboardHeight = mTargetView.getHeight() - mViewVisibleRect.height();
            if(mAdaptiveKeyboard)
            {
                mKeyboardHeight = keyboardHeight;
                //the window visible rect coordinate is related to the screen.
                int topMargin  = 0;
                // When the visible bottom is above the rectangle's bottom the margin comes out
                // negative, e.g. a visible frame from 0 to 1200 and a rectangle bottom of 1500
                // give -300; otherwise it stays 0, which moves the view back.
                if(mViewVisibleRect.bottom < mInputRect.bottom)
                {
                    //GLSurface view and Editor is overlap.
                    topMargin = mViewVisibleRect.bottom - mViewVisibleRect.top - mInputRect.bottom;
                }
                
                // The layout is only touched when the margin differs from the current one, so
                // unchanged ticks cause no relayout.
                if(topMargin != getViewY())
                {
                    setViewY(topMargin);
                }
            }
            else
            {
                // Reported only on change; the arguments are 0, the visible height, the visible
                // width and the keyboard height.
                if(keyboardHeight != mKeyboardHeight)
                {
                    mKeyboardHeight = keyboardHeight;
                    // A copy, since the next tick on the UI thread rewrites mViewVisibleRect.
                    final Rect visibleRect = new Rect(mViewVisibleRect);
                    mTargetView.queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            SG2DNative.windowKeyboardRegionChange(mTargetView.cRenderWindow, 0,
                                                                  visibleRect.bottom - visibleRect.top,
                                                                  visibleRect.width(),
                                                                  keyboardHeight);
                            
                        }
                    });
                }
            }
        }
        
        /**
         * Reads the current top margin, or 0 when the view has no layout params yet.
         */
        private int getViewY()
        {
            FrameLayout.MarginLayoutParams params = (FrameLayout.MarginLayoutParams)mTargetView.getLayoutParams();
            if(params != null)
            {
                return params.topMargin;
            }
            return 0;
        }
        
        private void setViewY(int topMargin)
        {
            FrameLayout.MarginLayoutParams params = (FrameLayout.MarginLayoutParams)mTargetView.getLayoutParams();
            params.topMargin    = topMargin;
            // A negative top margin gets a positive bottom margin one larger, e.g. -300 gives 301;
            // a top margin of 0 gives 0.
            params.bottomMargin = topMargin < 0 ? 1 - topMargin: -topMargin;
            mTargetView.setLayoutParams(params);
        }
    }
    
    /**
     * The keyboard adjuster's timer would tick on after the view is gone, holding it and its
     * activity; the next shown keyboard makes a new one.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        if(mInputViewAdjuster != null)
        {
            mInputViewAdjuster.cancel();
            mInputViewAdjuster = null;
        }
        super.onDetachedFromWindow();
    }
    
    /**
     * Forwards the rate to the frame handler made in the constructor and logs it.
     */
    public void setFrameRate(int rate)
    {
        frameHandler.setFrameRate(rate);
        Log.i(TAG, "set frame rate = " + rate);
    }
}
