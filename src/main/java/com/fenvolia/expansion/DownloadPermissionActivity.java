/*
 * Keeps the user on a black screen until the storage permission lets the app read its expansion
 * file, then opens the activity class named in the launching intent. Each onResume calls
 * checkDone, which starts that class and finishes once shouldBeShown is false; otherwise it shows
 * a dialog that can't be cancelled. The dialog either requests the storage permissions or, once
 * onRequestPermissionsResult has set system_settings, opens the app's system settings page.
 * Returning from the permission prompt or from settings resumes the activity and repeats the
 * check.
 */
package com.fenvolia.expansion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;

import java.io.File;

public class DownloadPermissionActivity extends Activity {

	/**
	 * Intent extra key whose value must be the fully qualified name of the activity to open once
	 * the file is readable.
	 */
	public static String EXTRA_CLASS = "com.fenvolia.expansion.DownloadPermissionActivity.CLASS";
	private Class return_class_;

	@Override
	public void onCreate(Bundle savedInstanceState_) {
		super.onCreate(savedInstanceState_);

		Intent intent = getIntent();
		try {
			// A class that can't be loaded only prints a stack trace, leaving return_class_ null.
			return_class_ = Class.forName(intent.getStringExtra(EXTRA_CLASS));
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode_, String permissions[], int[] grantResults_) {
		super.onRequestPermissionsResult(requestCode_, permissions, grantResults_);
		// No rationale after a denial means the user chose "don't ask again": only the system settings can help
		system_settings = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Looks up a string resource by name in this app's package; if none exists, getString throws
	 * and the name itself is returned, so "expansion_permissions_ok" would appear as that raw key.
	 */
	protected String getString(String name_)
	{
		try {
			Resources resources = this.getResources();
			int stringId = resources.getIdentifier(name_, "string", getApplicationContext().getPackageName());
			return resources.getString(stringId);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return name_;
	}

	/**
	 * Set after each permission result and read on the next onResume to pick which dialog to show.
	 */
	boolean system_settings = false;

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the activity closes as soon as the file becomes readable.
		if(checkDone())
			return;
				
		showDialogue(system_settings);
	}

	public void showDialogue(boolean settings)
	{	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString("expansion_permissions_required"));
		alert.setCancelable(false);
		
		alert.setNegativeButton(getString("expansion_permissions_quit"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog_, int whichButton_) {
				finish();
			}
		});
		
		// False offers the in-app permission request; true points to system settings, because the
		// system no longer shows its prompt.
		if(settings == false) { 
			alert.setMessage(getString("expansion_permissions_message"));
			alert.setPositiveButton(getString("expansion_permissions_ok"),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog_, int whichButton_) {
					requestPermissions();
				}
			});
		} else { 
			alert.setMessage(getString("expansion_permissions_message_denied"));
			alert.setPositiveButton(getString("expansion_permissions_settings"),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog_, int whichButton_) {
					startInstalledAppDetailsActivity();
				}
			});
		}
		alert.show();
	}

	public void startInstalledAppDetailsActivity()
	{
		Uri packageURI = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
		safeStartActivity(this, intent);
	}

	protected boolean checkDone()
	{
		if(!shouldBeShown(this)) {
			safeStartActivity(this, new Intent(this,return_class_));
			finish();
			return true;
		}
		return false;
	}
	
	public void requestPermissions()
	{
		ActivityCompat.requestPermissions(this, new String [] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				}, 0);
	}
	
	// The expansion file is present but cannot be read without the storage permission
	public static boolean shouldBeShown(Activity activity_)
	{
		File expansion = DownloaderActivity.getExpansionFile(activity_);
		// A missing file gives false, so the dialog is skipped when nothing has been downloaded
		// yet.
		if(expansion.exists() && !expansion.canRead())
			return true;
		return false;
	}

	public static void safeStartActivity(DownloadPermissionActivity activity, Intent intent)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/fenvolia/expansion/DownloadPermissionActivity;->startActivity(Landroid/content/Intent;)V");
		if(intent == null)
			return;
		activity.startActivity(intent);
	}
}
