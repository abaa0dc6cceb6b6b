/*
 * Runs the game in one full-screen Android activity that connects the native library to the
 * platform. Native code reaches Java through the static NLPLAT_*, NLMouse*, Sound*, Debug* and
 * GracefulExit methods. It gets results back through the native ServiceCB and AppEvent methods.
 * Key presses go into a double-buffered queue, and touch state is copied into snapshot arrays that
 * native code samples. Service requests (ads, social share, store, web) are posted to a
 * main-thread Handler, and the Facebook SDK session and feed dialog carry the share flow. Sound
 * effects use one SoundPool that is released in onPause and rebuilt in onResume, while background
 * music uses up to two MediaPlayer slots.
 */
package com.belletor.crosswordbreaktime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/*============================================================================

  MainActivityComplete.java

  User interface and platform code.

============================================================================*/

//############################################################################
//##                                                                        ##
//##  MAINACTIVITY                                                          ##
//##                                                                        ##
//############################################################################

public class MainActivityComplete extends Activity implements MediaPlayer.OnPreparedListener,
                                                              MediaPlayer.OnCompletionListener,
                                                              MediaPlayer.OnErrorListener {
  /**
   * These are sub-ids that travel with a class id through AppEvent. onCreate sends the two
   * EVENT_CONFIG_* values for resolution and refresh-rate changes. The focus and service groups
   * reuse the numbers 0..2, so a value only has meaning together with its class id.
   */
  public static final int EVENT_CONFIG_RESOLUTION   = 0;
  public static final int EVENT_CONFIG_REFRESH_RATE = 1;
  public static final int EVENT_FOCUS_GAINED        = 0;
  public static final int EVENT_FOCUS_LOST          = 1;
  public static final int EVENT_SERVICE_AVAILABLE   = 0;
  public static final int EVENT_SERVICE_UNAVAILABLE = 1;
  public static final int EVENT_SERVICE_ERROR       = 2;
  
  /**
   * Class ids for the first argument of AppEvent. EVENT_CONFIG is the only one this class sends.
   */
  public static final int EVENT_CONFIG              = 1;
  public static final int EVENT_FOCUS               = 0;
  public static final int EVENT_SERVICE             = 2;

  /**
   * Capacity of each key queue row. Slot 0 of a row holds the count, so a row is MAX_KB+1 ints,
   * and at most MAX_KB-1 real keys fit before the full marker is written.
   */
  public static final int MAX_KB                    = 256;

  /**
   * Number of tracked touch points. Every finger index passed to the NLMouse* methods must be in
   * 0..MAX_FINGERS-1.
   */
  public static final int MAX_FINGERS               = 8;

  public static final int NLINPUT_VIBRATE_ON        = 0;
  public static final int NLINPUT_VIBRATE_OFF       = 1;
  public static final int NLINPUT_VIBRATE_PULSE     = 2;

  /**
   * Service class ids. They are used both as NLPLAT_Service's clsid and as Message.what in
   * m_handler, and the function ids for each class below travel in Message.arg1.
   */
  public static final int NLSVC_ADS                 = 0;

  public static final int NLSVC_AD_LOAD             = 0;
  public static final int NLSVC_AD_DISPLAY          = 1;
  public static final int NLSVC_AD_CANCEL           = 2;

  /**
   * Ad status codes reported through ServiceCB. They start at 3, so they never overlap the ad
   * request ids 0..2.
   */
  public static final int NLSVC_AD_LOAD_SUCCESS     = 3;
  public static final int NLSVC_AD_LOAD_ERROR       = 4;
  public static final int NLSVC_AD_DISPLAY_SUCCESS  = 5;
  public static final int NLSVC_AD_DISPLAY_COMPLETE = 6;
  public static final int NLSVC_AD_DISPLAY_ERROR    = 7;
  public static final int NLSVC_AD_CANCELED         = 8;

  public static final int NLSVC_SOCIAL              = 1;

  public static final int NLSVC_SOCIAL_SHARE        = 0;

  public static final int NLSVC_SOCIAL_SHARE_SUCCESS= 1;
  public static final int NLSVC_SOCIAL_SHARE_ERROR  = 2;

  public static final int NLSVC_STORE               = 2;

  public static final int NLSVC_STORE_BUY_PRODUCT   = 0;

  public static final int NLSVC_STORE_SUCCESS       = 1;
  public static final int NLSVC_STORE_ERROR         = 2;

  public static final int NLSVC_WEB                 = 3;

  public static final int NLSVC_WEB_NAVIGATE_TO     = 0;

  public static final int NLSVC_WEB_SUCCESS         = 1;
  public static final int NLSVC_WEB_ERROR           = 2;

  /**
   * Special key codes are negative so they cannot collide with the non-negative characters from
   * getUnicodeChar. KB_FULL marks a queue that overflowed.
   */
  public static final int KB_FULL                   = Integer.MIN_VALUE;
  public static final int KB_BACKSPACE              = -1;
  public static final int KB_DELETE                 = -2;
  public static final int KB_ENTER                  = -3;
  public static final int KB_ESCAPE                 = -4;
  public static final int KB_LEFT_ARROW             = -5;
  public static final int KB_RIGHT_ARROW            = -6;
  public static final int KB_TAB                    = -7;

  /**
   * SoundPool stream limit and the sizes of s_voices and s_assets. Voice indices must stay below
   * 16 and asset indices below 256.
   */
  public static final int SOUND_MAX_VOICES          = 16;
  public static final int SOUND_MAX_ASSETS          = 256;

  /**
   * Background music uses its own MediaPlayer per slot, so voiceIdx for the BGM methods must be 0
   * or 1.
   */
  public static final int SOUND_MAX_BGM_VOICES      = 2;

  public static final String TAG                    = "DEBUG_OUTPUT";
  public static final String s_appName              = "Crossword Breaktime";

  /**
   * Most recent activity instance. The static methods reach assets, the handler and startActivity
   * through it, so they need onCreate to have run first.
   */
  public static MainActivityComplete s_activity;
  /**
   * Live touch state written by NLMouseSet. The s_sample* arrays hold the copy taken by
   * NLMouseSample, which is what the getters return.
   */
  public static char                 s_down[]         = new char[MAX_FINGERS];
  public static boolean              s_firstFileWrite = false;
  public static boolean              s_hasFocus       = false;
  public static boolean              s_loggingEnabled = false;
  public static char                 s_keyBuf;
  public static char                 s_sampleDown[]   = new char[MAX_FINGERS];
  /**
   * Two key queues used as a double buffer. onKeyDown appends to row s_keyBuf while
   * NLPLAT_KeyboardSample hands out the other row. In each row, slot 0 is the count and slots
   * 1..count are the codes.
   */
  public static int                  s_keyQueue[][]   = new int[2][MAX_KB+1];
  public static float                s_sampleMouseX[] = new float[MAX_FINGERS];
  public static float                s_sampleMouseY[] = new float[MAX_FINGERS];
  public static float                s_mouseX[]       = new float[MAX_FINGERS];
  public static float                s_mouseY[]       = new float[MAX_FINGERS];
  /**
   * These start at 0 and -1 so the first onCreate sees a difference and reports both resolution
   * and refresh rate to native code.
   */
  public static float                s_refreshRate    = 0.0f;
  public static float                s_resX           = -1f;
  public static float                s_resY           = -1f;
  /**
   * Cached centre and reciprocals of the resolution. They are updated together with s_resX and
   * s_resY whenever the resolution changes.
   */
  public static float                s_resXCenter;
  public static float                s_resXInverse;
  public static float                s_resYInverse;
  /**
   * Static, so it survives activity recreation within one process. The sound pool setup, asset
   * list parsing and AppGetStartupOptions therefore run once per process.
   */
  public static boolean              s_started        = false;
  public static String               s_filesDir;

  public static int                  s_assets[]       = new int[SOUND_MAX_ASSETS];
  /**
   * Highest asset index ever passed to SoundLoadAsset. RestoreAll reloads indices 1 through this
   * value after the pool is rebuilt.
   */
  public static int                  s_maxSoundAsset  = 0;
  public static SoundPool            s_soundPool;
  public static int                  s_voices[]       = new int[SOUND_MAX_VOICES];
  public static MediaPlayer          s_mediaPlayers[] = new MediaPlayer[SOUND_MAX_BGM_VOICES];

  public static MainRenderer         s_renderer;
  private static MainScreen          s_view;

  /**
   * Non-null while a social share is in progress. SocialShare uses it to avoid starting a second
   * share, and the session callback uses it to know a share is waiting for login.
   */
  private static Bundle s_bundle;
  private static WebDialog s_feedDialog;
  
  public Handler m_handler;
  public  UiLifecycleHelper m_uiHelper;

  /**
   * Passed to Session.openActiveSession so that a login started for a share continues on to the
   * feed dialog.
   */
  private Session.StatusCallback m_statusCallback =
    new SessionStatusCallback();

  /**
   * Reports the outcome of a service request to native code. The shorter overloads fill the
   * omitted arguments with 0.
   */
  public native void ServiceCB(int clsid,int fnid,int status,int data,int data2);
  public void ServiceCB(int clsid,int fnid,int status,int data) { ServiceCB(clsid,fnid,status,data,0); }
  public void ServiceCB(int clsid,int fnid,int status) { ServiceCB(clsid,fnid,status,0,0); }
  public void ServiceCB(int clsid,int fnid) { ServiceCB(clsid,fnid,0,0,0); }
  public native void                AppEvent(int clsid,int fnid,int data);
  public native void                AppGetStartupOptions(Object[] assets,int[] sizes);
  public native void                AppInitialize();
  public native void                AppRenderAll();
  public native void                AppShowSplash();
  public native void                AppUpdateAll();
  public native void                CreateOpenGL();
  public native void                DestroyOpenGL();

  /**
   * Loads the native library when the class is initialised, before any native method here can be
   * called.
   */
  static
     {
     System.loadLibrary("CrosswordBreaktime");
     }

  /////////////////////////////////////////////////////////////
  //  DestroyAudio.
  /////////////////////////////////////////////////////////////

  static void DestroyAudio()
     {
     // Releases both BGM players and clears the slots, so later checks see null rather than a
     // released player. SoundPool effects are not touched here.
     if (s_mediaPlayers[0] != null)
        {
        s_mediaPlayers[0].release();
        s_mediaPlayers[0] = null;
        }
     if (s_mediaPlayers[1] != null)
        {
        s_mediaPlayers[1].release();
        s_mediaPlayers[1] = null;
        }
     }

  /////////////////////////////////////////////////////////////
  //  Key input.
  /////////////////////////////////////////////////////////////

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
     {
     // System keys go to the framework unchanged. Other keys are mapped to a code and queued, and
     // only keys whose code ends up nonzero are consumed with true.
     boolean retval;

     // Let the system handle any extra key codes.

     if (event.isSystem())
        retval = super.onKeyDown(keyCode,event);

     // NL key code.

     else
        {
        // getUnicodeChar gives 0 for keys with no character, such as Enter or the arrows on many
        // keyboards. Those are mapped from keyCode below; any other key stays 0 and is passed to
        // super.
        int nlKeyCode = event.getUnicodeChar();

        // Look up unicode character values for keys we might be interested in.

        switch (nlKeyCode)
           {
           case 0:
              switch (keyCode)
                 {
                 case KeyEvent.KEYCODE_ENTER:       nlKeyCode = KB_ENTER;       break;
                 case KeyEvent.KEYCODE_DEL:         nlKeyCode = KB_BACKSPACE;   break;
                 case KeyEvent.KEYCODE_FORWARD_DEL: nlKeyCode = KB_DELETE;      break;
                 case KeyEvent.KEYCODE_ESCAPE:      nlKeyCode = KB_ESCAPE;      break;
                 case KeyEvent.KEYCODE_DPAD_LEFT:   nlKeyCode = KB_LEFT_ARROW;  break;
                 case KeyEvent.KEYCODE_DPAD_RIGHT:  nlKeyCode = KB_RIGHT_ARROW; break;
                 case KeyEvent.KEYCODE_TAB:         nlKeyCode = KB_TAB;         break;
                 }
           break;

        // Keys that produce a newline or tab character are normalised to the same codes as the
        // Enter and Tab key codes.
        case '\n': nlKeyCode = KB_ENTER;  break;
        case '\t': nlKeyCode = KB_TAB;    break;
        }

     // If the key code means something to NL, add it to the key buffer.

     if (nlKeyCode != 0)
        {
        // cnt is the slot the new code would take. Example: with 254 queued, cnt is 255 and below
        // 256, so the code goes into slot 255 and the count becomes 255. The next key gives cnt
        // 256, so the count is pinned at 256 and slot 256 holds KB_FULL. Further keys keep
        // rewriting that same marker until the row is sampled.
        int cnt = s_keyQueue[s_keyBuf][0]+1;
        if (cnt < MAX_KB)
           {
           s_keyQueue[s_keyBuf][0]      += 1;
           s_keyQueue[s_keyBuf][cnt]     = nlKeyCode;
           }
        else
           {
           s_keyQueue[s_keyBuf][0]       = MAX_KB;
           s_keyQueue[s_keyBuf][MAX_KB]  = KB_FULL;
           }
        retval = true;
        }

     // Just let the system handle the key code as usual.

     else
        retval = super.onKeyDown(keyCode,event);
        
     }
     
     return retval;
     }

  /////////////////////////////////////////////////////////////
  //  onCreate.
  /////////////////////////////////////////////////////////////

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // needsRefresh, newX and newY collect the resolution decision; they are applied only after
    // both branches below have run.
    boolean needsRefresh = false;
    float newX           = 0.0f;
    float newY           = 0.0f;

    WindowManager      wm               = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display            d                = wm.getDefaultDisplay();
    // The refresh rate is read here and compared with the cached static value further down, before
    // super.onCreate.
    float              newRefreshRate   = d.getRefreshRate();


    // Initialize the app if this is the first launch.

    if (!s_started)
    {

        // Start up the sound pool.

        s_soundPool = new SoundPool(SOUND_MAX_VOICES,AudioManager.STREAM_MUSIC,0);
        // Zero marks an empty voice slot and an unloaded asset. SoundPlay and SoundUnload depend
        // on that meaning.
        for (int loop=0; loop < SOUND_MAX_VOICES; loop++)
          {
          s_voices[loop] = 0;
          }
        for (int loop=0; loop < SOUND_MAX_ASSETS; loop++)
          {
          s_assets[loop] = 0;
          }

        s_mediaPlayers[0]           = null;
        s_mediaPlayers[1]           = null;

        // Construct the list of asset names from the included manifest file.

        ArrayList<String > assets   = new ArrayList<String>();
        // These are parallel lists: the name at index i pairs with the size at index i, and the
        // native call receives them in that order.
        ArrayList<Integer> assetSzs = new ArrayList<Integer>();

        BufferedReader br           = null;
        try
        {
          // Each line of ASSETLST.TXT must hold exactly two whitespace-separated tokens: an asset
          // name and a decimal size. Lines with any other token count, such as blank lines, are
          // skipped. If the file cannot be opened, the lists stay empty and startup carries on.
          br          = new BufferedReader(new InputStreamReader(getAssets().open("ASSETLST.TXT")));
          String line = null;
          while ((line = br.readLine()) != null)
            {

            // If this is a line of the right format, add the asset to the list.

            StringTokenizer lineTokens = new StringTokenizer(line);
            if (2 == lineTokens.countTokens())
              {
              String asset = lineTokens.nextToken();
              // A non-numeric size throws NumberFormatException, which the IOException handler
              // below does not catch.
              int assetSz  = Integer.parseInt(lineTokens.nextToken());
              assets.add(asset);
              assetSzs.add(assetSz);
              }
            }
        }
        catch (IOException ex)
        {
          DebugOutput("Exception caught:  " + ex.toString() + "\n");
        }
        finally
        {
          if (br != null)
          {
            try
            {
              br.close();
            }
            catch (IOException ex)
            {
              DebugOutput("Exception caught:  " + ex.toString() + "\n");
            }
          }
        }
        // Unboxes the sizes into an int array because AppGetStartupOptions takes a primitive
        // array.
        Integer[] tmp = assetSzs.toArray(new Integer[0]);
        int []   newAssetSzs = new    int[tmp.length];
        for (int loop        = 0; loop < newAssetSzs.length; loop++)
          {
          newAssetSzs[loop]  = tmp[loop];
          }

      // Clear the finger states.

      for (int loop = 0; loop < MAX_FINGERS; loop++)
        s_down[loop] = 0;

      // Initialize the native code.

      AppGetStartupOptions(assets.toArray(),newAssetSzs);
      // Set only after the native startup call, so a later onCreate in the same process skips the
      // whole block.
      s_started = true;
   }
    // Refreshed on every create, including recreation after a configuration change, so static
    // methods act on the newest instance.
    s_activity = this;

    // Make sure we know what our resolution is.

    DisplayMetrics dm = getResources().getDisplayMetrics();

    // Without metrics, the 640x360 default is used only before any resolution is known. Otherwise
    // the previous resolution is kept and nothing is sent.
    if (dm == null)
      {

      // Default resolution.

      if (s_resX < 0.0f)
        {
        DebugOutput("No display metrics, but need to start with something - using default 640x360.\n");
        needsRefresh = true;
        newX         = 640;
        newY         = 360;
        }
      }

    // Use the metrics to compute our resolution.

    else
      {
      newX = dm.widthPixels;
      newY = dm.heightPixels;
      // Only a real change sets needsRefresh, so recreating the activity with the same display
      // size sends no event.
      if ((newX != s_resX) || (newY != s_resY))
        needsRefresh = true;
      }

   // If we have changed resolution, let the native code know.

   if (needsRefresh)
      {
      // Packs the width into the upper 16 bits and the height into the lower 16. Example: 1280x720
      // gives 0x05000000 | 0x2D0 = 0x050002D0. The height must be below 65536 and the width below
      // 32768 for the fields to stay separate and the value non-negative.
      AppEvent(EVENT_CONFIG,EVENT_CONFIG_RESOLUTION,(((int) newX) << 16) | ((int) newY));
      s_resX        = newX;
      s_resY        = newY;
      s_resXCenter  = newX/2.0f;
      s_resXInverse = 1.0f/newX;
      s_resYInverse = 1.0f/newY;
      }

    // If we have changed refresh rate, let the native code know.

    if (newRefreshRate != s_refreshRate)
      {
      // The float's raw IEEE-754 bits are sent as an int, read back big-endian from the
      // ByteBuffer. For example, 60.0f becomes 0x42700000, so native code must reinterpret the
      // bits rather than use the int as a number.
      int newRefreshRateInHex = 0;
      try
      {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putFloat(newRefreshRate);
        bb.rewind();
        newRefreshRateInHex = bb.getInt();
      }
      catch (Exception ex)
      {
        DebugOutput("Caught exception " + ex.toString() + " while trying to convert refreshRate to hex.\n");
        // If the conversion fails, the plain integer 60 is sent instead of float bits.
        newRefreshRateInHex = 60;
      }
      AppEvent(EVENT_CONFIG,EVENT_CONFIG_REFRESH_RATE,newRefreshRateInHex);
      s_refreshRate = newRefreshRate;
    }

    // Start the base Java functionality.

    super.onCreate(savedInstanceState);
    DebugOutput("onCreate()\n");

      // The Facebook UiLifecycleHelper must receive each lifecycle call. It is forwarded in
      // onResume, onPause, onActivityResult, onSaveInstanceState and onDestroy below.
      m_uiHelper = new UiLifecycleHelper(this, null);
      m_uiHelper.onCreate(savedInstanceState);

      try {
          // Logs a Base64 SHA digest of each signing certificate of the package. Lookup failures
          // are ignored, and nothing else reads the result.
          PackageInfo info = getPackageManager().getPackageInfo(
                  "com.belletor.crosswordbreaktime",
                  PackageManager.GET_SIGNATURES);
          for (Signature signature : info.signatures) {
              MessageDigest md = MessageDigest.getInstance("SHA");
              md.update(signature.toByteArray());
              DebugOutput("KeyHash:  " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
          }
      } catch (PackageManager.NameNotFoundException e) {

      } catch (NoSuchAlgorithmException e) {

      }
      
    // Makes the volume keys control the music stream, which both the SoundPool and the
    // MediaPlayers use.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Hide the title bar and the status bar.

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // requestWindowFeature has to come before setContentView, which is why setContentView is the
    // last step of onCreate.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Create the handler.
    
     m_handler = new Handler(Looper.getMainLooper())
     {
       @Override
       public void handleMessage(Message inputMessage)
       {
          // Runs on the main looper. It dispatches first on what (the service class), then on arg1
          // (the function). An unknown class goes to the default Handler, and an unknown function
          // within a known class is dropped.
          switch (inputMessage.what) 
             {
             case NLSVC_ADS:
                switch (inputMessage.arg1)
                   {
                   case NLSVC_AD_LOAD:    LoadInterstitialAd(); break;
                   case NLSVC_AD_DISPLAY: DisplayInterstitialAd(); break;
                   case NLSVC_AD_CANCEL:  CancelAd(); break;
                   }
                break;
             case NLSVC_SOCIAL:
                switch (inputMessage.arg1)
                   {
                   case NLSVC_SOCIAL_SHARE:
                      // The share string needs at least five '~'-separated fields: app id, link,
                      // picture, caption and description. Fewer fields throw
                      // ArrayIndexOutOfBoundsException.
                      String[] share = SplitString((String)inputMessage.obj);
                      SocialShare(share[0],share[1],share[2],share[3],share[4]);
                      break;
                   } 
                break;
             case NLSVC_STORE:
                switch (inputMessage.arg1)
                   {
                   case NLSVC_STORE_BUY_PRODUCT:
                      // Only the first '~' field is used, as the product URI.
                      String[] product = SplitString((String)inputMessage.obj);
                      StoreBuyProduct(product[0]);
                      break;
                   }
                break;
             case NLSVC_WEB:
                switch (inputMessage.arg1)
                   {
                   case NLSVC_WEB_NAVIGATE_TO:
                      // Only the first '~' field is used, as the URL.
                      String[] website = SplitString((String)inputMessage.obj);
                      WebNavigateTo(website[0]);
                      break;
                   }
                break;
             default:
                super.handleMessage(inputMessage);
             }
          }
       };

    // Install the renderer.

    MainScreen   view     = new MainScreen(this);
    // The GLES 2 context version is set before setRenderer, because GLSurfaceView accepts
    // configuration only until a renderer is set.
    view.setEGLContextClientVersion(2);
    MainRenderer renderer = new MainRenderer();
    view.setRenderer(renderer);
    s_renderer            = renderer;
    // The trailing slash lets native code append a file name directly.
    s_filesDir            = getFilesDir().getPath() + "/";

    // Display OpenGL stuff.

    s_view = view;
    // s_view is kept so onPause and onResume can switch render mode and forward the lifecycle to
    // the surface.
    setContentView(view);
    }

  public String[] SplitString(String data)
     {
     // A limit of -1 keeps trailing empty fields, and empty fields become null. Example: "a~~c~"
     // gives {"a", null, "c", null}. SocialShare relies on those nulls to leave keys out of the
     // bundle.
     String [] tokens = data.split("~",-1);
     for (int loop=0; loop < tokens.length; loop++)
        if (tokens[loop].equals(""))
           tokens[loop] = null;
     return tokens;
     }

  /**
   * Ad requests are only logged. Nothing loads, and no ServiceCB status is sent for them.
   */
  public void LoadInterstitialAd()
     {
     DebugOutput("Ignoring request to load interstitial ad (COMPLETE version)\n");
     }

  public void DisplayInterstitialAd()
     {
     DebugOutput("Ignoring request to display interstitial ad (COMPLETE version)\n");
     }

  public void CancelAd()
     {
     DebugOutput("Ignoring request to cancel ad (COMPLETE version)\n");
     }

 
  /////////////////////////////////////////////////////////////
  //  SessionStatusCallback.
  /////////////////////////////////////////////////////////////

  private class SessionStatusCallback implements Session.StatusCallback {
    @Override
    public void call(Session session, SessionState state, Exception exception)
    {
      // Acts only when the session reaches OPENED. A pending share (s_bundle set) goes on to the
      // feed dialog; otherwise any dialog reference is dropped. CLOSED or a failed login clears
      // the pending share, so a later SocialShare can start again.
      if (state == SessionState.OPENED && session.isOpened())
        {
        if (s_bundle != null)
          {
          s_activity.DoFeedDialog(session);
        }
        else
          {
          s_feedDialog = null;
        }
      }
      else if (state == SessionState.CLOSED_LOGIN_FAILED || state == SessionState.CLOSED)
      {
        s_bundle = null;
        s_feedDialog = null;
      }
    }
  }

  /////////////////////////////////////////////////////////////
  //  DoFeedDialog.
  /////////////////////////////////////////////////////////////

  public void DoFeedDialog(Session session)
     {
     // Does nothing without a pending share.
     if (s_bundle != null)
        {
        try
        {
           // The dialog is built from the pending bundle. Its listener reports the result to
           // native code and clears the share state in every branch.
           s_feedDialog = (new WebDialog.FeedDialogBuilder(s_activity,session,s_bundle))
              .setOnCompleteListener(new WebDialog.OnCompleteListener()
                 {
                 @Override
                 public void onComplete(Bundle values,FacebookException error)
                 {
                   if (error == null)
                   {
                     // post_id is present only when a story was posted. A missing one is treated
                     // as a cancel and reported as a share error.
                     final String postID = values.getString("post_id");
                     if (postID != null)
                       {
                       DebugOutput("Posted story with id " + postID + ".\n");
                       s_activity.ServiceCB(NLSVC_SOCIAL,1,NLSVC_SOCIAL_SHARE_SUCCESS);
                     }
                     else
                       {
                       DebugOutput("User canceled FB post.\n");
                       s_activity.ServiceCB(NLSVC_SOCIAL,1,NLSVC_SOCIAL_SHARE_ERROR);
                     }
                   }
                   else
                     {
                       DebugOutput("Error on FB post.\n");
                       s_activity.ServiceCB(NLSVC_SOCIAL,1,NLSVC_SOCIAL_SHARE_ERROR);
                   }
                   // Clearing both fields ends the share, so the next SocialShare starts a fresh
                   // one.
                   s_bundle = null;
                   s_feedDialog = null;
                 }
               })
              .build();
             s_feedDialog.show();
        }
        catch (Exception ex)
      {
        // If building or showing the dialog throws, the state is cleared and an error is reported,
        // so native code still receives a result.
        DebugOutput("DoFeedDialog:  exception caught - " + ex.toString());
        s_bundle = null;
        s_feedDialog = null;
        s_activity.ServiceCB(NLSVC_SOCIAL,1,NLSVC_SOCIAL_SHARE_ERROR);
      }
     }
     }

  /////////////////////////////////////////////////////////////
  //  SocialShare.
  /////////////////////////////////////////////////////////////

  public static void SocialShare(String appID,String link,String picture,String caption,String description)
     {
     // A new share starts only when none is pending. It either opens a session, and the status
     // callback then continues, or goes straight to DoFeedDialog when a session is already open.
     if (s_bundle == null)
        {
        Session session = Session.getActiveSession();

          s_bundle = new Bundle();

          // The feed dialog reads these bundle keys. Fields that came in as null from SplitString
          // are left out.
          s_bundle.putString("name",s_appName);
          if (caption != null)
             s_bundle.putString("caption",caption);
          if (description != null)
             s_bundle.putString("description",description);
          if (link != null)
             s_bundle.putString("link",link);
          if (picture != null)
             s_bundle.putString("picture",picture);

          if ((session == null) || !session.isOpened())
             Session.openActiveSession(s_activity,true,s_activity.m_statusCallback);
          else
             s_activity.DoFeedDialog(session);
     }
     else if (s_feedDialog != null)
        {
        s_feedDialog.show();
     }
     }

  /////////////////////////////////////////////////////////////
  //  StoreBuyProduct.
  /////////////////////////////////////////////////////////////

  public static void StoreBuyProduct(String product)
     {
     // Success is reported as soon as startActivity returns; it says nothing about what the viewed
     // page did. If no activity can handle the URI, startActivity throws ActivityNotFoundException
     // and no status is sent.
     Intent intent = new Intent(Intent.ACTION_VIEW);
     intent.setData(Uri.parse(product));
     s_activity.startActivity(intent);
     s_activity.ServiceCB(NLSVC_STORE,1,NLSVC_STORE_SUCCESS);
     }

  /////////////////////////////////////////////////////////////
  //  WebNavigateTo.
  /////////////////////////////////////////////////////////////

  public static void WebNavigateTo(String url)
     {
     // As in StoreBuyProduct, success only means the view intent was started. A URI nothing can
     // open throws before ServiceCB is reached.
     Intent intent = new Intent(Intent.ACTION_VIEW);
     intent.setData(Uri.parse(url));
     s_activity.startActivity(intent);
     s_activity.ServiceCB(NLSVC_WEB,1,NLSVC_WEB_SUCCESS);
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_Service.
  /////////////////////////////////////////////////////////////

  public static void NLPLAT_Service(int clsid,int handle,int fnid,String str)
     {
     // Turns a service request into a Message for m_handler, so the work runs on the main thread.
     // The social, store and web requests carry str as obj, and ad requests carry nothing. Unknown
     // class or function ids are ignored.
     switch (clsid)
        {
        case NLSVC_ADS:
           switch (fnid)
              {
              case NLSVC_AD_LOAD:
                 Message msgLoad = Message.obtain(s_activity.m_handler,NLSVC_ADS,NLSVC_AD_LOAD,0);
                 msgLoad.sendToTarget();
                 break;
              case NLSVC_AD_DISPLAY:
                 Message msgDisp = Message.obtain(s_activity.m_handler,NLSVC_ADS,NLSVC_AD_DISPLAY,0);
                 msgDisp.sendToTarget();
                 break;
              case NLSVC_AD_CANCEL:
                 Message msgCncl = Message.obtain(s_activity.m_handler,NLSVC_ADS,NLSVC_AD_CANCEL,0);
                 msgCncl.sendToTarget();
                 break;
              }
           break;
        case NLSVC_SOCIAL:
           switch (fnid)
              {
              case NLSVC_SOCIAL_SHARE:
                 Message msgShare = Message.obtain(s_activity.m_handler,NLSVC_SOCIAL,NLSVC_SOCIAL_SHARE,0,str);
                 msgShare.sendToTarget();
                 break;
              }
           break;
        case NLSVC_STORE:
           switch (fnid)
              {
              case NLSVC_STORE_BUY_PRODUCT:
                 Message msgBuy = Message.obtain(s_activity.m_handler,NLSVC_STORE,NLSVC_STORE_BUY_PRODUCT,0,str);
                 msgBuy.sendToTarget();
                 break;
              }
           break;
        case NLSVC_WEB:
           switch (fnid)
              {
              case NLSVC_WEB_NAVIGATE_TO:
                 Message msgNavi = Message.obtain(s_activity.m_handler,NLSVC_WEB,NLSVC_WEB_NAVIGATE_TO,0,str);
                 msgNavi.sendToTarget();
                 break;
              }
           break;
        }
     }

  /////////////////////////////////////////////////////////////
  //  FreeAll.
  /////////////////////////////////////////////////////////////

  public static void FreeAll()
     {
     // Releasing the pool frees every loaded sound and stream. The ids in s_assets and s_voices
     // are stale until RestoreAll rebuilds and reloads.
     if (s_soundPool != null)
        {
        s_soundPool.release();
        s_soundPool = null;
        }
     }

  /////////////////////////////////////////////////////////////
  //  RestoreAll.
  /////////////////////////////////////////////////////////////

  public static void RestoreAll()
     {
     // Does nothing while a pool exists, as on the first onResume right after onCreate. Reloading
     // starts at index 1, so asset 0 is never reloaded.
     if (s_soundPool == null)
        {
        s_soundPool = new SoundPool(SOUND_MAX_VOICES,AudioManager.STREAM_MUSIC,0);
        for (int loop=0; loop < SOUND_MAX_VOICES; loop++)
           s_voices[loop] = 0;
        for (int loop=0; loop < SOUND_MAX_ASSETS; loop++)
           s_assets[loop] = 0;
        for (int loop=1; loop <= s_maxSoundAsset; loop++)
           SoundLoadAsset(loop);
        }
     }

  /////////////////////////////////////////////////////////////
  //  onStop.
  /////////////////////////////////////////////////////////////

  @Override
  protected void onStop()
     {
     // Only the BGM players are released here; the SoundPool was already released in onPause.
     DebugOutput("onStop()\n");
     DestroyAudio();
     super.onStop();
     }

  /////////////////////////////////////////////////////////////
  //  onDestroy.
  /////////////////////////////////////////////////////////////

  @Override
  protected void onDestroy()
     {
     // Focus is dropped and the renderer told before audio and the Facebook helper are torn down.
     s_hasFocus = false;
     s_renderer.LoseFocus();
     DebugOutput("onDestroy()\n");
     DestroyAudio();
     super.onDestroy();
    m_uiHelper.onDestroy();
     }

  /////////////////////////////////////////////////////////////
  //  onPause.
  /////////////////////////////////////////////////////////////

  @Override
  protected void onPause()
     {
     // Sounds are freed before pausing. The surface is switched to on-demand rendering and paused
     // last, after the framework and the Facebook helper.
     DebugOutput("onPause()\n");
     FreeAll();
     s_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
     super.onPause();
    m_uiHelper.onPause();
     s_view.onPause();
     }

  /////////////////////////////////////////////////////////////
  //  onActivityResult.
  /////////////////////////////////////////////////////////////

  @Override
  protected void onActivityResult(int requestCode , int resultCode , Intent data)
     {
     // The result is forwarded so the Facebook helper can finish a pending share dialog. Its two
     // callbacks map to error and success statuses for the social service.
     super.onActivityResult(requestCode, resultCode, data);
    m_uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
      @Override
      public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
        Log.e("Activity", String.format("Error: %s", error.toString()));
        ServiceCB(NLSVC_SOCIAL,1,NLSVC_SOCIAL_SHARE_ERROR);
      }

      @Override
      public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
        Log.i("Activity", "Success!");
        ServiceCB(NLSVC_SOCIAL,1,NLSVC_SOCIAL_SHARE_SUCCESS);
      }
    });
     }
     
  /////////////////////////////////////////////////////////////
  //  onSaveInstanceState.
  /////////////////////////////////////////////////////////////

  @Override
  protected void onSaveInstanceState(Bundle outState)
     {
      // Lets the Facebook helper save its pending-call state alongside the activity state.
      super.onSaveInstanceState(outState);
     m_uiHelper.onSaveInstanceState(outState);
   }

  /////////////////////////////////////////////////////////////
  //  onResume.
  /////////////////////////////////////////////////////////////

  @Override
  protected void onResume()
     {
     // Sounds are restored before continuous rendering resumes, so the asset ids are valid again
     // by the time native code plays them.
     DebugOutput("onResume()\n");
     RestoreAll();
     s_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
     super.onResume();
    m_uiHelper.onResume();
     s_view.onResume();
     }

  /////////////////////////////////////////////////////////////
  //  onWindowFocusChanged.
  /////////////////////////////////////////////////////////////

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
     {
     // Only a loss of focus notifies the renderer; gaining focus just updates s_hasFocus.
     DebugOutput("onWindowFocusChanged(" + hasFocus + ").\n");
     s_hasFocus = hasFocus;
     if (!hasFocus)
        s_renderer.LoseFocus();
     }

  /////////////////////////////////////////////////////////////
  //  DebugOutput.
  /////////////////////////////////////////////////////////////

  public static void DebugOutput(String msg)
     {
     // Nothing is written while logging is off or the message is null. The exact text "breakpoint"
     // is replaced with a visible marker.
     if (s_loggingEnabled && (msg != null))
        {
        if (msg.equals("breakpoint"))
           msg = "*** BREAKPOINT ***";
        Log.v(TAG,msg);

        }
     }

  /////////////////////////////////////////////////////////////
  //  DebugSetLogging.
  /////////////////////////////////////////////////////////////

  public static void DebugSetLogging(int value)
     {
     // Any nonzero value enables logging, and zero disables it; logging starts disabled.
     if (value != 0)
        s_loggingEnabled = true;
     else
        s_loggingEnabled = false;
     }

  /////////////////////////////////////////////////////////////
  //  GracefulExit.
  /////////////////////////////////////////////////////////////

  public static void GracefulExit()
     {
     // Ends the activity through the normal lifecycle, so onPause, onStop and onDestroy still run
     // their cleanup.
     s_activity.finish();
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_Vibrate.
  /////////////////////////////////////////////////////////////

  public static void NLPLAT_Vibrate(int action,float magnitude)
     {
     // Durations are in milliseconds: ON runs for 10 s, PULSE for 1 s, and OFF cancels. Unknown
     // actions, or a missing vibrator service, do nothing.
     Vibrator vibrator;
     vibrator = (Vibrator)s_activity.getSystemService(Context.VIBRATOR_SERVICE);
     if (vibrator != null)
        switch (action)
           {
           case NLINPUT_VIBRATE_ON:    vibrator.vibrate(10000);                                               break;
           case NLINPUT_VIBRATE_OFF:   vibrator.cancel();                                                     break;
           case NLINPUT_VIBRATE_PULSE: vibrator.vibrate(1000);                                                break;
           }
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_AssetOpen.
  /////////////////////////////////////////////////////////////

  public static InputStream NLPLAT_AssetOpen(String fileName)
     {
     // Returns null if the asset cannot be opened, so callers must check before reading or closing
     // it.
     InputStream retval = null;
     try
        {
        retval = s_activity.getAssets().open(fileName);
        }
     catch (IOException ex)
        {
            DebugOutput("NLPLAT_AssetOpen:  got " + ex.toString() + "\n");
        }
     return retval;
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_FileReadOpen.
  /////////////////////////////////////////////////////////////

  public static FileInputStream NLPLAT_FileReadOpen(String fileName,int size[],int flags)
     {
     // Opens from the app's private files directory. size[0] receives the file length in bytes. On
     // failure it returns null and leaves size[0] unchanged, so the caller must pass an array of
     // at least one element.
     FileInputStream retval = null;
     try
        {
      retval = s_activity.openFileInput(fileName);
      size[0]  = (int)retval.getChannel().size();
        }
     catch (Exception ex)
        {
      DebugOutput("NLPLAT_FileOpenRead:  got " + ex.toString() + "\n");
        }
     return retval;
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_FileWriteOpen.
  /////////////////////////////////////////////////////////////

  public static FileOutputStream NLPLAT_FileWriteOpen(String fileName,int flags)
     {
     // Returns null on failure.
     FileOutputStream retval = null;

     try
        {
      // MODE_PRIVATE replaces any existing file of that name.
      retval = s_activity.openFileOutput(fileName,MODE_PRIVATE);
        }
     catch (Exception ex)
        {
      DebugOutput("NLPLAT_FileOpenWrite:  got " + ex.toString() + " while trying to open " + fileName + ".\n");
        }
     return retval;
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_AssetRead.
  /////////////////////////////////////////////////////////////

  public static int NLPLAT_AssetRead(InputStream fp,ByteBuffer buffer,int size,int offset)
     {
     // Reads up to size bytes with a single read, then copies the whole temporary array into
     // buffer from position 0, so bytes past rdBytes are zeros. Returns the count read, -1 at end
     // of stream, or 0 on an exception such as a buffer smaller than size.
     int retval = 0;
     try
        {
      byte[] buf     = new byte[size];
      int    rdBytes = fp.read(buf,0,size);
      buffer.position(0);
      buffer.put(buf);
      retval         = rdBytes;
        }
     catch (Exception ex)
        {
      DebugOutput("NLPLAT_AssetRead:  got " + ex.toString() + "\n");
        }
     return retval;
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_FileRead.
  /////////////////////////////////////////////////////////////

  public static int NLPLAT_FileRead(FileInputStream fp,ByteBuffer buffer,int size,int offset)
     {
     // Maps a read-only window of the file and clamps it at end of file. Example: a 100-byte file
     // with offset 80 and size 50 gives rdBytes 20. The buffer is overwritten from position 0, and
     // offset must not exceed the file length.
     int retval = 0;
     try
        {
      FileChannel chan    = fp.getChannel();
      int         realSz  = (int)chan.size();
      int         rdBytes = (offset + size > realSz)? realSz-offset: size;
      MappedByteBuffer bb = chan.map(FileChannel.MapMode.READ_ONLY,offset,rdBytes);
      // Clearing the mapped buffer sets its position to 0 and its limit to rdBytes, so put copies
      // the whole window.
      bb.clear();
      buffer.clear();
      buffer.put(bb);
      retval = rdBytes;
        }
     catch (IOException ex)
        {
      DebugOutput("NLPLAT_AssetRead:  got " + ex.toString() + "\n");
        }
     return retval;
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_FileWrite.
  /////////////////////////////////////////////////////////////

  public static int NLPLAT_FileWrite(FileOutputStream fp,ByteBuffer buffer,int size)
     {
     // Writes the bytes between buffer's position and limit in one channel write. Returns that
     // count, or 0 on failure.
     int retval = 0;
     try
        {
      FileChannel chan = fp.getChannel();
      retval           = chan.write(buffer);
        }
     catch (Exception ex)
        {
            DebugOutput("NLPLAT_FileWrite:  got " + ex.toString() + "\n");
        }
     return retval;
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_AssetClose.
  /////////////////////////////////////////////////////////////

  public static void NLPLAT_AssetClose(InputStream fp)
     {
     try
        {
            fp.close();
        }
    catch (IOException ex)
        {
        DebugOutput("NLPLAT_AssetClose:  got " + ex.toString() + "\n");
        }
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_FileReadClose.
  /////////////////////////////////////////////////////////////

  public static void NLPLAT_FileReadClose(FileInputStream fp)
     {
     try
        {
            fp.close();
        }
    catch (IOException ex)
        {
        DebugOutput("NLPLAT_FileReadClose:  got " + ex.toString() + "\n");
        }
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_FileWriteClose.
  /////////////////////////////////////////////////////////////

  public static void NLPLAT_FileWriteClose(FileOutputStream fp)
     {
     try
        {
            fp.close();
        }
    catch (IOException ex)
        {
        DebugOutput("NLPLAT_FileWriteClose:  got " + ex.toString() + "\n");
        }
     }

  /////////////////////////////////////////////////////////////
  //  NLPLAT_KeyboardSample.
  /////////////////////////////////////////////////////////////

  public static int[] NLPLAT_KeyboardSample()
     {
     // Swaps the rows: the row that was being filled is returned, and the other row becomes the
     // write row with its count reset. Example: with s_keyBuf 0, row 0 is returned and keys now go
     // to row 1. The returned row stays untouched until the next call makes it the write row
     // again.
     int outBufIdx = s_keyBuf;
     s_keyBuf^=1;
     s_keyQueue[s_keyBuf][0] = 0;
     return s_keyQueue[outBufIdx];
     }

  /////////////////////////////////////////////////////////////
  //  NLMouseSet.
  /////////////////////////////////////////////////////////////

  public static void NLMouseSet(int finger,float x,float y,int flags)
     {
     // finger must be 0..7. flags is stored as a char, keeping only the low 16 bits. Getters see
     // the new values only after the next NLMouseSample.
     s_mouseX[finger] = x;
     s_mouseY[finger] = y;
     s_down[finger]   = (char)flags;
     }

  /////////////////////////////////////////////////////////////
  //  NLMouseSample.
  /////////////////////////////////////////////////////////////

  public static void NLMouseSample()
     {
     // Copies the live touch state into the sample arrays, so the getters return values fixed at
     // the sample point rather than live ones.
     for (int loop=0; loop < MAX_FINGERS; loop++)
        {
        s_sampleMouseX[loop] = s_mouseX[loop];
        s_sampleMouseY[loop] = s_mouseY[loop];
        s_sampleDown[loop]   = s_down[loop];
        }
     }

  /////////////////////////////////////////////////////////////
  //  NLMouseGetButtons.
  /////////////////////////////////////////////////////////////

  public static int NLMouseGetButtons(int finger)
     {
     // Returns the sampled flags, widened from char to int.
     return s_sampleDown[finger];
     }

  /////////////////////////////////////////////////////////////
  //  NLMouseGetX.
  /////////////////////////////////////////////////////////////

  public static float NLMouseGetX(int finger)
     {
     return s_sampleMouseX[finger];
     }

  /////////////////////////////////////////////////////////////
  //  NLMouseGetY.
  /////////////////////////////////////////////////////////////

  public static float NLMouseGetY(int finger)
     {
     return s_sampleMouseY[finger];
     }

  /////////////////////////////////////////////////////////////
  //  SoundLoadAsset.
  /////////////////////////////////////////////////////////////

  public static void SoundLoadAsset(int assetIdx)
     {
     // The asset path uses four lowercase hex digits, then uppercases everything with a fixed
     // locale. Example: index 26 gives "SOUNDS/SAMP001A.MP4".
     String str = "SOUNDS/SAMP" + String.format("%04x",assetIdx) + ".MP4";
     str = str.toUpperCase(Locale.ENGLISH);
     // The index is recorded before loading, so RestoreAll also retries indices whose load failed.
     if (assetIdx > s_maxSoundAsset)
        s_maxSoundAsset = assetIdx;
     try
        {
        AssetFileDescriptor fd = s_activity.getAssets().openFd(str);
        // SoundPool loads asynchronously. The returned id is stored right away, and the descriptor
        // is closed after load returns.
        int                 id = s_soundPool.load(fd,1);
        fd.close();
        s_assets[assetIdx] = id;
        }
     catch (IOException ex)
        {
        // Zero marks the asset as not loaded, and SoundUnload skips it.
        s_assets[assetIdx] = 0;
        }
     }

  /////////////////////////////////////////////////////////////
  //  SoundPlay.
  /////////////////////////////////////////////////////////////

  public static void SoundPlay(int voiceIdx,int assetIdx,int flags)
     {
     // Stops the stream previously started in this voice, so each voice plays one sound at a time.
     // The new sound plays at full volume on both channels, priority 0, no loop and normal rate.
     // The pool is null between onPause and onResume.
     s_soundPool.stop(s_voices[voiceIdx]);
     s_voices[voiceIdx] = s_soundPool.play(s_assets[assetIdx],1,1,0,0,1);
     }

  /////////////////////////////////////////////////////////////
  //  onPrepared.
  /////////////////////////////////////////////////////////////

  @Override
  public void onPrepared(MediaPlayer player)
     {
     // Playback starts as soon as the asynchronous prepare started in SoundPlayBGM finishes.
     player.start();
     }

  /////////////////////////////////////////////////////////////
  //  onCompletion.
  /////////////////////////////////////////////////////////////

  @Override
  public void onCompletion(MediaPlayer player)
     {
     // Each track plays once; releasing it clears the slot. A player that was already replaced in
     // its slot matches neither branch and is left alone.
     if (player == s_mediaPlayers[0])
        {
        s_mediaPlayers[0].release();
        s_mediaPlayers[0] = null;
        }
     else if (player == s_mediaPlayers[1])
        {
        s_mediaPlayers[1].release();
        s_mediaPlayers[1] = null;
        }
     }

  /////////////////////////////////////////////////////////////
  //  onError.
  /////////////////////////////////////////////////////////////

  @Override
  public boolean onError(MediaPlayer player,int what,int extra)
     {
     // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     // The matching slot is released here instead.
     DebugOutput("MediaPlayer got error " + what + ", extra=" + extra + ".\n");
     if (player == s_mediaPlayers[0])
        {
        s_mediaPlayers[0].release();
        s_mediaPlayers[0] = null;
        }
     else if (player == s_mediaPlayers[1])
        {
        s_mediaPlayers[1].release();
        s_mediaPlayers[1] = null;
        }
     return true;
     }

  /////////////////////////////////////////////////////////////
  //  SoundPlayBGM.
  /////////////////////////////////////////////////////////////

  public static void SoundPlayBGM(int voiceIdx,int assetIdx,int flags)
     {
     // The asset is opened before the current player is touched, so a missing file throws first
     // and any running track keeps playing.
     String str = "SOUNDS/SAMP" + String.format("%04x",assetIdx) + ".MP4";
     str = str.toUpperCase(Locale.ENGLISH);
     try
        {
        AssetFileDescriptor fd = s_activity.getAssets().openFd(str);
        if (s_mediaPlayers[voiceIdx] != null)
           {
           s_mediaPlayers[voiceIdx].release();
           s_mediaPlayers[voiceIdx] = null;
           }
        // A fresh player is made for each request. The activity is its listener, so onPrepared
        // starts it and onCompletion or onError release it.
        s_mediaPlayers[voiceIdx] = new MediaPlayer();
        s_mediaPlayers[voiceIdx].reset();
        s_mediaPlayers[voiceIdx].setOnPreparedListener(s_activity);
        s_mediaPlayers[voiceIdx].setOnCompletionListener(s_activity);
        s_mediaPlayers[voiceIdx].setOnErrorListener(s_activity);
        s_mediaPlayers[voiceIdx].setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
        fd.close();
        s_mediaPlayers[voiceIdx].setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepareAsync returns at once, and playback begins later in onPrepared.
        s_mediaPlayers[voiceIdx].prepareAsync();
        }
     catch (Exception ex)
        {
            DebugOutput("SoundPlayBGM:  got " + ex.toString() + "\n");
        }
     }

  /////////////////////////////////////////////////////////////
  //  SoundStop.
  /////////////////////////////////////////////////////////////

  public static void SoundStop(int voiceIdx)
     {
     // Stops the stream in this voice. The stored stream id is kept, so a later SoundPlay stops it
     // again without effect.
     s_soundPool.stop(s_voices[voiceIdx]);
     }

  /////////////////////////////////////////////////////////////
  //  SoundStopBGM.
  /////////////////////////////////////////////////////////////

  public static void SoundStopBGM(int voiceIdx)
     {
     try
        {
        // The player is released without a separate stop, and the slot is cleared so later calls
        // see it as empty.
        if (s_mediaPlayers[voiceIdx] != null)
           {
           s_mediaPlayers[voiceIdx].release();
           s_mediaPlayers[voiceIdx] = null;
           }
        }
     catch (Exception ex)
        {
            DebugOutput("SoundStopBGM:  got " + ex.toString() + "\n");
        }
     }

  /////////////////////////////////////////////////////////////
  //  SoundUnload.
  /////////////////////////////////////////////////////////////

  public static void SoundUnload()
     {
     // Unloads every nonzero sound id. The entries in s_assets are not cleared, so they still hold
     // the old ids afterwards.
     for (int loop=0; loop < SOUND_MAX_ASSETS; loop++)
        if (s_assets[loop] != 0)
           s_soundPool.unload(s_assets[loop]);
     }
}
