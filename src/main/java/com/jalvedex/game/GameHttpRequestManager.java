/*
 * Tracks the game script's HTTP requests and status-bar notifications, reporting each result back
 * to the script through `GameEngine.callfunc`. Each `add` or `addPost` call takes the next id from
 * a shared counter, records the request in `requests`, registers the shared `CommonDelegate` and
 * starts the request. The delegate delivers the result and drops the request; `cancel` drops it
 * without a callback. Notifications keep a callback in `notifications` until `ResumeGameService`
 * pops it by id. Static helpers convert between `org.json` values and the script's maps, vectors,
 * ints and encoded strings, and URI-encode values.
 */
package com.jalvedex.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHttpRequestManager {

	private static final byte EMPTY_BYTES[] = {};
	GameEngine engine;

	/**
	 * One instance serves every request; it reports only requests still in `requests` and removes
	 * them afterwards, so each request gets at most one callback.
	 */
	private class CommonDelegate implements UrlConnection.Delegate{

		@Override
		public void connectionFailed(UrlConnection connection, int errorCode) {
			try{
				GameHttpUrlRequest request = (GameHttpUrlRequest)connection.getRequest();
				synchronized(GameHttpRequestManager.this){
					// A request cancelled earlier is no longer listed, so a late failure for it is
					// ignored.
					if (requests.contains(request)){
						if (request.func != null){
							engine.callfunc(request.func, new Object[]{request.id, 0, null, request.param});
						}
						requests.remove(request);						
					}		
				}
			}catch(Exception e){
				LogUtils.w("Failed to invoke request failed callback: " + e);
			}			
		}

		@Override
		public synchronized void connectionFinished(UrlConnection connection) {
			try{
				GameHttpUrlRequest request = (GameHttpUrlRequest)connection.getRequest();
				synchronized(GameHttpRequestManager.this){
					if (requests.contains(request)){
						if (request.func != null){
							byte[] data = connection.getData();
							// With `json` set, the body is decoded as UTF-8 and converted by
							// `jsonString2java`, so unparsable text arrives as a null result with
							// status 1.
							if (request.json){
								Object result = GameHttpRequestManager.jsonString2java(IOUtils.decodeData(data, "UTF-8"));
								engine.callfunc(request.func, new Object[]{request.id, 1, result, request.param});
							}else{
								engine.callfunc(request.func, new Object[]{request.id, 1, data, request.param});
							}
						}
						requests.remove(request);
					}		
				}
			}catch(Exception e){
				LogUtils.w("Failed to invoke request callback: " + e);
			}
		}
		
	}
	
	/**
	 * Requests still in flight; entries leave via the delegate or `cancel`.
	 */
	private ArrayList<GameHttpUrlRequest> requests = new ArrayList<GameHttpUrlRequest>(10);
	private CommonDelegate commonDelegate = new CommonDelegate();
	/**
	 * Notification callbacks waiting for the user to tap their notification.
	 */
	private ArrayList<NotificationCallback> notifications = new ArrayList<NotificationCallback>(10);
	
	
	public GameHttpRequestManager(GameEngine engine) {
		super();
		this.engine = engine;
	}
	
	/**
	 * Removes and returns the first callback with this id, or null, so a callback can be taken
	 * only once.
	 */
	public synchronized NotificationCallback popNotitification(int id){
		for (int i=0; i< notifications.size(); i++){
			NotificationCallback item = notifications.get(i);
			if (item.id == id){
				return notifications.remove(i);
			}
		}
		return null;
	}
	
		
	/**
	 * Shared by notifications and HTTP requests, so their ids never collide; the first id is 1,
	 * which leaves 0 free as the failure result of `addNotification`.
	 */
	int requestCount = 0;

	/**
	 * `vib` only picks the icon (1, 2 or any other value), while `sound` is used as the
	 * notification's `defaults` bit mask.
	 */
	synchronized public int addNotification(String title, String content, int sound, int vib, ObjNative func, Object param){
		try{
			requestCount ++;
			Notification notification = new Notification();
			if (vib==1){
				notification.icon = RR.drawableID("ppy_notification_i", false);
			} else if (vib==2){
				notification.icon = RR.drawableID("ppy_notification_e", false);
			} else {
				notification.icon = RR.drawableID("ppy_notification_s", false);
			}
			notification.when = System.currentTimeMillis();
			notification.defaults = sound;
			notification.flags |= (Notification.FLAG_AUTO_CANCEL);
			// Lights are shown when the DEFAULT_LIGHTS bit is set, e.g. `sound` = DEFAULT_SOUND |
			// DEFAULT_LIGHTS, or when `defaults` is DEFAULT_ALL.
			if ((sound & Notification.DEFAULT_LIGHTS)>0 || notification.defaults==Notification.DEFAULT_ALL ){
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
	
			NotificationCallback cb = new NotificationCallback();
			cb.id = requestCount;
			cb.func = func;
			cb.param = param;
			// The callback is registered before the notification is posted, so a tap can always
			// find it.
			notifications.add(cb);
			
			Intent intent = new Intent(Papaya.getApplicationContext(), ResumeGameService.class);
			// use system time as data uri to make this pending intent unique
			intent.setData(Uri.parse("test://"+System.currentTimeMillis()));
			// `ResumeGameService` reads this id back to cancel the notification and pop its
			// callback.
			intent.putExtra(ResumeGameService.EXTRA_NAME, cb.id);
			
			PendingIntent contentIntent = PendingIntent.getService(Papaya.getApplicationContext(), 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(Papaya.getApplicationContext(),title, content, contentIntent);				
			NotificationManager mgr = (NotificationManager)Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id equals the callback id, which lets the service cancel it with
			// the same number.
			mgr.notify(cb.id, notification);
			return cb.id;
		}catch(Exception e){
			LogUtils.w(e, "failed in showNotification");
		}
		// Failure returns 0, but the counter has already advanced and the callback may already be
		// in `notifications`.
		return 0;
	}	
	
	/**
	 * Post variant that also carries `param`, which is handed back to the callback; it is started
	 * the same way as `add`.
	 */
	synchronized public int addPost(String url, boolean json, ObjNative callbackFunc, Object param, int ua, Object data) {
		requestCount++;
		final GameHttpPostRequest request = new GameHttpPostRequest(requestCount, WebUtils.createURL(url), json, callbackFunc, param, ua, data);
		request.setDelegate(commonDelegate);
		requests.add(request);		
		// The request is listed before it starts, because the delegate only reports listed
		// requests; it is started directly on the main thread and otherwise posted to the handler
		// thread.
		if (ViewUtils.isMainThread()){
			request.start(false);
		} else{
			ViewUtils.runInHandlerThread(new Runnable(){
				@Override
				public void run() {
					request.start(false);
				}});
		}
		return request.id;
	}
	
	/**
	 * Variant without `param`, `ua` or `data`; the callback's param slot comes from the request
	 * object.
	 */
	synchronized public int add(String url, boolean json, ObjNative callbackFunc) {
		requestCount++;
		final GameHttpUrlRequest request = new GameHttpUrlRequest(requestCount, WebUtils.createURL(url), json, callbackFunc);
		request.setDelegate(commonDelegate);
		requests.add(request);		
		if (ViewUtils.isMainThread()){
			request.start(false);
		} else{
			ViewUtils.runInHandlerThread(new Runnable(){
				@Override
				public void run() {
					request.start(false);
				}});
		}
		return request.id;
	}
	
	/**
	 * Variant passing `ua` and `data` to the request, with the same id and start path.
	 */
	synchronized public int add(String url, boolean json, ObjNative callbackFunc, int ua, Object data) {
		requestCount++;
		final GameHttpUrlRequest request = new GameHttpUrlRequest(requestCount, WebUtils.createURL(url), json, callbackFunc, ua, data);
		request.setDelegate(commonDelegate);
		requests.add(request);
		if (ViewUtils.isMainThread()){
			request.start(false);
		} else{
			ViewUtils.runInHandlerThread(new Runnable(){
				@Override
				public void run() {
					request.start(false);
				}});
		}
		return request.id;
	}
	
	/**
	 * Linear search of pending requests; null once a request has finished or been cancelled.
	 */
	public synchronized GameHttpUrlRequest find(int requestID){
		for (int i=0; i<requests.size(); i++){
			GameHttpUrlRequest request = requests.get(i);
			if (request.id == requestID){
				return request;
			}	
		}
		return null;
	}
	
	/**
	 * Returns false for unknown or already finished ids; removing the request also stops the
	 * delegate from reporting it later.
	 */
	public synchronized boolean cancel(int requestID){
		GameHttpUrlRequest request = find(requestID);
		if (request != null){
			request.cancel();
			requests.remove(request);
			return true;
		}
		return false;	
	}
	
	/**
	 * Passes every pending request's callback and param to `engine.touchobj`.
	 */
	public synchronized void touchCallbacks(){
		for (int i=0; i<requests.size(); i++){
			GameHttpUrlRequest request = requests.get(i);
			if (request.func != null){
				engine.touchobj(request.func);
			}
			if (request.param != null){
				engine.touchobj(request.param);
			}
		}
	}

	/**
	 * Scalars are wrapped in an array to parse: "42" becomes "[42]", whose element 0 converts to
	 * 42. Any failure, including null input, is logged and yields null.
	 */
	public static Object jsonString2java(String json){
		Object result = null;
		String s;
		try{
			s = json.trim();
			if (s.startsWith("{")){
				result = json2java(new JSONObject(s));
			}else if (s.startsWith("[")){
				result = json2java(new JSONArray(s));
			}else{
				s = "[" + s + "]";
				result = json2java(new JSONArray(s).opt(0));
			}
		}catch(Exception e){
			LogUtils.w("Failed to convert json to script object: "+ e);
		}
		return result;
	}
	
	/**
	 * Turns script values into `org.json` values: lists become arrays, maps become objects with
	 * UTF-8-decoded keys, byte arrays become strings and null becomes `JSONObject.NULL`. A map
	 * entry that fails is printed and skipped.
	 */
	public static Object java2jsonValue(Object value) {
		Object newObj;
		if (value instanceof List){
			JSONArray array = new JSONArray();
			for (Object o : (List<?>)value){
				array.put(java2jsonValue(o));
			}
			newObj = array;
		} else if (value instanceof Map){
			JSONObject map = new JSONObject();
			Map<?, ?> m = (Map<?, ?>)value;
			for (Object k : m.keySet()){
				try {
					Object v = java2jsonValue(m.get(k));
					map.put(LangUtils.utf8_decode(k), v);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			newObj = map;
		} else if (value instanceof byte[]){
			newObj = LangUtils.utf8_decode(value);
		} else if (value == null){
			newObj = JSONObject.NULL;
		} else {
			newObj = value;
		}
		return newObj;
	}
	
	/**
	 * Numbers are truncated with `intValue` (3.9 becomes 3), booleans become 1 or 0,
	 * `JSONObject.NULL` becomes null, and strings and object keys go through
	 * `LangUtils.utf8_encode`. Objects become HashMaps and arrays become Vectors, converted
	 * recursively.
	 */
	public static Object json2java(Object obj){
		Object newObj;
		if (obj instanceof JSONObject){
			JSONObject jobj = (JSONObject)obj;
			Map<String, Object> map = new HashMap<String, Object>(jobj.length());
			JSONArray names = jobj.names();
			if (names != null){
				for (int i=0; i<names.length(); i++){
					String k = names.optString(i);
					Object v = jobj.opt(k);			
					map.put(LangUtils.utf8_encode(k), json2java(v));
				}
			}
			newObj = map;
		}else if (obj instanceof JSONArray){
			JSONArray array = (JSONArray)obj;
			List<Object> vec = new Vector<Object>(array.length());
			for (int i=0; i<array.length(); i++){
				vec.add(json2java(array.opt(i)));
			}
			newObj = vec;		
		} else if (obj instanceof Number){
			newObj = ((Number)obj).intValue();
		} else if (obj == JSONObject.NULL){
			newObj = null;
		} else if (obj instanceof Boolean){
			newObj = ((Boolean) obj).booleanValue() ? 1:0;
		} else if (obj instanceof String) {
			newObj = LangUtils.utf8_encode((String)obj);
		} else {
			newObj = obj;
		}
		return newObj;
	}
	
	public static String valueToString(Object value) throws JSONException {
        // `value.equals(null)` is true for `JSONObject.NULL`, so it also prints as null.
        if (value == null || value.equals(null)) {
            return "null";
        }
        if (value instanceof Number) {
            return JSONObject.numberToString((Number) value);
        }
        if (value instanceof Boolean || value instanceof JSONObject ||
                value instanceof JSONArray) {
            return value.toString();
        }
        // Anything else, including strings, is emitted as a quoted JSON string.
        return JSONObject.quote(value.toString());
    }
	
	/**
	 * Returns "" when conversion or serialisation throws; a list holding the bytes of "a" dumps as
	 * ["a"].
	 */
	public static String jsonDumps(Object script){
		String s = "";
		try{
			s = valueToString(java2jsonValue(script));
		}catch(Exception e){			
		}
		return s;
	}	
	
	/**
	 * Maps become query strings in key-set order, e.g. {a=1, b=x y} gives "a=1&b=x%20y"; byte
	 * arrays are decoded as UTF-8 before encoding.
	 */
	public static String uri_encode(Object value){
		String result;
		if (value == null){
			result = null;
		}else if (value instanceof byte[]){
			result = Uri.encode(LangUtils.utf8_decode(value));
		}else if (value instanceof Map){
			Map<?, ?> map = (Map<?, ?>)value;
			StringBuilder sb = new StringBuilder();
			int index = 0;
			for (Object key : map.keySet()){
				sb.append(uri_encode(key)).append('=').append(uri_encode(map.get(key)));
				// The index check puts '&' only between pairs, never after the last one.
				if (index < map.size()-1){
					sb.append('&');
				}
				index++;
			}
			result = sb.toString();
		}else {
			result = Uri.encode(value.toString());
		}
		return result;
	}
	
	/**
	 * Mirrors `uri_encode` for single values; byte arrays are decoded as UTF-8 first.
	 */
	public static String uri_decode(Object value){
		if (value == null){
			return null;
		}else if (value instanceof byte[]){
			return Uri.decode(LangUtils.utf8_decode(value));
		}else{
			return Uri.decode(value.toString());
		}
	}
	
}
