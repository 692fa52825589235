package com.jalvedex.chat;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** The IM accounts the user added, stored as protocol, username and password triples. */
public class IMAccountList extends ArrayList<IMCardList> {

    /**
     * Writes the accounts flat as [protocol, username, password, ...] in list order, the layout
     * loadFromFile reads back.
     */
    public void saveToFile(String name) {
        try {
            Vector<Object> v = new Vector<Object>();
            for (IMCardList im : this) {
                v.add(im.protocal);
                v.add(im.username);
                v.add(im.password);
            }
            util.write(name, util.dumps(v));
        } catch (Exception e) {
            LogUtils.e(e, "Failed to save IM accounts");
        }
    }

    /** Replaces the list with the stored accounts, all signed out; keeps it when nothing is stored. */
    public void loadFromFile(String name) {
        try {
            List<?> v = (List<?>) IOUtils.loadPotpStorage(name);
            if (v != null) {
                clear();
                // Reads whole triples only; one or two entries left over at the end are ignored.
                for (int i = 0; i + 2 < v.size(); i += 3) {
                    IMCardList im = new IMCardList();
                    im.protocal = (Integer) v.get(i);
                    im.username = (String) v.get(i + 1);
                    im.password = (String) v.get(i + 2);
                    add(im);
                }
            }
        } catch (Exception e) {
            // A wrongly typed entry ends the load here, after clear(), so only the accounts read
            // before it remain.
            LogUtils.e(e, "Failed to load IM accounts");
        }
    }
}
