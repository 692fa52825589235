/*
 * A chat message model that also turns message text into spannable text with emoticon images.
 * Static tables map 15 typed emoticons, 27 "[~n~]" codes and a "[~pic~]" picture marker to
 * drawable names, and a regex built lazily from the same list finds them in text. The constructor
 * adds a sender prefix, replaces "[Picture ...]" texts with a notice ending in the picture marker,
 * and then parses emoticons.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatMessage {

    /**
     * These values also serve as ChatAdapter's list view types.
     */
    public static final int SYSTEM = 1;
    public static final int SELF = 2;
    public static final int FRIEND = 3;
    public static final int TYPE_COUNT = 3;

    /**
     * Built on the first parseEmoticon call from EMOTICON_STRINGS, so it always covers every key
     * in EMOTICON_DRAWABLE_NAMES.
     */
    private static Pattern emoticon_pattern = null;
    private static String[] EMOTICONS = {":)", ":D", ":p", ":(", ":'(", "|-)",
                                         ":@", ":s", ":o", ":$", "(y)", "(n)",
                                         "(h)", "8o|", "(l)"};
    private static ArrayList<String> EMOTICON_STRINGS = new ArrayList<String>(42);
    private static HashMap<String, String> EMOTICON_DRAWABLE_NAMES = new HashMap<String, String>(42);

    /**
     * Valid indexes run from 0 to 42, where 42 is the "[~pic~]" marker.
     */
    public static String getEmoticonString(int index) {
        return EMOTICON_STRINGS.get(index);
    }

    private static void buildPattern() {
        StringBuilder b = new StringBuilder(168);
        b.append('(');
        // This joins 43 quoted alternatives, with a bar after each one except index 42. Quoting
        // keeps characters like "(" and "|" in ":)" or "|-)" literal.
        for (int i = 0; i < EMOTICON_COUNT + 1; i++) {
            b.append(Pattern.quote(getEmoticonString(i)));
            if (i < EMOTICON_COUNT) b.append('|');
        }
        b.append(')');
        emoticon_pattern = Pattern.compile(b.toString());
    }

    public static final int EMOTICON_SIZE = 16;
    public static final int EMOTICON_COUNT = 42;

    static {
        // Typed emoticons map by position: ":)" to "e0" and "(l)" to "e14".
        for (int i = 0; i < EMOTICONS.length; i++) {
            EMOTICON_STRINGS.add(EMOTICONS[i]);
            EMOTICON_DRAWABLE_NAMES.put(EMOTICONS[i], "e" + i);
        }
        // Indexes 15 to 41 become codes "[~0~]" to "[~26~]", mapped to "e15" to "e41".
        for (int i = EMOTICONS.length; i < EMOTICON_COUNT; i++) {
            String s = "[~" + (i - EMOTICONS.length) + "~]";
            EMOTICON_STRINGS.add(s);
            EMOTICON_DRAWABLE_NAMES.put(s, "e" + i);
        }
        // The picture marker is appended last, at index EMOTICON_COUNT, which is why buildPattern
        // loops to EMOTICON_COUNT + 1.
        EMOTICON_STRINGS.add("[~pic~]");
        EMOTICON_DRAWABLE_NAMES.put("[~pic~]", "photo");
    }

    @CheckForNull
    public CharSequence message;
    public int type, appID;
    public Card card;
    @CheckForNull public String imageUrl;

    @CheckForNull
    public static CharSequence parseEmoticon(@CheckForNull String text) {
        return parseEmoticon(text, null);
    }
    @CheckForNull
    public static CharSequence parseEmoticon(@CheckForNull String text, @CheckForNull String prefix) {
        if (text == null) {
            return null;
        }

        if (emoticon_pattern == null) buildPattern();

        // The prefix is joined before matching, so emoticons inside it become images too.
        if (prefix != null) text = prefix + text;

        SpannableString ss = new SpannableString(text);
        Matcher matcher = emoticon_pattern.matcher(text);
        int count = 0;
        // at most 500 emoticons are replaced by images
        while (matcher.find() && ++count <= 500) {
            // matcher.group() is always a map key, because the pattern is built from the same
            // strings.
            Drawable d = Papaya.getApplicationContext().getResources().getDrawable(
                    RR.drawableID(EMOTICON_DRAWABLE_NAMES.get(matcher.group())));
            // Every image is a square of EMOTICON_SIZE passed through ViewUtils.rp, drawn on the
            // text baseline.
            d.setBounds(0, 0, ViewUtils.rp(EMOTICON_SIZE), ViewUtils.rp(EMOTICON_SIZE));
            ss.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE), matcher.start(), matcher.end(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Returns the trimmed text between "[Picture " and the first ']'. For example, "[Picture
     * abc.jpg ]" yields "abc.jpg", and text without ']' yields null.
     */
    @CheckForNull
    public static String parseUri(@CheckForNull String text) {
        if (text == null) {
            return null;
        }

        String p = "[Picture ";
        int index;
        if (text.startsWith(p) && (index = text.indexOf(']')) != -1) {
            return text.substring(p.length(), index).trim();
        } else {
            return null;
        }
    }

    /**
     * Leaves every field at its default, so type is 0 until set.
     */
    public ChatMessage() {
    }

    public ChatMessage(int type, Card card, CharSequence message, int appID) {
        this.type = type;
        this.card = card;
        this.appID = appID;
        if (message instanceof String) {
            String prefix = null;
            // SELF uses the "chat_msg_prefix" string and FRIEND uses the card title followed by ":
            // ", so a FRIEND message with String text needs a non-null card. SYSTEM messages get
            // no prefix.
            if (type == SELF)
                prefix = Papaya.getString("chat_msg_prefix");
            else if (type == FRIEND)
                prefix = card.getTitle() + ": ";
            this.imageUrl = parseUri((String) message);
            if (this.imageUrl != null) {
                // Picture text becomes a notice containing "[~pic~]", which parseEmoticon then
                // renders with the "photo" drawable.
                message = Papaya.getString("chat_msg_just_sent_picture") + EMOTICON_STRINGS.get(EMOTICON_STRINGS.size() - 1) + Papaya.getString("chat_msg_tap_view");
            }
            this.message = parseEmoticon((String) message, prefix);
        } else {
            // Any other CharSequence is kept unchanged: no prefix, no emoticon parsing, and
            // imageUrl stays null.
            this.message = message;
        }
    }
}
