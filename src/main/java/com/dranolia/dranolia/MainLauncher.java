/*
 * Landscape splash screen shown for 3 seconds before opening MainMenu. onCreate loads saved
 * preferences into ApplicationState. It also stores the installed version code under
 * "last.launched.version" in this activity's private preferences. Requesting the splash texture
 * also sends an analytics screen view that starts a new session, using the tracker provided by the
 * application.
 */
package com.dranolia.dranolia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.opengl.texture.source.AssetTextureSource;
import org.anddev.andengine.opengl.texture.source.ITextureSource;
import org.anddev.andengine.ui.activity.BaseSplashActivity;

public class MainLauncher extends BaseSplashActivity {

	private ApplicationState mAppState;
	
	private Tracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppState = ApplicationState.getInstance();
		mAppState.loadPreferences(this);
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		prefs.getInt("last.launched.version", -1);
		int currentVersion = getCurrentVersion();
		// commit writes the preference synchronously before onCreate returns.
		prefs.edit().putInt("last.launched.version", currentVersion).commit();
	}
	
    private int getCurrentVersion() {
        // Stays -1 if the package lookup fails.
        int versionCode = -1;
        try {
            PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	Log.d("MMA", "Package name not found. "+e);
        }
        return versionCode;
    }
    
    @Override
    protected EngineOptions.ScreenOrientation getScreenOrientation() {
        return EngineOptions.ScreenOrientation.LANDSCAPE;
    }
    
	@Override
	protected ITextureSource onGetSplashTextureSource() {
		// This cast needs the running application class to be MyApplication.
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
	    mTracker.setScreenName("MainLauncher");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
	    return new AssetTextureSource(this, "gfx/backgrounds/splash.png");
	}

	@Override
	protected float getSplashDuration() {
		return 3;
	}

	@Override
	protected Class<? extends Activity> getFollowUpActivity() {
		return MainMenu.class;
	}

}
