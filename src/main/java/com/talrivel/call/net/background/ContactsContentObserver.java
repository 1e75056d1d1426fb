/*
 * Watches the contacts provider and copies new phone contacts into the app's member and
 * phone-number tables. When it adds new entries it starts an address-book sync thread. A
 * call-state listener registered in the constructor records when an incoming call ends. A contacts
 * change with nothing new then sends the "android.intent.action.JX_APP_UPDATE_CONTACT" broadcast
 * only if no such call ended since the last change. stopListen must be called to unregister that
 * listener.
 */
package com.talrivel.call.net.background;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.db.PhoneNumberDAO;
import com.talrivel.call.utils.LocalContactsTools;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

public class ContactsContentObserver extends ContentObserver {

    private Context context;
    /**
     * A static flag shared by all observers. A change that arrives while a previous scan is still
     * running is dropped rather than queued.
     */
    private static boolean RUNNING;
    private PhoneStateListenerImpl phoneStateListener;

    public ContactsContentObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneStateListenerImpl();
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /** Stops the call-state listening that the constructor started. */
    public void stopListen() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Ringing marks a call as incoming. When the phone returns to idle after such a call, phoneOff
     * records the time, so the next contacts change is treated as caused by the call.
     */
    class PhoneStateListenerImpl extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    incoming = true;
                    phoneOff = 0;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (incoming) {
                        incoming = false;
                        phoneOff = System.currentTimeMillis();
                    }
                    break;
            }
        }
    }

    /**
     * Written by the call-state callback and read in onChange. phoneOff is 0 when no incoming call
     * has ended since the last contacts change.
     */
    boolean incoming = false;
    long phoneOff = 0;

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d("ContactsService --------------->" + selfChange);

        if (context == null) return;
        if (RUNNING){
            Log.d("ContactsContentObserver was already running.");
            return;
        }

        ContentResolver cr = null;
        MembersDAO memberDAO = null;
        PhoneNumberDAO numDAO = null;
        Cursor cursor = null;

        String phone;
        String id;
        String name;
        int ret = 0;
        try {
            cr = context.getContentResolver();
            if (cr != null) {
                RUNNING = true;
                // 查询好友数据库
                memberDAO = new MembersDAO(context);
                // 查询手机联系人数据库
                numDAO = new PhoneNumberDAO(context);

                String[] values = new String[3];
                Uri uri;
                // Newer SDKs read contact_id, display_name and data1 from
                // SystemConfig.URI_PHONE_SDK5. Older ones read person, display_name and number
                // from the legacy Contacts.Phones table. In both cases the column order is id,
                // name, number.
                if (SystemConfig.SDK_VERSION > Build.VERSION_CODES.ECLAIR) {
                    values[0] = "contact_id";
                    values[1] = "display_name";
                    values[2] = "data1";
                    uri = SystemConfig.URI_PHONE_SDK5;
                } else {
                    values[0] = "person";
                    values[1] = "display_name";
                    values[2] = "number";
                    uri = android.provider.Contacts.Phones.CONTENT_URI;
                }
                cursor = cr.query(uri, values, null, null, null);
                if (cursor != null) {
                    String countryCode = "86";
                    String plusCountryCode = "+" + countryCode;
                    while (cursor.moveToNext()) {
                        try {
                            id = cursor.getString(0);
                            name = cursor.getString(1);
                            phone = cursor.getString(2);

                            // Rows missing an id, name or number are skipped.
                            if (Tools.isEmpty(name) || Tools.isEmpty(phone) || Tools.isEmpty(id))
                                continue;

                            phone = phone.replaceAll("\\-", "");
                            // Only numbers longer than 12 characters after removing hyphens lose a
                            // leading "+86" or "86". For example, "+86-138-0013-8000" becomes
                            // "+8613800138000", which is 14 characters, and then "13800138000".
                            if (phone.length() > 12) {
                                if (phone.startsWith(plusCountryCode)) phone = phone.substring(3);
                                else if (phone.startsWith(countryCode)) phone = phone.substring(2);
                            }

                            // A number and id pair already in the member table counts as known and
                            // is skipped, so rescans do not duplicate rows.
                            if (memberDAO.getTotalByNumberAndId(phone, id) > 0)
                                continue;

                            // Spaces are removed from the name and commas become dots, so "Li,
                            // Wei" becomes "Li.Wei".
                            name = name.replaceAll("\\ ", "").replaceAll("\\,", ".");
                            memberDAO.insert(id, phone, 0);
                            // Deleting the existing row first keeps a single phone-number row for
                            // each number, with the latest id and name.
                            numDAO.deleteByPhoneNumber(phone);
                            numDAO.insert(id, phone, name);
                            ret++;
                        } catch (Exception ex) {
                            Log.e(getClass(), ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(getClass(), ex);
        } finally {
            // Cleared in finally so a failed scan does not block every later change.
            RUNNING = false;
            if (memberDAO != null)
                memberDAO.close();
            if (numDAO != null)
                numDAO.close();
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    Log.e(LocalContactsTools.class, ex);
                }
            }
        }

        // ret counts rows added during this scan. Any new contact starts a full sync.
        if (ret > 0) {
            startSync();
        } else {
            Log.d("AddrBook was changed." + ret);
            Log.d(">>>> " + phoneOff);
            if (phoneOff == 0){
                Intent intent = new Intent();
                intent.setAction("android.intent.action.JX_APP_UPDATE_CONTACT");
                context.sendBroadcast(intent);
            }
            // The recorded call end is consumed by one change, so later changes can broadcast
            // again.
            phoneOff = 0;
        }
    }

    private void startSync() {
        try {
            SyncAddrBookThread thread = new SyncAddrBookThread(context.getContentResolver(), context);
            thread.start();
        } catch (Exception ex) {
            Log.e(getClass(), ex);
        }
    }
}
