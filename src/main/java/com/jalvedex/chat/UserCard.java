package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * UserCard.
 *
 */
public class UserCard extends Card{
    /** register id key*/
    public final static int REGISTER = 100;
    /** good friend key*/
    public final static int GOODFRIEND = 101;
    /** session id key*/
    public final static int SESSIONID = 102;
    /** created key*/
    public final static int CREATED = 200;
    /** modified key*/
    public final static int MODIFIED = 201;

    /**
     * A label for each user-info key, indexed by key number: index 0 is key 0, and so on through
     * 20.
     */
    public final static List<String> si = Arrays.asList(
            "Family Name*", "Given Name*", "Company", "Title", "Telephone", "Telephone(Home)",
            "Telephone(Work)", "Mobile*", "Mobile(Home)", "Mobile(Work)", "Fax", "Fax(Home)", "Fax(Work)",
            "Email", "Email(Home)", "Email(Work)", "URL", "URL(Home)", "URL(Work)", "Birthday", "Note");

    // true only when every character lies above 0xff
    private static boolean isAllNonLatin1(String s) {
        for(int i=0; i< s.length(); i++) {
            // Any character at or below 0xff makes the result false, and an empty string yields
            // true. Callers check for a non-empty value first.
            if(s.charAt(i) <= 0xff) {
                return false;
            }
        }

        return true;
    }

    /** contact id of UserCard.*/
    protected int contactID;

    /** online reference count of UserCard. */
    protected int online;

    /** app id of UserCard. */
    protected int appID;

    /** checked of UserCard. */
    public boolean checked;

    /** mini blog of UserCard. */
    protected String miniblog;

    /** time of mini blog. */
    protected long miniblogTime = 0;

    /** contact type nophone.*/
    public static final int CONTACT_TYPE_NOPHONE = 1;

    /** contact type phone.*/
    public static final int CONTACT_TYPE_PHONE = 0;

    /** contact type.*/
    public static final int CONTACT_TYPE = -1;

    /** user info.*/
    protected HashMap<Integer, Object> ui;

    /**
     * Get contact id of UserCard.
     *
     * @return  int
     */
    public int getContactID() {
        return contactID;
    }

    /**
     * Set contact id of UserCard.
     *
     * @param contactID int
     */
    public void setContactID(int contactID) {
        this.contactID = contactID;
    }

    /**
     * Get user id of UserCard.
     *
     * @return  int
     */
    public int getUserID() {
        // A missing REGISTER entry reads as 0, which the other methods treat as having no user ID.
        return LangUtils.intValue(ui.get(REGISTER), 0);
    }

    /**
     * Set user id of UserCard.
     *
     * @param id int
     */
    public void setUserID(int id) {
        ui.put(REGISTER, id);
    }

    /**
     * Get name of UserCard.
     *
     * @return  String
     */
    public String getName() {
        String name;
        String familyName = (String) ui.get(0);
        String givenName = (String) ui.get(1);
        if (familyName == null) {
            familyName = "";
        }
        if (givenName == null) {
            givenName = "";
        }
        // When key 0 has only characters above 0xff, the two parts are joined without a space.
        // Otherwise the order is key 1, a space, then key 0: key 0 "Ann" with key 1 "Lee" gives
        // "Lee Ann".
        if (familyName.length() > 0 && isAllNonLatin1(familyName)) {
            name = familyName + givenName;
        } else{
            name = givenName + " " + familyName;
        }

        name = name.trim();

        // An empty name after trimming is shown as "[New]".
        if (name.length() == 0) {
            name = "[New]";
        }
        return name;
    }

    /**
     * Get user information of UserCard.
     *
     * @return HashMap
     */
    public HashMap<Integer, Object> getUI() {
        return ui;
    }

    /**
     * Set user information of UserCard.
     *
     * @param ui HashMap
     */
    public void setUI(HashMap<Integer, Object> ui) {
        this.ui = ui;
    }

    /**
     * Get mini blog of UserCard.
     *
     * @return String
     */
    public String getMiniblog() {
        return miniblog;
    }


    /**
     * Set mini blog of UserCard.
     *
     * @param mb String
     */
    public void setMiniblog(String mb) {
        this.miniblog = mb;
    }

    /**
     * Get time of mini blog.
     *
     * @return long
     */
    public long getMiniblogTime() {
        return miniblogTime;
    }


    /**
     * Set time of mini blog.
     *
     * @param miniblogTime long
     */
    public void setMiniblogTime(long miniblogTime) {
        this.miniblogTime = miniblogTime;
    }

    /**
     * Whether the card is shown gray: a registered user who is offline.
     *
     * @return boolean
     */
    public boolean isGrayScaled() {
        return getUserID() != 0 && state == 0;
    }

    /**
     * Get mini blog of UserCard.
     *
     * @return String
     */
    public CharSequence getSubtitle() {
        return miniblog;
    }

    /**
     * Get title.
     *
     * @return  String
     */
    public String getTitle() {
        return getName();
    }

