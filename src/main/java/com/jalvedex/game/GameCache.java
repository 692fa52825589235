package com.jalvedex.game;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalvedex.view.GameDownloadView;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The game files: answers which bundled asset paths exist (AssetManager has no such call, so the
 * answers are kept), holds the downloaded games and their versions, and the download in progress.
 */
public class GameCache {
	private static final int MISSING = 0;
	private static final int FILE = 1;
	private static final int DIRECTORY = 2;

	private final AssetManager assets;
	private final File dir;
	/**
	 * Kept for every path asked, missing ones too, so each path is probed once per cache.
	 */
	private final HashMap<String, Integer> kinds = new HashMap<String, Integer>();
	private final GameVersion version = new GameVersion();

	public GameCache(Context context) {
		assets = context.getAssets();
		dir = context.getDir("games", Context.MODE_PRIVATE);
	}

	public boolean exist(String assetName) {
		return kind(assetName) != MISSING;
	}

	public boolean isDirectory(String assetName) {
		return kind(assetName) == DIRECTORY;
	}

	public boolean isFile(String assetName) {
		return kind(assetName) == FILE;
	}

	/** A directory lists children; a file opens. */
	private synchronized int kind(String assetName) {
		// Locked so concurrent callers do not change the map under each other.
		Integer kind = kinds.get(assetName);
		if (kind == null) {
			kind = MISSING;
			try {
				String[] children = assets.list(assetName);
				// list() gives nothing for a plain file, so open() decides between file and
				// missing; a path that neither lists children nor opens is missing.
				if (children != null && children.length > 0) {
					kind = DIRECTORY;
				} else {
					InputStream in = assets.open(assetName);
					in.close();
					kind = FILE;
				}
			} catch (Exception e) {
				// neither listed nor opened: missing
			}
			kinds.put(assetName, kind);
		}
		return kind;
	}

	public GameVersion getVersion() {
		return version;
	}

	/** Where the download of a game (hash) in language is kept. */
	public File getGameFile(int hash, String language) {
		// E.g. hash 42 in "en" is the file 42_en in the games directory.
		return new File(dir, hash + "_" + language);
	}

	/** Stops the download in progress (on connection loss), so that a new one can start. */
	public void clearRequest() {
		GameDownloadView view = version.getDownloadView();
		// Nothing to stop when no download view is showing.
		if (view != null)
			view.cancel();
	}
}
