/*
 * Runs one HTTP request per call on a new background thread and hands the outcome to a
 * RequestListener on the activity's UI thread. setParams sets the body mode before
 * startRequestNetwork, which serializes the map to JSON at once, so a later setParams does not
 * change a request already started. Both successful and HTTP error statuses reach onResponse; only
 * thrown exceptions reach onErrorResponse.
 */
package Com.My.AI.SEE;

import android.app.Activity;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class RequestNetwork {
	
	/**
	 * setParams replaces this map as a whole; it is used only when requestType is 1.
	 */
	private HashMap<String, Object> params = new HashMap<>();
	private int requestType = 0;
	private Activity activity;
	
	public RequestNetwork(Activity _activity) {
		activity = _activity;
	}
	
	/**
	 * Type 1 sends the map as the JSON request body.
	 */
	public void setParams(HashMap<String, Object> _params, int _requestType) {
		params = _params;
		requestType = _requestType;
	}
	
	/**
	 * The request runs on its own thread; the listener is called back on the activity's UI thread.
	 */
	public void startRequestNetwork(final String _method, final String _url, final String _tag, final RequestListener _listener) {
		// Built on the calling thread. Any other request type sends no body and skips the output
		// block below.
		final String _body = requestType == 1 ? new Gson().toJson(params) : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection _connection = (HttpURLConnection) new URL(_url).openConnection();
					_connection.setRequestMethod(_method);
					if (_body != null) {
						_connection.setDoOutput(true);
						_connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						OutputStream _out = _connection.getOutputStream();
						_out.write(_body.getBytes(StandardCharsets.UTF_8));
						_out.close();
					}
					// Codes of 400 and up read the error stream, so a 404 body still arrives
					// through onResponse. A null stream becomes the empty string.
					InputStream _in = _connection.getResponseCode() < 400 ? _connection.getInputStream() : _connection.getErrorStream();
					final String _response = _in == null ? "" : new String(_in.readAllBytes(), StandardCharsets.UTF_8);
					final HashMap<String, Object> _headers = new HashMap<String, Object>(_connection.getHeaderFields());
					_connection.disconnect();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_listener.onResponse(_tag, _response, _headers);
						}
					});
				} catch (final Exception e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// String.valueOf turns a null exception message into the text "null",
							// so the listener never receives null.
							_listener.onErrorResponse(_tag, String.valueOf(e.getMessage()));
						}
					});
				}
			}
		}).start();
	}
	
	public interface RequestListener {
		public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders);
		public void onErrorResponse(String _tag, String _message);
	}
}
