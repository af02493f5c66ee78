/*
 * Runs one JSON POST per task off the main thread and reports back through a Callback.
 * doInBackground stamps the request with a hash of the app's first signing certificate and
 * encrypts it when Security is ready. It form-encodes the payload as the field r, streams it in
 * 256-byte chunks, reads the whole reply and publishes a Callback.Step at each stage.
 * onPostExecute then parses the reply as JSON for onFinish.
 */
package com.briletro.ebn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class API extends
		AsyncTask<String, API.Progress, API.TaskResult> {

	private Context context;
	private Callback callback;
	private JSONObject request;
	private String address = "https://api.briletro.com";
	private String path;
	private HttpURLConnection connection;		
	private static String TAG = API.class.getName();
	
	public static boolean DEBUG = false; 
	public static boolean SYS_DEBUG = true;
	
	public API(Context context, String address, String path, JSONObject request, Callback callback) {		
		this.context = context;
		this.address = address;
		this.path = path;
		this.request = request;
		this.callback = callback;
	}
	
	/**
	 * Builds a fresh task each time, since an AsyncTask instance can execute only once.
	 */
	public static void post(Context context, String address, String path, JSONObject request, Callback callback) {				
		new API(context, address, path, request, callback).execute();
	}

	protected TaskResult doInBackground(String... parms) {
		try {
			// Cached in a static field for the whole process; a failed lookup caches the empty
			// string, which is not null, so it is never retried.
			if (HASH_KEY == null) {
				HASH_KEY = this.getHashKey();
			}						
			
			try {								
				// Adds h to the caller's own JSONObject, not to a copy.
				this.request.put("h", HASH_KEY);
			} catch (Exception ignore) {}
			
			Security security = Security.getInstance();
			String sData = "" + this.request;
			
			if (security.isReady()) {
				sData = security.encrypt(sData);
			}
						
			// The payload is URL-encoded so characters such as & and + cannot break the single
			// form field.
			byte[] data = ("r=" + URLEncoder.encode(sData, "UTF-8")).getBytes("UTF-8");
			
			this.publishProgress(new Progress(Callback.Step.STARTING, 0));
			
			URL url = new URL(address + path);
			
			if (DEBUG) {
				Log.d(TAG, "Connecting to " + url.toString());
			}			
			
			// The cast needs an https address: a plain http URL yields another connection class,
			// and the ClassCastException ends as an error result.
			connection = (HttpsURLConnection) url.openConnection();
			
			if (SYS_DEBUG) { 
				Log.d(TAG, "Current connection is " + connection);
			}
			
			this.publishProgress(new Progress(Callback.Step.CONNECTING, 0));
			
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.connect();
			
			if (DEBUG) {
				Log.d(TAG, "Sending request: " + data.length + " bytes");
			}			
			
			if (SYS_DEBUG) {
				Log.d(TAG, "Request (plain): " + this.request);
				Log.d(TAG, "Request (encrypted): " + new String(data));
			}
			
			this.publishProgress(new Progress(Callback.Step.CONNECTED, 0));
						
			OutputStream os = connection.getOutputStream();
			this.publishProgress(new Progress(Callback.Step.SENDING_REQUEST, 0));
			
			byte[] buffer = new byte[256];
			// A double so the percent uses floating division: 600 bytes go out as 256, 256 and 88,
			// reporting 42, 85 and 100.
			double i = 0;
			
			while (i < data.length) {
				int l = Math.min(buffer.length, (data.length - ((int)i)));				
				os.write(data, (int)i, l);
				i += l;						
				this.publishProgress(new Progress(Callback.Step.SENDING_REQUEST, (int)((i / data.length * 100))));
			}
			
			os.flush();
			os.close();
									
			this.publishProgress(new Progress(Callback.Step.REQUEST_SENT, 0));
			
			if (DEBUG) {
				Log.d(TAG, "Receiving response");
			}			
			
			this.publishProgress(new Progress(Callback.Step.RECEIVING_RESPONDS, 0));
			
			InputStream is;
			int rc = connection.getResponseCode();
			
			// Codes 400 and up are read from the error stream, so the server's error body still
			// becomes the response text.
			if (rc >= 400) {
				is = connection.getErrorStream();
			} else {
				is = connection.getInputStream();
			}						
			
			ByteArrayOutputStream body = new ByteArrayOutputStream();															
			int l = 0;
			i = 0;
			// available() counts only the bytes readable without blocking, so receive progress
			// appears only when it is positive at the start, and it can pass 100.
			double size = is.available();
											
			while ((l = is.read(buffer)) > 0) {				
				body.write(buffer, 0, l);
				i += l;
				
				if (size > 0) {
					this.publishProgress(new Progress(
							Callback.Step.RECEIVING_RESPONDS, 
							(int)((i / size) * 100))
					);
				}
			}
			
			this.publishProgress(new Progress(Callback.Step.RESPONDS_RECEIVED, 0));						
			this.publishProgress(new Progress(Callback.Step.DISCONNECTING, 0));
			
			is.close();
			connection.disconnect();
			
			this.publishProgress(new Progress(Callback.Step.DISCONNECTED, 0));
			this.publishProgress(new Progress(Callback.Step.FINISH, 100));						
			
			String response = body.toString("UTF-8");
			
			// A reply starting with { is kept as plain JSON; anything else is decrypted when
			// Security is ready.
			if (!response.startsWith("{") && security.isReady()) {				
				response = security.decrypt(response);				
			}
			
			if (SYS_DEBUG) {
				Log.d(TAG, "Response (encrypted): " + body.toString());
				Log.d(TAG, "Response (decrypted): " + response);
			}
									
			if (DEBUG) {
				Log.d(
					TAG, 
					"Processing result"
				);
			}
			
			return new TaskResult(response);
		} catch (Exception e) {									
			// Any exception after the hash lookup becomes code -1 with its message.
			return new TaskResult(-1, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Runs on the main thread; each publishProgress call carries one Progress, so only the first
	 * element is read.
	 */
	protected void onProgressUpdate(Progress... progress) {
        super.onProgressUpdate(progress);
        
        if (this.callback != null) {
        	this.callback.onProgress(
        		progress[0].step, 
        		progress[0].progress
        	);
        }
    }

    protected void onPostExecute(TaskResult result) {
    	if (this.callback != null) {
    		// An error calls onError and then still calls onFinish; any response that does not
    		// parse as a JSON object, including the null one of a failed task, reaches onFinish as
    		// null.
    		if (result.errorCode != 0) {
    			this.callback.onError(result.errorCode, result.errorMessage);
    		}
        	try {
        		this.callback.onFinish(new JSONObject(result.response));
        	} catch (Exception ignore) {
        		this.callback.onFinish(null);
        	}
        }
    }
    
    class Progress {
    	Callback.Step step;
    	int progress;
    	
    	public Progress(Callback.Step step, int progress) {
    		this.step = step;
    		this.progress = progress;
    	}
    }
	
	/**
	 * errorCode stays 0 with the success constructor, and that 0 is what onPostExecute tests for.
	 */
	class TaskResult {		
		int errorCode;
		String errorMessage;
		String response;
		
		public TaskResult(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
		
		public TaskResult(String response) {
			this.response = response;
		}
	}
	
	private static String HASH_KEY;
	
	/**
	 * Base64 of the SHA digest of the first signing certificate, trimmed of the line break that
	 * Base64.DEFAULT appends; empty when there is no signature or any step throws.
	 */
	private String getHashKey() {
    	String hashKey = "";
    	
    	try {
            PackageInfo info = context.getPackageManager().getPackageInfo( 
            	context.getPackageName(),
            	PackageManager.GET_SIGNATURES
            );
            
            if (info.signatures.length > 0) {
            	Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
            }
        } catch (Exception ignore) {}
    		
		return hashKey;
    }
}
