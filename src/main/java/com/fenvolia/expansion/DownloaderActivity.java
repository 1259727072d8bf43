/*
 * Shows download progress for the app's expansion file through the Google Play downloader library,
 * then starts the activity named in the launch intent once no download remains. onCreate resolves
 * that return class from EXTRA_CLASS, binds views by resource name, and calls startDownload, which
 * asks the marshaller to start DownloaderService and creates a client stub only when a download is
 * required. onResume connects the stub and onStop disconnects it. When the service connects, it is
 * given the stub's messenger so that progress and state callbacks reach this activity. Static
 * helpers read assets/expansion.json to decide whether a download is needed and where the file
 * should be, and checkDone applies them on every state change.
 */
package com.fenvolia.expansion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class DownloaderActivity extends Activity implements IDownloaderClient {
	/**
	 * Intent extra key holding the fully qualified name of the activity to start when nothing is
	 * left to download; onCreate reads it and startDownload copies it into the notification
	 * intent.
	 */
	public static String EXTRA_CLASS = "com.fenvolia.expansion.DownloaderActivity.CLASS";

    /**
     * Left unset when Class.forName throws; startDownload and checkDone both read it.
     */
    private Class return_class_;
	
	private ProgressBar mPB;
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    private View mDashboard;
    private View mCellMessage;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;

    /**
     * Tracks whether the pause button currently shows the resume label; the click handler flips it
     * only after sending the matching request to the service.
     */
    private boolean mStatePaused = false;
    
    /**
     * Null until onServiceConnected, and the button handlers do nothing while it is null.
     */
    private IDownloaderService remoteService_;
    /**
     * Set only when startDownload finds that a download is required; otherwise it stays null and
     * onResume and onStop skip connecting it.
     */
    private IStub downloaderClientStub_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        try {
			return_class_ = Class.forName(intent.getStringExtra(EXTRA_CLASS));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        
        setupUI();
        startDownload();
    }
    
    protected View findView(String viewID) {
    	// Views are looked up by resource name at runtime instead of through generated id
    	// constants; getIdentifier returns 0 when no id of that name exists in the app package.
    	int id = getResources().getIdentifier(viewID, "id", getApplicationContext().getPackageName());
    	return findViewById(id);
    }
    
    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        // A paused download shows the resume label, and a running one shows the pause label.
        int stringResourceID = paused ? getStringId("text_button_resume") :
            getStringId("text_button_pause");
        mPauseButton.setText(stringResourceID);
    }

    protected void setupUI() {
    	/* Inflate downloader layout from code */
    	int layoutid = getResources().getIdentifier("downloader", "layout", getApplicationContext().getPackageName());
        setContentView(getLayoutInflater().inflate(layoutid, null));

        mPB = (ProgressBar)findView("progressBar");
        mStatusText = (TextView)findView("statusText");
        mProgressFraction = (TextView)findView("progressAsFraction");
        mProgressPercent = (TextView)findView("progressAsPercentage");
        mAverageSpeed = (TextView)findView("progressAverageSpeed");
        mTimeRemaining = (TextView)findView("progressTimeRemaining");
        mDashboard = findView("downloaderDashboard");
        mCellMessage = findView("approveCellular");
        mPauseButton = (Button)findView("pauseButton");
        mWiFiSettingsButton = (Button)findView("wifiSettingsButton");

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the service connects are ignored, so the label can never disagree
                // with a request that was never sent.
                if (remoteService_ != null) {
                    if (mStatePaused) {
                    	remoteService_.requestContinueDownload();
                    } else {
                    	remoteService_.requestPauseDownload();
                    }
                    setButtonPausedState(!mStatePaused);
                }
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                safeStartActivity(DownloaderActivity.this, new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findView("resumeOverCellular");
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (remoteService_ != null) {
                	// Allows cellular transfer and continues, then hides the prompt at once
                	// instead of waiting for the next state callback.
                	remoteService_.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                	remoteService_.requestContinueDownload();
                    mCellMessage.setVisibility(View.GONE);
                }
            }
        });
    }
    
    protected int getStringId(String name) {
    	return getResources().getIdentifier(name, "string", getApplicationContext().getPackageName());
    }
    
    protected String getRString(String name) {
    	int id = getStringId(name);
    	// An id of 0 means no string resource has this name, so the name itself is returned as the
    	// text.
    	if(id != 0) {
    		return getResources().getString(id);
    	}
    	return name;
    }
    
    public static JSONObject getExpansionJSON(Activity activity) {
    	try {
    		// The file is read as "assets/expansion.json" relative to the asset root, into a
    		// buffer sized by available(). Any exception, including a missing file or bad JSON,
    		// yields null, and callers treat null as no information.
    		InputStream is = activity.getAssets().open("assets/" + "expansion.json");
    		byte[] buffer = new byte[is.available()];
    		is.read(buffer);
			is.close();
			String json = new String(buffer, "UTF-8");
    		return new JSONObject(json);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    public static int loadVersionFromAssets(Activity activity) {
    	try {	
	    	JSONObject expansionJson = getExpansionJSON(activity);
	    	if(expansionJson != null) {
		    	// Returns 0 when the file is unreadable or has no "version" key; this number
		    	// selects the expansion file name in getExpansionFile.
		    	return expansionJson.getInt("version");
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return 0;
    }
    
    public static boolean checkNeedsDownload(Activity activity) {
    	try {	
    		JSONObject expansionJson = getExpansionJSON(activity);
	    	if(expansionJson != null) {
		    	// A missing or malformed expansion.json gives false, which means no download.
		    	return expansionJson.getBoolean("download");
	    	}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
    public static File getExpansionFile(Activity activity) {
    	// The true argument asks Helpers for the main expansion file name rather than the patch
    	// file name, built from the version read from assets.
    	String fileName = Helpers.getExpansionAPKFileName(activity, true, loadVersionFromAssets(activity));
    	String filePath = Helpers.generateSaveFileName(activity, fileName);
    	return new File(filePath);
    }
    
    public static boolean shouldDownload(Activity activity) {
    	// True only when the JSON asks for a download and the expected file is absent; for
    	// example, "download": true with the file already on disk gives false.
    	if(!checkNeedsDownload(activity)) {
    		return false;
    	}
    	return !getExpansionFile(activity).exists();
    }

    public void startDownload() {
        try {
            // Build an Intent to start this activity from the Notification
            Intent launchIntent = getIntent();

            // The notification reopens this activity with the same return class, action and
            // categories. FLAG_UPDATE_CURRENT makes a repeat call with request code 0 replace the
            // extras of the existing PendingIntent.
            Intent notifierIntent = new Intent(this, getClass());
            notifierIntent.putExtra(EXTRA_CLASS, return_class_.getName());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifierIntent.setAction(launchIntent.getAction());

            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    notifierIntent.addCategory(category);
                }
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Start the download service (if required)
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                    pendingIntent, DownloaderService.class);

            // If download has started, initialize this activity to show
            // download progress
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            	// Without this stub no progress or state callbacks arrive, because onResume has
            	// nothing to connect.
            	downloaderClientStub_ = DownloaderClientMarshaller.CreateStub(this, DownloaderService.class);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    //
    // IDownloaderClient callback methods
    //
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mAverageSpeed.setText(getString(getStringId("kilobytes_per_second"),
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(getStringId("time_remaining"),
        		Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Shifting both byte counts right by 8 keeps them within int range while keeping the
        // ratio; for example, a total of 3,000,000,000 bytes becomes 11,718,750.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // The multiplication is done in long before dividing; for example, 50,000,000 of
        // 200,000,000 gives 5,000,000,000 / 200,000,000 = 25%.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    @Override
    public void onDownloadStateChanged(int newState) {
    	// Defaults for states the switch does not list: dashboard shown, cellular prompt hidden,
    	// paused label shown, bar indeterminate.
    	boolean dashboard = true;
    	boolean cellMessage = false;
    	boolean paused = true;
    	boolean indeterminate = true;
        
    	mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));

    	// Check for done...
    	checkDone();
    	
        switch (newState) {
        case IDownloaderClient.STATE_IDLE:
        case IDownloaderClient.STATE_FETCHING_URL:
        case IDownloaderClient.STATE_CONNECTING:
            paused = false;
            indeterminate = true;
            break;

        case IDownloaderClient.STATE_DOWNLOADING:
            paused = false;
            indeterminate = false;
            break;

        case IDownloaderClient.STATE_PAUSED_ROAMING:
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            paused = true;
            indeterminate = false;
            break;

        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED:
            paused = true;
            dashboard = false;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            dashboard = false;
            cellMessage = true;
            paused = true;
            indeterminate = false;
            break;
            
        case IDownloaderClient.STATE_COMPLETED:
        	// Returns before any view update, so the views keep their previous state; the handoff
        	// on completion is left to checkDone above.
        	return;

        default:
        	break;
        }

        int newDashboardVisibility = dashboard ? View.VISIBLE : View.GONE;
        // Visibility is set only when it changes.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = cellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }


    @Override
    public void onServiceConnected(Messenger m) {
    	// Wraps the service messenger in a proxy, then registers the stub's messenger so the
    	// service knows where to send progress and state.
    	remoteService_ = DownloaderServiceMarshaller.CreateProxy(m);
    	remoteService_.onClientUpdated(downloaderClientStub_.getMessenger());
    }
    
    protected boolean checkDone() {
    	if(!shouldDownload(this)) {
    		// Launch previous class...
    		safeStartActivity(this, new Intent(this, return_class_));
            finish();
            return true;
    	}
    	return false;
    }

    @Override
    protected void onResume() {
        if (null != downloaderClientStub_) {
        	// Connecting here and disconnecting in onStop pairs the two across every visible
        	// period of the activity.
        	downloaderClientStub_.connect(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (null != downloaderClientStub_) {
        	downloaderClientStub_.disconnect(this);
        }
        super.onStop();
    }

    // Logs the call and starts the activity, skipping a null intent
    public static void safeStartActivity(DownloaderActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/fenvolia/expansion/DownloaderActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
