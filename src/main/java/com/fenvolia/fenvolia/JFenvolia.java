/*
 * Connects a native library, loaded here as "zgijni", to the Android platform through one object
 * that wraps the hosting Activity. It offers device info, files, preferences, UDP and TCP sockets,
 * HTTP, dialogs, URL opening and display queries as plain methods. Results that arrive later on
 * other threads, such as HTTP completions, alert closes and text input, are wrapped as Runnables
 * in a static queue. The caller drains that queue with runNativeTasks, so native callbacks like
 * httpResult and alertResult run on the draining thread. Sockets and channels are handed out as
 * integer ids that key private maps, and UI work is posted to the activity's UI thread.
 */
package com.fenvolia.fenvolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qualetra.zgs.ZGILib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvolia.font.JGlyphGenerator;
import com.fenvolia.http.AsyncHttpPost;
import com.fenvolia.http.AsyncHttpPostResponseHandler;
import com.fenvolia.video.FenvoliaVideoPlayer;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class JFenvolia {
	/**
	 * Every system service, preference group, window and dialog call goes through this activity,
	 * so the constructor argument must be non-null.
	 */
	private android.app.Activity activity_;
	/**
	 * Set true once showAlert has shown a dialog. It is cleared when the alert result task runs or
	 * the text-input dialog closes, and it stops the name filter from stacking alerts.
	 */
	private boolean hasAlert = false;

	/**
	 * Next UDP id. It only ever grows, so a released id is not handed out again.
	 */
	private int udp_socket_index_ = 0;
	/**
	 * Open UDP sockets keyed by the ids returned from createUDPSocket.
	 */
	private Map<Integer, DatagramSocket> udp_sockets_ = new HashMap<>();

	/**
	 * One counter for client and server channels, so ids are unique across both maps. For example,
	 * createTCPChannel returns 0, createTCPServerChannel then returns 1, and an accepted
	 * connection gets 2.
	 */
	private int tcp_channel_index_ = 0;
	private Map<Integer, SocketChannel> tcp_channels_ = new HashMap<>();
	private Map<Integer, ServerSocketChannel> tcp_server_channels_ = new HashMap<>();

  /**
   * Post-incremented in httpRequest, so request ids start at 0 and rise by one per request.
   */
  private int http_request_id = 0;
	/**
	 * HTTP posts still in flight. An entry leaves the list when it completes or when httpCancel
	 * finds it.
	 */
	private ArrayList<AsyncHttpPost> httpPosts = new ArrayList<>();

  /**
   * The open text-input dialog, or null. requestTextInput does nothing while this is set.
   */
  private AlertDialog textInput = null;
	private int MAX_NAME_LENGTH = 15;
	private String OKAY_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_-";
	
	/**
	 * Filled asynchronously by the completion listener in RegisterFirebaseToken and read back by
	 * later calls.
	 */
	private String FCM_Token_;

  public JFenvolia(android.app.Activity activity) {
    activity_ = activity;
  }
	
	static {
		// Runs once when the class is initialized, before any native method such as httpResult can
		// be called. If the library is not packaged, class loading fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("zgijni");
	}

	//------------------------ Internal functions.

	private static ArrayList<Runnable> native_thread_queue_ = new ArrayList<>();

	// Thread safe pulling & running of queued native tasks.
	// The tasks run sequentially on the calling thread.
	//
	public void runNativeTasks() {
		java.util.ArrayList<Runnable> pull;
		synchronized (native_thread_queue_) {
			if (!native_thread_queue_.isEmpty()) {
				// The tasks are copied and the queue is cleared while the lock is held, then run
				// outside it. A task can therefore call addNativeTask without blocking, and what
				// it adds runs on the next call.
				pull = new java.util.ArrayList<>(native_thread_queue_);
				native_thread_queue_.clear();
			}
			else return;
		}
		java.util.ListIterator<Runnable> thread_iterator = pull.listIterator();
		while (thread_iterator.hasNext()) {
			// An exception is logged per task, so one failing task does not stop the tasks after
			// it in the same batch.
			try { thread_iterator.next().run(); }
			catch (Exception e) { Native.log("Failed to run native task: " + e); }
			thread_iterator.remove();
		}
	}

	public static void addNativeTask(Runnable task) {
		// Callable from any thread. The task waits until someone next calls runNativeTasks.
		synchronized (native_thread_queue_) { native_thread_queue_.add(task); }
	}

	static public String convertStreamToString(java.io.InputStream is) throws Exception {
		// Decodes with the platform default charset.
		java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// Every line, including the last, gets a "\n", so "a\nb" comes back as "a\nb\n". An empty
		// stream gives "".
		while ((line = reader.readLine()) != null) { sb.append(line).append("\n"); }
		reader.close();
		return sb.toString();
	}

	/**
	 * Returns the whole file as text, or null after logging if it cannot be opened or read.
	 */
	static public String getStringFromFile(String path) {
		try {
			File file = new File(path);
			java.io.FileInputStream fin = new java.io.FileInputStream(file);
			String ret = convertStreamToString(fin);
			fin.close();
			return ret;
		}
		catch (Exception e) { Native.log("Failed to read file " + path); }
		return null;
	}

	public long totalMemory() {
		android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
		android.app.ActivityManager activityManager = (android.app.ActivityManager) activity_.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(info);
		// Total device RAM in bytes, as reported by ActivityManager.
		return info.totalMem;
	}

	public long usedMemory() {
		// Only native-heap bytes currently allocated; the Java heap is not counted.
		return android.os.Debug.getNativeHeapAllocatedSize();
	}

	public long rngSeed() {
		// A new SecureRandom is seeded by the platform on each call and yields one 64-bit value.
		java.security.SecureRandom random = new java.security.SecureRandom();
		return random.nextLong();
	}
	
  //------------------------ android device info
  public String packageName() {
    return activity_.getPackageName();
  }


  public String appVersion() {
    String appVersion;
    try {
      appVersion = activity_.getPackageManager().getPackageInfo(activity_.getPackageName(), 0).versionName;
    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
      // Falls back to a fixed text when the package cannot be looked up.
      appVersion = "Unknown Version";
    }
    return appVersion;
  }

  public int appVersionCode() {
    // Stays 0 if the package lookup fails.
    int versionCode = 0;
    try {
      versionCode = activity_.getPackageManager().getPackageInfo(activity_.getPackageName(), 0).versionCode;
    } catch (android.content.pm.PackageManager.NameNotFoundException e) {

    }
    return versionCode;
  }

	public String GetFCMToken() {
		// Null until a token fetch in RegisterFirebaseToken has completed successfully.
		return FCM_Token_;
	}

	// On API 33+ the notification permission is requested only once; the
	// request time is stored so later calls skip the prompt. No token is
	// fetched in the call that shows the permission request.
	private static final String kPreferencesCache = "Cache";
	private static final String kPuNoRequestTimeKey = "PuNoRequestTime";

	public String pushToken() {
	  Boolean ShouldReRequestPush = true;
	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
	    int PuNoRequestTime = getPreferencesInt(kPreferencesCache, kPuNoRequestTimeKey, 0);
	    // Seconds since 2001 cut down to an int. Any non-zero value marks that the prompt was
	    // shown.
	    int Timestamp       = (int)timeSince2001();

	    boolean FirstRequest = PuNoRequestTime == 0;
	    // If permission is already granted on the first call, no timestamp is stored and the token
	    // is fetched at once. Below API 33 the whole check is skipped.
	    if (FirstRequest &&
	        ContextCompat.checkSelfPermission(activity_, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
	      ShouldReRequestPush = false;
	      setPreferencesInt(kPreferencesCache, kPuNoRequestTimeKey, Timestamp);
	      ActivityCompat.requestPermissions(activity_, new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 101);
	    }
	  }
	  // Null is returned on the call that shows the prompt; later calls go on to
	  // RegisterFirebaseToken.
	  return ShouldReRequestPush ? RegisterFirebaseToken() : null;
	}

	public String RegisterFirebaseToken() {
		// Lets the messaging library generate a token automatically.
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		try {
			// The fetch runs asynchronously. The listener stores the token only on success and
			// logs the failure otherwise.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) { Native.log("Fetching FCM registration token failed " + task.getException() ); return; }
					      FCM_Token_ = task.getResult();
                }
                });
			// This checks the field as it stands now, so the value comes from an earlier completed
			// fetch. The first call usually returns null.
			if (FCM_Token_ != null && !FCM_Token_.isEmpty()) { Native.log("Push notification token: " + FCM_Token_ );
                                   return FCM_Token_;
                                  }
		} catch (Exception ex) { Native.log("Exception while automatically registering Firebase token: " + ex ); }
    return null;
}

  public String adId() {

    AdvertisingIdClient.Info adInfo = null;
    String advertisingId = null;
    try {
      // Only these three exception types are caught. After any of them adInfo stays null.
      adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity_.getApplicationContext());
    } catch (GooglePlayServicesNotAvailableException e) {
      e.printStackTrace();
    } catch (GooglePlayServicesRepairableException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      // A null adInfo raises NullPointerException here, which is caught, so the method returns
      // null.
      advertisingId = adInfo.getId();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    return advertisingId;
  }

  public String deviceName() {
    return android.os.Build.MODEL;
  }

  public String osVersion() {
    return android.os.Build.VERSION.RELEASE;
  }

  public String installSource() {
    String installer = activity_.getPackageManager().getInstallerPackageName(activity_.getPackageName());
    // The package manager gives null when no installer is recorded, for example for a sideloaded
    // build.
    return installer != null ? installer : "unknown";
  }

  public String externalStorageDirectory() {
    return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
  }

  public String externalFilesDirectory() {
	  return activity_.getExternalFilesDir(null).getAbsolutePath();
  }

	public String tempPath() {
		return activity_.getCacheDir().getAbsolutePath();
	}

	public boolean createDirectory(String path) {
		File file = new File(path);
		// An existing directory counts as success. Otherwise mkdirs also creates missing parents
		// and returns false if a plain file already occupies the path.
		if (file.isDirectory()) return true;
		return file.mkdirs();
	}

	/**
	 * Deletes depth-first: files are removed directly and subdirectories recursively, then the
	 * directory itself. Only the final delete decides the result, so any child left behind makes
	 * it false. A plain-file argument is just deleted, and a missing path gives false.
	 */
	public static boolean deleteDirectoryRec(File dir) {
    if (dir.exists()) {
      File[] files = dir.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          if (files[i].isDirectory()) {
            deleteDirectoryRec(files[i]);
          } else {
            files[i].delete();
          }
        }
      }
    }
    return(dir.delete());
  }

  public boolean deleteDirectory(String path) {
    return deleteDirectoryRec(new File(path));
  }

  public void deleteFile(String path) {
    // The delete result is discarded, so a missing file or a failed delete goes unnoticed.
    new File(path).delete();
  }

	public String documentsDirectory() {
		return activity_.getFilesDir().getAbsolutePath();
	}
	//------------------------ Atomic write

	public boolean atomicWrite(String file_name, byte[] data) {
    try {
      // AtomicFile writes to a separate new file and swaps it in on finishWrite, so readers see
      // either the old contents or the full new data.
      androidx.core.util.AtomicFile atomic_file = new androidx.core.util.AtomicFile(new java.io.File(file_name));
      java.io.FileOutputStream output_stream = atomic_file.startWrite();
      try {
        output_stream.write(data, 0, data.length);
      } catch (Exception e) { atomic_file.failWrite(output_stream); throw e; }
      atomic_file.finishWrite(output_stream);
    } catch (Exception e) { return false; }
    return true;
  }
	//------------------------ video

	public void playVideo(String path, boolean loop_playback) {
    // Playback state is held statically by FenvoliaVideoPlayer, so these three methods share it
    // across instances.
    FenvoliaVideoPlayer.playVideo(activity_, path, loop_playback);
	}

	public void stopVideo() {
    FenvoliaVideoPlayer.stopVideo();
	}

	public boolean isPlayingVideo() {
	  return FenvoliaVideoPlayer.isVideoPlaying();
	}

	//------------------------ network

	public int createUDPSocket() {
		try {
			// Binds to an ephemeral local port on all interfaces. Broadcast must be enabled before
			// sending to a broadcast address.
			DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			++udp_socket_index_;
			// The id is the counter value before the increment, so the first socket gets 0. If
			// construction throws, the counter is unchanged and -1 is returned.
			udp_sockets_.put(udp_socket_index_ - 1, socket);
			return udp_socket_index_ - 1;
		} catch(Exception e) { Native.log("Failed to create UDP socket: " + e); }
		return -1;
	}

	public void broadcastUDP(int socket_id, int port, byte[] data) {
		DatagramSocket socket = udp_sockets_.get(socket_id);
		// Unknown ids are ignored silently.
		if (socket == null) return;
		try {
			// The destination comes from the system property "fenvolia.udp.broadcast", falling
			// back to the limited broadcast address. Send errors are logged, not thrown.
			java.net.DatagramPacket packet = new java.net.DatagramPacket(data, data.length, java.net.InetAddress.getByName(System.getProperty("fenvolia.udp.broadcast", "255.255.255.255")), port);
			socket.send(packet);
		} catch (Exception e) { Native.log("Failed to broadcast UDP message: " + e); }
	}

	public void releaseUDPSocket(int socket_id) {
		// The id must belong to a live socket, since the map lookup result is used directly.
		udp_sockets_.get(socket_id).close();
		udp_sockets_.remove(socket_id);
	}

	public int createTCPChannel() {
		try {
			SocketChannel socket_channel = SocketChannel.open();
			// Non-blocking mode makes connect, read and write return at once. Every TCP method
			// below depends on this.
			socket_channel.configureBlocking(false);
			++tcp_channel_index_;
			tcp_channels_.put(tcp_channel_index_ - 1, socket_channel);
			return tcp_channel_index_ - 1;
		} catch (Exception e) { Native.log("Failed to create TCP channel: " + e); }
		return -1;
	}

	public boolean connectTCPChannel(int channel_id, String address, int port) {
		try {
			SocketChannel socket_channel = tcp_channels_.get(channel_id);
			// In non-blocking mode this usually only starts the connection. True means no error so
			// far, not an established link; poll getTCPStatus to complete it. An unknown id throws
			// inside the try and gives false.
			socket_channel.connect(new java.net.InetSocketAddress(address, port));
		} catch (Exception e) {
			Native.log("Failed to connect TCP channel: " + e);
			return false;
		}
		return true;
	}

	public byte[] receiveTCP(int channel_id) {
        try {
            SocketChannel socket_channel = tcp_channels_.get(channel_id);
            // Each call reads at most 512 bytes. With 1000 bytes pending, the first call returns
            // 512 and later calls return the rest.
            ByteBuffer byte_buffer = ByteBuffer.allocate(512); //allocate 512 bytes for each read
            int num_bytes = socket_channel.read(byte_buffer);
            // A negative count means the peer closed the stream. Null is also returned on any
            // error, so the two cannot be told apart.
            if (num_bytes < 0) return null;
            // flip turns the buffer from writing to reading so get copies bytes 0 to num_bytes.
            // When no data is waiting, read returns 0 and an empty array comes back.
            byte_buffer.flip();
            byte[] data = new byte[num_bytes];
            byte_buffer.get(data);
            return data;
        } catch (Exception e) {
            Native.log("TCP error while reading: " + e);
        }
        return null;
    
	}

	public int writeTCP(int channel_id, byte[] data) {
		try {
			SocketChannel socket_channel = tcp_channels_.get(channel_id);
			// A non-blocking write may accept fewer bytes than data.length, even 0. The caller
			// must resend the rest, and -1 means an error.
			return socket_channel.write(ByteBuffer.wrap(data));
		} catch (Exception e) { Native.log("TCP error while writing: " + e); }
		return -1;
	}

	public int getTCPStatus(int channel_id) {
		try {
			SocketChannel socket_channel = tcp_channels_.get(channel_id);
			// While connecting, finishConnect returns true once the handshake is done (1) or false
			// if it is still pending (0). A refused connection throws and gives -1.
			if (socket_channel.isConnectionPending())
				return socket_channel.finishConnect() ? 1 : 0;
			else if (socket_channel.isConnected()) return 1;
		} catch (Exception e) {
			Native.log("TCP channel status failed: " + e);
			return -1;
		}
		// -1 is also returned for a channel that is neither connecting nor connected, such as one
		// never passed to connectTCPChannel.
		return -1;
	}

	public String getTCPClientHost(int channel_id) {
		try {
			SocketChannel channel = tcp_channels_.get(channel_id);
			String[] parts = channel.socket().getInetAddress().toString().split("/");
			return parts[parts.length - 1];
		} catch (Exception e) {}
		return "";
	}

	public void releaseTCPChannel(int channel_id) {
		try { tcp_channels_.get(channel_id).close(); }
		catch (Exception e) { Native.log("Error closing TCP channel: " + e); }
		// The entry is removed even if close failed, so the id is gone either way.
		tcp_channels_.remove(channel_id);
	}

	public int createTCPServerChannel() {
		try {
			ServerSocketChannel server_socket_channel = ServerSocketChannel.open();
			// Non-blocking, so acceptTCPServerConnection returns at once when nobody is waiting.
			server_socket_channel.configureBlocking(false);
			++tcp_channel_index_;
			tcp_server_channels_.put(tcp_channel_index_ - 1, server_socket_channel);
			return tcp_channel_index_ - 1;
		} catch (Exception e) { Native.log("Failed to create TCP server channel: " + e); }
		return -1;
	}

	public boolean bindTCPServerChannel(int channel_id, int port, boolean allow_any_port) {
		try {
			ServerSocketChannel server_socket_channel = tcp_server_channels_.get(channel_id);
			try {
				java.net.InetSocketAddress addr = new java.net.InetSocketAddress(port);
				// Binds on all local addresses at the requested port.
				server_socket_channel.socket().bind(addr);
			} catch(java.io.IOException e) {
				// If the requested port fails, for example because it is in use, the method gives
				// up unless any port is allowed.
				if (!allow_any_port) return false;
				// Port 0 lets the system pick a free ephemeral port. Read it back with
				// getTCPServerPort.
				java.net.InetSocketAddress addr = new java.net.InetSocketAddress(0);
				server_socket_channel.socket().bind(addr);
			}
		} catch (Exception e) {
			Native.log("Failed to connect TCP channel: " + e);
			return false;
		}
		return true;
	}

	public int getTCPServerPort(int channel_id) {
		// Returns 0 for an unknown id. An unbound server socket reports -1 here.
		try { return tcp_server_channels_.get(channel_id).socket().getLocalPort(); }
		catch (Exception e) {}
		return 0;
	}

	public int acceptTCPServerConnection(int channel_id) {
		try {
			// The non-blocking accept returns null when no connection is pending, which maps to
			// -1.
			SocketChannel socket_channel = tcp_server_channels_.get(channel_id).accept();
			if (socket_channel == null) return -1;
			// The accepted channel joins the client map under a new id, so receiveTCP, writeTCP
			// and releaseTCPChannel work on it.
			socket_channel.configureBlocking(false);
			++tcp_channel_index_;
			tcp_channels_.put(tcp_channel_index_ - 1, socket_channel);
			return tcp_channel_index_ - 1;
		}
		catch (Exception e) {}
		return -1;
	}

	public void releaseTCPServerChannel(int channel_id) {
		try { tcp_server_channels_.get(channel_id).close(); }
		catch (Exception e) { Native.log("Error closing TCP channel: " + e); }
		tcp_server_channels_.remove(channel_id);
	}

	//------------------------ storage

	public void setPreferencesInt(String group_name, String name, int value) {
		android.content.SharedPreferences settings = activity_.getSharedPreferences(group_name, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = settings.edit();
		// commit writes synchronously before returning, unlike apply.
		editor.putInt(name, value).commit();
	}

	public int getPreferencesInt(String group_name, String name, int defaultValue) {
		android.content.SharedPreferences preferences = activity_.getSharedPreferences(group_name, Context.MODE_PRIVATE);
		return preferences.getInt(name, defaultValue);
	}

	public void setPreferencesDouble(String group_name, String name, double value) {
		android.content.SharedPreferences settings = activity_.getSharedPreferences(group_name, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = settings.edit();
		// Preferences have no double type, so the raw IEEE bits go into a long. Bit-exact round
		// trips include NaN, and a key stored this way must be read with getPreferencesDouble.
		editor.putLong(name, java.lang.Double.doubleToRawLongBits(value)).commit();
	}

	public double getPreferencesDouble(String group_name, String name, double defaultValue) {
		android.content.SharedPreferences preferences = activity_.getSharedPreferences(group_name, Context.MODE_PRIVATE);
		// The default is converted the same way, so a missing key returns defaultValue unchanged.
		// For example, 1.5 goes in as bits and comes back as 1.5.
		long default_value = java.lang.Double.doubleToRawLongBits(defaultValue);
		return java.lang.Double.longBitsToDouble(preferences.getLong(name, default_value));
	}

  public void setKeystoreValue(String key, String value) {
    // Values are plain strings in the private "accounts" preferences group, one entry per key.
    android.content.SharedPreferences settings = activity_.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    android.content.SharedPreferences.Editor prefEditor = settings.edit();
    prefEditor.putString(key, value).commit();
  }

  public String getKeystoreValue(String key, String defaultValue) {
    android.content.SharedPreferences preferences = activity_.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    return preferences.getString(key,defaultValue);
  }

	//------------------------ internet

  public int httpRequest(String host, String path, float timeout) {
    // The id is taken before the post starts, so the caller can match it with the id that
    // httpResult later reports.
    final int temp_request_id = http_request_id++;
    AsyncHttpPost post = new AsyncHttpPost(temp_request_id, new AsyncHttpPostResponseHandler() {
      @Override
      public void onResult(final AsyncHttpPost post) {
        // A cancelled post reports nothing, so no httpResult arrives for an id passed to
        // httpCancel.
        if (post.isCancelled()) return;
        httpPosts.remove(post);
        // The native callback is queued instead of called here, so it runs on the next
        // runNativeTasks call and on that caller's thread.
        addNativeTask(new Runnable() { public void run() { httpResult(post.getId(), post.getRequestError(), post.getRequestResult(), post.getRequestStatus()); } } );
      }
    });

    httpPosts.add(post);
    post.execute(host, path);
    return temp_request_id;
  }

  public void httpCancel(int task_id) {
    for (int i = 0; i < httpPosts.size(); ++i) {
      AsyncHttpPost post = httpPosts.get(i);
      if (post == null || post.isCancelled()) continue;
      if (post.getId() == task_id) {
        post.cancel();
        // Removing the entry shifts the rest down one place; the decrement makes the loop look at
        // the same index again.
        httpPosts.remove(i);
        --i;
      }
    }
  }

	//native
	static public native void alertResult();
	public static native void httpProgress(int assert_lib_task_id, long bytes_sent, long bytes_total);
	/**
	 * Both are implemented in the library loaded by the static block. httpResult receives the id,
	 * error, body and status of a finished request.
	 */
	public static native void httpResult(int task_id, String error, byte[] result, int code);

	//------------------------ Time

	public double timeSince2001() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long milliseconds1970 = calendar.getTimeInMillis();
		// UTC on the Calendar does not change getTimeInMillis, which is epoch-based anyway.
		// Milliseconds survive as the fraction.
		double time = ((double)milliseconds1970) / 1000;
		// Seconds between the Unix epoch and 2001-01-01 00:00:00 UTC.
		return time - 978307200;
	}
	
  /**
   * Example: "1970-01-01T00:00:10+0000" parses to 10000 ms and returns 10.0. Any parse failure
   * returns 0, which looks the same as the epoch.
   */
  public double iso8601ToSecondsSince1970(String iso8601string) {
    long milliseconds_since_epoch = 0;
    try {
      //Comes in as of format like this: "2016-09-21T18:16:27-0400"
      SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
      Date date = null;
      date = date_formatter.parse(iso8601string);
      milliseconds_since_epoch = date.getTime();
    } catch (Exception e) { e.printStackTrace(); return 0; }
    return milliseconds_since_epoch/1000.0;
  }
  
	public String secondsSince1970ToLocalTimestring(double time) {
    DateFormat dateFormat = DateFormat.getDateTimeInstance();
    // The cast drops anything below a millisecond. The date is formatted in the default locale and
    // time zone.
    return (dateFormat.format(new Date((long)(time * 1000)))); //here, first converts the double value from seconds to milliseconds
  }

  //------------------------ Glyphs and image processing


  public JGlyphGenerator glyphGenerator() {
    // Each call makes a new generator; nothing is cached here.
    return new JGlyphGenerator();
  }

  //------------------------ Local URL handler

	public void showAlert(String title, String text, String button_label) {
		// Captured so the queued task can reach hasAlert through privateAlertResult.
		final JFenvolia fenvolia_interface = this;
		activity_.runOnUiThread(new Runnable() {
      @Override
      public void run() {
				try {
				  // A click or a cancel also dismisses the dialog, so only the first of the three
				  // listeners queues the result.
				  final java.util.concurrent.atomic.AtomicBoolean answered = new java.util.concurrent.atomic.AtomicBoolean();
				  DialogInterface.OnClickListener on_click_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // The task calls the native alertResult first, then clears hasAlert, on the thread
              // that drains the queue.
              if (answered.compareAndSet(false, true)) addNativeTask(new Runnable() { public void run() { alertResult(); fenvolia_interface.privateAlertResult(); } } );
            }
          };

            AlertDialog alert_dialog = (new AlertDialog.Builder(activity_))
              .setTitle(title)
              .setMessage(text)
              .setPositiveButton(button_label, on_click_listener )
              .create();

            // A touch outside counts as a cancel, which goes through the listener below.
            alert_dialog.setCanceledOnTouchOutside(true);
            alert_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (answered.compareAndSet(false, true)) addNativeTask(new Runnable() { public void run() { alertResult(); fenvolia_interface.privateAlertResult(); } } );
              }
            });

            alert_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                if (answered.compareAndSet(false, true)) addNativeTask(new Runnable() { public void run() { alertResult(); fenvolia_interface.privateAlertResult(); } } );
              }
        });

        alert_dialog.show();
        // This is set only after show succeeds. A failure leaves hasAlert false so later alerts
        // are still allowed.
        fenvolia_interface.hasAlert = true;
      }
      catch (Exception e) {
        Native.log("Failed to show notification with message '" + text + "'");
        fenvolia_interface.hasAlert = false;
      }
      }
    });
  }


	// Shows a short toast message
	public void showToast(String text)
	{
	  // The try covers only posting the runnable. An exception inside the lambda happens later on
	  // the UI thread and is not caught here.
	  try {

        // Execute the code on the ui thread
        activity_.runOnUiThread(() -> {

              // Show notification
              android.widget.Toast.makeText(activity_.getApplicationContext(), text, Toast.LENGTH_SHORT).show();

            }
        );

      } catch (Exception e) {

        Native.log("Exception occurred while trying to show toast: " + e);
        e.printStackTrace();

        }
	    return;
	}

	public void openExternalURL(String RawURL) {
		// The two URL entry points behave the same and drop the boolean result.
		openNativeURL(RawURL);
	}

	/**
	 * Decides whether the text before the first colon is a host. For example, "example.com",
	 * "localhost" and "[::1]" qualify, while "mailto" does not.
	 */
	private static boolean prefixLooksLikeHost(String prefix) {
		if (prefix == null || prefix.isEmpty()) return false;
		if (prefix.indexOf('.') >= 0) return true;

		if ("localhost".equalsIgnoreCase(prefix)) return true;
		if (prefix.charAt(0) == '[' && prefix.indexOf(']') > 0) return true;
		return false;
	}

	/**
	 * True when the text up to the first '/', '?' or '#' is all digits. For example, "8080/path"
	 * gives "8080" and true, while "/path" gives "" and false.
	 */
	private static boolean suffixLooksLikePort(String suffix) {
		if (suffix == null) return false;
		String trimmed = suffix.trim();
		if (trimmed.isEmpty()) return false;
		int separator = indexOfAny(trimmed, "/?#");
		if (separator != -1) trimmed = trimmed.substring(0, separator);
		if (trimmed.isEmpty()) return false;
		for (int i = 0; i < trimmed.length(); ++i) {
			if (!Character.isDigit(trimmed.charAt(i))) return false;
		}
		return true;
	}

	private static boolean shouldTryHttpsFallback(String url) {
		if (url == null || url.isEmpty()) return false;
		if (url.startsWith("//")) return true;
		if (url.contains("://")) return false;

		int firstColon = url.indexOf(':');
		// With no colon there is no scheme at all, so the text is treated as a bare address.
		if (firstColon == -1) return true;
		if (!prefixLooksLikeHost(url.substring(0, firstColon))) return false;

		int suffixStart = firstColon + 1;
		String suffix = suffixStart < url.length() ? url.substring(suffixStart) : "";
		return suffixLooksLikePort(suffix);
	}

	private static String addHttpsPrefix(String url) {
		if (url.startsWith("//")) return "https:" + url;
		return "https://" + url;
	}

	/**
	 * Returns the first index in value holding any character of chars, or -1.
	 */
	private static int indexOfAny(String value, String chars) {
		for (int i = 0; i < value.length(); ++i) {
			if (chars.indexOf(value.charAt(i)) != -1) return i;
		}
		return -1;
	}

	private static android.net.Uri createUri(String rawUrl) {
		if (rawUrl == null) return null;
		try {
			android.net.Uri uri = android.net.Uri.parse(rawUrl);
			if (uri != null) return uri;
		} catch (Exception ignored) {
		}
		try {
			// The fallback escapes every character except the reserved URI delimiters and '%', so
			// escapes already present survive.
			String escaped = android.net.Uri.encode(rawUrl, ":/?#[]@!$&'()*+,;=%");
			return android.net.Uri.parse(escaped);
		} catch (Exception ignored) {
		}
		return null;
	}

	public void openInternalURL(String RawURL) {
		openNativeURL(RawURL);
	}

	public boolean openNativeURL(String RawURL) {
		if (RawURL == null) return false;
		try {
			String trimmed = RawURL.trim();
			if (trimmed.isEmpty()) return false;

			if (trimmed.startsWith("exthttp://") || trimmed.startsWith("exthttps://"))
				trimmed = trimmed.substring(3);

			boolean tryFallback = shouldTryHttpsFallback(trimmed);
			ArrayList<String> candidates = new ArrayList<>(tryFallback ? 2 : 1);
			// The text as given is always tried first; the https form comes second.
			candidates.add(trimmed);
			if (tryFallback) {
				String httpsVariant = addHttpsPrefix(trimmed);
				if (!httpsVariant.equals(trimmed)) candidates.add(httpsVariant);
			}

			android.content.pm.PackageManager pm = activity_.getPackageManager();
			boolean attemptedResolution = false;
			for (String candidate : candidates) {
				android.net.Uri url = createUri(candidate);
				if (url == null) continue;
				attemptedResolution = true;

				android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, url);
				// BROWSABLE limits matches to activities that accept links.
				intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
				// The first candidate some activity can handle is started. If the bare form
				// resolves to nothing, the https form is tried.
				if (intent.resolveActivity(pm) != null) {
					safeStartActivity(activity_, intent);
					return true;
				}
			}

			// The log names the last candidate: unparseable when no candidate gave a Uri,
			// otherwise unresolved.
			if (!attemptedResolution)
				Native.log(String.format(Locale.US, "Invalid URL after normalization: %s", candidates.get(candidates.size() - 1)));
			else
				Native.log(String.format(Locale.US, "App not installed or unsupported URL: %s", candidates.get(candidates.size() - 1)));

			return false;
		} catch (Exception e) {
			Native.log("Failed to open URL: " + e);
			return false;
		}
	}

  PowerManager.WakeLock wake_lock_ = null;



  public float displayXDPI() { return getDisplayMetrics().xdpi; }
  public float displayYDPI() { return getDisplayMetrics().ydpi; }
  public int displayWidth() { return getDisplayMetrics().widthPixels; }
  public int displayHeight() { return getDisplayMetrics().heightPixels; }

  public DisplayMetrics getDisplayMetrics() {
      // If there is no window manager or default display, the returned metrics stay at their zero
      // defaults.
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager window_manager = activity_.getWindowManager();
      if (window_manager != null) {
          Display display = window_manager.getDefaultDisplay();
          if (display != null) { display.getMetrics(metrics); }
      }
      return metrics;
  }


  //-----------------------------------------------------------------

  public void openRatingScreen(){
    // Open market rating screen
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // Opens the store page for this app's own package through the market scheme.
    intent.setData(android.net.Uri.parse("market://details?id=" + this.packageName()));
    safeStartActivity(activity_, intent);
  }
  //-----------------------------------------------------------------
  // Keep Screen On
  public void updateWakeLock(final boolean wake_lock) {
    // The flag is applied to the window on the UI thread and keeps the screen on only while this
    // activity's window is visible.
    activity_.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (wake_lock) activity_.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else           activity_.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }
  // -----------------------------------------------------------------
  // Internationalization

  public String getLanguageCode(){
      // These return the default locale's codes. The region and script may be empty strings.
      return Locale.getDefault().getLanguage();
  }
  public String getRegionCode(){
      return Locale.getDefault().getCountry();
  }
  public String getScriptCode(){
      return Locale.getDefault().getScript();
  }

  // -----------------------------------------------------------------
  //UI Widgits
  protected int getStringId(String identifierName) {
      // Returns 0 when the app has no string resource with that name.
      return activity_.getResources().getIdentifier(identifierName, "string", activity_.getApplicationContext().getPackageName());
  }

  protected String getRString(String str) {
      int stringId = getStringId(str);
      // Falls back to the key itself. For example, a missing "enter_name_ok" shows up as
      // "enter_name_ok".
      return stringId != 0 ? activity_.getResources().getString(stringId) : str;
  }

  public boolean requestTextInput(final String notAcceptableNameText, final String characterLimitReachedText, final String existingName, final String cancelButtonText, final int MAX_NAME_LENGTH) {
      activity_.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              // Checked on the UI thread. While a dialog is open, further requests do nothing.
              if (textInput != null) return;
              AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
              builder.setTitle(getRString("enter_name_callsign"));

              final EditText input = new EditText(activity_);
              input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
              if (existingName != null && !existingName.isEmpty())
                  input.setText(existingName);

              input.setFilters(new InputFilter[]{
                  new NameInputFilter(new NameInputFilter.FilteredListener() {
                      @Override
                      public void onFiltered() {
                          // The filter's callbacks show at most one alert at a time, using
                          // hasAlert.
                          if (!hasAlert) showAlert(null, notAcceptableNameText, cancelButtonText);
                      }

                      @Override
                      public void onTruncated() {
                          if (!hasAlert) showAlert(null, characterLimitReachedText, cancelButtonText);
                      }
                  }, MAX_NAME_LENGTH)
              });

              builder.setView(input);

              // Any close, whether by button, back or cancelTextInput, resets both fields, so a
              // new request can open again.
              builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialog) {
                      textInput = null;
                      hasAlert = false;
                  }
              });

              builder.setPositiveButton(getRString("enter_name_ok"), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      addNativeTask(new Runnable() {
                          public void run() {
                              // The entered text is read when the OK click happens and passed on
                              // in the next runNativeTasks call.
                              ZGILib.textInput(input.getText().toString());
                          }
                      });
                      textInput = null;
                      hasAlert = false;
                  }
              });
              builder.setNegativeButton(getRString("back_dialog_cancel"), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // cancel also fires the dismiss listener. Nothing is queued, so native code
                      // receives no text.
                      dialog.cancel();
                      textInput = null;
                      hasAlert = false;
                  }
              });

              // Posted as a separate UI message, so the dialog is created and stored in textInput
              // only after this runnable returns.
              activity_.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      textInput = builder.create();
                      textInput.show();
                  }
              });
          }
      });
    // Returns true at once, before the dialog appears or any text is entered.
    return true;

  }

  public void cancelTextInput() {
      activity_.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              if (textInput != null) {
                  // Cancelling dismisses the dialog and fires its dismiss listener. No text is
                  // sent to native code.
                  textInput.cancel();
                  textInput = null;
              }
          }
      });
  }

  private void privateAlertResult() {
      // Runs inside the queued alert task, after the native alertResult call.
      hasAlert = false;
  }

  public void copyToClipboard(String text) {
    try {
      android.content.ClipboardManager clipboard_manager = (android.content.ClipboardManager) activity_.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard_manager != null) {
        // "Copied Text" is only the clip's label; the clipboard content is text.
        android.content.ClipData clip_data = android.content.ClipData.newPlainText("Copied Text", text);
        clipboard_manager.setPrimaryClip(clip_data);
      } else Native.log("Failed to copy text to clipboard: ClipboardManager service is unavailable.");
    } catch(Exception e) {
      Native.log("Exception occurred while copying text to clipboard: " + e);
      e.printStackTrace();
    }
  }

	public static void safeStartActivity(Activity callerActivity, Intent intent) {
    // Logs a fixed marker string before every launch, then starts the intent. A null intent is
    // ignored, but callerActivity must be non-null.
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    callerActivity.startActivity(intent);
  }
}
