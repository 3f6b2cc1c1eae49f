/*
 * Starts the game as a fullscreen activity that shows a MainView. It exposes static access to its
 * resources, version name and build date. onCreate stores the instance and both strings before it
 * builds the view, so the static getters work from then on. The options menu opens settings or
 * quits the process.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.content.pm.ActivityInfo;

import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;


public class MainActivity extends Activity {
	
    private MainView view;
	
    protected static Activity INSTANCE;
    protected static String VERSION_NAME; 
    protected static String BUILD_DATE;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // run game fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // getMainResources reads this field, so it must be set before the view, or anything else
        // that calls that getter, is created.
        INSTANCE = this;
        storeVersionNameString();
        storeBuildDateString();
        view = new MainView(this);
        setContentView(view);
    }
     
    // build date is taken from the timestamp of classes.dex in the apk
    private void storeBuildDateString() {
    	try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					this.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			// The entry's timestamp stays readable after the archive is closed; a missing entry
			// leaves ze null, and the resulting exception falls into the catch, giving "unknown".
			ZipEntry ze = zf.getEntry("classes.dex");
			zf.close();
			long time = ze.getTime();
			Calendar myCal = Calendar.getInstance();
			myCal.setTimeInMillis(time);
			// Calendar months start at 0, hence the +1, giving a day/month year string.
			BUILD_DATE = "" + myCal.get(Calendar.DAY_OF_MONTH) + "/" 
					+ (myCal.get(Calendar.MONTH)+1) + " " +  myCal.get(Calendar.YEAR);
		} catch (Exception e) {
			BUILD_DATE = "unknown";
	    	return;
		}
	}


	private void storeVersionNameString() {
    	try {
			VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			VERSION_NAME = "naught";
		}
	}
	

	public static Resources getMainResources() {
		return  INSTANCE.getResources();
	}
    
	
	public static String getVersionName() {
		return VERSION_NAME;
	}

	public static String getBuildDate() {
		return BUILD_DATE;
	}
    
	@ Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}
	
	@ Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this,Prefs.class));
			break;
		case R.id.quit:
			System.exit(0);
			break;
		default:
			// Unhandled ids return false so the framework can process them.
			result = false;
		}
		return result;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any configuration change pins the activity back to portrait.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onConfigurationChanged(newConfig);
	}
}
