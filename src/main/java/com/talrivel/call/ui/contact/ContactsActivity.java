/*
 * Shows the device's contacts as a list sorted and grouped by each item's letters field, with a
 * side letter bar for jumping, a search box that filters the list, and item taps that either open
 * a detail screen or store a chosen number under HOME_TIPS_FLAG. onCreate must run before any
 * click, because it sets manager and the progress handler; it then starts ContactQueryTask and
 * registers UpdateReceiver. ContactQueryTask fills the shared QueryContactsTask.contacts cache if
 * it is empty, and spitContacts turns the cache into a sorted list plus a letter-to-position map
 * kept in contactLists and contactMaps. A new ListViewAdapter is then installed, and
 * UpdateImageTask fills in photos. Typing runs the adapter's Filter over the shared cache and
 * swaps the adapter's list; clearing the text rebuilds the adapter from contactLists through
 * showAll.
 */
package com.talrivel.call.ui.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.net.background.CallerlocService;
import com.talrivel.call.net.background.HomeTipService;
import com.talrivel.call.net.background.QueryContactsService;
import com.talrivel.call.net.background.QueryContactsTask;
import com.talrivel.call.ui.BaseLinearLayout;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.TopActivity;
import com.talrivel.call.utils.LocalContactsTools;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 通讯录主类
 */
