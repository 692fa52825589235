/*
 * Keeps the badge labels shown on tabs, keyed by tab name, and fills them from server command 322.
 * Each new instance registers itself for that command. Because it is a MainThreadCallback, updates
 * are applied on the handler thread before observers are notified through fireDataStateChanged.
 */
package com.jalvedex.base;

import com.jalvedex.Papaya;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;

import java.util.HashMap;
import java.util.Vector;

public class TabBadgeValues extends AbstractDataStateProvider implements 
		CmdHandler, MainThreadCallback {

	private HashMap<String, String> labels = new HashMap<String, String>();

	{
		// Runs at construction, before any constructor body, so the thread in Papaya.papaya must
		// already exist.
		Papaya.papaya.registerCmds(this, 322);
	}

	public String getLabel(String tabName, String defaultValue) {
		String v = labels.get(tabName);
		return v == null ? defaultValue : v;
	}

	public void setLabel(String tabName, String label) {
		labels.put(tabName, label);
	}
	
	@Override
	public void handleServerResponse(Vector<Object> s) {
		int cmd = LangUtils.sgetInt(s, 0);
		if (cmd == 322) {
			// pairs of tab name and badge label
			for (int i=1; i<s.size(); i+=2) {
				// Elements after the command alternate tab name and label, so [322, "home", "3",
				// "chat", "1"] sets two labels and leaves other tabs unchanged.
				labels.put((String)s.get(i), (String)s.get(i+1));
			}
			fireDataStateChanged();
		} else {
			LogUtils.e("unknown cmd for TabBadgeValues: "+cmd);
		}
	}
	
}
