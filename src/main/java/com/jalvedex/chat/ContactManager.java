/*
 * Moves contacts between the phone's People provider and the session's card list in three ways:
 * import, export and merge. Each runs on its own worker thread between showing and removing an
 * overlay dialog of its own type. Each run first clears the checked flag on every session card,
 * then turns each phone row into a UserCard through fromContact and marks the matching session
 * card as checked. Import and merge queue unmatched phone rows for the server in batches through
 * Papaya.send; export deletes those rows from the phone. A second pass acts on phone-type session
 * cards still unchecked: import removes them and reports their ids, while export and merge write
 * them to the phone through createContact.
 */
package com.jalvedex.chat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;
import java.util.Vector;

/**
 * Synchronizes the phone's address book with the contact list on the server.
 */
public class ContactManager {

    /**
     * Import Contacts.
     *
     */
    public static void importContacts() {

        // The import dialog is shown here and removed at the end of the worker thread; the same
        // type must be passed to both calls.
        PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_SYNC_IMPORT);

        // Provider queries, server sends and card list edits all run on this thread, so
        // importContacts returns right after start() while the dialog stays up.
        Thread t = new Thread() {
            public void run() {
                Session sess = Papaya.getSession();

                //get contact list
                UserCardList ucl = sess.getAllContacts();
                // Phone rows with no session match are appended to this wait-adds list as well as
                // sent.
                UserCardList wucl = sess.getWaitAdds();

                //set all contacts to unchecked.
                for (int i = 0; i < ucl.size(); i++) {
                    UserCard uc = ucl.get(i);
                    // Clearing the flag first lets the later pass treat any card still unchecked
                    // as absent from the phone.
                    uc.checked = false;
                }

                int count = 0;

                //message listing the contacts to add on the server
                Vector vec = new Vector();
                // Every batch starts with the integer 17 at index 0, followed by card info maps; a
                // size above 1 therefore means the batch holds at least one card.
                vec.addElement(Integer.valueOf(17));

                //read phone's contact
                ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
                // Only the row id and display name are read here; fromContact fetches phones,
                // e-mails and organizations for each id with its own queries.
                Cursor cursor = resolver.query(People.CONTENT_URI, new String[]{People._ID, People.NAME }, null, null, null);
                int numc = cursor.getCount();

                UserCard ucc = null;

                // An empty phone table skips the loop: numc is 0 and no add batch is sent, since
                // only the leading 17 remains.
                if(cursor.moveToFirst()) {
                    do {
                        count++;
                        // fromContact fills only the given-name key, not the family name, so a
                        // match depends on how existUserCard compares that card with the session
                        // cards.
                        UserCard uc = ContactManager.fromContact(cursor.getInt(0), cursor.getString(1));
                        UserCard existing = ucl.existUserCard(uc);
                        if (existing == null) {

                            // Key CREATED gets the current time in milliseconds, set only on cards
                            // new to the session.
                            uc.ui.put(Integer.valueOf(UserCard.CREATED),
                                    new Long(System.currentTimeMillis()));

                            uc.checked = true;
                            vec.addElement(uc.ui);

                            wucl.add(uc);

                            //if # of contacts reaches 100, send a message to server
                            if (vec.size() > 100) {

                                //flush the list
                                sess.increaseRevision();
                                // Sent once the Vector holds 101 elements, the 17 plus 100 maps;
                                // the revision is raised before each send, and a fresh Vector with
                                // a new 17 replaces it so sent maps are not sent again.
                                Papaya.send(vec);
                                vec = new Vector();
                                vec.addElement(Integer.valueOf(17));
                            }
                        } else {
                            // Marking the matched session card keeps it out of the removal pass
                            // below.
                            existing.checked = true;
                        }

                        // Progress is logged only when count divides numc; for numc = 12 that is
                        // counts 1, 2, 3, 4, 6 and 12, with count 6 giving (6/12)*150 = 75.
                        if (numc % count == 0) {
                            updateProgress((int)((count/(float)numc) * 150f));
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
                cursor.deactivate();
                // The phone scan covers 0 to 150 and always ends at 150, whatever numc was.
                updateProgress(150);

                //send the last part of list to server
                if (vec.size() > 1) {

                    //flush the list
                    sess.increaseRevision();
                    // Leftover batch of at most 100 cards; skipped when only the leading 17
                    // remains.
                    Papaya.send(vec);
                }

                //now collect the contacts that are no longer on the phone
                vec = new Vector();
                // The removal message starts with 19 and is followed by contact ids rather than
                // info maps.
                vec.addElement(Integer.valueOf(19));

                int removed = 0;
                for (int i = 0; i < ucl.size(); i++) {
                    ucc = ucl.get(i);
                    // getType yields CONTACT_TYPE_PHONE when the card has no value under key
                    // CONTACT_TYPE, so cards without that key count as phone contacts here.
                    if (!ucc.checked && ucc.getType() == UserCard.CONTACT_TYPE_PHONE) {
                        removed++;
                        // Removing shifts later cards down by one, so i-- makes the next iteration
                        // read the card that moved into slot i.
                        ucl.remove(ucc);
                        i--;
                        // Only the contactID of each removed card goes into the message.
                        vec.addElement(ucc.contactID);
                    }

                    // removed != 0 keeps the modulo from dividing by zero before the first removal.
                    if (removed != 0 && ucl.size() % removed == 0) {
                        // Uses the shrinking list size; with 10 cards left and 5 removed this logs
                        // (5/10)*40 = 20.
                        updateProgress((int)((removed/ (float)ucl.size()) * 40f));
                    }
                }
                updateProgress(195);

                //if there are contacts need to be deleted, then send them to server
                if (removed > 0) {

                    //flush the list
                    sess.increaseRevision();
                    // One message carries all removed ids, with no batch limit, unlike the add
                    // batches.
                    Papaya.send(vec);
                }

                updateProgress(200);

                // Removed with the same dialog type it was shown with, after every send.
                PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_SYNC_IMPORT);
            }
        };
        t.start();
    }

    /**
     * Only writes the value to the log; callers pass scan progress up to 150, second-pass progress
     * up to 40, and fixed values such as 155, 195 and 200 at phase ends.
     */
    private static void updateProgress(int progress) {
        LogUtils.i("progress: " + progress);
    }

    /**
     * Export Contacts.
     *
     */
    public static void exportContacts() {

        // The export dialog pairs with the removal at the end of the thread.
        PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_SYNC_EXPORT);

        // Export makes the phone follow the session: phone rows without a session match are
        // deleted, then unmatched phone-type session cards are created on the phone.
        Thread t = new Thread() {
            public void run() {
                Session sess = Papaya.getSession();

                //get contact list
                UserCardList ucl = sess.getAllContacts();

                //set all contacts to unchecked.
                for (int i = 0; i < ucl.size(); i++) {
                    UserCard uc = ucl.get(i);
                    uc.checked = false;
                }

                int count = 0;
                //read phone's contact
                ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
                Cursor cursor = resolver.query(People.CONTENT_URI, new String[] {People._ID, People.NAME}, null, null, null);
                int numc = cursor.getCount();

                if(cursor.moveToFirst()) {
                    do {
                        count++;
                        UserCard uc = ContactManager.fromContact(cursor.getInt(0), cursor.getString(1));
                        UserCard existing = ucl.existUserCard(uc);
                        // No session card matches this row, so the phone row itself is removed.
                        if (existing == null) {
                            //try delete on phone
                            try {
                                // The id is read again from the cursor for the delete; a failure
                                // is logged and the scan goes on with the next row.
                                Uri personUri = android.content.ContentUris.withAppendedId(People.CONTENT_URI, cursor.getInt(0));
                                resolver.delete(personUri, null, null);
                            } catch (Exception e) {
                                LogUtils.w(e, "Failed to delete");
                            }
                        } else {
                            existing.checked = true;
                        }

                        // With numc = 4 this logs at counts 1, 2 and 4: 37, 75 and 150.
                        if (numc % count == 0 && numc != 0) {
                            updateProgress((int)((count/(float)numc) * 150f));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Export sends nothing to the server and leaves the session list as it is, apart
                // from the checked flags.
                updateProgress(155);

                //then create contact in phone
                int created = 0;
                // Each session card left unchecked had no matching phone row.
                for (int i = 0; i < ucl.size(); i++) {
                    UserCard ucc = ucl.get(i);
                    // Server phone-type cards not seen on the phone are written to the phone. A
                    // failing insert is logged so the remaining cards are still created.
                    if (!ucc.checked && ucc.getType() == UserCard.CONTACT_TYPE_PHONE) {

                        created++;
                        try {
                            // Group 0 makes createContact also add the new person to My Contacts.
                            ContactManager.createContact(0, ucc);
                        } catch (Exception e) {
                            LogUtils.e(e, "Failed to create contact " + ucc.getName());
                        }

                        // created is at least 1 here; with 20 cards and created 5 this logs
                        // (5/20)*40 = 10.
                        if (ucl.size() % created == 0) {
                            updateProgress((int)((created/ (float)ucl.size()) * 40f));
                        }
                    }
                }

                updateProgress(200);

                PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_SYNC_EXPORT);
            }
        };
        t.start();
    }

    /**
     * Merge Contacts.
     *
     */
    public static void mergeContacts() {

        //show a wait progress dialog
        PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_SYNC_MERGE);

        // Merge keeps both sides: unmatched phone rows are uploaded as in import and unmatched
        // phone-type session cards are created on the phone as in export; nothing is deleted on
        // either side.
        Thread t = new Thread() {
            public void run() {
                Session sess = Papaya.getSession();
                UserCardList ucl = sess.getAllContacts();
                UserCardList wucl = sess.getWaitAdds();
                for (int i = 0; i < ucl.size(); i++) {
                    UserCard uc = ucl.get(i);
                    uc.checked = false;
                }

                int count = 0;

                //message listing the contacts to add on the server
                Vector v = new Vector();
                v.addElement(new Integer(17));

                //read phone's contact
                ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
                Cursor cursor = resolver.query(People.CONTENT_URI, new String[] {People._ID, People.NAME}, null, null, null);
                int numc = cursor.getCount();

                if (cursor.moveToFirst()) {
                    do {
                        count++;
                        UserCard uc = ContactManager.fromContact(cursor.getInt(0), cursor.getString(1));
                        UserCard existing = ucl.existUserCard(uc);
                        if (existing == null) {
                            uc.ui.put(new Integer(UserCard.CREATED),
                                    new Long(System.currentTimeMillis()));

                            uc.checked = true;
                            v.addElement(uc.ui);
                            // Added only to the wait-adds list, not to ucl, so the creation pass
                            // below does not write these cards back to the phone.
                            wucl.add(uc);

                            //if # of contacts reaches 100, send a message to server
                            if (v.size() > 100) {

                                //flush the list
                                sess.increaseRevision();
                                Papaya.send(v);
                                v = new Vector();
                                v.addElement(new Integer(17));
                            }
                        } else {
                            existing.checked = true;
                        }

                        if (numc % count == 0) {
                            updateProgress((int)((count/(float)numc) * 150f));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                cursor.deactivate();
                updateProgress(155);

                //send the last part of list to server
                if (v.size() > 1) {

                    //flush the list
                    sess.increaseRevision();
                    Papaya.send(v);
                }

                int created = 0;
                // Walks ucl, whose cards matched on the phone stay checked and are skipped.
                for (int i = 0; i < ucl.size(); i++) {
                    UserCard ucc = ucl.get(i);
                    if (!ucc.checked && ucc.getType() == UserCard.CONTACT_TYPE_PHONE) {
                        created++;
                        try {
                            ContactManager.createContact(0, ucc);
                        } catch (Exception e) {
                            LogUtils.e(e, "Failed to execute v.create(0)");
                        }

                        // With 30 cards and created 10 this logs (10/30)*40 = 13 after the int
                        // cast.
                        if (created != 0 && ucl.size() % created == 0) {
                            updateProgress((int)((created/ (float)ucl.size()) * 40f));
                        }
                    }

                }
                // Logged back to back, as merge has no removal phase between them.
                updateProgress(195);

                updateProgress(200);

                PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_SYNC_MERGE);
            }
        };
        t.start();
    }

    /**
     * Every member is static; the private constructor keeps instances from being made.
     */
    private ContactManager() {}

    /**
     * Builds a card info map for phone person id from its name and three sub-directories: phones
     * into keys 4 to 12, e-mail methods into 13 to 18, and company and title into 2 and 3. Each
     * sub-query's cursor is closed before the next one is opened.
     */
    private static UserCard fromContact(int id, String s) {

        // create UserCard information
        HashMap<Integer, Object> userInfo = new HashMap<Integer, Object>();

        // get the value of display name
        if (s == null) {
            // A null display name becomes the localized string under resource name unknow, so key
            // 1 is always set.
            s = Papaya.getApplicationContext().getString(RR.stringID("unknow"));
        }
        // UserCard.getName reads key 1 as the given name and key 0 as the family name; key 0 is
        // never set here, so getName returns this value trimmed, or [New] if it is empty.
        userInfo.put(1, s);

        //get the phone number of the contact
        ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
        Uri numbersUri = Uri.withAppendedPath(ContentUris.withAppendedId(People.CONTENT_URI, id), "phones");
        // In this projection, column 1 is the phone type and column 2 the number.
        Cursor phonesCursor = resolver.query(numbersUri, new String[] {"isprimary", "type", "number"}, null, null, null);
        if(phonesCursor.moveToFirst()) {
            do {
                // Key 4 is the default for types not listed below; the chain maps home to 5, work
                // to 6, mobile to 7, fax home to 11 and fax work to 12.
                int i = 4;
                int type = phonesCursor.getInt(1);
                if (type == Contacts.Phones.TYPE_HOME) {
                    i = 5;
                } else if (type == Contacts.Phones.TYPE_WORK) {
                    i = 6;
                } else if (type == Contacts.Phones.TYPE_MOBILE) {
                    i = 7;
                } else if (type == Contacts.Phones.TYPE_FAX_HOME) {
                    i = 11;
                } else if (type == Contacts.Phones.TYPE_FAX_WORK) {
                    i = 12;
                }
                // When the preferred key is taken, the first free key from 4 up is used; a second
                // mobile number with 4 free lands in 4. If 4 to 12 are all filled, the loop ends
                // with i = 13 and the number is dropped.
                if (userInfo.containsKey(new Integer(i))) {
                    for (i = 4; i <= 12; i++) {
                        if (!userInfo.containsKey(new Integer(i)))
                            break;
                    }
                }
                if (i <= 12) {
                    // Dashes and spaces are stripped, so 555-12 34 is stored as 5551234.
                    String phone = phonesCursor.getString(2).replaceAll("-", "").replaceAll(" ", "");
                    userInfo.put(new Integer(i), phone);
                }
            } while (phonesCursor.moveToNext());
        }
        phonesCursor.close();
        phonesCursor.deactivate();

        Uri contactMethodsUri = Uri.withAppendedPath(ContentUris.withAppendedId(People.CONTENT_URI, id), "contact_methods");
        // In this projection, column 1 is the type, column 2 the address and column 3 the kind.
        Cursor contactMethodsCursor = resolver.query(contactMethodsUri, new String[] {"isprimary", "type", "data", "kind", "aux_data"}, null, null, null);
        if(contactMethodsCursor.moveToFirst()) {
            do {
                // Only e-mail methods (kind 1) are read. Type 1 prefers key 14, type 2 prefers key
                // 15, and everything else goes to 13.
                if (contactMethodsCursor.getInt(3) != Contacts.KIND_EMAIL)
                    continue;
                // Reached only by e-mail rows; the continue above jumps to the moveToNext test, so
                // skipped rows still advance the cursor.
                int i = 13;
                int type = contactMethodsCursor.getInt(1);
                if (type == Contacts.ContactMethods.TYPE_HOME) {
                    i = 14;
                } else if (type == Contacts.ContactMethods.TYPE_WORK) {
                    i = 15;
                }
                // As with phones, a taken key falls back to the first free key from 13 up; past 18
                // the address is dropped.
                if (userInfo.containsKey(new Integer(i))) {
                    for (i = 13; i <= 18; i++) {
                        if (!userInfo.containsKey(new Integer(i)))
                            break;
                    }
                }
                if (i <= 18){
                    // The address is stored unchanged, unlike phone numbers.
                    String data = contactMethodsCursor.getString(2);
                    userInfo.put(new Integer(i), data);
                }
            } while (contactMethodsCursor.moveToNext());
        }
        contactMethodsCursor.close();
        contactMethodsCursor.deactivate();

        Uri organizationsUri = Uri.withAppendedPath(ContentUris.withAppendedId(People.CONTENT_URI, id), "organizations");
        Cursor organizationsCursor = resolver.query(organizationsUri, new String[] {"isprimary", "type", "company", "title"}, null, null, null);
        if(organizationsCursor.moveToFirst()) {
            do {
                int j = organizationsCursor.getInt(1);
                j = 2;

                // Index 2 of this projection is the company column.
                s = organizationsCursor.getString(j);
                if (s != null && s.length() > 0) {
                    // Null or empty values are skipped; with several organization rows, the last
                    // non-empty company and title win.
                    userInfo.put(new Integer(2), s);
                }

                s = organizationsCursor.getString(3);
                if (s != null && s.length() > 0) {
                    userInfo.put(new Integer(3), s);
                }
            } while (organizationsCursor.moveToNext());
        }
        organizationsCursor.close();
        organizationsCursor.deactivate();

        // to create a UserCard and return it.
        return new UserCard(userInfo);
    }

    /**
     * Replaces phone person id by deleting that row and inserting the card again as a new person
     * in group 0.
     */
    private static void modifyContact(int id, UserCard c) {
        Papaya.getApplicationContext().getContentResolver().delete(ContentUris.withAppendedId(People.CONTENT_URI, id), null, null);
        createContact(0, c);
    }

    /**
     * Inserts a People row named by getName, then one phones row per key 4 to 12, one
     * contact_methods row per key 13 to 18 and at most one organizations row, all under the new
     * person URI. The one ContentValues is cleared before each child insert so earlier columns do
     * not carry over.
     */
    private static Uri createContact(int group, UserCard userCard) {
        ContentValues values = new ContentValues();
        // With family name Lee and given name Ann, getName gives Ann Lee; a family name with every
        // character above 0xff is joined in front with no space.
        values.put("name", userCard.getName());

        ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
        Uri newPerson = resolver.insert(People.CONTENT_URI, values);

        final HashMap<Integer, Object> userInfo = userCard.getUI();
        int i;
        for (i = 4; i <= 12; i++) {
            // Keys 4, 8, 9 and 10 have no branch and are written as TYPE_OTHER; the other keys
            // reverse the mapping used in fromContact.
            if (userInfo.containsKey(i)) {
                int type = Contacts.Phones.TYPE_OTHER;
                if (i == 5) {
                    type = Contacts.Phones.TYPE_HOME;
                } else if (i == 6) {
                    type = Contacts.Phones.TYPE_WORK;
                } else if (i == 7) {
                    type = Contacts.Phones.TYPE_MOBILE;
                } else if (i == 11) {
                    type = Contacts.Phones.TYPE_FAX_HOME;
                } else if (i == 12) {
                    type = Contacts.Phones.TYPE_FAX_WORK;
                }
                values.clear();
                values.put("type", type);
                // The value is cast to String and written as stored.
                values.put("number", (String)userInfo.get(i));
                resolver.insert(Uri.withAppendedPath(newPerson, "phones"), values);
            }
        }

        for (i = 13; i <= 18; i++) {
            if (userInfo.containsKey(new Integer(i))) {

                int type = Contacts.ContactMethods.TYPE_OTHER;
                if (i == 14) {
                    type = Contacts.ContactMethods.TYPE_HOME;
                } else if (i == 15) {
                    type = Contacts.ContactMethods.TYPE_WORK;
                }
                values.clear();
                // Every method row is written as an e-mail kind; keys 13 and 16 to 18 get
                // TYPE_OTHER.
                values.put("kind", Contacts.KIND_EMAIL);
                values.put("type", type);
                values.put("data", (String)userInfo.get(new Integer(i)));
                resolver.insert(Uri.withAppendedPath(newPerson, "contact_methods"), values);
            }
        }

        // A single work organization row carries the company, the title or both.
        if (userInfo.containsKey(new Integer(2)) || userInfo.containsKey(new Integer(3))) {
            values.clear();
            values.put("type", Contacts.Organizations.TYPE_WORK);
            if (userInfo.containsKey(new Integer(2))) {
                values.put("company", (String)userInfo.get(new Integer(2)));
            }
            if (userInfo.containsKey(new Integer(3))) {
                values.put("title", (String)userInfo.get(new Integer(3)));
            }
            resolver.insert(Uri.withAppendedPath(newPerson, "organizations"), values);
        }

        // Only group 0 adds the person to My Contacts; every caller in this class passes 0.
        if(group == 0)
            Contacts.People.addToMyContactsGroup(resolver, ContentUris.parseId(newPerson));

        // Returns the URI of the new person row, whose id the group step above parsed.
        return newPerson;
    }
}