public class ContactsActivity extends BaseLinearLayout implements
        View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener,
        AbsListView.OnScrollListener {

    /**
     * Passed as the only parameter to ContactQueryTask.execute; doInBackground does not read its
     * parameters.
     */
    public static final String ALL = "all";
    /**
     * Overlay that shows the letter currently touched on the letter bar; onTouch shows it and
     * hides it again on ACTION_UP.
     */
    private RelativeLayout llCurletters;
    private TextView tvCurLetters;
    //转圈
    private ProgressBar progressBar;
    /**
     * The main list; its adapter is replaced rather than updated whenever a query finishes or
     * showAll runs.
     */
    private ListView contactsLv;
    private FrameManager manager;
    /**
     * The adapter currently on contactsLv. It is null until the first query finishes or showAll
     * runs, and each null check below relies on that.
     */
    private ListViewAdapter lvAdapter;
    private EditText etSearch;
    /**
     * Side letter bar. Both onTouch and onScroll highlight a letter on it through setid.
     */
    private ContactLetter tvLetter;
    private boolean displyMember;
    /**
     * Created once in onCreate; a message with what 1 shows the progress bar and what 0 hides it,
     * so ContactQueryTask can switch it from its callbacks.
     */
    private Handler handler;

    private Button btn_x;
    private LinearLayout ll_x;
    /**
     * Latest contact query; startQuery cancels it while it is running before starting a new one.
     */
    private ContactQueryTask task;
    /**
     * Registered in onCreate and unregistered and nulled in onDestroy, so each onCreate should be
     * matched by one onDestroy.
     */
    private UpdateReceiver receiver;
    private String pn = null;
    /**
     * Sorted contacts built by spitContacts on a background thread and read by showAll on the main
     * thread; both sides lock on this list object.
     */
    private ArrayList<ContactItem> contactLists = new ArrayList<ContactItem>();
    /**
     * Letter-to-first-position map from the last successful spitContacts. It is null before then
     * and is replaced as a whole, not edited.
     */
    private HashMap<String, Integer> contactMaps = null;
    /**
     * Set by findViews so a repeated onFinishInflate does not add listeners twice.
     */
    private boolean isBindViews = false;

    private static long lastTimeSyncAddr;

    /**
     * Static switch for item taps: when non-empty, a tap stores a number under this key instead of
     * opening details, and choiceUser sets it back to null afterwards.
     */
    public static String HOME_TIPS_FLAG = null;
    /**
     * Used by bindView to look up the area text shown under mobile numbers.
     */
    CallerlocService service = new CallerlocService();
    
    /**
     * The Context given to the constructor; used for receivers, services, dialogs and starting
     * activities.
     */
    private Context context;
    public ContactsActivity(Context context) {
        super(context);
        this.context = context;
    }

    public ContactsActivity(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // isBindViews ensures the views and listeners are bound only once.
        if (!isBindViews)
            findViews();
    }

    /**
     * Unregistering here pairs with the registration in onCreate. The lists are cleared in place,
     * but a ListViewAdapter holds its own copy, so rows already shown are not emptied by this.
     */
    @Override
    public void onDestroy() {
        Log.d("ContactsActivity-------->onDestroy");
        if (receiver != null) {
            this.context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (contactLists != null) {
            contactLists.clear();
        }
        if (contactMaps != null) {
            contactMaps.clear();
        }
        isCallOnCreate = false;
        pn = null;
    }

    /**
     * Binds every view and listener once. The ListView shows llEmpty by itself whenever its
     * adapter reports zero items.
     */
    private void findViews() {
        isBindViews = true;
        TopActivity topActivity = (TopActivity) findViewById(R.id.top_contain);
        topActivity.setTopTitle("通讯录");
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        //清空button
        btn_x = (Button) findViewById(R.id.btn_x);
        btn_x.setOnClickListener(this);

        ll_x = (LinearLayout) findViewById(R.id.ll_x);
        ll_x.setOnClickListener(this);

        LinearLayout llEmpty = (LinearLayout) findViewById(R.id.ll_empty);

        contactsLv = (ListView) findViewById(R.id.contacts_lv);
        contactsLv.setLongClickable(true);
        contactsLv.setEmptyView(llEmpty);
        contactsLv.setOnItemClickListener(this);
        contactsLv.setOnScrollListener(this);

        tvLetter = (ContactLetter) findViewById(R.id.tv_letters);
        tvCurLetters = (TextView) findViewById(R.id.tv_curletters);
        llCurletters = (RelativeLayout) findViewById(R.id.ll_curletters);
        tvLetter.setOnTouchListener(this);

        etSearch = (EditText) findViewById(R.id.ev_search);
        etSearch.addTextChangedListener(new SearchTextWatcher());
    }

    /**
     * Hides the keyboard through manager before acting, so a click before onCreate has set manager
     * would fail.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        UiTools.hideKeyboard(manager.getMainActivity());
        switch (id) {
            case 0:
                etSearch.setText("");
                showAll();
                break;
            case 1:
                UiTools.makeCall("13000000000", "示例客服", manager.getMainActivity());
                break;
            // The invite button must carry its ContactItem as its tag; inviteUser ignores it
            // otherwise.
            case R.id.bt_invite:
                inviteUser(v);
                break;
            // The clear button and its container do the same thing; emptying the text fires
            // SearchTextWatcher with length 0, which restores the full list through showAll, and
            // the keyboard is shown so the user can type again.
            case R.id.ll_x:
            case R.id.btn_x:
                UiTools.diaplyKeyboard(this.context, etSearch);
                etSearch.setText("");
                break;
        }
    }

    /**
     * getSelectedItem already returns null for letter header rows and for items without id or
     * name; a raw_contact_id is also needed here because it is passed on to the detail screen.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int selected, long arg3) {
        ContactItem item = getSelectedItem(selected);
        if (item != null && !Tools.isEmpty(item.raw_contact_id)) {
            // With no home-tip key set, the tap opens ContactsDetailActivity; otherwise the
            // contact's numbers are looked up in the background and the flow continues in
            // choiceUser.
            if (Tools.isEmpty(HOME_TIPS_FLAG)) {
                Intent intent = new Intent(this.context, ContactsDetailActivity.class);
                intent.putExtra("key", item.userId);
                intent.putExtra("message", item.name);
                intent.putExtra("pn", item.phoneNumber);
                intent.putExtra("userType", item.userType);
                intent.putExtra("raw_contact_id", item.raw_contact_id);
                this.context.startActivity(intent);
            } else {
                new ContactPhoneSQueryTask(this.context, item.name).execute(item.userId);
            }
        }
    }

    /**
     * 1.该联系人有多个号码时，由用户选择
     *
     * @param curr
     */
    private void choiceUser(final Context curr, final String callname, final String callId, final List<ContactItem> phoneList) {
        // With exactly one number it is stored without asking; with more, a dialog lists them and
        // the tapped row is stored the same way.
        if (phoneList != null) {
            final int size = phoneList.size();
            if (size == 0) {
                UiTools.alertMessage(curr,
                        "此联系人没有电话号码!");
            } else if (size == 1) {
                ConfigDAO configDAO = new ConfigDAO(this.context);
                ContactItem item = phoneList.get(0);
                // Stored as id, number and name joined by '&'; for example id "42", number
                // "5551234" and name "Ann" give "42&5551234&Ann".
                String value = callId + "&" + item.phoneNumber + "&" + callname;
                Log.d("value--------->" + value);
                configDAO.insert(HOME_TIPS_FLAG, value);
                // Runs after the insert, so the service update is started once the value is saved.
                setHomeTips();
                //最好点击完后把 HOME_TIPS_FLAG 置空
                HOME_TIPS_FLAG = null;
                // Sends the user to the launcher. FLAG_ACTIVITY_NEW_TASK is needed when
                // this.context is not an Activity.
                Intent i = new Intent("android.intent.action.MAIN");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory("android.intent.category.HOME");
                this.context.startActivity(i);
            } else {
                ArrayList<HashMap<String, Object>> tmpList = new ArrayList<HashMap<String, Object>>(
                        size);
                // Rows are built in phoneList order, so the dialog's `which` index picks the same
                // entry from phoneList below.
                for (int i = 0; i < size; i++) {
                    ContactItem item = phoneList.get(i);
                    HashMap<String, Object> tmpMap = new HashMap<String, Object>(2);
                    tmpMap.put("message", item.phoneNumber);
                    tmpList.add(tmpMap);
                }
                SimpleAdapter listItemAdapter = new SimpleAdapter(curr, tmpList,
                        R.layout.choosenumberitem, new String[]{"message"},
                        new int[]{R.id.tv_number});

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                        curr);
                builder.setTitle("选择号码");
                builder.setIcon(R.drawable.dialogicon);
                builder.setAdapter(listItemAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Repeats the single-number path for the picked row: store, update the
                        // service, clear the flag, go home.
                        ContactItem item = phoneList.get(which);
                        if (item != null) {
                            ConfigDAO configDAO = new ConfigDAO(ContactsActivity.this.context);
                            String value = callId + "&" + item.phoneNumber + "&" + callname;
                            Log.d("value--------->" + value);
                            configDAO.insert(HOME_TIPS_FLAG, value);
                            setHomeTips();
                            //最好点击完后把 HOME_TIPS_FLAG 置空
                            HOME_TIPS_FLAG = null;
                            Intent i = new Intent("android.intent.action.MAIN");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addCategory("android.intent.category.HOME");
                            ContactsActivity.this.context.startActivity(i);
                        }
                    }

                });

                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    //start Service
    private void setHomeTips() {
        // Asks HomeTipService to run its update operation.
        Intent show = new Intent(this.context, HomeTipService.class);
        show.putExtra(HomeTipService.OPERATION, HomeTipService.OPERATION_UPDATE);
        this.context.startService(show);
    }

    /**
     * The bar is split into 27 bands, each getFontHeight() tall and starting at y = 0, and only
     * touches with x in [0, 40) count. For example, with a font height of 20 and y = 65, band i =
     * 3 is chosen, since 60 ≤ 65 < 80.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x1, y1;
        x1 = event.getX();
        y1 = event.getY();
        int action = event.getAction();
        // 获取代表当前事件的常量
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            UiTools.hideKeyboard(this.context, etSearch);
            float fh = tvLetter.getFontHeight();
            for (int i = 0; i < 27; i++) {
                if (x1 >= 0 && x1 < 40 && y1 >= i * fh && y1 < (i + 1) * fh) {
                    tvLetter.setid(ContactLetter.keywords[i]);

                    tvCurLetters.setText(ContactLetter.keywords[i]);
                    llCurletters.setVisibility(View.VISIBLE);

                    if (lvAdapter != null && contactsLv != null) {
                        int si = contactsLv.getSelectedItemPosition();
                        int li = lvAdapter.getIndex(ContactLetter.keywords[i]);

                        // getIndex gives -1 for a letter that no contact starts with, so the list
                        // stays where it is; otherwise it jumps to that letter's first row.
                        if (si != li && li != -1) {
                            contactsLv.setSelection(li);

                        }
                    }

                    break;
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            llCurletters.setVisibility(View.GONE);
        }

        // Returning false leaves the event unconsumed here, so the letter bar's own touch handling
        // still gets it.
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        UiTools.hideKeyboard(this.context, etSearch);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Keeps the letter bar in step with the list by sending the first visible row's letter to
        // tvhandler. Any exception while reading the row is logged and the scroll goes on.
        if (lvAdapter != null) {
            try {
                if (firstVisibleItem < lvAdapter.getCount()) {
                    char let = lvAdapter.getItem(firstVisibleItem).letters;
                    if (!Tools.isEmpty(String.valueOf(let))) {
                        Message msg = new Message();
                        msg.obj = String.valueOf(let);
                        tvhandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Log.e(e.getClass(), e);
            }
        }
    }

    /**
     * Built on the thread that constructs this view, so setid runs on that thread's looper.
     */
    private Handler tvhandler = new Handler() {
        public void handleMessage(Message message) {
            if (message != null && message.obj != null) {
                tvLetter.setid(message.obj.toString());
            }
        }
    };

    /**
     * Returns null without a message for letter header rows and for positions that are not a
     * ContactItem, but alerts the user when the id or name is missing.
     */
    private ContactItem getSelectedItem(int selected) {
        ContactItem item = null;
        if (lvAdapter != null) {
            Object tmp = lvAdapter.getItem(selected);
            if (tmp instanceof ContactItem) {
                item = (ContactItem) tmp;

                if (item.itemType == ListViewAdapter.ITEM_LETTER_STYLE) {
                    item = null;
                } else if (Tools.isEmpty(item.userId)
                        || Tools.isEmpty(item.name)) {
                    item = null;
                    UiTools.alertMessage(this.context,
                            "抱歉, 无法获取联系人的唯一标识,请稍候重试!");
                }
            }
        }

        return item;
    }

    /**
     * Builds a fresh adapter from contactLists under its lock. The adapter copies the list, so a
     * later refill by spitContacts does not change rows already shown. The old adapter, and the
     * filter it owns, are dropped.
     */
    private void showAll() {
        Log.d("showAll------------------------>");

        contactsLv.setVisibility(View.VISIBLE);
        lvAdapter = null;
        synchronized (contactLists) {
            lvAdapter = new ListViewAdapter(this.context, contactLists, contactMaps);
        }

        contactsLv.setAdapter(lvAdapter);
        lvAdapter.notifyDataSetChanged();

        updateSearchHint();
    }

    /**
     * Looks up every number of the tagged contact by userId, then hands them with the name to
     * UiTools.inviteUser.
     */
    private void inviteUser(View v) {
        Log.d("---inviteUser---------->");

        Object tmpObj = v.getTag();
        if (tmpObj instanceof ContactItem) {
            ContactItem item = (ContactItem) tmpObj;

            new ContactPhoneQueryTask(manager.getMainActivity(), item.name)
                    .execute(item.userId);
        }
    }

    /**
     * Number lookup for the home-tip path. callId is written in doInBackground and read in
     * onPostExecute; AsyncTask makes that write visible on the main thread.
     */
    private class ContactPhoneSQueryTask extends
            AsyncTask<String, Integer, List<ContactItem>> {
        private Context context;
        private String callname;
        private String callId;

        public ContactPhoneSQueryTask(Context curr, String callname) {
            this.context = curr;
            this.callname = callname;
        }

        @Override
        protected List<ContactItem> doInBackground(String... params) {
            Log.d("---ContactPhoneQueryTask----doInBackground---------->" + params[0]);
            callId = params[0];
            return LocalContactsTools.getPhoneNumberById(params[0], context);
        }

        @Override
        protected void onPostExecute(List<ContactItem> result) {
            Log.d("---ContactPhoneQueryTask----onPostExecute---------->"
                    + result);

            // A null or empty result does nothing, so choiceUser is only reached with at least one
            // number.
            if (result != null && result.size() > 0) {
                choiceUser(this.context, callname, callId, result);
            }
        }

    }

    /**
     * Number lookup for the invite path; it keeps an Activity because UiTools.inviteUser is given
     * this task's context.
     */
    private class ContactPhoneQueryTask extends
            AsyncTask<String, Integer, List<ContactItem>> {
        private Activity context;
        private String name;

        public ContactPhoneQueryTask(Activity curr, String name) {
            this.context = curr;
            this.name = name;
        }

        @Override
        protected List<ContactItem> doInBackground(String... params) {
            Log.d("---ContactPhoneQueryTask----doInBackground---------->"
                    + params[0]);
            return LocalContactsTools.getPhoneNumberById(params[0], context);
        }

        @Override
        protected void onPostExecute(List<ContactItem> result) {
            Log.d("---ContactPhoneQueryTask----onPostExecute---------->"
                    + result);

            if (result != null && result.size() > 0) {
                UiTools.inviteUser(context, result, this.name);
            }
        }
    }


    /**
     * 更新转圈的可视状态
     *
     * @param type
     */
    private synchronized void setProgressBarType(int type) {
        // type is a View visibility value; the handler passes only GONE or VISIBLE.
        if (progressBar != null) {
            progressBar.setVisibility(type);
        }
    }

    /**
     * A task that is still running is cancelled before the new one starts, and a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so only the newest task installs its
     * adapter.
     */
    private void startQuery() {
        Log.d("startQuery------------------>");
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        task = null;
        task = new ContactQueryTask(this.context);
        task.execute(ALL);
    }

    /**
     * Loads contacts, shapes them with spitContacts, then installs the result on the main thread.
     * It shows the progress bar before starting and hides it when done.
     */
    private class ContactQueryTask extends AsyncTask<String, Integer, Object[]> {
        private Context context;

        public ContactQueryTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object[] doInBackground(String... params) {
            // The shared cache is only refilled when empty, so later queries reuse it unless
            // UpdateReceiver has cleared it first.
            if (QueryContactsTask.contacts.size() <= 0) {
                QueryContactsService service = new QueryContactsService();
                QueryContactsTask.contacts.addAll(service.queryContacts(this.context));
            }
            return spitContacts(QueryContactsTask.contacts);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);

            // The progress bar is hidden before the result is checked, so it also goes away when
            // spitContacts returned null.
            Message mge = new Message();
            mge.what = 0;

            handler.sendMessage(mge);

            // Expects the two-slot array from spitContacts: slot 0 the sorted list and slot 1 the
            // letter index map; any other shape leaves the current adapter in place.
            if (result != null && result.length == 2) {
                ArrayList<ContactItem> contactList = null;
                if (result[0] instanceof ArrayList) {
                    contactList = (ArrayList<ContactItem>) result[0];
                }
                HashMap<String, Integer> contactIndexList = null;
                if (result[1] instanceof HashMap) {
                    contactIndexList = (HashMap<String, Integer>) result[1];
                }

                if (contactList != null && contactIndexList != null) {
                    Log.d("ContactQueryTask contactList.size -->" + contactList.size());
                    Log.d("ContactQueryTask contactIndexList.size -->" + contactIndexList.size());
                    lvAdapter = null;
                    contactsLv.setVisibility(View.VISIBLE);
                    lvAdapter = new ListViewAdapter(this.context,
                            contactList, contactIndexList);
                    contactsLv.setAdapter(lvAdapter);

                    // Photos are loaded only after the adapter is set, because UpdateImageTask
                    // walks a copy of lvAdapter's list. Rows first show the default icon and are
                    // refreshed once at least one photo is found.
                    UpdateImageTask uitask = new UpdateImageTask();
                    uitask.execute((String[]) null);

                    updateSearchHint();
                }
            }
        }

        @Override
        protected void onPreExecute() {

            // Queued to handler, which shows the progress bar; the thread then pauses for 500 ms
            // before the background work starts.
            Message mge = new Message();
            mge.what = 1;

            handler.sendMessage(mge);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns {sorted list, letter index map}, or null when there are no contacts or any step
     * throws. memberDAO is closed in the finally block on every path.
     */
    private Object[] spitContacts(List<ContactItem> contacts) {
        Object[] result = new Object[2];
        ArrayList<ContactItem> resultItems = new ArrayList<ContactItem>();
        HashMap<String, Integer> indexList = new HashMap<String, Integer>(27);
        MembersDAO memberDAO = null;
        try {
            memberDAO = new MembersDAO(this.context);
            int count = contacts != null ? contacts.size() : 0;
            if (count > 0) {
                // Both icons are decoded once and turned into byte arrays; every plain item shares
                // the same defaultImage array until UpdateImageTask swaps in a photo.
                Resources res = this.getResources();
                Bitmap bmp = BitmapFactory.decodeResource(res,
                        R.drawable.default_contact_icon);
                byte[] defaultImage = Tools.Bitmap2Bytes(bmp);
                bmp.recycle();

                Bitmap receBmp = BitmapFactory.decodeResource(res, R.drawable.service_icon);
                byte[] receDefImage = Tools.Bitmap2Bytes(receBmp);
                receBmp.recycle();

                ArrayList<ContactItem> list = new ArrayList<ContactItem>(count);
                Log.d("ContactsActivity:\tCount/" + count);
                // Ids of member contacts. The fixed id is added so that item is also marked as a
                // member.
                ArrayList<String> members = memberDAO.getMemberContactId();
                if (members == null) {
                    members = new ArrayList<String>(1);
                }
                members.add("13000000000");
                for (int i = 0; i < count; i++) {
                    ContactItem item = contacts.get(i);
                    if (item != null) {
                        String id = item.userId;
                        String name = item.name;
                        String ph = item.phoneNumber;
                        // Items with an empty name or number are left out of the list. The items
                        // kept are the cached objects themselves, so the fields set below stay on
                        // them in QueryContactsTask.contacts.
                        if (!Tools.isEmpty(name) && !Tools.isEmpty(ph)) {
                            int type = 0;
                            if (members != null && members.contains(id)) {
                                type = ContactItem.TYPE_MEMBER;
                            }

                            item.belongArea = "南京联通";
                            item.userType = type;

                            // Only the item whose userId equals the fixed id gets the service icon
                            // and isCS VISIBLE; every other kept item gets the default icon and
                            // GONE.
                            if (id.equals("13000000000")) {
                                item.userImage = receDefImage;
                                item.isCS = View.VISIBLE;
                            } else {
                                item.userImage = defaultImage;
                                item.isCS = View.GONE;
                            }

                            list.add(item);
                        }
                    }
                }
                // Collections.sort is stable, so items with the same letter keep their cache
                // order; ZmComparator orders by char value, so '#' (35) comes before 'A' (65).
                Collections.sort(list, new ZmComparator());
                // The result slots point at the same objects that are filled below, so the
                // returned array sees the finished list and map.
                result[0] = resultItems;
                result[1] = indexList;

                // ch starts at '#', so the loop below never records a first '#' row; the check
                // just before it adds "#" -> 0 when the first item is a '#' item.
                char ch = '#';

                if (list != null && count > 0) {
                    ContactItem cit = list.get(0);
                    if (cit.letters == ch) {
                        indexList.put(ch + "", 0);
                    }
                }

                // Records the position of the first item of each new letter. For example, sorted
                // letters #, A, A, B give {"#":0, "A":1, "B":3}.
                for (ContactItem ci : list) {
                    if (ch != ci.letters) {
                        ch = ci.letters;
                        indexList.put(ch + "", resultItems.size());
                    }

                    resultItems.add(ci);
                }

                // showAll copies contactLists on the main thread, so it is refilled in one step.
                synchronized (contactLists) {
                    contactLists.clear();
                    contactLists.addAll(resultItems);
                }
                // Replaced by reference after the list refill and outside the lock; showAll reads
                // it together with contactLists.
                contactMaps = indexList;
            } else {
                return null;
            }
        } catch (Exception ex) {
            Log.e(this.getClass(), ex);
            return null;
        } finally {
            if (memberDAO != null) {
                memberDAO.close();
            }
        }
        return result;
    }

    /**
     * Loads contact photos in the background and writes them into the shared ContactItem objects,
     * so rows pick them up on the next bind.
     */
    private class UpdateImageTask extends AsyncTask<String, Integer, Integer> {
        // Taken on the main thread: a search may replace the adapter's list while photos load.
        private final List<ContactItem> items = new ArrayList<ContactItem>(lvAdapter.getLists());

        /**
         * Each item's photo is looked up by userId; a null result keeps the icon from
         * spitContacts. An exception stops the loop, but the count so far is still returned.
         */
        @Override
        protected Integer doInBackground(String... params) {
            Log.d("UpdateImageTask-----------------------doInBackground");
            int updateCount = 0;
            if (lvAdapter != null) {
                int size = items.size();
                try {
                    for (int i = 0; i < size; i++) {
                        ContactItem item = items.get(i);
                        if (item != null) {
                            byte[] userImage = LocalContactsTools.getPhotoById(
                                    item.userId, ContactsActivity.this.context.getContentResolver());
                            if (userImage != null) {
                                item.userImage = userImage;
                                ++updateCount;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(this.getClass(), e);
                }
            }
            return updateCount;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Log.d("UpdateImageTask-----------------------onPostExecute");
            // Rows are redrawn only if at least one photo was found.
            if (result > 0) {
                lvAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Serves one row per ContactItem from its own list. listSize caches the list size, so getCount
     * and getItem stay consistent only when the list is changed through setLists.
     */
    public final class ListViewAdapter extends BaseAdapter implements Filterable {
        private List<ContactItem> list;
        private HashMap<String, Integer> indexList;
        private LayoutInflater mInflater;
        private int listSize;
        public static final int ITEM_NORMAL_STYLE = 0;
        public static final int ITEM_LETTER_STYLE = 1;

        public ListViewAdapter(Context context, List<ContactItem> addrBookBeans,
                               HashMap<String, Integer> il) {
            // Copies the given items, so later changes to the caller's list, such as onDestroy
            // clearing contactLists, do not reach this adapter.
            list = new ArrayList<ContactItem>();
            list.clear();
            list.addAll(addrBookBeans);
            listSize = list == null ? 0 : list.size();
            mInflater = LayoutInflater.from(context);
            indexList = il;
        }

        public int getContactSize() {
            return indexList != null ? listSize : listSize;
        }

        public List<ContactItem> getLists() {
            return list;
        }

        public List<ContactItem> cloneLists() {
            return list;
        }

        public void setIndexList(HashMap<String, Integer> indexList) {
            this.indexList = indexList;
        }

        /**
         * The previous list object is cleared in place before it is dropped, so anything still
         * holding that object sees it empty; the new list is used as given, not copied.
         */
        public void setLists(List<ContactItem> list) {
            if (this.list != null) {
                this.list.clear();
                this.list = null;
            }
            this.list = list;
            listSize = this.list == null ? 0 : this.list.size();
        }

        @Override
        public int getCount() {
            return listSize;
        }

        /**
         * Returns null for positions at or past listSize instead of throwing.
         */
        @Override
        public ContactItem getItem(int arg0) {
            return list != null && arg0 < listSize ? list.get(arg0) : null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Returns the first row position for a letter key such as "A", or -1 when the map has no
         * entry for it.
         */
        public int getIndex(String key) {
            Integer tmp = indexList.get(key);
            return tmp == null ? -1 : tmp;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemViewTypeByPosition(position);
        }

        /**
         * Any itemType other than ITEM_LETTER_STYLE is reported as ITEM_NORMAL_STYLE, so the type
         * stays within the two that getViewTypeCount declares.
         */
        private int getItemViewTypeByPosition(int position) {
            int type = ITEM_NORMAL_STYLE;
            if (list != null) {
                ContactItem item = list.get(position);
                type = item.itemType;
                if (type != ITEM_LETTER_STYLE)
                    type = ITEM_NORMAL_STYLE;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Inflates a row and stores a ContactItemHolder in its tag only when there is no view to
         * reuse; reused views already carry that holder, which bindView reads.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactItemHolder holder = null;
            View view = convertView;
            if (convertView == null) {
                holder = new ContactItemHolder();
                view = mInflater.inflate(R.layout.contactitem, null);
                holder.contactsName = (TextView) view.findViewById(R.id.tv_name);
                holder.phbelong = (TextView) view.findViewById(R.id.tv_belong);
                holder.tvPn = (TextView) view.findViewById(R.id.tv_pn);
                holder.userImage = (ImageView) view.findViewById(R.id.iv_image);
                view.setTag(holder);
            }
            bindView(position, view, ITEM_NORMAL_STYLE);
            return view;
        }

        /**
         * The stored image bytes are decoded on every bind, given rounded corners with radius 10,
         * and the decoded source bitmap is recycled once the rounded copy exists.
         */
        private void bindView(int position, View view, int itemType) {
            ContactItem item = list.get(position);
            if (itemType == ITEM_NORMAL_STYLE) {
                ContactItemHolder holder = (ContactItemHolder) view.getTag();
                if (item.userImage != null) {
                    Bitmap tmpMap = BitmapFactory.decodeByteArray(item.userImage,
                            0, item.userImage.length);
                    if (tmpMap != null) {
                        Bitmap map = Tools.getRoundedCornerBitmap(tmpMap, 10f);
                        if (map != null) {
                            holder.userImage.setImageBitmap(map);
                        }
                        tmpMap.recycle();
                    }
                }
                holder.contactsName.setText(item.name);
                holder.tvPn.setText(item.phoneNumber);

                String area = "";
                Log.d("this is the item.phoneNumber------>>>>>>>" + item.phoneNumber);
                // The area is only looked up for numbers longer than 9 characters that start with
                // "1", such as an 11-digit mobile number; any other number gets empty area text.
                if (item.phoneNumber.length() > 9 && item.phoneNumber.startsWith("1")) {
                    area = service.queryAddressByPhone(item.phoneNumber);
                }
                if (area == null) {
                    holder.phbelong.setText("");
                } else if (area.equals("")) {
                    holder.phbelong.setText("");
                } else if (!area.equals("")) {
                    holder.phbelong.setText(area);
                }
            }
        }

        private final class ContactItemHolder {
            TextView contactsName;
            TextView phbelong;
            TextView tvPn;
            ImageView userImage;
        }

        private final class LettersItemHolder {
            TextView contactsName;
        }

        private Filter filter;

        public Filter getFilter() {
            // One filter per adapter: a search waits for the one before it and the newest one
            // publishes last, so an earlier search's result never replaces it.
            if (filter != null) {
                return filter;
            }
            // Matching runs on the filter's worker thread over the whole shared cache, not over
            // this adapter's list, so a search can find contacts outside the list currently shown.
            filter = new Filter() {
                // 过滤器过滤过程在子线程中，所以不能直接操作主线程中的组件
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String input = constraint.toString().toLowerCase();
                    Log.d("Filter.performFiltering   input-->" + input);
                    FilterResults results = new FilterResults();
                    ArrayList<ContactItem> list = new ArrayList<ContactItem>();
                    for (ContactItem item : QueryContactsTask.contacts) {
                        // Writes the query into every scanned item, including items that do not
                        // match.
                        item.input = input;
                        // Tests run in this order: exact name ignoring case, name containing the
                        // lowercased input, family-name pinyin, full pinyin, then number. Only a
                        // number match sets index to 3, and an item is added at most once.
                        if (item.name.toLowerCase().equals(input) && !list.contains(item)) {
                            list.add(item);
                        } else if (item.name.contains(input) && !list.contains(item)) {
                            list.add(item);
                        } else if (item.lastNamePy.toLowerCase().contains(input) && !list.contains(item)) {
                            list.add(item);
                        } else if (item.namePy.toLowerCase().contains(input) && !list.contains(item)) {
                            list.add(item);
                        } else if (item.phoneNumber.contains(input) && !list.contains(item)) {
                            item.index = 3;
                            list.add(item);
                        } else {
                            // Falls back to any key of names containing the input, and then to the
                            // part after the first '-' in each lastNames key; for example the key
                            // "x-abc" yields "abc", which matches the input "ab".
                            boolean isQ = false;
                            Set<String> namekeySet = item.names.keySet();
                            for (String key : namekeySet) {
                                if (!Tools.isEmpty(key) && key.toLowerCase().contains(input) && !list.contains(item)) {
                                    list.add(item);
                                    isQ = true;
                                    break;
                                }
                            }

                            if (!isQ) {
                                Set<String> keySet = item.lastNames.keySet();
                                for (String key : keySet) {
                                    if (!Tools.isEmpty(key)) {
                                        String[] keys = key.split("-");
                                        if (keys != null && keys.length >= 2) {
                                            String value = keys[1];
                                            if (!Tools.isEmpty(value) && value
                                                    .toLowerCase().contains(input) && !list.contains(item)) {
                                                list.add(item);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //加排序
                    for (int i = 0; i < list.size(); i++) {
                        for (int j = 0; j < list.size() - i - 1; j++) {
                            //左边的数值比右边的大
                            if (list.get(j).index > list.get(j + 1).index) {
                                ContactItem temp = list.get(j + 1);

                                list.set(j + 1, list.get(j));
                                list.set(j, temp);
                            }
                        }
                    }

                    results.count = list.size();
                    results.values = list;
                    return results;
                }

                // 该方法在主线程中，可以更新UI
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread and swaps the result into the adapter that owns this
                    // filter. A non-empty result shows the list again; an empty one hides it.
                    ArrayList<ContactItem> result = (ArrayList<ContactItem>) results.values;
                    if (result != null && result.size() > 0) {
                        contactsLv.setVisibility(View.VISIBLE);
                        setLists(result);
                        if (lvAdapter != null) {
                            lvAdapter.notifyDataSetChanged();
                        }
                        contactsLv.invalidate();
                    } else {
                        contactsLv.setVisibility(View.GONE);
                        setLists(result);
                        if (lvAdapter != null) {
                            notifyDataSetInvalidated();
                        }
                    }
                }
            };
            return filter;
        }
    }

    /**
     * Routes each search box edit: a non-empty text filters the list, and empty text restores the
     * full list.
     */
    final class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While there is text, the letter bar is hidden, since letter positions do not apply
            // to a filtered list; it returns when the text is cleared.
            int length = s.length();
            if (length != 0 && QueryContactsTask.contacts != null) {
                if (tvLetter != null) {
                    tvLetter.setVisibility(View.GONE);
                }
            }
            if (s.length() != 0) {
                etSearch.setHint("");
                ll_x.setVisibility(View.VISIBLE);
                search(s.toString());
            } else {
                ll_x.setVisibility(View.GONE);
                if (tvLetter != null) {
                    tvLetter.setVisibility(View.VISIBLE);
                }
                showAll();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * Does nothing until the first adapter exists, so text typed before the first query
         * finishes is not applied.
         */
        private void search(String str) {
            if (lvAdapter != null) {
                lvAdapter.getFilter().filter(str);
            }
        }

        /**
         * Returns true at the first char whose code is 128 or higher, that is any non-ASCII char;
         * setting i past len ends the loop. Null or blank input gives false.
         */
        private boolean hasChinese(String str) {
            boolean bRet = false;
            if (str != null && !str.trim().equals("")) {
                int len = str.length();
                for (int i = 0; i < len; i++) {
                    int ich = str.charAt(i);
                    if (ich >= 128) {
                        bRet = true;
                        i = len + 1;
                    }
                }
            }
            return bRet;
        }
    }

    /**
     * Fills the hint template with the adapter's current row count, so after a search it counts
     * that adapter's list.
     */
    private void updateSearchHint() {
        if (lvAdapter != null) {
            String text = String.format(getResources().getString(R.string.contact_search_hint_text),
                    lvAdapter.getContactSize());
            etSearch.setHint(text);
        }
    }

    @Override
    public void onCreate(Intent intent) {
        // manager must be set here before any click, because onClick reads the main activity from
        // it.
        manager = FrameManager.instance();
        // The handler is created only once, so a repeated onCreate keeps the same one.
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        setProgressBarType(View.GONE);
                    } else if (msg.what == 1) {
                        setProgressBarType(View.VISIBLE);
                    }
                }
            };
        }

        startQuery();
        // A new receiver is registered on each onCreate; onDestroy unregisters the current one.
        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.JX_APP_UPDATE_CONTACTScreen");
        this.context.registerReceiver(receiver, filter);
    }

    @Override
    public void onShow(Intent intent) {
        if (!UiTools.isLogin(this.context)) {
        }
    }

    /**
     * Reacts only to the contacts-update action; it clears the shared cache first so the next
     * ContactQueryTask reloads contacts through QueryContactsService.
     */
    class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("ContactsActivity_onReceive--------------->");
            String action = intent.getAction();
            if (action.equals("android.intent.action.JX_APP_UPDATE_CONTACTScreen")) {
                if (QueryContactsTask.contacts != null) {
                    QueryContactsTask.contacts.clear();
                }

                startQuery();
            }
        }
    }

    /**
     * Orders items by the char value of letters; the difference of two chars always fits in an
     * int, and equal letters compare as 0.
     */
    static final class ZmComparator implements Comparator<ContactItem> {

        @Override
        public int compare(ContactItem object1, ContactItem object2) {

            char str1 = object1.letters;
            char str2 = object2.letters;

            return (str1 - str2);
        }
    }

}