    /**
     * Get the label of time elapsed since the mini blog.
     *
     * @return String
     */
    public String getTimeLabel() {
        if (miniblogTime <= 0) {
            return null;
        }
        // miniblogTime is in seconds, so the current time is converted to match. A time in the
        // future gives a negative interval and the "currently" label.
        long now = System.currentTimeMillis() / 1000;
        long interval = now - miniblogTime;
        String label = null;
        if (interval < 1) {
            label = Papaya.getString("currently");
        } else if (interval < 60) {
            label = Papaya.getString("moment");
        } else if (interval < 3600) {
            // The value is cut down to whole units: 7199 seconds gives 1 hour and no plural
            // suffix.
            int count = (int)interval / 60;
            label = "" + count + ' ' + Papaya.getString("minute") + (count == 1 ? "" : Papaya.getString("plural")) + ' ' + Papaya.getString("ago");
        } else if (interval < 3600 * 24) {
            int count = (int)interval / 3600;
            label = "" + count + ' ' + Papaya.getString("hour") + (count == 1 ? "" : Papaya.getString("plural")) + ' ' + Papaya.getString("ago");
        } else if (interval < 3600 * 24 * 30) {
            int count = (int)interval / 3600 / 24;
            label = "" + count + ' ' + Papaya.getString("day") + (count == 1 ? "" : Papaya.getString("plural")) + ' ' + Papaya.getString("ago");
        } else {
            // A month counts as 30 days.
            int count = (int)interval / 3600 / 24 / 30;
            label = "" + count + ' ' + Papaya.getString("month") + (count == 1 ? "" : Papaya.getString("plural")) + ' ' + Papaya.getString("ago");
        }

        return label;
    }


    /**
     * Get default drawable.
     *
     * @return Drawable
     */
    public Drawable getDefaultDrawable() {
        // Cards without a user ID use the contacts drawable; registered users get the unknown
        // avatar.
        return getUserID() == 0 ? Papaya.getDrawable("contacts") : Papaya.getBitmapDrawable("avatar_unknown");
    }

    /**
     * Update online.
     * @param onlineOrOffline boolean
     */
    public void updateOnline(boolean onlineOrOffline){
        if (onlineOrOffline) {
            // online counts online notices, and offline notices never push it below zero.
            online++;
        } else {
            if (online>0) online--;
        }

        // The online message is added only on the move into state 1.
        if (online>0 && state != 1){
            state = 1;
            if(chatActive){
                addSystemMessage(getName() + " " + Papaya.getString("chat_msg_sys_online"));
            }
        }
        // The offline message is added only on the move into state 0.
        if (online==0 && state != 0) {
            state = 0;
            if(chatActive){
                addSystemMessage(getName() + " " + Papaya.getString("chat_msg_sys_offline"));
            }
        }
    }

    /**
     * Compare with a card; the own card always sorts first.
     *
     * @param card Card
     * @return int
     */
    public int compareTo(Card card) {
        // The own card always sorts before any other card.
        if (getUserID() == Session.SELF_CARD.getUserID()) {
            return -1;
        } else if (card instanceof UserCard && ((UserCard)card).getUserID() == Session.SELF_CARD.getUserID()) {
            return 1;
        } else {
            return super.compareTo(card);
        }
    }

    public UserCard() {
        this.ui = new HashMap<Integer, Object>(0);
    }

    public UserCard(@NonNull HashMap<Integer, Object> userInfo) {
        this.ui = userInfo;
    }

    /**
     * Get type of UserCard.
     *
     * @return int
     */
    public int getType() {
        // The CONTACT_TYPE key (-1) holds the type; a card without it counts as a phone contact.
        Object v = ui.get(CONTACT_TYPE);
        return (v != null) ? LangUtils.intValue(v, 0) : CONTACT_TYPE_PHONE;
    }

    /**
     * Whether have user id.
     *
     * @return boolean
     */
    public boolean hasuserid(){
        return getUserID()>0;
    }

    /**
     * Get the list of phone.
     *
     * @return String[]
     */
    public String[] gettel(){
        int count = 0;
        // Only keys 4–9 (Telephone through Mobile(Work)) are listed, so fax numbers are left out.
        // The first pass sizes the array and the second fills it.
        for (int i = 4; i <= 9; i++) {
            if (ui.get(new Integer(i)) != null && ((String)ui.get(new Integer(i))).length() > 0) {
                count++;
            }
        }

        // Returns null rather than an empty array when no number is set.
        if (count == 0) {
            return null;
        }

        String[] telList = new String[count];
        count = 0;
        for (int i = 4; i <= 9; i++) {
            if (ui.get(new Integer(i)) != null && ((String)ui.get(new Integer(i))).length() > 0) {
                telList[count++] = (String)ui.get(new Integer(i));
            }
        }
        return telList;
    }

    /**
     * Get the first number of phone.
     *
     * @return String
     */
    @NonNull
    public String gettel1(){
        String[] tel = gettel();
        return (tel != null && tel.length != 0) ? tel[0] : "";
    }

    /**
     * Get the email of UserCard.
     *
     * @return String
     */
    @NonNull
    public String getemail(){
        // Keys 13, 14 and 15 are tried in order, with empty strings skipped. "~" is returned when
        // none is set.
        String mail = (String)ui.get(new Integer(13));
        if (mail==null || mail.length()==0)
            mail = (String)ui.get(new Integer(14));
        if (mail==null || mail.length()==0)
            mail = (String)ui.get(new Integer(15));
        return  (mail != null && mail.length() != 0) ? mail : "~";
    }

    /**
     * Set state of UserCard.
     *
     * @param state int
     */
    public void setState(int state) {
        super.setState(state);
        // State 0 clears the online count, so the next online notice moves the card back to state
        // 1.
        if(state==0) {
            online=0;
            appID=0;
        }
    }
}
