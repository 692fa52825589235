/*
 * Keeps the installed version of game content per hash and language, and runs one download session
 * at a time. The version map is loaded lazily from storage under "papayagameversion" and rewritten
 * after each change. A download holds a `GameDownloadView` until `downloadFinished` or
 * `downloadFailed` clears it, and only a finished download records its version.
 */
package com.jalvedex.game;

import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.GameDownloadView;

import java.util.HashMap;

public class GameVersion {

	/**
	 * Hash to language to version number; null until `ensureMap` first runs.
	 */
	private HashMap<Integer, HashMap<String, Integer>> _versionMap;
	private GameDownloadView _downloadView = null;
	
	/**
	 * Returns -1 when no version is recorded for this hash and language.
	 */
	public synchronized int getLocalVersion(int hash, String language){
		ensureMap();
		HashMap<String, Integer> map = _versionMap.get(hash);
		if (map != null && map.containsKey(language)){
			return map.get(language);
		}
		return -1;
	}
	
	/**
	 * Creates the inner map for a hash on its first language, then saves the whole map.
	 */
	public synchronized void setLocalVersion(int hash, String language, int v) {
		ensureMap();
		HashMap<String, Integer> map = _versionMap.get(hash);
		if (map == null){
			map = new HashMap<String, Integer>();
			_versionMap.put(hash, map);
		}
		map.put(language, v);
		LogUtils.i("update game version %d, %s, %d", hash, language, v);
		saveStorage();
	}
	

	public synchronized void saveStorage(){
		util.write("papayagameversion", util.dumps(_versionMap));
	}
	
	/**
	 * Refuses to start while a session exists and returns false; the view is kept until finish or
	 * failure.
	 */
	public synchronized boolean startDownload(int hash, String language, String origin){
		if (_downloadView != null){
			LogUtils.w("Won't start a new download session, a session in processing...");
			return false;
		}
		_downloadView = new GameDownloadView(Papaya.getApplicationContext());
		_downloadView.startDownload(hash, language, origin);
		return true;
	}
	
	/**
	 * Adds the current session's view to `parent`; without a session it only logs.
	 */
	public void showDownloadView(ViewGroup parent, ViewGroup.LayoutParams params){
		if (_downloadView != null){
			_downloadView.setLayoutParams(params);
			ViewUtils.addView(parent, _downloadView);
		}else{
			LogUtils.w("no download session");
		}
	}
	
	public boolean hasDownloadView(){
		return _downloadView != null;
	}
	
	public GameDownloadView getDownloadView(){
		return _downloadView;
	}
	
	/**
	 * Ends the session, then records and saves the new version.
	 */
	public void downloadFinished(int hash, String language, int version){
		_downloadView = null;		
		setLocalVersion(hash, language, version);
	}
	
	/**
	 * Ends the session and leaves the stored version unchanged.
	 */
	public void downloadFailed(int hash, String language){
		_downloadView = null;
	}
	
	
	/**
	 * Missing, unreadable or unparsable storage falls back to an empty map, so callers never see
	 * null afterwards.
	 */
	private void ensureMap(){
		if (_versionMap==null){
			if (util.exist("papayagameversion")){
				byte[] data = util.read("papayagameversion");
				if (data != null){
					try{
						_versionMap = (HashMap<Integer, HashMap<String, Integer>>)util.loads(data);
					}catch(Exception e){
						LogUtils.w(e, "Failed to loads versionMap");
					}
				}
			}
			if (_versionMap==null){
				_versionMap = new HashMap<Integer, HashMap<String,Integer>>();
			}
		}	
	}

	public synchronized void clear() {
		ensureMap();
		_versionMap.clear();
		saveStorage();
	}
	
}
