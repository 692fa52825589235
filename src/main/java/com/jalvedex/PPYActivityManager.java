/*
 * Tracks the app's activities in static, synchronized registries: a weak list of live activities,
 * a per-class weak map for classes allowed only one instance, and a weak reference to the resumed
 * activity. Activities report their lifecycle through onCreated, onResumed, onPaused, onFinished
 * and onDestroyed, and the lookups, counters and start helpers read those registries. Public entry
 * points that touch UI run their work at once on the main thread, or else pass it to
 * ViewUtils.runInHandlerThread, and in both cases reach a private ...IMT method. Overlay dialogs
 * are built lazily and cached by dialog id, with several public types sharing one id. They are
 * hidden and shown again as activities pause and resume.
 */
package com.jalvedex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.analytics.FlurryWrapper;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.FriendsActivity;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.OverlayProgressDialog;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebUIHelper;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PPYActivityManager {
	/**
	 * Dialog ids are the keys of overlay_dialogs; each id owns one cached dialog, so every type
	 * mapped to the same id reuses and overwrites that dialog.
	 */
	private static final int DIALOG_ID_PROGRESS = 0;
	private static final int DIALOG_ID_RECONNECT = 1;
	private static final int DIALOG_ID_EXIT = 2;
	private static final int DIALOG_ID_UPDATE = 3;
	private static final int DIALOG_ID_CLEAR_CACHE = 4;
	private static final int DIALOG_ID_SYNC = 5;
	private static final int DIALOG_ID_CON_EXIT = 6;

	/**
	 * Public dialog types passed to showOverlayDialog and removeOverlayDialog; getDialogID maps
	 * them onto the private ids, e.g. all three sync types share DIALOG_ID_SYNC, so only one sync
	 * dialog exists at a time.
	 */
	public static final int DIALOG_TYPE_SYNC_IMPORT = 1;
	public static final int DIALOG_TYPE_SYNC_EXPORT = 2;
	public static final int DIALOG_TYPE_SYNC_MERGE = 3;
	public static final int DIALOG_TYPE_CONNECT = 4;
	public static final int DIALOG_TYPE_LOGIN = 5;
	public static final int DIALOG_TYPE_RECONNECT = 6;
	public static final int DIALOG_TYPE_CLEAR_CACHE = 7;
	public static final int DIALOG_TYPE_INFO = 8;
	public static final int DIALOG_TYPE_EXIT = 9;
	public static final int DIALOG_TYPE_UPDATE = 10;
	public static final int DIALOG_TYPE_CONNECT_EXIT = 11;

	/**
	 * Set in onResumed and cleared in onPaused and clear(); it can also read as null once the
	 * referenced activity has been collected.
	 */
	@CheckForNull
	private static WeakReference<Activity> active_activity_ref;
	/**
	 * Classes allowed at most one tracked instance; onCreated registers instances of these in
	 * singleton_activities.
	 */
	@NonNull
	private final static List<Class> SINGLETON_ACTIVITY_CLASSES = Arrays.asList(new Class[] { CanvasActivity.class });
	@NonNull
	private final static WebUIHelper global_ui_helper = new WebUIHelper();
	/**
	 * Weak entries let tracked activities still be garbage-collected, so get(i) can return null,
	 * which the loops here check before use.
	 */
	@NonNull
	private final static WeakArrayList<Activity> live_activities = new WeakArrayList<Activity>(8);
	/**
	 * Keyed by exact runtime class, so an instance of a subclass is not found under its parent
	 * class.
	 */
	@NonNull
	private final static HashMap<Class, WeakReference<Activity>> singleton_activities = new HashMap<Class, WeakReference<Activity>>(2);
	/**
	 * Lazily filled by getOverlayDialog and emptied by hideAllOverlayDialogs and clear().
	 */
	@NonNull
	private final static SparseArray<OverlayCustomDialog> overlay_dialogs = new SparseArray<OverlayCustomDialog>(8);

	private PPYActivityManager() {
	}

	@CheckForNull
	public static synchronized Activity getActiveActivity() {
		return (active_activity_ref == null) ? null : active_activity_ref.get();
	}

	/**
	 * Called when an activity is created: it initializes Papaya and starts an analytics session
	 * before registering. A second instance of a singleton class is only logged; it still replaces
	 * the earlier entry in the map.
	 */
	public static synchronized void onCreated(@NonNull Activity activity) {
		Papaya.initialize();
		FlurryWrapper.startSession(activity);
		if (SINGLETON_ACTIVITY_CLASSES.contains(activity.getClass())) {
			if (findSingletonActivity(activity.getClass()) != null)
				LogUtils.e("Duplicated singleton activity INSTANCEs: " + activity.getClass());
			singleton_activities.put(activity.getClass(), new WeakReference<Activity>(activity));
		}
		live_activities.add(activity);
	}

	/**
	 * Removal by class clears the singleton entry for that class whichever instance it points to.
	 */
	public static synchronized void onFinished(@NonNull Activity activity) {
		live_activities.remove(activity);
		singleton_activities.remove(activity.getClass());
	}

	public static synchronized void onDestroyed(@NonNull Activity activity) {
		live_activities.remove(activity);
		singleton_activities.remove(activity.getClass());
		// Ends the analytics session opened in onCreated; onFinished does not end it.
		FlurryWrapper.endSession(activity);
	}

	/**
	 * Shows the cached overlay dialogs again, since onPaused made them invisible.
	 */
	public static synchronized void onResumed(@NonNull Activity activity) {
		active_activity_ref = new WeakReference<Activity>(activity);
		// Show dialog if needed.
		setOverdialogVisibilities(View.VISIBLE);
		ViewUtils.showMoreTipToast();
	}

	public static synchronized void onPaused(@NonNull Activity activity) {
		// Clears the reference only if it still points at this activity, so a pause arriving after
		// another activity's resume keeps the newer reference; dialogs are hidden either way.
		if (getActiveActivity() == activity)
			active_activity_ref = null;
		setOverdialogVisibilities(View.INVISIBLE);
	}

	public static synchronized int liveActivityCount() {
		return live_activities.size();
	}

	/**
	 * Counts live activities with no parent, leaving out activities embedded inside another; e.g.
	 * a tab host with two embedded tab children plus one separate web activity gives 2 of 4 live.
	 */
	public static synchronized int historyActivityCount() {
		int size = live_activities.size();
		int count = 0;
		for (int i = 0; i < size; i++) {
			Activity activity = live_activities.get(i);
			if (activity != null && activity.getParent() == null) // root activity only
				count++;
		}
		return count;
	}

	public static synchronized void startActivity(@NonNull Intent intent) {
		// With no resumed activity this passes null, and startActivityIMT then falls back to the
		// application context.
		startActivity(getActiveActivity(), intent);
	}

	@CheckForNull
	public static synchronized <T extends Activity> T findSingletonActivity(@NonNull Class<T> clazz) {
		// Gives null when nothing is registered or the reference was collected; the cast matches
		// because entries are keyed by the instance's own class.
		WeakReference<Activity> activity_ref = singleton_activities.get(clazz);
		return (activity_ref == null) ? null : clazz.cast(activity_ref.get());
	}

	@CheckForNull
	public static synchronized <T extends Activity> T findActivity(@NonNull Class<T> clazz, int hashCode) {
		int size = live_activities.size();
		for (int i = 0; i < size; i++) {
			Activity activity = live_activities.get(i);
			// isInstance also accepts subclasses, and hashCode() lets a caller find again a
			// specific instance from a stored integer.
			if (activity != null && clazz.isInstance(activity) && activity.hashCode() == hashCode)
				return clazz.cast(activity);
		}
		return null;
	}

	@CheckForNull
	public static synchronized CanvasActivity getCanvasActivity() {
		return findSingletonActivity(CanvasActivity.class);
	}

	public static void startActivity(@CheckForNull final Context context, @NonNull final Intent intent) {
		// On the main thread the launch happens before returning; from any other thread the work
		// is posted and this returns first.
		if (ViewUtils.isMainThread())
			startActivityIMT(context, intent);
		else
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					startActivityIMT(context, intent);
				}
			});
	}

	public static void startActivityForResult(@CheckForNull final Activity activity, @NonNull final Intent intent, final int requestCode) {
		// A null activity only logs and returns, since a result needs a calling activity and no
		// fallback is used here.
		if (activity == null) {
			LogUtils.e("null activity or intent to startActivityForResult: %s, %d", intent, requestCode);
			return;
		} else if (ViewUtils.isMainThread()) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					activity.startActivityForResult(intent, requestCode);
				}
			});
		}
	}

	public static void openPRIALink(@CheckForNull Context context, @CheckForNull String linkUrl) {
		// Shorthand: no tab name, requireSid true, no launch modes.
		openPRIALink(context, linkUrl, null, true, null);
	}

	public static void openPRIALink(@CheckForNull Context context, @CheckForNull String linkUrl, @CheckForNull String tabName) {
		openPRIALink(context, linkUrl, tabName, true, null);
	}

	public static void openPRIALink(@CheckForNull final Context context, @CheckForNull final String link, @CheckForNull final String tabName,
			final boolean requireSid, @CheckForNull final String mode) {
		if (ViewUtils.isMainThread())
			openPRIALinkIMT(context, link, tabName, requireSid, mode);
		else
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					openPRIALinkIMT(context, link, tabName, requireSid, mode);
				}
			});
	}

	public static void openHome(@CheckForNull final Context context, final int uid) {
		// The user's own id or a friend's opens the friend home page, anyone else the user info
		// page; e.g. uid 42 for a non-friend opens "static_userinfo?uid=42".
		if (uid == Session.SELF_CARD.getUserID() || Papaya.getSession().getFriends().isFriend(uid))
			openPRIALink(context, "static_friend_home?uid=" + uid, null, true, null);
		else
			openPRIALink(context, "static_userinfo?uid=" + uid, null, true, null);
	}

	@CheckForNull
	public static synchronized <T extends Activity> T findActivity(@NonNull Class<T> clazz) {
		// Unlike the hash-code overload, this matches the exact class only and returns the first
		// match in list order; an exception during the scan is logged and yields null.
		try {
			int size = live_activities.size();
			for (int i = 0; i < size; i++) {
				Activity activity = live_activities.get(i);
				if (activity != null && clazz.equals(activity.getClass()))
					return clazz.cast(activity);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to find activity: " + clazz);
		}
		return null;
	}

	public static void showOverlayDialog(final int type) {
		// An existing reconnect dialog is hidden before it is filled and shown again.
		if (type == DIALOG_TYPE_RECONNECT)
			removeOverlayDialog(DIALOG_TYPE_RECONNECT);
		if (ViewUtils.isMainThread())
			showOverlayDialogIMT(type);
		else
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					showOverlayDialogIMT(type);
				}
			});
	}

	/**
	 * Drops references only: no dialog is hidden, no activity is finished, and
	 * singleton_activities is left as it is.
	 */
	public static void clear() {
		overlay_dialogs.clear();
		live_activities.clear();
		active_activity_ref = null;
	}

	/**
	 * Hides the cached dialog but keeps it in overlay_dialogs, so the next show of any type with
	 * the same id reuses it.
	 */
	public static void removeOverlayDialog(final int type) {
		if (ViewUtils.isMainThread())
			removeOverlayDialogIMT(type);
		else
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					removeOverlayDialogIMT(type);
				}
			});
	}

	public static void showInfo(String info) {
		ViewUtils.showToast(info, Toast.LENGTH_LONG);
	}

	@NonNull
	public static WebUIHelper getUIHelper() {
		return global_ui_helper;
	}

	public static void finishAllActivities() {
		// Works on a copy so the loop is not disturbed if live_activities changes while activities
		// finish; a failing finish() is logged and the loop goes on.
		WeakArrayList<Activity> activities = new WeakArrayList<Activity>();
		activities.addAll(live_activities);
		int size = activities.size();
		for (int i = 0; i < size; i++) {
			Activity activity = activities.get(i);
			if (activity != null) {
				try {
					activity.finish();
				} catch (Exception e) {
					LogUtils.e(e, "Failed to finish activity: " + activity);
				}
			}
		}
	}

	/**
	 * Hides each cached dialog, logging and skipping failures, then empties the cache so later
	 * shows build new dialogs.
	 */
	public static void hideAllOverlayDialogs() {
		for (int i = 0; i < overlay_dialogs.size(); i++) {
			try {
				OverlayCustomDialog dlg = overlay_dialogs.valueAt(i);
				if (dlg != null)
					dlg.hide();
			} catch (Exception e) {
				LogUtils.e(e, "Failed to hide dialog");
			}
		}
		overlay_dialogs.clear();
	}

	public static void notifyCanvasActivityConnectionLost() {
		CanvasActivity ca = getCanvasActivity();
		// Only a canvas activity that reports it cannot persist is finished; it is looked up again
		// inside the posted task because it may be gone by then.
		if (ca != null && !ca.canPersistent()) {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					CanvasActivity c = getCanvasActivity();
					if (c != null)
						c.finish();
				}
			});
		}
	}

	public static void finishLoginActivity() {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// Looks up and finishes LoginWebActivity instances one after another, stopping
				// when findActivity returns null.
				while (true) {
					LoginWebActivity a = findActivity(LoginWebActivity.class);
					if (a == null)
						break;
					a.finish();
				}
			}
		});
	}

	public static int notifytype = -1;

	private static void startActivityIMT(@CheckForNull Context context, @NonNull Intent intent) {
		// Context choice: the given one, unless it is an activity no longer in live_activities;
		// then the resumed activity; then the application context.
		if (context == null)
			context = getActiveActivity();
		if (context instanceof Activity && !live_activities.contains(context))
			context = getActiveActivity();
		if (context == null)
			context = Papaya.getApplicationContext();

		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; launch
		// failures are logged, not thrown.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			LogUtils.e("Failed to start activity %s, error: %s", intent, e);
		}
	}

	/**
	 * Turns comma-separated mode names into intent flags, e.g. "cleartop,singletop" adds CLEAR_TOP
	 * and SINGLE_TOP. Null modes and unknown tokens add nothing, and tokens are not trimmed, so "
	 * singletop" matches nothing. Returns the same intent for chaining.
	 */
	private static Intent setActivityModes(@NonNull Intent intent, String modes) {
		if (modes != null) {
			String[] tokens = modes.split(",");
			for (String mode : tokens) {
				if ("newtask".equals(mode))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				else if ("cleartop".equals(mode))
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				else if ("nohistory".equals(mode))
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				else if ("singletop".equals(mode))
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				else if ("reorder".equals(mode))
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				else if ("multitask".equals(mode))
					intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			}
		}
		return intent;
	}

	private static void openPRIALinkIMT(@CheckForNull Context context, @CheckForNull String linkUrl, @CheckForNull String tabName, boolean requireSid,
			@CheckForNull String modes) {
		if (LangUtils.isEmpty(tabName)) {
			if (!LangUtils.isEmpty(linkUrl)) {
				if ("friends://".equals(linkUrl))
					startActivity(context, setActivityModes(new Intent(Papaya.getApplicationContext(), FriendsActivity.class), modes));
				else if ("chat://".equals(linkUrl))
					startActivity(context, setActivityModes(new Intent(Papaya.getApplicationContext(), ChatActivity.class), modes));
				else
					startActivity(context, setActivityModes(new Intent(Papaya.getApplicationContext(), WebActivity.class)
							.putExtra("init_url", linkUrl), modes));
			}
		} else {
			// With a tab, an existing tab host is used if the context is the EntryActivity itself
			// or an activity embedded in it.
			EntryActivity tabbarActivity = null;
			if (context != null) {
				if (context instanceof EntryActivity)
					tabbarActivity = (EntryActivity) context;
				else if (context instanceof Activity && ((Activity) context).getParent() instanceof EntryActivity)
					tabbarActivity = (EntryActivity) ((Activity) context).getParent();
			}
			int index = EntryActivity.getTabIndex(tabName);
			if (index >= 0) {
				// In an existing host, the link is loaded only when the selected tab's activity is
				// a WebActivity.
				if (tabbarActivity != null) {
					tabbarActivity.setCurrentTab(index);
					if (!LangUtils.isEmpty(linkUrl) && tabbarActivity.getCurrentActivity() instanceof WebActivity) {
						WebActivity wa = (WebActivity) tabbarActivity.getCurrentActivity();
						wa.openUrl(linkUrl);
					}
				} else {
					// With no host at hand, a new EntryActivity is started carrying the tab name
					// and link as extras.
					startActivity(context,
							setActivityModes(
									new Intent(Papaya.getApplicationContext(), EntryActivity.class).putExtra("active_tab", tabName).putExtra(
											"active_tab_url", linkUrl), modes));
				}
			} else {
				// A negative index means an unknown tab name; nothing is opened.
				LogUtils.w("unknown tab name: " + tabName);
			}
		}
	}

	/**
	 * Returns 0 when there is no connectivity info or the network is neither Wi-Fi nor mobile, 1
	 * for Wi-Fi or a mobile APN without "wap", and 2 for a mobile APN containing "wap", which also
	 * shows a toast.
	 */
	public static int getIfCMWAP(Context context) {
		int ifwap = 0;
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo info = conn.getActiveNetworkInfo();
			if (info != null) {
				final String type = info.getTypeName();
				Log.v("tag", "NetworkType=" + type);
				// Matches the type name only in all upper or all lower case.
				if (type.equals("WIFI") || type.equals("wifi")) {
					ifwap = 1;
				} else if (type.equals("MOBILE") || type.equals("mobile")) {

					String apn = info.getExtraInfo();
					Log.v("tag", "APN=" + apn);
					if (apn != null && apn.contains("wap")) {

						ifwap = 2;
						DisplayToast(Papaya.getString("cmwap"), context);
					} else {
						ifwap = 1;
					}
				}
			}
		}
		return ifwap;
	}

	public static void DisplayToast(String str, Context context) {
		Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
		toast.show();
	}

	private static void showOverlayDialogIMT(final int type) {
		// Fetches or builds the dialog for the type's id, sets its visibility, fills its text for
		// the type, then shows it.
		OverlayCustomDialog dlg = getOverlayDialog(getDialogID(type));
		if (dlg != null) {
			// Stays invisible while no activity is resumed; onResumed makes it visible later.
			dlg.setVisibility(getActiveActivity() != null ? View.VISIBLE : View.INVISIBLE);
			switch (type) {
			/* Important Data */
			case DIALOG_TYPE_SYNC_IMPORT:
				dlg.setMessage(RR.stringID("alert_sync_importing"));
				break;
			case DIALOG_TYPE_SYNC_EXPORT:
				dlg.setMessage(RR.stringID("alert_sync_exporting"));
				break;
			case DIALOG_TYPE_SYNC_MERGE:
				dlg.setMessage(RR.stringID("alert_sync_merging"));
				break;
			case DIALOG_TYPE_UPDATE:
				dlg.setMessage(RR.stringID("alert_updating"));
				break;

			/* Opt_Out Data */
			case DIALOG_TYPE_CLEAR_CACHE:
				dlg.setMessage(RR.stringID("base_entry_wait"));
				dlg.setTitle(RR.stringID("base_entry_clear"));
				break;

			/* Connection Data */
			case DIALOG_TYPE_CONNECT:
				dlg.setTitle(Papaya.getSession().isLoggedIn() ? RR.stringID("base_reconnect") : RR.stringID("base_connect"));
				dlg.setMessage(Papaya.papaya.funnyfact);
				break;
			case DIALOG_TYPE_LOGIN:
				dlg.getTitleView().setTexts(15000, new int[] { RR.stringID("base_login"), RR.stringID("base_stilllogin") });
				dlg.setMessage(Papaya.papaya.funnyfact);
				break;

			case DIALOG_TYPE_RECONNECT: {
				dlg.setMessage(RR.stringID("base_tryconnect"));
				// The message depends on whether getIfCMWAP reports a WAP APN (value 2).
				if (getIfCMWAP(Papaya.getApplicationContext()) == 2) {
					dlg.setMessage(RR.stringID("cmwap"));
				} else {
					dlg.setMessage(RR.stringID("base_tryconnect"));
				}
				dlg.setTitle(RR.stringID("warning"));
			}
				break;
			// The exit dialog's text comes from its builder in getOverlayDialog.
			case DIALOG_TYPE_EXIT:
			case DIALOG_TYPE_INFO:
				break;

			case DIALOG_TYPE_CONNECT_EXIT:
				dlg.setTitle(RR.stringID("base_stilllogin"));
				dlg.setMessage(Papaya.papaya.funnyfact);
				break;
			default:
				LogUtils.e("Unknown dialog style: " + type);
				break;
			}
			dlg.show();
		} else {
			LogUtils.e("Overlay dialog %d is not implemented yet", type);
		}
	}

	private static void removeOverlayDialogIMT(final int type) {
		int id = getDialogID(type);
		// Reads the cache directly, so removing a type never builds its dialog.
		OverlayCustomDialog dlg = overlay_dialogs.get(id);
		if (dlg != null) {
			dlg.hide();
		}
	}

	/**
	 * Maps a public type to its cache id, giving -1 for DIALOG_TYPE_INFO and for unknown types.
	 */
	private static int getDialogID(int style) {
		int id = -1;
		switch (style) {
		/* Important Data */
		case DIALOG_TYPE_SYNC_IMPORT:
			id = DIALOG_ID_SYNC;
			break;
		case DIALOG_TYPE_SYNC_EXPORT:
			id = DIALOG_ID_SYNC;
			break;
		case DIALOG_TYPE_SYNC_MERGE:
			id = DIALOG_ID_SYNC;
			break;
		case DIALOG_TYPE_UPDATE:
			id = DIALOG_ID_UPDATE;
			break;

		/* Opt_Out Data */
		case DIALOG_TYPE_CLEAR_CACHE:
			id = DIALOG_ID_CLEAR_CACHE;
			break;

		/* Connection Data */
		case DIALOG_TYPE_CONNECT:
			id = DIALOG_ID_PROGRESS;
			break;
		case DIALOG_TYPE_LOGIN:
			id = DIALOG_ID_PROGRESS;
			break;
		case DIALOG_TYPE_RECONNECT:
			id = DIALOG_ID_RECONNECT;
			break;
		case DIALOG_TYPE_EXIT:
			id = DIALOG_ID_EXIT;
			break;
		case DIALOG_TYPE_CONNECT_EXIT:
			id = DIALOG_ID_CON_EXIT;
			break;
		case DIALOG_TYPE_INFO:
			break;

		default:
			LogUtils.e("Unknown dialog style: " + style);
			break;
		}
		return id;
	}

	@CheckForNull
	private static OverlayCustomDialog getOverlayDialog(int id) {
		OverlayCustomDialog dlg = overlay_dialogs.get(id);
		if (dlg == null) {
			switch (id) {
			case DIALOG_ID_PROGRESS:
				dlg = new OverlayProgressDialog(Papaya.getApplicationContext());
				dlg.setCancelable(false);
				break;

			case DIALOG_ID_CLEAR_CACHE:
				dlg = new OverlayProgressDialog(Papaya.getApplicationContext());
				dlg.setCancelable(false);
				break;

			// No quits the app; Yes hides the dialog and clears the paused flag.
			case DIALOG_ID_RECONNECT:
				dlg = new OverlayCustomDialog.Builder(Papaya.getApplicationContext()).setCancelable(false)
						.setNegativeButton(RR.stringID("base_no"), new OverlayCustomDialog.OnClickListener() {
							@Override
							public void onClick(OverlayCustomDialog dlg, int button) {
								Papaya.quit();
							}
						}).setPositiveButton(RR.stringID("base_yes"), new OverlayCustomDialog.OnClickListener() {
							@Override
							public void onClick(@NonNull OverlayCustomDialog dlg, int button) {
								dlg.hide();
								Papaya.papaya.paused = false;
							}
						}).create();
				break;
			// Exit quits; Retry clears the paused flag, hides this dialog and starts a new session
			// login.
			case DIALOG_ID_CON_EXIT:
				dlg = new OverlayProgressDialog(Papaya.getApplicationContext());
				dlg.setNegativeButton(Papaya.getApplicationContext().getString(RR.stringID("base_login_exit")),
						new OverlayCustomDialog.OnClickListener() {
							@Override
							public void onClick(OverlayCustomDialog dlg, int button) {
								Papaya.quit();
							}
						});
				dlg.setPositiveButton(Papaya.getApplicationContext().getString(RR.stringID("base_login_retry")),
						new OverlayCustomDialog.OnClickListener() {
							@Override
							public void onClick(OverlayCustomDialog dlg, int button) {
								Papaya.papaya.paused = false;
								removeOverlayDialog(DIALOG_TYPE_CONNECT_EXIT);
								Papaya.getSession().login();
							}
						});
				dlg.setCancelable(false);
				break;

			// No only hides the dialog; Yes hides it and quits.
			case DIALOG_ID_EXIT:
				dlg = new OverlayCustomDialog.Builder(Papaya.getApplicationContext()).setTitle(RR.stringID("warning"))
						.setMessage(RR.stringID("base_exit_confirm")).setNegativeButton(RR.stringID("base_no"), new OverlayCustomDialog.OnClickListener() {
							@Override
							public void onClick(@NonNull OverlayCustomDialog dlg, int button) {
								dlg.hide();
							}
						}).setPositiveButton(RR.stringID("base_yes"), new OverlayCustomDialog.OnClickListener() {
							@Override
							public void onClick(@NonNull OverlayCustomDialog dlg, int button) {
								dlg.hide();
								Papaya.quit();
							}
						}).create();
				break;

			case DIALOG_ID_UPDATE:
				dlg = new OverlayProgressDialog(Papaya.getApplicationContext());
				dlg.setCancelable(false);
				break;

			case DIALOG_ID_SYNC:
				dlg = new OverlayProgressDialog(Papaya.getApplicationContext());
				dlg.setCancelable(false);
				break;

			default:
				LogUtils.e("unknown dialog id: " + id);
				break;
			}
			overlay_dialogs.put(id, dlg);
		}
		return dlg;
	}

	/**
	 * Applies one visibility to every cached dialog: onPaused hides them and onResumed shows them
	 * again.
	 */
	private static void setOverdialogVisibilities(int visibility) {
		int size = overlay_dialogs.size();
		for (int i = 0; i < size; i++) {
			OverlayCustomDialog dlg = overlay_dialogs.valueAt(i);
			if (dlg != null)
				dlg.setVisibility(visibility);
		}
	}

	/**
	 * Compares the intent's explicit component class name with each singleton class; an intent
	 * without a component never matches.
	 */
	private static boolean isSingletonIntent(@NonNull Intent intent) {
		ComponentName component = intent.getComponent();
		if (component != null) {
			for (int j = 0; j < SINGLETON_ACTIVITY_CLASSES.size(); j++) {
				Class singleton_class = SINGLETON_ACTIVITY_CLASSES.get(j);
				if (singleton_class.getName().equals(component.getClassName()))
					return true;
			}
		}
		return false;
	}
}
