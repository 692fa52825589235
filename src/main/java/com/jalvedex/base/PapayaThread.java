/*
 * Runs the client's network loop on its own thread. It connects to the server and logs the session
 * in, then keeps reading one incoming command at a time, advancing the game engine and its timers,
 * polling caches and sleeping about 50 ms. Each incoming vector is keyed by its first element, an
 * integer command, and a handler registered through registerCmds takes precedence over the
 * built-in switch in handleCommand. Outgoing messages are built by send as the command followed by
 * its arguments and go out on the shared vConnector. Connection state changes come back through
 * the vConnector delegate callback and are passed on to the registered connection delegates.
 */
package com.jalvedex.base;

import android.graphics.Paint;
import android.util.Log;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.ads.TapjoyWrapper;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.GameEngine;
import com.jalvedex.net.vConnector;
import com.jalvedex.service.NotifyingService;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.util;
import com.jalvedex.web.PotpPhotoUploadHelper;
import com.tapjoy.TapjoyConnect;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PapayaThread extends Thread implements vConnector.Delegate {
	/**
	 * Counts loop iterations of run; it is static, so it is shared by every instance.
	 */
	static int tick = 0;
	public vConnector con;
	public boolean paused = false;
	/**
	 * Starts as a bundled resource string; the constructor replaces it with a stored value and
	 * command 36 replaces it with a server value.
	 */
	public String funnyfact = Papaya.getString(RR.stringID("base_fpapaya"));
	public int gender = -1;
	public String bday = null;
	Vector homegame = new Vector();
	Vector games = new Vector();
	/**
	 * Replaced by the host sent with command 201 before reconnecting.
	 */
	String host = PapayaConfig.DEFAULT_HOST;
	String pport = "";
	long gametime = 0;
	/**
	 * -3 is the value restored after checkgametime reports the room.
	 */
	int gameroomid = -3;
	public GameEngine engine = null;
	/**
	 * Maps a command number to the single handler that receives it; guarded by synchronizing on
	 * the map itself.
	 */
	private final HashMap<Integer, CmdHandler> cmdHandlerMap = new HashMap<Integer, CmdHandler>(100);
	private final WeakArrayList<PotpConnectionDelegate> connectionDelegates = new WeakArrayList<PotpConnectionDelegate>(8);
	public boolean needquit = false;
	/**
	 * Time the loop last woke from its sleep; the next wake is planned for 50 ms after it.
	 */
	long lastt = 0;
	public static final String RMS_LOGIN = "papayaaccount1";
	public static final String RMS_ENTERED = "papayaentered1";
	public static final String RMS_MYFACE = "papayamyface";
	public static final String RMS_IM = "papayaim1";
	public static final String RMS_CONTACT = "papayacontact1";
	public static final String RMS_ORDER = "papayacontactorder";
	public static final String RMS_FACT = "papayafact";
	public static final String RMS_GAME_GUIDE = "papayagameguide";
	public static final String RMS_GAME_VERSION = "papayagameversion";
	public static final String RMS_REGISTER = "papayaregister";
	public static final String RMS_PRESS_MENU_CNT = "rmspressmenucnt";
	public static final String RMS_CHATGROUP_CACHE = "papayachatgroupcache";
	
	public static final int TOP_UP_SUCESSED = 10012;
    public static final int PAY_PER_ACTION = 831;

	public static final int serverport = 1237;
	public static final String[] FONT_TAGS = new String[] {"(~", "~)"};
	public static final String[] IMG_TAGS = new String[] {"[~", "~]"};

	/**
	 * Reads back the fact that command 36 stored as a one-element vector under RMS_FACT; a record
	 * that cannot be decoded leaves the fact empty rather than at its default.
	 */
	public PapayaThread() {
		byte[] bf;
		if(util.exist(RMS_FACT))//load from rms
			if((bf = util.read(RMS_FACT)) != null)
				try { 
					Vector v = (Vector) util.loads(bf);
					funnyfact = (String) v.elementAt(0); 
				} catch (Exception ex) { 
					funnyfact = "";
				}
	}

	/**
	 * Once gametime is set and 15000 ms have passed, reports gameroomid with command 36 a single
	 * time, then resets both fields so the report does not repeat.
	 */
	void checkgametime()
	{
		if(gametime != 0 && System.currentTimeMillis() - gametime >= 15000)
		{
			gametime = 0;
			send(36, gameroomid);
			gameroomid = -3;
		}
	}

	/**
	 * Duplicates and null are ignored, so adding the same delegate twice still gives one
	 * notification per state change.
	 */
	public void addConnectionDelegate(PotpConnectionDelegate delegate) {
		if(delegate != null) {
			synchronized(connectionDelegates) {
				if(!connectionDelegates.contains(delegate)) {
					connectionDelegates.add(delegate);
				}
			}
		}
	}
	
	public void removeConnectionDelegate(PotpConnectionDelegate delegate) {
		if(delegate != null) {
			synchronized(connectionDelegates) {
				connectionDelegates.remove(delegate);
			}
		}
	}
	
	/**
	 * Makes one connection attempt while the connect dialog is shown, removing the dialog whether
	 * or not the attempt succeeds; con is replaced by a new connector each time.
	 */
	boolean connect() {
		PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT);
		for(int retrycount=0; retrycount<1; retrycount++){
			con = vConnector.getConnecter(0,this);	
			con.connect(host, serverport);
			if(con.state() == vConnector.CONNECTED) break;
		}
		PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT);
		return (con.state() == vConnector.CONNECTED);
	}


	/**
	 * Sends every full 512-byte chunk that still leaves more than 512 bytes as command 20 and
	 * returns the rest for the caller to send; for 1300 bytes it sends chunks at 0 and 512 and
	 * returns the last 276, and for 512 bytes or fewer it sends nothing and returns s itself.
	 */
	byte[] sendlarge(byte[] s) {
		int i = 0;
		byte[] t;
		while(s.length - i > 512) {
			t = new byte[512];
			System.arraycopy(s, i, t, 0, 512);
			i += 512;
			send(20, new Object[]{t});
		}
		if(i == 0) return s;
		t = new byte[s.length - i];
		System.arraycopy(s, i, t, 0, s.length - i);

		return t;
	}

	/**
	 * Handles at most one message per call; a null buffer or a payload that decodes to null just
	 * returns, and any exception is logged so the loop in run keeps going.
	 */
	private void process_commands() throws Exception //deal with messages
	{
		try {
			if(needquit)return;
			byte[] buf = con.recv();

			if (buf == null) {
				return;
			}

			Vector s = (Vector) util.loads(buf);
			if (s == null) {
				return;
			}
			handleCommand(s);
		}catch(Exception e)
		{                              
			LogUtils.e(e, "Error in process_commands");
		}
	}

	/**
	 * A registered handler consumes the command and the switch is skipped. Handlers marked
	 * MainThreadCallback run later on the handler thread, and others run here on the network
	 * thread.
	 */
	private void handleCommand(final Vector s) {
		int cmd = (Integer) s.elementAt(0);
		final CmdHandler handler;
		synchronized(cmdHandlerMap){
			handler = cmdHandlerMap.get(cmd);
		}
		if(handler != null) {
			if(handler instanceof MainThreadCallback) {
				ViewUtils.runInHandlerThread(new Runnable(){
					public void run() {
						handler.handleServerResponse(s);
					}
				});
			} else {
				handler.handleServerResponse(s);
			}
			return;
		}
		
		try{
			switch(cmd) 
			{
			case 19: 
				PPYActivityManager.showInfo((String) s.elementAt(1));
				break;
			case 201: 
				// Server redirect: the old connection is closed, ignoring errors, and the session
				// logs in again only if the new host connects.
				host = (String) s.elementAt(1);
				try{con.close();}catch(Exception e){};
				if (connect()) {
					Papaya.getSession().login();
				}
				break;
			case 36:
				funnyfact = (String) s.elementAt(1);
				// An empty fact is kept in memory but not stored, so the previous stored one stays
				// for the next start.
				if (LangUtils.isNotEmpty(funnyfact)) {
					Vector v = new Vector();
					v.add(funnyfact);
					util.write(RMS_FACT, util.dumps(v));
				}
				break;
			case 71: {
				// photo upload result
				int result = LangUtils.sgetInt(s, 1);
				// A numeric id is reported as is; a string id carries a hash code and an upload id
				// joined by '-', and it is reported only when it splits into exactly two parts.
				Object uploadId = LangUtils.sget(s, 2);
				if (uploadId instanceof Number) {
					// pid comes from index 3 only when the message has more than four elements;
					// otherwise it is 0.
					final int pid = s.size() > 4 ? LangUtils.intValue(s.get(3)) : 0;
					if (result > 0) {
						ViewUtils.runInHandlerThread(new Runnable(){
							public void run() {
								PotpPhotoUploadHelper.onImageUploaded(((Number) uploadId).intValue(), pid);
							}
						});
					} else {
						ViewUtils.runInHandlerThread(new Runnable(){
							public void run() {
								PotpPhotoUploadHelper.onImageUploadFailed(((Number) uploadId).intValue());
							}
						});
					}
				} else if (uploadId instanceof String) {
					// format: hashCode-uploadId
					String[] tokens = ((String) uploadId).split("-");
					final int hashCode = LangUtils.intValue(tokens[0]);
					final int actualUploadId = LangUtils.intValue(tokens[1]);
					final int pid = s.size() > 4 ? LangUtils.intValue(s.get(3)) : 0;
					if (tokens.length == 2) {
						if (result > 0) {
							ViewUtils.runInHandlerThread(new Runnable(){
								public void run() {
									PotpPhotoUploadHelper.fireImageUploaded(hashCode, actualUploadId, pid);
								}
							});
						} else {
							ViewUtils.runInHandlerThread(new Runnable(){
								public void run() {
									PotpPhotoUploadHelper.fireImageUploadFailed(hashCode, actualUploadId);
								}
							});
						}
					}
				}
			} break;
			case 99:
				PPYActivityManager.showInfo((String) s.get(2));
				break;
			case 1000: {
				// Compress type 1 means element 2 holds a zlib-compressed, serialized command
				// vector; it goes back through handleCommand, so registered handlers see it like
				// any other command.
				int compressType = LangUtils.intValue(s.get(1));
				if (compressType == 1) {
					byte[] bytes = (byte[]) s.get(2);
					byte[] decompressed = IOUtils.decompressZlib(new ByteArrayInputStream(bytes));
					if (decompressed != null) {
						handleCommand((Vector) util.loads(decompressed));
					} else {
						LogUtils.w("failed to decompress %s", s);
					}
				} else {
					LogUtils.w("unknown compress type %d", compressType);
				}
			} break;
			case 108: {
				ViewUtils.runInHandlerThread(new Runnable(){
					public void run() {
						WebDatabaseManager.getInstance().serverPushedUpdate(s);
					}
				});
			} break;
			case 109: {
				ViewUtils.runInHandlerThread(new Runnable(){
					public void run() {
						WebDatabaseManager.getInstance().updateFeatureVisible(s);
					}
				});
			} break;
			case 602:
			{
				Papaya.appUrlInfo.put(LangUtils.sgetInt(s, 1), (String) LangUtils.sget(s, 2));
				Papaya.appUrlInfo.fireDataStateChanged();
			}
			break;
			case 107: {
				ViewUtils.runInHandlerThread(new Runnable(){public void run() {
					WebPageManager.getInstance().checkUpdateRequest(s);
				}});
			} break;
			case 63: {
				List data = (List)LangUtils.sget(s, 1);
				if (PapayaConfig.ENABLE_NOTIFICATION) {
					// A missing or empty list clears the notification; otherwise its elements 0, 2
					// and 3 are UTF-8 decoded around the integer at 1.
					if (data == null || data.isEmpty()) {
						NotifyingService.clearNotification(Papaya.getApplicationContext());
					} else {
						NotifyingService.showNotification(Papaya.getApplicationContext(), 
								LangUtils.utf8_decode(LangUtils.sget(data, 0)), 
								LangUtils.sgetInt(data, 1), 
								LangUtils.utf8_decode(LangUtils.sget(data, 2)), 
								LangUtils.utf8_decode(LangUtils.sget(data, 3)));
					}
				}
			} break;
			case TOP_UP_SUCESSED: {
				int uid = LangUtils.intValue(s.get(1));
				// The amount arrives in thousandths, so 4990 becomes 4.99.
				double cost = LangUtils.intValue(s.get(2)) / 1000.0;
				LangUtils.intValue(s.get(3));
				int ret = LangUtils.intValue(s.get(4));
				// The purchase is tracked only when element 4 equals the logged-in user's id.
				if (Papaya.getSession().getUserID() == ret) {
					FiksuTrackingManager.uploadPurchaseEvent(PPYActivityManager.getActiveActivity(), ret+"", cost, "USD");
				}
			} break;
			case PAY_PER_ACTION: {
				TapjoyConnect tapjoyConnect= TapjoyWrapper.getTapjoyConnectInstance();
				if(tapjoyConnect!=null){

					Log.i("papaya", "tapjoy action complete");
					Log.d("papaya","tapjoy action is "+s.elementAt(1));
					tapjoyConnect.actionComplete((String)s.elementAt(1));

				}
            } return;
        }
	}catch(Throwable e)
	{
		LogUtils.e(e, "process_commands");
	}
	}

	public void requestImage(int userid, int i, int ver) {
		send(71, userid,i, ver);
	}

	/**
	 * Core data is loaded before connecting. If the first connection fails the loop starts paused,
	 * with the reconnect dialog shown, and only idles in 100 ms sleeps until paused is false.
	 */
	public void run()
	{
		Papaya.getSession().loadCoreData();
		try{
			if(connect()){
				Papaya.getSession().login();
			}else{
				paused = true;
				PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_RECONNECT);
			}
			while(!needquit) {
				if(paused){
					LangUtils.safeSleep(100);
					continue;
				}
				if(con.state() != vConnector.CONNECTED)
				{
					long interval = System.currentTimeMillis() - con.connected_time; 
					//prevent show dialog too early when start up
					PPYActivityManager.notifyCanvasActivityConnectionLost();
					// No reconnect is attempted within 5000 ms of con.connected_time; in that
					// case, or when reconnecting fails, the loop pauses behind the reconnect
					// dialog unless the current canvas activity is playing an offline game.
					if(interval>=5000 && connect()){
						Papaya.getSession().login();
					}else{
						if(CanvasActivity.instance==null || !CanvasActivity.instance.offlineGame()) {
							PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_RECONNECT);
							paused = true;
						}
					}
					
					// HACK to clear request in games
					GameCache cache = CacheManager.getGameCache();
					// Pending game cache requests are cleared after each lost-connection check.
					if (cache != null) cache.clearRequest();
				}
				tick++;
				process_commands();
				if(engine != null) {
					engine.tick();
				}

				CacheManager.getWebCache().poll();

				ImageVersion imageVersion = CacheManager.getImageVersion();
				if (imageVersion != null) {
					imageVersion.poll();
				}

				Thread.yield();
				// The wake time is lastt + 50 unless the engine has an earlier timer. With lastt
				// 1000 and the time now 1030 it sleeps 20 ms, and when already overdue it still
				// sleeps 1 ms.
				long mm = lastt + 50;
				if(engine != null) {
					mm = engine.next_timer(mm);
				}
				long t = System.currentTimeMillis();
				LangUtils.safeSleep(Math.max(1,mm-t));
				lastt = System.currentTimeMillis();
				if(engine != null) {
					// Engine timers fire with the wake time, after the sleep and after the
					// commands of this iteration.
					engine.run_timer(lastt);
				}
			}
		}catch(Exception e)
		{
			LogUtils.e(e, "exception in PapayaThread");
		}
		LogUtils.i("PapayaThread exits");
	}


	public Paint font = new Paint();
	/**
	 * ascent is negative in Paint metrics, so descent minus ascent gives the full line height,
	 * truncated to int.
	 */
	public int fontgetHeight()
	{
		return (int) (font.descent() - font.ascent());
	}

	public int fontstringWidth(String text)
	{
		return (int)font.measureText(text);
	}

	public int fontsubstringWidth(String text, int start, int end)
	{
		return (int)font.measureText(text, start, end);
	}

	public void updateProgress(int progress)
	{

	}

	/**
	 * Wraps cmd and args into one vector with cmd first; nothing is sent while con is null.
	 */
	public void send(int cmd, Object... args)
	{
		if(con != null){
			Vector<Object> s = new Vector<Object>();
			s.add(cmd);
			for(int i=0; i<args.length; i++){
				s.add(args[i]);
			}
			con.send(s);
		}
	}

	public void send(List data) {
		if(con != null){
			con.send(data);
		}
	}

	/**
	 * A command has only one handler; registering a command again replaces the handler that held
	 * it.
	 */
	public void registerCmds(CmdHandler handler, Integer... cmds) {
		synchronized(cmdHandlerMap){
			for(int i=0; i<cmds.length; i++){
				Integer cmd = cmds[i];
				cmdHandlerMap.put(cmd, handler);
			}
		}
	}

	/**
	 * With no commands given, every mapping to this handler is removed, iterating over a copy of
	 * the keys so the map can be changed. With commands given, each is removed only if it still
	 * maps to this handler, which leaves a later registration by another handler in place.
	 */
	public void unregisterCmd(CmdHandler handler, Integer... cmds) {
		synchronized(cmdHandlerMap){
			if(cmds.length == 0){
				for(int cmd:new ArrayList<Integer>(cmdHandlerMap.keySet())){
					if(cmdHandlerMap.get(cmd) == handler){
						cmdHandlerMap.remove(cmd);
					}
				}
			}else{
				for(int i=0; i<cmds.length; i++){
					Integer cmd = cmds[i];
					if(cmdHandlerMap.get(cmd) == handler){
						cmdHandlerMap.remove(cmd);
					}
				}
			}
		}
	}
	
	@Override
	public void onConnectionStateUpdated(int oldState, int newState) {
		if(oldState != newState) {
			synchronized(connectionDelegates) {
				if(newState == vConnector.DISCONNECTED) {
					int size = connectionDelegates.size();
					for(int i=0; i<size; i++) {
						final PotpConnectionDelegate d = connectionDelegates.get(i);
						if(d != null) {
							if(d instanceof MainThreadCallback) {
								ViewUtils.runInHandlerThread(new Runnable(){
									public void run() {
										d.onConnectionLost();
									}
								});
							} else {
								d.onConnectionLost();
							}
						}
					}
				} else if(newState == vConnector.CONNECTED) {
					int size = connectionDelegates.size();
					for(int i=0; i<size; i++) {
						final PotpConnectionDelegate d = connectionDelegates.get(i);
						if(d != null) {
							if(d instanceof MainThreadCallback) {
								ViewUtils.runInHandlerThread(new Runnable(){
									public void run() {
										d.onConnectionEstablished();
									}
								});
							} else {
								d.onConnectionEstablished();
							}
						}
					}
				}
			}
		}
	}
}
