/*
 * Connects an Android activity to a native game engine through JNI. onCreate builds the view tree
 * (a RelativeLayout around a FrameLayout that holds the HyperView GL surface) and most helper
 * objects. initApp, called with the surface size, creates the network, graphics and file helpers,
 * pushes device and config properties to native code, then unpacks a bundled cache zip on a worker
 * thread. When unpacking ends, a Handler queues onExtractCacheFileDone onto the GL thread, which
 * calls nativeInit and sets bInited; until then update, draw and input callbacks do nothing. Most
 * other public methods forward native requests to one helper, and a quit asked for by exitApp is
 * carried out at the end of a later update.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JNIApp
{

	/**
	 * Set only in onCreate; nearly every method dereferences it, so onCreate must run before
	 * anything else.
	 */
	public Activity     		 mMainActivity       = null;
	public AssetManager 		 mAssetManager       = null;
	/**
	 * The helpers assigned in onCreate are the ad system, event, audio, music player, dialog,
	 * purchase, facebook and local push objects; mHttpHub, mGraphUtils and mFileLoader stay null
	 * until initApp, so forwards to them fail with NullPointerException if called earlier.
	 */
	public JNIAdSystem			 mAdSystem 			 = null;
	public JNIEvent     		 mEvent              = null;
	public JNIAudio     		 mAudio              = null;
	public JNIMusicPlayer		 mMusicPlayer 		 = null;
	public JNIDialog    		 mDialog             = null;
	public JNIGraphUtils 		 mGraphUtils         = null;
	public JNIHttpHub   		 mHttpHub            = null;
	public JNIFileLoader        mFileLoader         = null;
	public KZPurchase           mKZPurchase         = null;
	public JNIFaceBook          mFaceBook           = null;
	public LocalPushNotification mLocalPushNotification = null;
	
	/**
	 * The wake lock is held while the window has focus and released when focus is lost;
	 * mPowerManager is re-fetched on each acquire.
	 */
	private PowerManager        mPowerManager       = null;
	private PowerManager.WakeLock    mWakeLock      = null;
	
	public RelativeLayout       mMainLayout         = null;
	public FrameLayout          mGameFrame	        = null;
	public ImageView            mBackGround         = null;
    public HyperView 		    mGLView             = null;
	/**
	 * True only after onExtractCacheFileDone; update, draw and the key, pen and accelerometer
	 * callbacks all check it before reaching native code.
	 */
	public boolean       		bInited             = false;
	/**
	 * True from the start of cache extraction until onExtractCacheFileDone; together with bInited
	 * it makes a second initApp call a no-op while extraction runs.
	 */
	public boolean 				bExtractingFiles    = false;
	/**
	 * Set by exitApp and read at the end of update, which then calls freeApp; while bInited is
	 * false the flag just waits.
	 */
	public boolean       		bQuit               = false;
	/**
	 * Names both the marker file v<code>.dat and the expansion file main.<code>.<package>.obb;
	 * stays 0 if the package lookup fails.
	 */
	public int                  mVersionCode        = 0;
	/**
	 * Java-side strings read by the extraction code ("Preparing", "Extracting", "ExtractError") to
	 * replace the built-in English texts; Hashtable rejects null keys and values, so setProperty
	 * with a null throws.
	 */
	private Hashtable<String, String>   mProperties = new Hashtable<String, String>();
	
	/**
	 * mFilePath and mReceiveFileOpened hand a picked file from onOpenOrTakeDone to the next
	 * update; a second pick before that update overwrites the first path.
	 */
	private String              mFilePath           = "";
	private boolean             mReceiveFileOpened  = false;
	/**
	 * Saved by initApp so nativeInit, which only runs after extraction, still gets the surface
	 * size.
	 */
	private int                 mWidth              = 0;
	private int                 mHeight             = 0;
	/**
	 * Charge as a fraction from 0 to 1; it reads 0 until the first battery broadcast arrives.
	 */
	private float               mBatteryLevel       = 0.0f;
	
	/**
	 * Registered in onResume and unregistered in onPause, so the level only updates while the
	 * activity is resumed.
	 */
	private BroadcastReceiver   mBatteryInfoRecver  = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ( intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED) )
			{
				int level = intent.getIntExtra("level", 0);
			    int scale = intent.getIntExtra("scale", 0);
			    // Example: level 45 and scale 100 give 0.45; a zero scale keeps the previous value
			    // instead of storing infinity or NaN.
			    if ( scale != 0 )
			    {
			    	mBatteryLevel = (float)level/scale;
			    }
			}
		}
	};
	
	/**
	 * Returns null for a key never set, which callers below treat as "use the default text".
	 */
	public String getProperty(String key)
	{
		return mProperties.get(key);
	}
	
	public void setProperty(String key, String value)
	{
		mProperties.put(key, value);
	}
	
	/**
	 * The order matters: mFileLoader and mHttpHub must exist before readConfig, which writes
	 * mFileLoader.mDKTPath, the cookie files and mHttpHub.htHostTable. mKZPurchase comes from
	 * onCreate.
	 */
	public void initApp(int w,int h)
	{
		if ( bInited == false && bExtractingFiles == false )
		{
			mHttpHub    = new JNIHttpHub(this);
			mHttpHub.initThread(3);
			mGraphUtils = new JNIGraphUtils();
			mFileLoader = new JNIFileLoader(this);
			mKZPurchase.initPurchase();
			
			String fontname = getProperty("FontName");
			// A font that fails to load from assets is only logged, and mGraphUtils keeps its
			// default font.
			if ( !TextUtils.isEmpty(fontname) )
			{
				try
				{
					mGraphUtils.setFontFace(Typeface.createFromAsset(mMainActivity.getAssets(), fontname));
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			String macaddr = null;
			WifiManager wm =(WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
			if ( ( wm!=null )&&( wm.getConnectionInfo()!=null ) )
			{
				macaddr = wm.getConnectionInfo().getMacAddress();
			}
			// The MAC address is sent only when non-empty, and it is kept to stand in for the
			// device ID below.
			if ( !TextUtils.isEmpty(macaddr) )
			{
				nativeAddProperty("MACADDR", macaddr);
			}
			
			String did = null;
			TelephonyManager tel = (TelephonyManager)mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			if ( tel != null)
			{
				did = tel.getDeviceId();
			}
			// IMEI gets the telephony device ID, falls back to the MAC address, and is not sent at
			// all when both are empty.
			if ( !TextUtils.isEmpty(did) )
			{
				nativeAddProperty("IMEI", did);
			}
			else if ( !TextUtils.isEmpty(macaddr) )
			{
				nativeAddProperty("IMEI", macaddr);
			}
			// The DeviceID key holds the SDK level, not a device id: Build.VERSION.SDK "8" is
			// parsed and formatted back to "8"; a non-numeric value would throw
			// NumberFormatException here.
			nativeAddProperty("DeviceID", String.format("%d",Integer.parseInt(Build.VERSION.SDK) ));
			// The identifier is the Java package of the activity class, which can differ from the
			// manifest package name used elsewhere in this class.
			String packagename = mMainActivity.getClass().getPackage().getName();
			nativeAddProperty("Identifier", packagename);
			try
			{
				// Falls back to "0" when the package lookup or versionName fails.
				nativeAddProperty("AppVersion", mMainActivity.getPackageManager().getPackageInfo(packagename, 0).versionName);
			}
			catch (Exception ex)
			{
				nativeAddProperty("AppVersion", "0");
			}
			nativeAddProperty("TempPath", mFileLoader.mTempDir.getAbsolutePath());
			// Reported as "yes" on every device without checking the hardware.
			nativeAddProperty("HasCamera", "yes");
			
			OpenUDID.syncContext(mMainActivity.getApplicationContext());
			nativeAddProperty("OpenUDID", OpenUDID.getOpenUDIDInContext());
			nativeAddProperty("DeviceModel", Build.MODEL);
			
			try
	        {
				// Fetched again for the numeric versionCode; on failure mVersionCode stays 0, so
				// the marker file becomes v0.dat.
				PackageInfo pi = mMainActivity.getPackageManager().getPackageInfo(packagename, 0);
				mVersionCode = pi.versionCode;
			}
			catch (Exception ex) {}
			
			// Must run after mVersionCode is set, because readConfig checks the marker file for
			// this version, and before extraction creates that marker, so config cookies are
			// applied only on the first launch of a version.
			readConfig("/com/res/config.xml");
	        mWidth     = w;
	        mHeight    = h; 
	        // Set before the worker thread starts, so a repeated initApp during extraction is
	        // ignored.
	        bExtractingFiles = true;
	        extractCacheFile();
		}
	}
	
	public void onExtractCacheFileDone()
	{
		// Requested orientation is mapped to the native mode: the four portrait variants give 1
		// and the four landscape variants give 2. For any other value, such as unspecified,
		// nativeInit is not called, but both flags still change.
		if ( ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation() )||
			(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT== mMainActivity.getRequestedOrientation())||
			(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT== mMainActivity.getRequestedOrientation())||
			(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT== mMainActivity.getRequestedOrientation()) )
		{
			nativeInit(mWidth,mHeight,1);
		}
		else if ( ( mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )||
				( ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE== mMainActivity.getRequestedOrientation())||
				(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE== mMainActivity.getRequestedOrientation())||
				(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE== mMainActivity.getRequestedOrientation()) )
		{
			nativeInit(mWidth,mHeight,2);
		}
		bInited = true;
		bExtractingFiles = false;
	}
	
	/**
	 * Runs from update on the same thread as nativeUpdate; native state is freed before the HTTP
	 * threads stop, and the process kill is posted to mExitHandler rather than done inline.
	 */
	public void freeApp()
	{
		nativeFree();
		mHttpHub.freeThreads();
		bQuit   = false;
		bInited = false;
		mExitHandler.sendEmptyMessage(0);
	}
	
    public void update()
    {
    	if ( bInited )
    	{
    		// Each frame pumps the helpers first so that their callbacks reach native code before
    		// nativeUpdate runs in the same frame.
    		mEvent.DispatchEvent();
    		mKZPurchase.update();
    		mHttpHub.Update();
    		mFileLoader.update();
    		mFaceBook.update();
    		mMusicPlayer.checkDone();
    		if ( mReceiveFileOpened )
    		{
    			mReceiveFileOpened = false;
    			try
    			{
    				File file = new File(mFilePath);
    				// The file size is cast to int, so a file of 2 GiB or more reaches native code
    				// as a wrong or negative size; a missing file gives length 0.
    				nativeOnFileOpened(mFilePath,(int)file.length());
    			}
    			catch (Exception e) { e.printStackTrace(); }
    		}
    		nativeUpdate();
    		// Checked after nativeUpdate, so a quit requested during this frame, including from
    		// native code, tears down within the same update.
    		if( bQuit )
    		{
    			freeApp();
    		}
    	}
    }
    
    public void draw()
    {
    	if ( bInited )
    	{
    		nativeDraw();
    	}
    }
    
    public void onKeyEvent( int what , int code )
    {
    	if ( bInited )
    	{
    		nativeKeyEvent(what,code);
    	}
    }
    
    public void onPenEvent( int hand, int cmd, int x, int y ,int pressure)
    {
    	if ( bInited )
    	{
    		nativePenEvent(hand,cmd,x,y,pressure);
    	}
    }
    
    public void onAccEvent( double x, double y, double z )
    {
    	if ( bInited )
    	{
    		nativeAccEvent(x,y,z);
    	}
    }
    
    /**
     * Unlike the input callbacks, pause and resume reach native code even before bInited is set.
     */
    public void onEGLResume()
    {
    	nativeOnResume();
    }
    
    public void onEGLPause()
    {
    	nativeOnPause();
    }
    
    public void onLineInput(int code,String text)
    {
    	nativeOnLineInput(code,text);
    }
    
    /**
     * Only records the path; native code is told in the next update that runs while bInited is
     * true.
     */
    public void onOpenOrTakeDone(String filepath)
    {
    	mReceiveFileOpened = true;
    	mFilePath = filepath;
    }
    
	public void onCreate(Activity activity)
	{
		mMainActivity = activity;
		mAssetManager = mMainActivity.getAssets();
		
		mMainLayout = new RelativeLayout(mMainActivity);
		// The root fills the window; the game frame is added as its only child here, and the
		// background image may later be placed above it.
		mMainLayout.setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mGameFrame  = new FrameLayout(mMainActivity);
		mGameFrame.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		mGLView      = new HyperView(this); 
		mGLView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		// Index 0 keeps the GL surface at the bottom of mGameFrame, so the movie views added later
		// stack above it.
		mGameFrame.addView(mGLView, 0);
		mMainLayout.addView(mGameFrame);
		mEvent      = new JNIEvent(this);
		mAdSystem   = new JNIAdSystem(this);
		mAudio      = new JNIAudio();
		mMusicPlayer = new JNIMusicPlayer(this);
		mDialog     = new JNIDialog(this);
		// The content view is set before the purchase, facebook and push helpers are created, so
		// their constructors see an attached layout.
		mMainActivity.setContentView(mMainLayout);
		
		mKZPurchase = new KZPurchase(this);
		mFaceBook   = new JNIFaceBook(this);
		mLocalPushNotification =new LocalPushNotification(mMainActivity);
	}
	
	public void onDestroy()
	{
		mKZPurchase.freePurchase();
		mAdSystem.freeAd();
		// Clears the shared flag that AlarmReceiver reads; onWindowFocusChanged also sets and
		// clears it.
		AlarmReceiver.mAppRunning = false;
	}
	
	public void onStart()
	{
		
	}
	
	public void onStop()
	{
		
	}
	
	public void onResume()
	{
		mDialog.onResume();
		mGLView.onResume();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once instead of waiting for the next change.
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mMainActivity.registerReceiver(mBatteryInfoRecver, ifilter);
	}
	
	public void onPause()
	{
		mDialog.onPause();
		mGLView.onPause();
		// Must be paired with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		mMainActivity.unregisterReceiver(mBatteryInfoRecver);
	}
	
	public Dialog onCreateDialog(int id)
	{
		return mDialog.onCreateDialog(id);
	}

    public void onPrepareDialog(int id, Dialog dialog)
    {
    	mDialog.onPrepareDialog(id, dialog);
    }
    
	public void onWindowFocusChanged(boolean hasFocus)
	{
    	// Focus, not resume, decides audio state and the wake lock; the null checks cover a focus
    	// change before onCreate has finished.
    	if ( hasFocus )
    	{
    		if ( mAudio != null )
    		{
    			mAudio.onResume();
    		}
    		if ( mMusicPlayer != null )
    		{
    			mMusicPlayer.onResume();
    		}
    		enableDimWakeLock();
    		AlarmReceiver.mAppRunning = true;
    	}
    	else
    	{
    		if ( mAudio != null )
    		{
    			mAudio.onPause();
    		}
    		if ( mMusicPlayer != null )
    		{
    			mMusicPlayer.onPause();
    		}
    		disableDimWakeLock();
    		AlarmReceiver.mAppRunning = false;
    	}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mDialog.onActivityResult(requestCode, resultCode, data);
	    mFaceBook.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The purchase helper sees keys first; when it consumes one, mEvent never gets it.
		if ( mKZPurchase.onKeyDown(keyCode,event) )
		{
			return true;
		}
		return mEvent.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if ( mKZPurchase.onKeyUp(keyCode,event))
		{
			return true;
		}
		return mEvent.onKeyUp(keyCode, event);
	}
	
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return mEvent.onKeyLongPress(keyCode, event);
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		return mEvent.onTouchEvent(event);
	}
	
	/**
	 * Only raises flags; the teardown itself happens in update via freeApp.
	 */
	public void exitApp()
	{
		AlarmReceiver.mAppRunning = false;
		bQuit = true;
	}

	public void shellExec(String url)
	{
		try
		{
			// Any URL with a handling activity opens; when none exists, the exception is only
			// logged.
			Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mMainActivity.startActivity(i);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	public void setUpdateSpeed(int time)
	{
		if ( mGLView != null )
		{
			mGLView.setUpdateSpeed(time);
		}
	}
	
	public void setOrientation( int mode )
	{
		// Mode 1 is portrait and 2 is landscape. Example: the current request is
		// SCREEN_ORIENTATION_LANDSCAPE and mode is 2, so nothing happens; with mode 1, the handler
		// later switches to sensor portrait.
		if (((1 == mode )&&
				((ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation() )||
				(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT== mMainActivity.getRequestedOrientation())||
				(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT== mMainActivity.getRequestedOrientation())||
				(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT== mMainActivity.getRequestedOrientation()))) ||
				((2 == mode )&&
				((mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )||
				( ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE== mMainActivity.getRequestedOrientation())||
				(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE== mMainActivity.getRequestedOrientation())||
				(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE== mMainActivity.getRequestedOrientation() ))))
		{
			return;
		}
		mOrientationHandler.sendEmptyMessage(mode);
		// onOrientationChanged runs right away, before mOrientationHandler has applied the new
		// orientation.
		mGLView.onOrientationChanged();
	}
	
	public Object loadFile(String url,int cobj,int priority,int async,int flag,int version )
	{
		return mFileLoader.loadFile(url,cobj,priority,async,flag,version);
	}
	
	/**
	 * The parameter order differs from loadFile (flag comes before async here); both are forwarded
	 * unchanged, so native callers must match each order.
	 */
	public Object loadFileWithPost(String url, int cobj, int priority, int flag, int async, int version,byte[] postdata)
	{
		return mFileLoader.loadFileWithPost(url, cobj, priority, flag, async, version,postdata);
	}
	
	public void cancelFile(Object object)
	{
		mFileLoader.cancel(object);
	}
	
	public void setHttpBatch(String mask,String base)
	{
		mFileLoader.setHttpBatch(mask,base);
	}
	
	public void setAppCache(String appcache)
	{
		mFileLoader.setAppCache(appcache);
	}
	
	public void closeAppCache()
	{
		mFileLoader.closeAppCache();
	}
	
	public void clearAppCache(String url)
	{
		mFileLoader.clearAppCache(url);
	}
	
	public void clearSystemCache(String url)
	{
		mFileLoader.clearSystemCache(url);
	}
	
	public byte[] loadCodeSeg(String url)
	{
		return mFileLoader.loadCodeSeg(url);
	}
	
	public void saveCodeSeg(String url, byte[] code)
	{
		mFileLoader.saveCodeSeg(url,code);
	}
	
	public void clearCodeSegCache()
	{
		mFileLoader.clearCodeSegCache();
	}
	
	/**
	 * The flag argument is ignored; the result is null whenever JNIStream.open fails.
	 */
	public Object openFileStream(String url,int flag)
	{
		JNIStream stream = new JNIStream();
		if ( stream.open(this,url) == false )
		{
			stream = null;
		}
		return stream;
	}
	
	public Object getGraphUtils()
	{
		return mGraphUtils;
	}
	
	public Object getFaceBook()
	{
		return mFaceBook;
	}
	
	public void startAudioDevice()
	{
		mAudio.startDevice();
	}
	
	public void stopAudioDevice()
	{
		mAudio.stopDevice();
	}
	
	public void resetAudioDevice(int samplerate, int sampleprebuffer, int isstereo)
	{
		mAudio.reset(samplerate,sampleprebuffer,isstereo);
	}
	
	public int  playMusic(String url,int loopcount)
	{
		return mMusicPlayer.play(url,loopcount);
	}
	
	public void pauseMusic()
	{
		mMusicPlayer.pause();
	}
	
	public void resumeMusic()
	{
		mMusicPlayer.resume();
	}
	
	public void stopMusic()
	{
		mMusicPlayer.stop();
	}
	
	public void setMusicVolume(int volume)
	{
		mMusicPlayer.setVolume(volume);
	}
	
	/**
	 * If urlToPath throws, the domain is still created, with a null file, and registered.
	 */
	public Object createDomain(String url)
	{
		File file = null;
		try
		{
			file = new File(mFileLoader.mCookieDir, TextKit.urlToPath(url) );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		JNIDomain domain = new JNIDomain(file);
		// mDomains keeps each domain referenced until releaseDomain removes it.
		mDomains.addElement(domain);
		return domain;
	}
	
	public void releaseDomain(Object object)
	{
		mDomains.removeElement(object);
	}
	
	public void deleteDomains()
	{
		// Deletes only the direct entries of the cookie directory; File.delete fails on non-empty
		// subdirectories, and domains already in mDomains are not touched.
		File[] rootpaths = mFileLoader.mCookieDir.listFiles();
		if (rootpaths != null)
		{
			for (File file : rootpaths)
			{
				file.delete();
			}
		}
	}
	
	public Object httpRequest(String url,int cobj,int priority,int async,int flag)
	{
		// The order changes here: priority and async are passed to request as async, priority.
		return mHttpHub.request(url,cobj,async,priority,flag);
	}
	
	public void setHttpProxy(String proxy)
	{
		mHttpHub.setProxy(proxy);
	}
	
	public void startAcc()
	{
		mEvent.startAcc();
	}
	
	public void stopAcc()
	{
		mEvent.stopAcc();
	}
	
	public float getBatteryLevel()
	{
		return mBatteryLevel;
	}
	
	public int getNetworkType()
	{
		WifiManager wm = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
		// Answers from whether Wi-Fi is switched on, not whether it is connected: 1 when off or
		// unavailable, 2 when on.
		if ( ( wm == null )||( wm.isWifiEnabled() == false ) )
		{
			return 1;
		}
		return 2;
	}
	
	public void initAd()
	{
		mAdSystem.initAd();
	}
	
	public void freeAd()
	{
		mAdSystem.freeAd();
	}
	
	public void showAd(int flag)
	{
		mAdSystem.showAd(flag);
	}
	
	public void hideAd()
	{
		mAdSystem.hideAd();
	}
	
	public void setAdType(int type)
	{
		mAdSystem.setAdType(type);
	}
	
	public void startLineInput(int type,String title,String oktext,String cancletext)
	{
		mDialog.startLineInput(type,title,oktext,cancletext);
	}
	
	public void stopLineInput()
	{
		mDialog.stopLineInput();
	}
	
	public void showAlertDialog(String text)
	{
		mDialog.alert(text);
	}
	
	public int  showPromptDialog(String text)
	{
		return mDialog.prompt(text);
	}

	public String  showGetTextDialog(String title,int type,int maxcnt,String oktext)
	{
		return mDialog.getText(title, type, maxcnt,oktext);
	}
	
	public String  showGetPasswordDialog(String title,int maxcnt)
	{
		return mDialog.getPassword(title,maxcnt);
	}
	
	public int sendSMS(String targetnumber,String content)
	{
		// Every failure is swallowed, and 0 is returned whether or not the message was sent.
		try
		{
	        SmsManager smsManager = SmsManager.getDefault();
	        smsManager.sendTextMessage(targetnumber, null, content, null, null);
		}
		catch (Exception e) {}
        return 0;
	}
	
	public void takePhoto()
	{
		mDialog.takePhoto();
	}
	
	public void openFile()
	{
		mDialog.openFile();
	}
	
	public int login(String title,String text1,String text2,Object[] arr)
	{
		return mDialog.login(title, text1, text2, arr);
	}
	
	public void openWebDialog(String url)
	{
		mDialog.openWebDialog(url);
	}
	
	public Object createDataChannel(int cobj)
	{
		// cobj is passed to the new channel; the channel is not tracked here, so the caller owns
		// it.
		return new JNIDataChannel(cobj);
	}
	
	public void KZStartPurchase(int interval,int reqcount)
	{
		mKZPurchase.startPurchase(interval, reqcount);
	}
	
	public void KZPayPurchase(
			String client_id,
			String platform,
			String package_name,
			String uid,
			String pid, 
			String price,
			String title,
			String returnurl,
			String description,
			String userdata,String paymode)
	{
		mKZPurchase.payPurchase(client_id,platform,package_name,uid, pid, price,title, returnurl, description, userdata,paymode);
	}
	
	public void KZFinishPurchase(String orderid)
	{
		mKZPurchase.finishPurchase(orderid);
	}
	
	public void KZStopPurchase()
	{
		mKZPurchase.stopPurchase();
	}
	
	public byte[] decryptFile(byte[] source,byte[] key,byte[] iv)
	{
		byte[] raw = null;
		try
		{
			// DES in CBC mode with PKCS5 padding; the key needs at least 8 bytes and the IV
			// exactly 8. Any failure, such as a short key or bad padding, returns null instead of
			// throwing.
			DESKeySpec dks = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	        SecretKey securekey = keyFactory.generateSecret(dks);
	        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	        IvParameterSpec params = new IvParameterSpec(iv);
	        cipher.init(Cipher.DECRYPT_MODE, securekey, params);
	        raw = cipher.doFinal(source);
		}
		catch (Exception e){}
		return raw;
	}
	
	public void scheduleLocalByDate(int year,int month,int day,int hour,int minute,int second,String todokey,String text,String imageid,String text2)
	{
		mLocalPushNotification.scheduleLocal(year,month,day,hour,minute,second,todokey,text,imageid,text2);
	}
	
	public void scheduleLocalByInterval(int secondinterval,String todokey,String text,String imageid,String text2)
	{
		mLocalPushNotification.scheduleLocal(secondinterval,todokey,text,imageid,text2);
	}
	
	public void cancelLocal(String todokey)
	{
		mLocalPushNotification.cancelLocal(todokey);
	}
	
	public void cancelAllLocal()
	{
		mLocalPushNotification.cancelAllLocal();
	}
	
	public void playMovie(String fname,int x,int y,int width,int height,int enablesound)
	{
		// enablesound arrives as the handler's loop argument, so a positive value turns on looping
		// in onPrepared.
		mMoviePlayerHandler.play(fname, x, y, width, height, enablesound);
	}
	
	public void stopMovie()
	{
		mMoviePlayerHandler.stop();
	}
	
	/**
	 * Shows a full-screen splash while files are extracted: asset bg.png is tried first, then
	 * res/logo/bg.png. The view is added after mGameFrame, so it covers the game until message 4
	 * removes it.
	 */
	private void setupBackGround()
	{
		Drawable backgroundimage = null;
		AssetManager asm = mMainActivity.getAssets();
		InputStream is = null;
		try
		{
			is = asm.open("bg.png");
			backgroundimage = Drawable.createFromStream(is,null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			backgroundimage = null;
		}
		finally
		{
			if ( is != null )
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// The second path is tried only when the first one failed to open or decode.
		if ( backgroundimage == null )
		{
			try
			{
				is = asm.open("res/logo/bg.png");
 			    backgroundimage = Drawable.createFromStream(is,null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				backgroundimage = null;
			}
			finally
			{
				if ( is != null )
				{
					try
					{
						is.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		if ( backgroundimage != null )
		{
			mBackGround = new ImageView(mMainActivity);
			mBackGround.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			mBackGround.setImageDrawable(backgroundimage);
			mBackGround.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mMainLayout.addView(mBackGround);
		}
	}
	
	private void enableDimWakeLock()
	{
		// The old lock is released first, so repeated focus gains never hold more than one lock.
		disableDimWakeLock();
		try
		{
			mPowerManager = (PowerManager)mMainActivity.getSystemService(Context.POWER_SERVICE);
			mWakeLock     = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,mMainActivity.getPackageName());
			mWakeLock.acquire();
		}
		catch(Exception e) {}
	}
	
	private void disableDimWakeLock()
	{
		if ( mWakeLock != null )
		{
			try
			{
				mWakeLock.release();
				mWakeLock = null;
			}
			catch(Exception e) {}
		}
	}
	
	private void readConfig(String fname)
	{
		try
		{
			// Read from the classpath, not from assets; a missing resource leaves everything
			// unchanged.
			InputStream in = JNIApp.class.getResourceAsStream(fname);
			if ( in != null )
			{
				XMLElement xml  = XMLElement.parseStream(in,"UTF-8");
				in.close();
				XMLElement node = xml.findNode("properties");
				if ( node != null )
				{
					Enumeration<String> em = node.enumerateAttributeNames();
					while ( em.hasMoreElements() )
					{
						String key   = em.nextElement();
						String value = node.getStringAttribute(key);
						nativeAddProperty(key, value);
						// An exact, case-sensitive match on the key.
						if ( key.compareTo("dktpath") == 0 )
						{
							mFileLoader.mDKTPath = value;
						}
					}
				}
				node = xml.findNode("httpbatches");
				if ( node != null )
				{
					Enumeration<XMLElement> em = node.enumerateChildren();
					while ( em.hasMoreElements() )
					{
						XMLElement bnode = em.nextElement();
						String     mask  = bnode.getStringAttribute("mask");
						String     url   = bnode.getStringAttribute("url");
						// Each child of httpbatches is registered with its mask and url
						// attributes, the same call setHttpBatch makes.
						mFileLoader.setHttpBatch(mask, url);
					}
				}
				node = xml.findNode("hosts");
				if ( node != null )
				{
					Enumeration<XMLElement> em = node.enumerateChildren();
					while ( em.hasMoreElements() )
					{
						XMLElement bnode = em.nextElement();
						String     url   = bnode.getStringAttribute("url");
						String     ip    = bnode.getStringAttribute("ip");
						// Maps a host url to a fixed ip in mHttpHub's table; a later entry for the
						// same url replaces an earlier one.
						mHttpHub.htHostTable.put(url, ip);
					}
				}
				// the version marker file exists once the cache was extracted for this version
	            File vf = new File(mFileLoader.mCacheDir, String.format("v%d.dat",mVersionCode));
				if ( vf.exists() == false )
				{
					node = xml.findNode("cookies");
					if ( node != null )
					{
						Enumeration<XMLElement> em = node.enumerateChildren();
						while ( em.hasMoreElements() )
						{
							XMLElement bnode = em.nextElement();
							// Each child's element name is the domain url, and each of its
							// attributes becomes one cookie.
							JNIDomain  domain = (JNIDomain)createDomain(bnode.getName());
							Enumeration<String> emp = bnode.enumerateAttributeNames();
							while ( emp.hasMoreElements() )
							{
								String key   = emp.nextElement();
								String value = bnode.getStringAttribute(key);
								domain.setCookie(key, value, 0, false);
							}
						}
					}
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	private void extractCacheFile()
	{
        // The completion message is sent after doExtractCacheFile returns, whether extraction
        // succeeded, failed or was skipped because the marker existed.
        new Thread(new Runnable()
        {
			@Override
			public void run()
			{
				doExtractCacheFile();
				extractfiledone.sendEmptyMessage(0);
			}
        }).start();
	}
	
	/**
	 * Sources are tried in order: cache.zip inside the expansion obb on external storage, then
	 * /com/cache.zip on the classpath, then the raw resource named cache. The zip is read twice,
	 * because a ZipInputStream cannot be rewound, so the source is opened again for the second
	 * pass.
	 */
	private void doExtractCacheFile()
	{
		boolean extractfailed = false;
		File vf = new File(mFileLoader.mCacheDir, String.format("v%d.dat",mVersionCode));
		if ( vf.exists() == false )
		{
			try
			{
				mFileLoader.clearCodeSegCache();
				mFileLoader.clearTemp();
				ZipResourceFile apkExpansionFile = null;
				int n = 0;
				// Message 0 shows the splash and a progress dialog with no maximum (-1).
				extractfile.sendEmptyMessage(0);
				InputStream is = null;
				if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
	            {
					File root = Environment.getExternalStorageDirectory();
					File expPath = new File(root.toString() + "/Android/obb/" + mMainActivity.getPackageName());
					if(expPath.exists())
					{
						// Example: version 12 and package com.example.game give
						// <external>/Android/obb/com.example.game/main.12.com.example.game.obb.
						String strMainPath = String.format("%s/main.%d.%s.obb", expPath.getAbsolutePath(), mVersionCode, mMainActivity.getPackageName());
						File main = new File(strMainPath);
						if ( main.isFile() )
						{
							apkExpansionFile = new ZipResourceFile(main.getAbsolutePath());
							is = apkExpansionFile.getInputStream("cache.zip");
						}
					}
	           }
				if ( is == null )
				{
					is = JNIApp.class.getResourceAsStream("/com/cache.zip");
				}
				if ( is == null )
				{
					try
					{
						int rawid = mMainActivity.getResources().getIdentifier("cache", "raw", mMainActivity.getPackageName());
						if ( rawid != 0 )
						{
							is = mMainActivity.getResources().openRawResource(rawid);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						is = null;
					}
				}
				// first pass only counts the files for the progress dialog
				if ( is != null )
				{
					ZipInputStream zis = new ZipInputStream(is);
					ZipEntry  ze = null;
					while ( ( ze = zis.getNextEntry() )!=null )
					{
						if ( ze.isDirectory() == false )
						{
							n++;
						}
					}
					zis.close();
					is.close();
				}
				// The indeterminate dialog is dismissed, then reopened with n as its maximum; for
				// 250 files the bar runs from 0 to 250.
				extractfile.sendEmptyMessage(3);
	    		Message msg = new Message();
	    		msg.what = 1;
	    		msg.arg1 = n;
	    		extractfile.sendMessage(msg);
	    		is = null;
	    		// Only when the expansion file was used are its cache.zip reopened and the cookies
	    		// in its config.xml applied.
	    		if ( apkExpansionFile != null )
	    		{
	    			is = apkExpansionFile.getInputStream("cache.zip");
	    			InputStream xmlstream = null;
	    			try
	    			{
	    				xmlstream = apkExpansionFile.getInputStream("config.xml");
	    				if (xmlstream != null)
	    				{
	    					XMLElement xml = XMLElement.parseStream(xmlstream, "UTF-8");
	    					XMLElement node = xml.findNode("cookies");
	    					if (node != null)
	    					{
	    						Enumeration<XMLElement> em = node.enumerateChildren();
	    						while (em.hasMoreElements())
	    						{
	    							XMLElement bnode = em.nextElement();
	    							JNIDomain domain = (JNIDomain) createDomain(bnode.getName());
	    							Enumeration<String> emp = bnode.enumerateAttributeNames();
	    							while (emp.hasMoreElements())
	    							{
	    								String key = emp.nextElement();
	    								String value = bnode.getStringAttribute(key);
	    								domain.setCookie(key, value, 0, false);
	    							}
	    						}
	    					}
	    				}
	    			}
	    			catch (Exception e)
	    			{
	    				e.printStackTrace();
	    			}
	    			finally
	    			{
	    				if (xmlstream != null)
	    				{
	    					try
	    					{
	    						xmlstream.close();
	    					}
	    					catch (Exception e)
	    					{
	    						e.printStackTrace();
	    					}
	    				}
	    			}
	    		}
	    		if ( is == null )
				{
					is = JNIApp.class.getResourceAsStream("/com/cache.zip");
				}
				if ( is == null )
				{
					try
					{
						int rawid = mMainActivity.getResources().getIdentifier("cache", "raw", mMainActivity.getPackageName());
						if ( rawid != 0 )
						{
							is = mMainActivity.getResources().openRawResource(rawid);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						is = null;
					}
				}
				// Reset so the second pass reports 1, 2, … up to the count from the first pass.
				n = 0;
				if ( is != null )
				{
					byte[] readContent = new byte[1024];
					ZipInputStream zis = new ZipInputStream(is);
					ZipEntry  ze = null;
					while ( ( ze = zis.getNextEntry() )!=null )
					{
						String entryName = ze.getName();
						File cacheFile = new File(mFileLoader.mCacheDir, entryName);
						// Entries whose canonical path falls outside the cache directory, for
						// example "../x.dat", are skipped without being written or counted.
						if ( isInsideDir(mFileLoader.mCacheDir, cacheFile) == false )
						{
							continue;
						}
						// A file entry whose parent directory was not created by an earlier entry
						// makes FileOutputStream throw, which fails the whole extraction.
						if ( ze.isDirectory() )
						{
							if ( cacheFile.exists() == false )
							{
								cacheFile.mkdirs();
							}
						}
						else
						{
							// An existing file is deleted and rewritten, so extracted content
							// replaces older copies of the same name.
							if ( cacheFile.exists() )
							{
								cacheFile.delete();
							}
							FileOutputStream fos = new FileOutputStream(cacheFile);
							// zis.read returns -1 at the end of the current entry, not of the
							// whole zip, which ends the copy for this file.
							int readCount = zis.read(readContent,0,1024);
							while(readCount > -1)
							{
								fos.write(readContent,0,readCount);
								readCount = zis.read(readContent,0,1024);
							}
							fos.close();
							Message msg1 = new Message();
							msg1.what = 2;
							n++;
							msg1.arg1 = n;
							extractfile.sendMessage(msg1);
						}
					}
					zis.close();
					is.close();
				}
	            // The marker is created only after all entries are written, so an interrupted or
	            // failed run extracts again on the next start.
	            vf.createNewFile();
			}
			catch (Exception e)
			{
				// Any exception, such as a full disk or an unreadable zip, sets the flag, and the
				// marker is not created.
				extractfailed = true;
			}
			// The dialog is dismissed and the splash removed on failure too.
			extractfile.sendEmptyMessage(3);
			extractfile.sendEmptyMessage(4);
			
		}
		if ( extractfailed )
		{
			String text = mProperties.get("ExtractError");
			if ( text != null )
			{
				mDialog.alert(text);
			}
			else
			{
				mDialog.alert("Extracting failed, please release some storage space and try again.");
			}
			// After this, the worker still sends extractfiledone; onExtractCacheFileDone sets
			// bInited, and the next update sees bQuit and calls freeApp.
			exitApp();
		}
	}
	
	/**
	 * Example: cache dir /d/cache gives base "/d/cache/"; an entry resolving to /d/cache/a/b.png
	 * passes, and /d/cache2/x fails. The added separator stops a sibling directory sharing the
	 * prefix from matching.
	 */
	private boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		if ( base.endsWith(File.separator) == false )
		{
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Runs the UI steps for the worker thread: 0 shows the splash and an indeterminate dialog, 1
	 * reopens it with arg1 as maximum, 2 sets the progress to arg1, 3 dismisses it, and 4 removes
	 * the splash.
	 */
	private Handler extractfile			    = new Handler()
	{
        @Override 
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 0:
            	setupBackGround();
				String text = mProperties.get("Preparing");
				if ( text != null )
				{
					mDialog.showProgressDialog(text, -1);
				}
				else
				{
					mDialog.showProgressDialog("Preparing files...", -1);
				}
            	break;
            case 1:
            	text = mProperties.get("Extracting");
				if ( text != null )
				{
					mDialog.showProgressDialog(text, msg.arg1);
				}
				else
				{
					mDialog.showProgressDialog("Extracting files...", msg.arg1);
				}
            	break;
            case 2:
            	mDialog.setProgressValue(msg.arg1);
            	break;
            case 3:
            	mDialog.dimissProgressDialog();
            	break;
            case 4:
            	if ( mBackGround != null )
            	{
            		mMainLayout.removeView(mBackGround);
            		mBackGround = null;
            	}
            	break;
            }
        }
	};
	
	/**
	 * Applies the change on the handler's thread; mode 1 chooses sensor portrait and 2 sensor
	 * landscape, so the device may still flip within that family.
	 */
	private Handler mOrientationHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch( msg.what )
			{
			case 1:
				mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			case 2:
				mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			}
		}
	};
	
	/**
	 * play and stop only store the request and post a message, so the view work runs on this
	 * handler's thread. A second play before the first message is handled overwrites the stored
	 * fields, and both messages then use the newer values.
	 */
	class MoviePlayerHandler extends Handler implements OnCompletionListener,OnClickListener,OnPreparedListener
	{
		
		private String  mURL       = "";
		private int     mX         = 0;
		private int     mY         = 0;
		private int     mW         = 0;
		private int     mH         = 0;
		private int     mLoop      = 0;
		private FrameLayout mMovieView = null;
		private VideoView   mVideoView = null;
		
		public void play(String url, int x,int y,int w,int h,int loop)
		{
			mURL = url;
			mX   = x;
			mY   = y;
			mW   = w;
			mH   = h;
			mLoop= loop;
			this.sendEmptyMessage(1);
		}

		public void stop()
		{
			this.sendEmptyMessage(2);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch( msg.what )
			{
			case 1:
				{
					String url = mURL;
					try
					{
						if ( url.startsWith("dkt://") )
						{
							if ( mFileLoader.mDKTPath != null )
							{
								url = mFileLoader.mDKTPath + url.substring(6);
							}
							else
							{
								url = "res://" + url.substring(6);
							}
						}
						// The movie is played from a copy in the temp directory; a readable copy
						// from an earlier play is reused without copying again.
						File file = new File(mFileLoader.mTempDir, TextKit.getURLCacheName(url,mFileLoader.mAppCache));
						if ( ( file.exists() == false )||(file.canRead() == false ) )
						{
							file.delete();
							InputStream is = null;
							if ( url.startsWith("res://") )
							{
								String fname = url.substring(6);
								int pos = fname.indexOf("?");
								if ( pos >= 0 )
								{
									fname = fname.substring(0,pos);
								}
								pos = fname.indexOf(";");
								if ( pos >= 0 )
								{
									fname = fname.substring(0,pos);
								}
								pos = fname.indexOf("#");
								if ( pos >= 0 )
								{
									fname = fname.substring(0,pos);
								}
								is = mAssetManager.open("res/" + fname);
							}
							else
							{
								String filename = TextKit.getURLCacheName(url,mFileLoader.mAppCache);
								// Cache files live in numbered slot folders: slot 7 gives
								// "07/<cache name>".
								filename = String.format("%02d/%s", TextKit.getCacheSlotNum(url),filename);
								File cachefile  = new File(mFileLoader.mCacheDir, filename );
								if (cachefile.canRead())
								{
									// skip the cache entry header
									DataInputStream dis = new DataInputStream(new FileInputStream(cachefile));
									// The header is read as two UTF strings, two longs and an int;
									// a cache file with any other layout would shift the copied
									// body.
									dis.readUTF();
									dis.readUTF();
									dis.readLong();
									dis.readLong();
									dis.readInt();
									is = dis;
								}
							}
							// When no source is found, no copy is made, the file check below
							// fails, and nothing plays.
							if ( is != null )
							{
								FileOutputStream os = new FileOutputStream(new File(mFileLoader.mTempDir,TextKit.getURLCacheName(url,mFileLoader.mAppCache)));
								byte[] buffer = new byte[1024];
								while(true)
								{
									int len = is.read(buffer);
									if (len > -1)
									{
										os.write(buffer,0,len);
									}
									else
									{
										break;
									}
								}
								is.close();
								os.close();
							}
						}
						if ( file.exists() && file.canRead() )
						{
							// A movie already on screen is removed first, so there is at most one
							// movie frame.
							if ( mMovieView != null )
							{
								mGameFrame.removeView(mMovieView);
							}
							mMovieView = new FrameLayout(mMainActivity);
							// x and y become margins inside mGameFrame, and w and h the frame
							// size, in the same pixel units native code uses.
							FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(mW,mH);
							layoutparams.leftMargin   = mX;
							layoutparams.topMargin    = mY;
							mMovieView.setLayoutParams(layoutparams);
							mMovieView.setClickable(true);
							mMovieView.setOnClickListener(this);
							mVideoView = new VideoView(mMainActivity);
							mMovieView.addView(mVideoView);
							mGameFrame.addView(mMovieView);
							mGameFrame.bringChildToFront(mMovieView);
							mMovieView.requestFocus();
							mVideoView.setMinimumWidth(mW);
							mVideoView.setMinimumHeight(mH);
							mVideoView.setVideoPath(file.getAbsolutePath());
							mVideoView.start();
							// Placing the video surface on top keeps it visible above the GL
							// surface, which is also a SurfaceView.
							mVideoView.setZOrderOnTop(true);
							mVideoView.setOnPreparedListener(this);
							mVideoView.setOnCompletionListener(this);
						}
					}
					catch (Exception e) {e.printStackTrace();}
				}
				break;
			case 2:
				if ( mVideoView != null )
				{
					mVideoView.stopPlayback();
					mVideoView = null;
				}
				if ( mMovieView != null )
				{
					mGameFrame.removeView(mMovieView);
					mMovieView = null;
				}
				break;
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if ( mVideoView != null )
			{
				mVideoView.stopPlayback();
				mVideoView = null;
			}
			mGameFrame.removeView(mMovieView);
			mMovieView = null;
			mGLView.queueEvent(new Runnable()
			{
				public void run()
				{
					nativeOnMoviePlayDone();
				}
			});
		}

		@Override
		public void onClick(View v)
		{
			mGLView.queueEvent(new Runnable()
			{
				public void run()
				{
					nativeOnMovieTouched();
				}
			});
		}

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			if ( mLoop > 0 )
			{
				mp.setLooping(true);
			}
		}
	}
	
	private MoviePlayerHandler mMoviePlayerHandler = new MoviePlayerHandler();

	private Handler mExitHandler = new Handler()
	{
		// Ends the activity and then kills its own process, so nothing after this runs.
		public void handleMessage(Message msg)
		{
			mMainActivity.finish();
			Process.killProcess(Process.myPid());
			System.exit(0);
		}
	};
	
	private Vector<JNIDomain> mDomains = new Vector<JNIDomain>();
	
	private Handler extractfiledone = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mGLView.queueEvent(new Runnable()
			{
				public void run()
				{
					onExtractCacheFileDone();
				}
			}); 
		}
	};
	
	/**
	 * Bound to the native engine through JNI; calling one before its library is loaded throws
	 * UnsatisfiedLinkError. nativePenEvent's last parameter receives the pressure value from
	 * onPenEvent.
	 */
	private native void nativeInit(int w,int h,int orientation);
	private native void nativeFree();
	private native void nativeUpdate();
	private native void nativeDraw();
	private native void nativeKeyEvent( int what, int code );
	private native void nativePenEvent( int hand, int cmd, int x, int y, int what );
	private native void nativeAccEvent( double x, double y, double z );
	private native void nativeAddProperty(String key,String value);
	public  native void nativeOnMoviePlayDone();
	public  native void nativeOnMovieTouched();
	public  native void nativeOnLineInput(int code, String text);
	public  native void nativeOnFileOpened(String path,int size);
	public  native void nativeOnPause();
	public  native void nativeOnResume();
}
