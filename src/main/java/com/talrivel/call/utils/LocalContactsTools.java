/*
 * Reads the device's contacts and call log through a ContentResolver and turns the rows into page
 * strings, CallLogBean objects and ContactItem lists. Each contacts query chooses its URI and
 * column names by comparing SystemConfig.SDK_VERSION with ECLAIR: above it, it uses
 * ContactsContract columns, and otherwise the older Contacts provider. getAllContacts rebuilds the
 * local member table from phone rows, and getPhoneNumberById later reads that table back to flag
 * matching numbers, so both apply the same number normalization. Call-log listing runs in two
 * phases: getCallList first gets one row per number with a count from getRecentCallLog, then fills
 * each bean with that number's latest call through getLastCallLogByNumber. Most query methods log
 * or swallow exceptions and close their cursors in finally blocks.
 */
package com.talrivel.call.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.ContactsContract;

import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.db.CallLogBean;
import com.talrivel.call.db.MemberField;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.ui.contact.ContactItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds only static helpers, except getCallList1 and deleteLog, which need an instance; no
 * instance state exists.
 */
public class LocalContactsTools {

    public LocalContactsTools() {
    }

    /**
     * Returns the phone rows as page strings and, as a side effect, replaces the member table with
     * one STATUS_NO_MEMBER row per kept number. Within a page, entries are joined by ':' and each
     * entry is "name,,number". The list is empty if the cursor is null or the query throws.
     */
    public static ArrayList<String> getAllContacts(ContentResolver cr, Context context) {
        MembersDAO memDao = null;
        ArrayList<String> contactList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            memDao = new MembersDAO(context);
            // The table is cleared before the query runs, so a null cursor or a failed query
            // leaves the member table empty rather than unchanged.
            memDao.deleteAll();
            String[] projection = null;
            Uri myContentUri = null;
            if (SystemConfig.SDK_VERSION > Build.VERSION_CODES.ECLAIR) {
                projection = new String[]{
                        "contact_id",
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                };
                myContentUri = SystemConfig.URI_PHONE_SDK5;
            } else {
                projection = new String[]{
                        "person",
                        Contacts.Phones.DISPLAY_NAME,
                        Contacts.Phones.NUMBER
                };
                myContentUri = Contacts.Phones.CONTENT_URI;
            }

            cursor = cr.query(myContentUri, projection, null, null, null);

            // Returning here still runs the finally block, which closes the DAO.
            if (cursor == null)
                return contactList;
            int pageCount = 0;
            StringBuffer sb = new StringBuffer();
            String CC1 = "86";
            String CC2 = "+86";
            while (cursor.moveToNext()) {
                // A row that throws is logged and skipped, and the loop moves on to the next row.
                try {
                    String contactId = cursor.getString(0);
                    String name = cursor.getString(1);
                    String number = cursor.getString(2);
                    // Rows without a name or a number are neither inserted nor added to a page,
                    // and they do not count toward the page size.
                    if (Tools.isEmpty(name) || Tools.isEmpty(number))
                        continue;
                    // Spaces are dropped and commas become dots, so the ',' characters inside an
                    // entry come only from the separators appended below.
                    name=name.replaceAll("\\ ", "");
                    name=name.replaceAll("\\,", ".");
                    number=number.replaceAll("\\-", "");
                    // A country prefix is stripped only from numbers longer than 12 characters
                    // after hyphens are removed. For example, "+8613800138000" (14 chars) becomes
                    // "13800138000", and "8613800138000" (13 chars) also becomes "13800138000".
                    // "+86138" is shorter than 12, so it is kept unchanged.
                    if(number.length()>12){
                    	if(number.startsWith(CC2))
                    		number=number.substring(3);
                    	else if(number.startsWith(CC1))
                        	number=number.substring(2);
                    }
                    // The filtered number is what gets inserted, and getPhoneNumberById compares
                    // against this same filtered form.
                    number=Tools.filterNumber(number);
                    Log.d("getAllContacts insert.pn -->"+number);
                    memDao.insert(contactId, number, MemberField.STATUS_NO_MEMBER);
                    if (pageCount > 0) {
                        sb.append(':');
                    }
                    // With the middle field left empty, a row named "Ann Lee" with number
                    // "138-0013-8000" yields the entry "AnnLee,,13800138000" (before
                    // filterNumber).
                    sb.append(name).append(',');
                    sb.append(',');
                    sb.append(number);

                    pageCount++;
                    // pageCount is incremented before this check, so a page is flushed after its
                    // 601st entry. Every full page therefore holds 601 entries, and the counter
                    // restarts at 0.
                    if (pageCount > 600) {
                        contactList.add(sb.toString());
                        sb.delete(0, sb.length());
                        pageCount = 0;
                    }

                } catch (Exception e) {
                    Log.e(LocalContactsTools.class, e);
                }
            }
            // Flushes the last, partly filled page. If the entry count is an exact multiple of
            // 601, nothing remains, so no empty page is added.
            if (pageCount > 0) {
                contactList.add(sb.toString());
                sb.delete(0, sb.length());
            }
        } catch (Exception e) {
            Log.e(LocalContactsTools.class, e);
        }finally{
        	// The DAO is closed before the cursor, and the cursor close has its own try so a
        	// failure there is only logged.
        	if(memDao!=null)
        		memDao.close();
        	if (cursor != null) {
        		try {
        			cursor.close();
        		} catch (Exception e) {
        			Log.e(LocalContactsTools.class, e);
        		}
        	}
        }
        return contactList;
    }

    /**
     * The value -2 means "no type filter". It reaches getRecentCallLog's always-true branch and
     * adds no type clause in getLastCallLogByNumber.
     */
    public static ArrayList<CallLogBean> getAllCallLog(ContentResolver cr) {
        return getCallList(cr, -2);
    }

    /**
     * Outgoing also matches rows whose type equals SystemConfig.CALL_TYPE, through the selections
     * built in getRecentCallLog and getLastCallLogByNumber.
     */
    public static ArrayList<CallLogBean> getOutgoingCallLog(ContentResolver cr) {
        return getCallList(cr, CallLog.Calls.OUTGOING_TYPE);
    }


    public static ArrayList<CallLogBean> getIncomingCallLog(ContentResolver cr) {
        return getCallList(cr, CallLog.Calls.INCOMING_TYPE);
    }

    /**
     * Builds a type selection such as "type=2" for OUTGOING_TYPE. For -2 it returns null, which a
     * ContentResolver query treats as no filter.
     */
    private static String getTypeSQL(int tp) {
        String str = null;
        if (tp != -2) {
            str = CallLog.Calls.TYPE + "=" + tp;
        }
        return str;
    }

    /**
     * Builds one bean per matching call, newest first, with time, duration, relative date, name,
     * number and contact photo. It then maps the type to 0 for incoming, 1 for outgoing and -1 for
     * missed, and keeps the raw value for any other type.
     */
    private List<CallLogBean> getCallList1(ContentResolver cr, int tp) {
        List<CallLogBean> list = new ArrayList<CallLogBean>();
        String where = getTypeSQL(tp);
        Cursor cur = cr.query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                        CallLog.Calls.DATE, CallLog.Calls.DURATION},
                where, null, CallLog.Calls.DATE + " DESC");
        SimpleDateFormat sfd = new SimpleDateFormat("HH:mm:ss");
        int count = cur.getCount();
        for (int i = 0; i < count; i++) {
            cur.moveToPosition(i);
            CallLogBean call = new CallLogBean();
            String telNo = cur.getString(0);
            String telName = cur.getString(1);
            int type = cur.getInt(2);
            // CallLog DATE holds epoch milliseconds. Here it is read as a string and parsed, which
            // throws if the value is not numeric.
            Date date = new Date(Long.parseLong(cur.getString(3)));

            String time = sfd.format(date);
            call.setSpendTime(Long.valueOf(cur.getString(4)));
            String callDate = Tools.getdays(Long.parseLong(cur.getString(3)));
            // Each row costs two more queries: one to find the contact id by exact number, and one
            // to load that contact's photo.
            String contactId = getContactIdByPhoneNumber(telNo, cr);

            byte[] photo = getPhotoById(contactId, cr);
            if (photo != null) {
                call.setImg(BitmapFactory.decodeByteArray(photo, 0, photo.length));
            }

            call.setTelName(telName);
            call.setTelPhoneNumber(telNo);
            call.setType(type);
            call.setTelDate(callDate);
            call.setTelTime(time);

            // This remapping overwrites the raw type stored a few lines above.
            if (CallLog.Calls.INCOMING_TYPE == type) {
                call.setType(0);
            } else if (CallLog.Calls.OUTGOING_TYPE == type) {
                call.setType(1);
            } else if (CallLog.Calls.MISSED_TYPE == type) {
                call.setType(-1);
            }
            list.add(call);
        }
        return list;
    }

    /**
     * Returns one bean per distinct number with only the number and its call count (COUNT(*) AS
     * CT) set. getCallList fills in the remaining fields later.
     */
    public static ArrayList<CallLogBean> getRecentCallLog(ContentResolver cr, int tp) {
        ArrayList<CallLogBean> list = new ArrayList<CallLogBean>();
        Cursor cur = null;
        try {
            // The provider wraps the selection in parentheses; the ')' here closes it so GROUP BY can follow.
            StringBuffer sb = new StringBuffer();
            if (tp == CallLog.Calls.OUTGOING_TYPE) {
                sb.append(CallLog.Calls.TYPE).append('=');
                sb.append(tp).append(" or ");
                sb.append(CallLog.Calls.TYPE).append('=');
                sb.append(SystemConfig.CALL_TYPE).append(')');
            } else if (tp == CallLog.Calls.INCOMING_TYPE) {
                sb.append(CallLog.Calls.TYPE).append('=');
                sb.append(tp);
                sb.append(')');
            } else {
                sb.append("0==0)");
            }
            // For INCOMING_TYPE (1), the selection becomes "type=1) GROUP BY (number", which the
            // provider's wrapping turns into "(type=1) GROUP BY (number)". For -2 or any other
            // type, "0==0)" matches every row.
            sb.append(" GROUP BY (").append(CallLog.Calls.NUMBER);

            cur = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, "COUNT(*) AS CT"},
                    sb.toString(), null, CallLog.Calls.DATE + " DESC");
            // The cursor has one row per distinct number, so count is the number of distinct
            // numbers, not the number of calls.
            int count = cur.getCount();
            for (int i = 0; i < count; i++) {
                cur.moveToPosition(i);
                CallLogBean call = new CallLogBean();
                call.setTelPhoneNumber(cur.getString(0));
                call.setCallTotal(cur.getInt(1));
                list.add(call);
            }
        } catch (Exception e) {
            Log.e(LocalContactsTools.class, e);
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
        // Exceptions are logged, and a failure returns whatever rows were collected so far,
        // possibly none.
        return list;
    }

    /**
     * Unlike getRecentCallLog, there is no grouping here: it returns every matching call as a full
     * bean, newest first. The raw provider type is kept and simpleTime is set. For a type other
     * than outgoing or incoming, the selection string stays empty.
     */
    public static ArrayList<CallLogBean> getRecentCallLogTest(ContentResolver cr, int tp) {
        ArrayList<CallLogBean> list = new ArrayList<CallLogBean>();
        Cursor cur = null;
        try {
            StringBuffer sb = new StringBuffer();

            if (tp == CallLog.Calls.OUTGOING_TYPE) {
                sb.append(" (");
                sb.append(CallLog.Calls.TYPE).append('=');
                sb.append(SystemConfig.CALL_TYPE);
                sb.append(" or ");
                sb.append(CallLog.Calls.TYPE).append('=');
                sb.append(tp).append(')');
            } else if (tp == CallLog.Calls.INCOMING_TYPE) {
                sb.append(" ");
                sb.append(CallLog.Calls.TYPE).append('=');
                sb.append(tp);
            }
            cur = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                            CallLog.Calls.DATE, CallLog.Calls.DURATION},
                    sb.toString(), null, CallLog.Calls.DATE + " DESC");
            SimpleDateFormat sfd = new SimpleDateFormat("HH:mm:ss");
            // Exceptions in this method are swallowed without logging, so a failure returns
            // whatever beans were added before it.
            int count = cur.getCount();

            for (int i = 0; i < count; i++) {
                cur.moveToPosition(i);
                CallLogBean call = new CallLogBean();
                String telNo = cur.getString(0);
                String telName = cur.getString(1);
                int type = cur.getInt(2);
                Date date = new Date(Long.parseLong(cur.getString(3)));
                String time = sfd.format(date);
                String callDate = Tools.getdays(Long.parseLong(cur.getString(3)));

                call.setSpendTime(Long.valueOf(cur.getString(4)));
                String contactId = getContactIdByPhoneNumber(telNo, cr);
                byte[] photo = getPhotoById(contactId, cr);
                if (photo != null) {
                    call.setImg(BitmapFactory.decodeByteArray(photo, 0, photo.length));

                }
                Log.d(telNo + "--TYpe------------>" + type);
                call.setTelName(telName);
                call.setTelPhoneNumber(telNo);
                call.setType(type);
                call.setTelDate(callDate);
                call.setTelTime(time);
                call.setSimpleTime(date.getTime());
                list.add(call);
            }
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
        return list;
    }

    /**
     * Fills the given bean in place from the most recent call with exactly this number, optionally
     * restricted by type. If no row matches, or the query throws, the bean keeps its previous
     * values. A throw partway through can leave it partly updated.
     */
    public static void getLastCallLogByNumber(ContentResolver cr, String phoneNumber, int tp, CallLogBean call) {
        Cursor cur = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The number is bound as a selection argument, while the type values are appended as
            // text.
            sb.append(CallLog.Calls.NUMBER).append("=? ");

            if (tp == CallLog.Calls.OUTGOING_TYPE) {
                sb.append(" and (");
                sb.append(CallLog.Calls.TYPE).append('=');
                sb.append(SystemConfig.CALL_TYPE);
                sb.append(" or ");
                sb.append(CallLog.Calls.TYPE).append('=');
                sb.append(tp).append(')');
            } else if (tp == CallLog.Calls.INCOMING_TYPE) {
                sb.append(" and ");
                sb.append(CallLog.Calls.TYPE).append('=');
                sb.append(tp);
            }
            cur = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                            CallLog.Calls.DATE, CallLog.Calls.DURATION},
                    sb.toString(), new String[]{phoneNumber}, CallLog.Calls.DATE + " DESC LIMIT 1");
            SimpleDateFormat sfd = new SimpleDateFormat("HH:mm:ss");
            int count = cur.getCount();

            for (int i = 0; i < count; i++) {
                cur.moveToPosition(i);
                String telNo = cur.getString(0);
                String telName = cur.getString(1);
                int type = cur.getInt(2);
                Date date = new Date(Long.parseLong(cur.getString(3)));
                String time = sfd.format(date);
                String callDate = Tools.getdays(Long.parseLong(cur.getString(3)));

                call.setSpendTime(Long.valueOf(cur.getString(4)));
                String contactId = getContactIdByPhoneNumber(telNo, cr);
                byte[] photo = getPhotoById(contactId, cr);
                if (photo != null) {
                    call.setImg(BitmapFactory.decodeByteArray(photo, 0, photo.length));

                }
                Log.d(telNo + "--TYpe------------>" + type);
                call.setTelName(telName);
                call.setTelPhoneNumber(telNo);
                // The raw provider type is stored, not the 0, 1, -1 mapping used by getCallList1.
                call.setType(type);
                call.setTelDate(callDate);
                call.setTelTime(time);
                call.setSimpleTime(date.getTime());
            }

        } catch (Exception e) {
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the grouped list from getRecentCallLog with each bean completed by its latest call.
     * It returns null only if an exception escapes the loop. The work grows with the number of
     * distinct numbers, because each one triggers a call-log query plus contact-id and photo
     * lookups.
     */
    public static ArrayList<CallLogBean> getCallList(ContentResolver cr, int tp) {
        Cursor cur = null;
        try {
            long st = System.currentTimeMillis();
            ArrayList<CallLogBean> list = LocalContactsTools.getRecentCallLog(cr, tp);
            long ed = System.currentTimeMillis();
            Log.d("Spend2------------>" + (ed - st));
            CallLogBean tmpBean = null;
            // size is read once; the loop mutates the beans but never adds or removes list
            // entries.
            for (int i = 0, size = list.size(); i < size; i++) {
                tmpBean = list.get(i);
                String tmpNumber = tmpBean.getTelPhoneNumber();
                // The same tp is passed on, so the latest call chosen for a number obeys the same
                // type filter that grouped it.
                getLastCallLogByNumber(cr, tmpNumber, tp, tmpBean);
            }
            ed = System.currentTimeMillis();
            Log.d("Spend2------------>" + (ed - st));
            return list;
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Finds the first contact whose stored phone number equals the argument exactly, bound as a
     * selection argument. The match is on the text as stored, so "138-0013-8000" in contacts does
     * not match "13800138000". It returns null when nothing matches or the query fails.
     */
    public static String getContactIdByPhoneNumber(String phoneNumber, ContentResolver cr) {
        String contactId = null;
        Cursor pCur = null;
        try {
            Uri myContentUri = null;
            String projectionID = null;
            String columnPhoneNum = null;
            if (SystemConfig.SDK_VERSION > Build.VERSION_CODES.ECLAIR) {
                myContentUri = SystemConfig.URI_PHONE_SDK5;
                projectionID = "contact_id";
                columnPhoneNum = ContactsContract.CommonDataKinds.Phone.NUMBER;
            } else {
                myContentUri = Contacts.Phones.CONTENT_URI;
                projectionID = "person";
                columnPhoneNum = Contacts.Phones.NUMBER;
            }
            pCur = cr.query(myContentUri, new String[]{projectionID}, columnPhoneNum + " =?", new String[]{phoneNumber}, null);
            if (pCur != null && pCur.moveToFirst()) {
                contactId = pCur.getString(0);
            }
        } catch (Exception e) {
            Log.e(LocalContactsTools.class, e);
        } finally {
            if (pCur != null) {
                try {
                    pCur.close();
                } catch (Exception e) {
                }
            }
        }
        return contactId;
    }

    /**
     * A null id returns null without querying. Otherwise it reads the display name of the contact
     * row whose _id equals the id, using the first row if there is one.
     */
    public static String getNameById(String id, ContentResolver cr) {
        String name = null;
        Cursor pCur = null;
        if (id != null) {
            int columnIndex = 0;
            try {
                Uri myContentUri = null;
                String projectionName = null;
                String columnNameId = null;
                if (SystemConfig.SDK_VERSION > Build.VERSION_CODES.ECLAIR) {
                    myContentUri = SystemConfig.URI_CONTACT_SDK5;
                    projectionName = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                    columnNameId = "_id";
                } else {
                    myContentUri = Contacts.People.CONTENT_URI;
                    projectionName = Contacts.Phones.DISPLAY_NAME;
                    columnNameId = "_id";
                }

                pCur = cr.query(myContentUri, new String[]{projectionName}, columnNameId + " = ?", new String[]{id}, null);
                if (pCur != null && pCur.moveToFirst()) {
                    name = pCur.getString(columnIndex);
                }

            } catch (Exception e) {
                Log.e(LocalContactsTools.class, e);
            } finally {
                if (pCur != null) {
                    try {
                        pCur.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return name;
    }

    /**
     * On newer SDKs, it reads the contact's PHOTO_ID and then loads the PHOTO blob from the data
     * row with that _id. On older SDKs, it reads Photos.DATA by person id. The id is placed into
     * the selection text as is. It returns null for an empty id, no contact row, an empty photo
     * id, or no photo row.
     */
    public static byte[] getPhotoById(String people_id, ContentResolver cr) {
        byte[] ret = null;

        if (Tools.isEmpty(people_id))
            return ret;

        String[] projection = null;
        String where = null;
        String photoId = null;
        Uri uri = null;
        Cursor cur1 = null;
        Cursor cur2 = null;
        try {
            if (SystemConfig.SDK_VERSION > Build.VERSION_CODES.ECLAIR) {
                projection = new String[]{ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
                where = "_id= " + people_id;
                cur1 = cr.query(SystemConfig.URI_CONTACT_SDK5, projection, where, null, null);
                cur1.moveToFirst();
                // moveToFirst is called first, so reading column 0 is valid once getCount confirms
                // a row exists.
                if (cur1.getCount() > 0) {
                    photoId = cur1.getString(0);
                } else {
                    // Returning from inside the try still runs the finally block, which closes
                    // cur1.
                    return ret;
                }
                if (Tools.isEmpty(photoId))
                    return ret;
                projection = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};
                where = ContactsContract.Data._ID + " = " + photoId;
                uri = Uri.parse("content://com.android.contacts/data");
                cur2 = cr.query(uri, projection, where, null, null);
                cur2.moveToFirst();
                if (cur2.getCount() > 0) {
                    ret = cur2.getBlob(0);
                }
            } else {
                projection = new String[]{Contacts.Photos.DATA};
                where = "person = " + people_id;
                uri = Contacts.Photos.CONTENT_URI;
                cur2 = cr.query(uri, projection, where, null, null);
                cur2.moveToFirst();
                if (cur2.getCount() > 0) {
                    ret = cur2.getBlob(0);
                }
            }
        } catch (Exception e) {
            Log.e(LocalContactsTools.class, e);
        } finally {
            if (cur1 != null) {
                try {
                    cur1.close();
                } catch (Exception e) {
                }
            }
            if (cur2 != null) {
                try {
                    cur2.close();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Lists the phone numbers of one contact, each as a ContactItem with the number, a member flag
     * and the provider phone type. It returns null for an empty id, a null cursor, or an exception
     * thrown before the list is created.
     */
    public static ArrayList<ContactItem> getPhoneNumberById(String id, Context context) {
        Log.d("getPhoneNumberById-------------->"+id);
        Cursor phonesCursor = null;
        MembersDAO memDao = null;
        ArrayList<ContactItem> phoneList = null;
        try {
            if (Tools.isEmpty(id)) {
                return null;
            }
            memDao = new MembersDAO(context);
            // Member numbers are stored by getAllContacts in filtered form; a null result is
            // replaced by an empty list so contains() works.
            ArrayList<String> members = memDao.getMemberPhoneNumber(id);
            if(members==null)
            	members=new ArrayList<String>(1);
            String query = null;
            String[] projection = null;
            Uri uri = null;
            if (SystemConfig.SDK_VERSION > Build.VERSION_CODES.ECLAIR) {
                // data1 and data2 are the ContactsContract Phone NUMBER and TYPE columns.
                query = "contact_id=" + id;
                projection = new String[]{
                        "data1",
                        "data2"
                };
                uri = SystemConfig.URI_PHONE_SDK5;
            } else {
                query = "person=" + id;
                projection = new String[]{
                        Contacts.Phones.NUMBER,
                        Contacts.Phones.TYPE
                };
                uri = Contacts.Phones.CONTENT_URI;
            }
            phonesCursor = context.getContentResolver().query(uri, projection, query, null, null);

            if (phonesCursor == null) {
                return phoneList;
            }
            
            int pnType=0;
            String tmpPn="";
            String CC1 = "86";
            String CC2 = "+86";
            int isMember=0;
            ContactItem tmpItem = null;
            // The list is sized from the cursor count; empty numbers are skipped, so it may end up
            // holding fewer items.
            phoneList = new ArrayList<ContactItem>(phonesCursor.getCount());
            while (phonesCursor.moveToNext()) {
                 tmpPn = phonesCursor.getString(0);
                 pnType= phonesCursor.getInt(1);
                if(Tools.isEmpty(tmpPn))
                	continue;
                tmpPn=tmpPn.replaceAll("\\-", "");
                // This uses the same prefix rule and number filter as getAllContacts, so numbers
                // are compared in the form stored in the member table.
                if(tmpPn.length()>12){
                	if(tmpPn.startsWith(CC2))
                		tmpPn=tmpPn.substring(3);
                	else if(tmpPn.startsWith(CC1))
                		tmpPn=tmpPn.substring(2);
                }
                // The filtered number is used only for the member test, so the stored item keeps
                // the hyphen-free, prefix-stripped form before filterNumber. isMember is reset on
                // each miss so a previous match does not carry over.
                if(members.contains(Tools.filterNumber(tmpPn)))
                	isMember=ContactItem.TYPE_MEMBER;
                else
                	isMember=0;
                Log.d("getPhoneNumberById "+tmpPn+"\ttype:"+isMember);
                tmpItem = new ContactItem(tmpPn, isMember,pnType);
                phoneList.add(tmpItem);

            }

        } catch (Exception e) {
    		Log.e(LocalContactsTools.class, e);
        } finally {
        	if(memDao!=null)
        		memDao.close();
            if (phonesCursor != null) {
                phonesCursor.close();
            }
        }
        return phoneList;
    }

    /**
     * Queries the whole call log with no sort order and looks only at the first row returned. It
     * deletes that row by _id only when its number equals the argument exactly; a null on either
     * side deletes nothing.
     */
    public void deleteLog(String number, ContentResolver cr) {
        Cursor c = null;
        try {
            c = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE}, null, null, null);

            if (c != null && c.moveToFirst()) {
                String num = c.getString(1);
                String id = c.getString(0);
                if (num != null && number != null) {
                    if (num.equals(number)) {
                        cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + id, null);
                    }
                }
                // The cursor is also closed in the finally block, so it may be closed twice on
                // this path.
                c.close();
            }

        } catch (Exception e) {
            Log.e(LocalContactsTools.class, e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
