/*
 * Shows a label and an indeterminate bar while one game file downloads through a UrlRequest. On
 * success, connectionFinished writes the bytes to the game cache file for the hash and language,
 * records the version, and removes the view. Every failure goes through connectionFailed, which
 * marks the download failed and shows the failure text. startDownload must be called before
 * cancel, because cancel uses the request it creates.
 */
package com.jalvedex.view;

import android.content.Context;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.game.GameCache;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;

/**
 * Downloads one game (GameVersion.startDownload) into the game cache and shows its progress.
 * The origin URL names the version it serves in its "v" parameter; that version is recorded when
 * the download finishes. The view leaves its parent when done.
 */
public class GameDownloadView extends LinearLayout implements UrlConnection.Delegate {
	private final TextView label;
	private final ProgressBar progress;
	private UrlRequest request;
	private int hash;
	private String language;
	private int version;

	public GameDownloadView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		label = new TextView(context);
		label.setText(Papaya.getString("game_downloading"));
		addView(label);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(true);
		addView(progress);
	}

	public void startDownload(int hash, String language, String origin) {
		this.hash = hash;
		this.language = language;
		// The version comes from the origin's "v" query parameter, with 0 passed as the fallback;
		// for example, "...?v=12" gives 12.
		version = LangUtils.intValue(Uri.parse(origin).getQueryParameter("v"), 0);
		request = new UrlRequest(WebUtils.createURL(origin), false);
		request.setDelegate(this);
		request.start(false);
	}

	/** Stops the download; it ends as a failed one. */
	public void cancel() {
		request.cancel();
		// Cancelling deliberately takes the failure path, so the cache records a failed download
		// and the view shows the failure text.
		connectionFailed(null, 0);
	}

	public void connectionFinished(UrlConnection connection) {
		GameCache cache = CacheManager.getGameCache();
		// A failed write to the cache file is treated as a failed download, and the version is not
		// recorded.
		if (!IOUtils.writeBytesToFile(cache.getGameFile(hash, language), connection.getData())) {
			connectionFailed(connection, 0);
			return;
		}
		cache.getVersion().downloadFinished(hash, language, version);
		// Removal from the parent is handed to ViewUtils.runInHandlerThread instead of being done
		// on the callback's thread.
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				ViewUtils.removeFromSuperView(GameDownloadView.this);
			}
		});
	}

	public void connectionFailed(UrlConnection connection, int errorCode) {
		LogUtils.w("game download failed: %d %s", hash, language);
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// The failure is recorded inside the same runnable that updates the label and the
				// bar.
				CacheManager.getGameCache().getVersion().downloadFailed(hash, language);
				label.setText(Papaya.getString("game_download_failed"));
				progress.setVisibility(GONE);
			}
		});
	}
}
