/*
 * Takes payment for one package, passed in as an AmountItem, with one or more prepaid cards. The
 * user picks a card value of 100, 50 or 30 in a MoneyPrompt, and enters each card's number and
 * password in a row of ll_card_container, either inline or in PrepaidCardActivity, whose results
 * come back through onActivityResult. After each change, total() adds up the row value buttons,
 * and findMoreViews compares that sum with the fee to turn the submit button into either an
 * add-another-card prompt or the confirm button that findViews wires. On confirm, verifyCards
 * builds comma-joined lists, check and submit turn them into a POST, and SubmitPrepaidDataTask
 * sends it and polls the order status while a Timer drives the Handler's elapsed-seconds text.
 * Every row is reached by child position: row LinearLayout, then a RelativeLayout whose child 0 is
 * the number, child 1 the password and child 2 the value button.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.call.BaseActivity;
import com.talrivel.call.R;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.net.INetHandler;
import com.talrivel.call.net.IOCancelledException;
import com.talrivel.call.net.NetHandlerFactory;
import com.talrivel.call.net.NetPacket;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.MoneyPromptActivity;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.utils.FeixunDialog;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;
import com.talrivel.call.utils.UserInfoTools;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PrepaidActivity extends BaseActivity {

    private String cardAmt;

    /**
     * Set by findViews and read by onKey, so onKey only works after findViews has run.
     */
    private EditText evCardId;

    private EditText evPassword;

    /**
     * Inflates both the header layout (new_cardtype_style) and each card row (new_card_style).
     */
    private LayoutInflater inflater;

    /**
     * Holds the card rows, at most five when rows are added through addMoreCard; a row's position,
     * view id and tags are kept equal by resetCardView.
     */
    private LinearLayout ll_card_container;

    /**
     * Holds the single header that addCardType inflates; it is emptied when the screen moves to
     * the several-card flow.
     */
    private LinearLayout ll_cardtype_container;

    /**
     * Starts from the "cardvalue" extra and is then set or increased when a value is picked; the
     * totals come from the button labels, not from this field.
     */
    private int cardValue;

    /**
     * The card value of a RESULT_OK result, which addMoreCard writes onto the new row's button; 0
     * if the extra is absent.
     */
    private int cardsValue;

    private InputMethodManager imm;

    /**
     * The header's rl_cmcc area; a click on it opens the first value prompt, and its window token
     * is used to hide the keyboard.
     */
    private RelativeLayout provider;

    /**
     * Card number of a RESULT_OK result, handed to addMoreCard; pwdsStr below carries the matching
     * password.
     */
    private String cardsStr;

    /**
     * Value button of row 0 in the single-card path; its long press clears both containers.
     */
    private Button bt;

    private ImageView imv;

    private String pwdsStr;

    /**
     * Shared scratch reference that nearly every method and listener reassigns; its value means
     * nothing between calls.
     */
    private RelativeLayout cardFields;

    /**
     * Required for the whole screen: onCreate finishes when it is absent, and later code reads it
     * without further null checks on most paths.
     */
    private AmountItem amount;

    /**
     * The static buSubmit holds the submit button of the most recently created instance, so that
     * resetBtn reaches it. onDestroy lets go of it when it is this screen's.
     */
    private TextView money_tv;

    /**
     * Header label; the prompts overwrite it with the chosen value.
     */
    private TextView cardTitleTv;

    /**
     * Taken from AccountInfo.MOBILE, or from UserInfoTools when that is empty; sent as "phone" and
     * used in the request signature.
     */
    private String currPhoneNum = "";

    /**
     * Integer part of the package fee as text, e.g. "50.00" becomes "50"; sent as "fee" and parsed
     * wherever it is compared with a card total.
     */
    private String fee;

    private static Button buSubmit;

    private String pinvalue = "";

    private String cardTypeValue;

    /**
     * cards, pwds and cardsamount are built again on each verifyCards call and read by check, so
     * they stay null until verifyCards has run once.
     */
    private StringBuffer cards = null;

    private StringBuffer pwds = null;

    private StringBuffer cardsamount = null;

    private int totalvalue;

    /**
     * Sum of all row values from the latest total() call, e.g. rows of 50, 30 and 30 give 110.
     */
    private int totalvaluealias;


    /**
     * Fee as an int, used for the amount still needed: feealias - totalvaluealias, e.g. 100 - 50 =
     * 50.
     */
    private int feealias;

    private String suiteid;

    private MoneyPromptActivity mp_money_prompt;

    /**
     * Progress dialog shared by the task and the Handler; it is null whenever none is showing,
     * because each dismiss also sets it to null.
     */
    private FeixunDialog feixunDialog;

    private static Hashtable<String, PrepaidRecordBean> record = new Hashtable<String, PrepaidRecordBean>();

    private static final long WITHIN = 10 * 60 * 1000;

    /**
     * Created on demand in submit and cancelled and cleared in cancelTimer.
     */
    private Timer timer;

    /**
     * Together with DELAY, in milliseconds: the first tick comes one second after submit and the
     * rest come every second.
     */
    protected static final int PERIOD = 1000;

    protected static final int DELAY = 1000;

    private final int REQUESTCODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.m_prepaid_pay, 1);
        // The window stays awake while this screen is shown, which includes the status polling
        // that can run for about fifty seconds.
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
                LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.recharge);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ll_card_container = (LinearLayout) findViewById(R.id.ll_card_container);
        ll_cardtype_container = (LinearLayout) findViewById(R.id.ll_cardtype_container);

        // Stored in a static so the static resetBtn can relabel it.
        buSubmit = (Button) findViewById(R.id.btn_recharge);

        Intent intent = getIntent();
        if (null != intent) {
            // The extras give the package, the card type, a starting card value and the pin that
            // submit sends and signs.
            amount = (AmountItem) intent.getSerializableExtra("amount");
            cardTypeValue = intent.getStringExtra("cardTypeValue");
            cardValue = intent.getIntExtra("cardvalue", 0);
            pinvalue = intent.getStringExtra("pinvalue");
        }

        // Returning here stops the rest of setup, which assumes a non-null amount.
        if (null == amount) {
            finish();
            return;
        }

        // The split drops any decimal part: "30.5" gives "30" and "30" stays "30"; parseInt below
        // throws if that part is not digits.
        fee = amount.getFee().split("\\.")[0];
        suiteid = String.valueOf(amount.getAmountId());
        feealias = Integer.parseInt(fee);

        // Needs cardTypeValue set by the lines above, since addCardType calls equals on it.
        addCardType();
        currPhoneNum = AccountInfo.MOBILE;
        if ("".equals(currPhoneNum)) {
            currPhoneNum = UserInfoTools.getPhoneNumber(this);
        }
        TextView tv_recharge_pn = (TextView) findViewById(R.id.tv_recharge_pn);
        tv_recharge_pn.setText(currPhoneNum);
        TextView tv_amount_mn = (TextView) findViewById(R.id.tv_amount_mn);
        tv_amount_mn.setText(amount.getFee());
        TextView tv_amount_title = (TextView) findViewById(R.id.tv_amount_title);
        tv_amount_title.setText(amount.getAmountCon());
        TextView tv_amount_content = (TextView) findViewById(R.id.tv_amount_content);
        tv_amount_content.setText(amount.getContent());
        mp_money_prompt = (MoneyPromptActivity) findViewById(R.id.mp_money_prompt);
        mp_money_prompt.refreshMoney();

        if (null != amount) {
            String title = amount.getAmountCon();
            if (Tools.isEmpty(title)) {

            }
        }
    }

    /**
     * Inflates the header, picks the icon from cardTypeValue, and wires the header click to the
     * first value prompt, which takes either the single-card path or the several-card path.
     */
    public void addCardType() {
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.new_cardtype_style, null);
        ll_cardtype_container.addView(view);
        // The header was attached just before, so the activity-wide findViewById can reach its
        // children.
        cardTitleTv = (TextView) findViewById(R.id.iv_test11);

        // "SZX", "UNICOM" and "TELECOM" each get their own icon and any other type gets a default
        // one; the label text is the same in every branch.
        if (cardTypeValue.equals("SZX")) {
            imv = (ImageView) findViewById(R.id.iv_test1);
            imv.setImageResource(R.drawable.cmcc_icon);
            cardTitleTv.setText("请选择充值卡面额");

        } else if (cardTypeValue.equals("UNICOM")) {
            imv = (ImageView) findViewById(R.id.iv_test1);
            imv.setImageResource(R.drawable.chu_icon);
            cardTitleTv.setText("请选择充值卡面额");

        } else if (cardTypeValue.equals("TELECOM")) {
            imv = (ImageView) findViewById(R.id.iv_test1);
            imv.setImageResource(R.drawable.telecom_icon);
            cardTitleTv.setText("请选择充值卡面额");

        } else {
            imv = (ImageView) findViewById(R.id.iv_test1);
            imv.setImageResource(R.drawable.jx_icon);
            cardTitleTv.setText("请选择充值卡面额");
        }

        provider = (RelativeLayout) findViewById(R.id.rl_cmcc);
        provider.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                imm.hideSoftInputFromWindow(provider.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                final MoneyPrompt prompt = new MoneyPrompt(PrepaidActivity.this);
                // The amount still missing picks the message: with fee 100 and nothing chosen yet
                // it shows 100, and at zero or below it shows the amount-reached text.
                int moneywei = feealias - totalvaluealias;
                if (moneywei > 0) {
                    prompt.setMessage("还需" + moneywei + "元，请选择充值卡金额");
                } else {
                    prompt.setMessage("已选择的充值卡金额已足");
                }
                prompt.set100OnClickListener("100元", true,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                prompt.dismiss();
                                cardTitleTv.setText("100元");
                                // A card worth at least the fee covers it alone: fee 50 with 100
                                // picked goes inline as a single row, while fee 150 with 100
                                // picked goes to the several-card path in the else branch.
                                if (100 >= Integer.parseInt(fee)) {
                                    // addCard adds nothing if a row already exists, so picking
                                    // again reuses row 0.
                                    addCard(1);
                                    LinearLayout view = (LinearLayout) ll_card_container
                                            .getChildAt(0);
                                    cardFields = (RelativeLayout) view
                                            .getChildAt(0);
                                    bt = (Button) cardFields.getChildAt(2);
                                    // The long press clears both containers; with no rows left the
                                    // total is 0, so findMoreViews shows the add-another-card
                                    // state.
                                    bt.setOnLongClickListener(new OnLongClickListener() {

                                        @Override
                                        public boolean onLongClick(View v) {
                                            ll_cardtype_container
                                                    .removeAllViews();
                                            ll_card_container.removeAllViews();

                                            buSubmit = (Button) findViewById(R.id.btn_recharge);
                                            buSubmit.setText("继续添加充值卡");
                                            buSubmit.setBackgroundResource(R.drawable.btn_short_more_selector);
                                            findMoreViews();

                                            return true;
                                        }
                                    });
                                    // total() parses this label, so it must stay a plain number.
                                    bt.setText("100");
                                    cardValue = 100;
                                    findViews();
                                } else {
                                    // Both containers are emptied first, so a card returned from
                                    // PrepaidCardActivity with RESULT_OK is appended by
                                    // addMoreCard as the first row.
                                    ll_cardtype_container.removeAllViews();
                                    ll_card_container.removeAllViews();
                                    Intent bintent = new Intent(
                                            PrepaidActivity.this,
                                            PrepaidCardActivity.class);
                                    bintent.putExtra("value", 100);
                                    Log.e("i am first id9");
                                    // Passing id 9 opens the entry screen for a new card, unlike
                                    // the row edits in resetCardView, which pass the row's index.
                                    bintent.putExtra("id", 9);
                                    bintent.putExtra("cardTypeValue",
                                            cardTypeValue);
                                    startActivityForResult(bintent, 0);
                                    cardValue = 100;

                                    buSubmit = (Button) findViewById(R.id.btn_recharge);
                                    buSubmit.setText("继续添加充值卡");
                                    buSubmit.setBackgroundResource(R.drawable.btn_short_more_selector);
                                    // With no rows, total() gives 0 and the button turns into the
                                    // add-another-card prompt.
                                    findMoreViews();
                                }

                            }
                        });

                // Same two paths as the 100 choice, with 50 as the card value.
                prompt.set50OnClickListener("50元", true, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prompt.dismiss();
                        cardTitleTv.setText("50元");
                        if (50 >= Integer.parseInt(fee)) {
                            addCard(1);
                            LinearLayout view = (LinearLayout) ll_card_container
                                    .getChildAt(0);
                            cardFields = (RelativeLayout) view.getChildAt(0);
                            bt = (Button) cardFields.getChildAt(2);
                            bt.setOnLongClickListener(new OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    ll_cardtype_container.removeAllViews();
                                    ll_card_container.removeAllViews();

                                    buSubmit = (Button) findViewById(R.id.btn_recharge);
                                    buSubmit.setText("继续添加充值卡");
                                    buSubmit.setBackgroundResource(R.drawable.btn_short_more_selector);
                                    findMoreViews();

                                    return true;

                                }
                            });
                            bt.setText("50");
                            cardValue = 50;
                            findViews();
                        } else {
                            ll_cardtype_container.removeAllViews();
                            ll_card_container.removeAllViews();
                            Intent bintent = new Intent(PrepaidActivity.this,
                                    PrepaidCardActivity.class);
                            bintent.putExtra("id", 9);
                            bintent.putExtra("value", 50);
                            bintent.putExtra("cardTypeValue", cardTypeValue);
                            startActivityForResult(bintent, 0);
                            cardValue = 50;

                            buSubmit = (Button) findViewById(R.id.btn_recharge);
                            buSubmit.setText("继续添加充值卡");
                            buSubmit.setBackgroundResource(R.drawable.btn_short_more_selector);
                            findMoreViews();
                        }
                    }
                });

                // Same two paths as the 100 choice, with 30 as the card value.
                prompt.set30OnClickListener("30元", true, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prompt.dismiss();
                        cardTitleTv.setText("30元");
                        if (30 >= Integer.parseInt(fee)) {
                            addCard(1);
                            LinearLayout view = (LinearLayout) ll_card_container
                                    .getChildAt(0);
                            cardFields = (RelativeLayout) view.getChildAt(0);

                            bt = (Button) cardFields.getChildAt(2);
                            bt.setOnLongClickListener(new OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    ll_cardtype_container.removeAllViews();
                                    ll_card_container.removeAllViews();

                                    buSubmit = (Button) findViewById(R.id.btn_recharge);
                                    buSubmit.setText("继续添加充值卡");
                                    buSubmit.setBackgroundResource(R.drawable.btn_short_more_selector);
                                    findMoreViews();

                                    return true;

                                }
                            });
                            bt.setText("30");
                            cardValue = 30;
                            findViews();
                        } else {
                            ll_cardtype_container.removeAllViews();
                            ll_card_container.removeAllViews();
                            Intent bintent = new Intent(PrepaidActivity.this,
                                    PrepaidCardActivity.class);
                            Log.e("i am first id9");
                            bintent.putExtra("id", 9);
                            bintent.putExtra("value", 30);
                            bintent.putExtra("cardTypeValue", cardTypeValue);
                            startActivityForResult(bintent, 0);
                            cardValue = 30;

                            buSubmit = (Button) findViewById(R.id.btn_recharge);
                            buSubmit.setText("继续添加充值卡");
                            buSubmit.setBackgroundResource(R.drawable.btn_short_more_selector);
                            findMoreViews();

                        }
                    }
                });
                prompt.show();
            }
        });
    }

    /**
     * Adds cardSize rows only when the container is empty, so repeated calls never stack rows;
     * cardSize 0 adds none.
     */
    public void addCard(int cardSize) {
        if (ll_card_container.getChildCount() < 1) {
            for (int i = 0; i < cardSize; i++) {
                LinearLayout view = (LinearLayout) inflater.inflate(
                        R.layout.new_card_style, null);

                ll_card_container.addView(view);
            }
        }
    }

    /**
     * Appends a row filled from cardsStr, pwdsStr and cardsValue, then re-indexes and re-sums;
     * with five rows already present the returned card is not added.
     */
    public void addMoreCard() {
        int count = ll_card_container.getChildCount();

        if (count < 5) {
            LinearLayout view = (LinearLayout) inflater.inflate(
                    R.layout.new_card_style, null);
            // The new row's index equals the old count, e.g. two rows give the new row id 2;
            // resetCardView sets the same value again.
            view.setId(count);
            ll_card_container.addView(view);
            LinearLayout view1 = (LinearLayout) ll_card_container
                    .getChildAt(count);
            cardFields = (RelativeLayout) view1.getChildAt(0);

            EditText et1 = (EditText) cardFields.getChildAt(0);
            et1.setText(cardsStr);
            EditText et2 = (EditText) cardFields.getChildAt(1);
            et2.setText(pwdsStr);
            Button b1 = (Button) cardFields.getChildAt(2);
            b1.setText("" + cardsValue);


            // Re-tagging and rewiring every row is needed before findMoreViews, because the
            // listeners find their row through the tags.
            resetCardView();

            findMoreViews();
        }

    }

    /**
     * Gives row i the view id i and the tag i on its three inner views, then attaches the
     * listeners. Listeners read the tag when clicked, so after a removal this must run again:
     * deleting row 1 of three makes the old row 2 index 1, and a later edit result with code 1
     * then updates it.
     */
    public void resetCardView() {
        final int count = ll_card_container.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout view1 = (LinearLayout) ll_card_container.getChildAt(i);
            view1.setId(i);
            cardFields = (RelativeLayout) view1.getChildAt(0);

            Button b1 = (Button) cardFields.getChildAt(2);
            b1.setTag(i);
            final EditText et1 = (EditText) cardFields.getChildAt(0);
            final EditText et2 = (EditText) cardFields.getChildAt(1);
            et1.setTag(i);
            et2.setTag(i);
            b1.setTag(i);

            // Opens PrepaidCardActivity with this row's number, password, value and index as "id";
            // the value label is parsed, so it must be numeric.
            et1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Integer id = (Integer) v.getTag();
                    LinearLayout view1 = (LinearLayout) ll_card_container
                            .getChildAt(id);
                    cardFields = (RelativeLayout) view1.getChildAt(0);

                    EditText et1 = (EditText) cardFields.getChildAt(0);
                    String tmpet1 = et1.getText().toString();
                    EditText et2 = (EditText) cardFields.getChildAt(1);
                    String tmpet2 = et2.getText().toString();
                    Button b1 = (Button) cardFields.getChildAt(2);
                    String tmpb1 = b1.getText().toString();


                    Intent bintent = new Intent(PrepaidActivity.this,
                            PrepaidCardActivity.class);
                    bintent.putExtra("tmpet1", tmpet1);
                    bintent.putExtra("tmpet2", tmpet2);
                    bintent.putExtra("value", Integer.parseInt(tmpb1));
                    bintent.putExtra("id", id);
                    bintent.putExtra("cardTypeValue", cardTypeValue);
                    startActivityForResult(bintent, 0);
                }
            });
            // Same edit launch as a click on the number field.
            et2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Integer id = (Integer) v.getTag();
                    LinearLayout view1 = (LinearLayout) ll_card_container
                            .getChildAt(id);
                    cardFields = (RelativeLayout) view1.getChildAt(0);

                    EditText et1 = (EditText) cardFields.getChildAt(0);
                    String tmpet1 = et1.getText().toString();
                    EditText et2 = (EditText) cardFields.getChildAt(1);
                    String tmpet2 = et2.getText().toString();
                    Button b1 = (Button) cardFields.getChildAt(2);
                    String tmpb1 = b1.getText().toString();


                    Intent bintent = new Intent(PrepaidActivity.this,
                            PrepaidCardActivity.class);
                    bintent.putExtra("tmpet1", tmpet1);
                    bintent.putExtra("tmpet2", tmpet2);
                    bintent.putExtra("value", Integer.parseInt(tmpb1));
                    bintent.putExtra("id", id);
                    bintent.putExtra("cardTypeValue", cardTypeValue);
                    startActivityForResult(bintent, 0);
                }
            });
            // Same edit launch as a click on the number field.
            b1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Integer id = (Integer) v.getTag();
                    LinearLayout view1 = (LinearLayout) ll_card_container
                            .getChildAt(id);
                    cardFields = (RelativeLayout) view1.getChildAt(0);

                    EditText et1 = (EditText) cardFields.getChildAt(0);
                    String tmpet1 = et1.getText().toString();
                    EditText et2 = (EditText) cardFields.getChildAt(1);
                    String tmpet2 = et2.getText().toString();
                    Button b1 = (Button) cardFields.getChildAt(2);
                    String tmpb1 = b1.getText().toString();


                    Intent bintent = new Intent(PrepaidActivity.this,
                            PrepaidCardActivity.class);
                    bintent.putExtra("tmpet1", tmpet1);
                    bintent.putExtra("tmpet2", tmpet2);
                    bintent.putExtra("value", Integer.parseInt(tmpb1));
                    bintent.putExtra("id", id);
                    bintent.putExtra("cardTypeValue", cardTypeValue);
                    startActivityForResult(bintent, 0);

                }
            });
            // This replaces any earlier long-click on the button, including the clear-all one that
            // addCardType set on row 0. Confirming deletes the row whose view id equals the tagged
            // index, then re-indexes and re-sums.
            b1.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    final Integer id = (Integer) v.getTag();
                    final MyDialog dialog = new MyDialog(PrepaidActivity.this);
                    dialog.setMessage("请选择是否要删除此充值卡");
                    dialog.setCancelOnClickListener("取消", true,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                }
                            });
                    dialog.setConfirmOnClickListener("确认删除", true,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    View view = ll_card_container
                                            .findViewById(id);
                                    ll_card_container.removeView(view);
                                    resetCardView();

                                    findMoreViews();

                                }
                            });
                    dialog.show();

                    return true;
                }
            });
            // Same delete dialog as a long press on the value button.
            et2.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    final Integer id = (Integer) v.getTag();
                    final MyDialog dialog = new MyDialog(PrepaidActivity.this);
                    dialog.setMessage("请选择是否要删除此充值卡");
                    dialog.setCancelOnClickListener("取消", true,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                }
                            });
                    dialog.setConfirmOnClickListener("确认删除", true,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    View view = ll_card_container
                                            .findViewById(id);
                                    ll_card_container.removeView(view);
                                    resetCardView();

                                    findMoreViews();

                                }
                            });
                    dialog.show();

                    return true;
                }
            });
            // Same delete dialog as a long press on the value button.
            et1.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    final Integer id = (Integer) v.getTag();
                    final MyDialog dialog = new MyDialog(PrepaidActivity.this);
                    dialog.setMessage("请选择是否要删除此充值卡");
                    dialog.setCancelOnClickListener("取消", true,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.setConfirmOnClickListener("确认删除", true,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    View view = ll_card_container
                                            .findViewById(id);
                                    ll_card_container.removeView(view);
                                    resetCardView();

                                    findMoreViews();
                                }
                            });
                    dialog.show();

                    return true;
                }
            });

        }
    }

    public void removeEditView() {
        // findViewWithTag compares with equals, so only a tag equal to the String "1" matches
        // here.
        View view = ll_card_container.findViewWithTag("1");
        if (view != null)
            ll_card_container.removeView(view);
    }

    /**
     * Removes rows from the front until one is left, e.g. four rows lose the first three; with
     * zero or one row nothing changes.
     */
    public void removeCard() {
        int count = ll_card_container.getChildCount();

        if (count > 1) {
            for (int i = 0; i < count - 1; i++) {
                ll_card_container.removeViewAt(0);
            }

        }

    }

    /**
     * Adds the value button labels of all rows and stores the sum only in totalvaluealias; an
     * empty or non-numeric label makes parseInt throw.
     */
    private void total() {
        int count = ll_card_container.getChildCount();
        int totalvalue = 0;
        for (int i = 0; i < count; i++) {
            LinearLayout view = (LinearLayout) ll_card_container.getChildAt(i);
            cardFields = (RelativeLayout) view.getChildAt(0);
            Button butt = (Button) cardFields.getChildAt(2);
            String buttonvalue = butt.getText().toString();
            totalvalue += Integer.parseInt(buttonvalue);
            Log.e("第 " + (i + 1) + " 卡面额 " + buttonvalue);
        }
        totalvaluealias = totalvalue;
        Log.e("卡面总额 " + totalvalue);
    }

    /**
     * Walks the rows in order and stops at the first one whose number or password is empty or at
     * most 7 characters long, so at least 8 are required. It toasts, focuses, shakes that field
     * and returns false, leaving partial lists behind. With no rows it returns true and empty
     * lists.
     */
    public boolean verifyCards() {
        boolean flag = true;
        cards = new StringBuffer();
        pwds = new StringBuffer();
        cardsamount = new StringBuffer();
        int count = ll_card_container.getChildCount();
        Animation anm = AnimationUtils.loadAnimation(PrepaidActivity.this,
                R.anim.edittx_shape);
        Log.e(String.valueOf(count));
        for (int i = 0; i < count; i++) {
            LinearLayout view = (LinearLayout) ll_card_container.getChildAt(i);
            cardFields = (RelativeLayout) view.getChildAt(0);
            EditText et1 = (EditText) cardFields.getChildAt(0);
            EditText et2 = (EditText) cardFields.getChildAt(1);
            Button butt = (Button) cardFields.getChildAt(2);

            String card = et1.getText().toString();
            String pwd = et2.getText().toString();
            String carda = butt.getText().toString();
            if (Tools.isEmpty(card) || card.length() <= 7) {
                Toast.makeText(PrepaidActivity.this, R.string.prepaid1,
                        Toast.LENGTH_SHORT).show();
                et1.requestFocus();
                et1.startAnimation(anm);
                flag = false;
                break;
            } else if (Tools.isEmpty(pwd) || pwd.length() <= 7) {
                Toast.makeText(PrepaidActivity.this, R.string.prepaid2,
                        Toast.LENGTH_SHORT).show();
                et2.requestFocus();
                et2.startAnimation(anm);
                flag = false;
                break;
            } else {
                cards.append(card);
                // A comma follows every entry except the last: rows (A, P1, 50) and (B, P2, 30)
                // give cards "A,B", pwds "P1,P2" and cardsamount "50,30".
                if ((count > 1) && !(i == (count - 1))) {
                    cards.append(",");
                }
                pwds.append(pwd);
                if ((count > 1) && !(i == (count - 1))) {
                    pwds.append(",");
                }
                cardsamount.append(carda);
                if ((count > 1) && !(i == (count - 1))) {
                    cardsamount.append(",");
                }
            }

        }
        return flag;
    }

    /**
     * Relabels the submit button of the most recently created screen, if onDestroy has not
     * released it.
     */
    public static void resetBtn() {
        if (buSubmit != null) {
            buSubmit.setText("点击提交订单");
        }
    }

    /**
     * Re-sums the rows and shows the total, then chooses the button's role. If the total is at
     * least the fee, findViews sets up confirm. Otherwise a click opens a value prompt, e.g. fee
     * 100 with one 50 row shows 50 still needed, and each choice opens PrepaidCardActivity for a
     * new card.
     */
    private void findMoreViews() {
        total();
        Log.e("卡面总额------> " + totalvaluealias);
        money_tv = (TextView) findViewById(R.id.tv_amount_total);
        money_tv.setText(totalvaluealias + "元");
        if (totalvaluealias >= Integer.parseInt(fee)) {
            findViews();
        } else {
            buSubmit.setText("继续添加充值卡");
            buSubmit.setBackgroundResource(R.drawable.btn_short_more_selector);
            buSubmit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    imm.hideSoftInputFromWindow(provider.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    final MoneyPrompt prompt = new MoneyPrompt(PrepaidActivity.this);
                    int moneywei = feealias - totalvaluealias;
                    prompt.setMessage("还需" + moneywei + "元，请选择充值卡金额");

                    prompt.set100OnClickListener("100元", true,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    prompt.dismiss();
                                    // Only a running tally; the next total() reads the labels of
                                    // the rows that come back.
                                    cardValue += 100;
                                    Intent bintent = new Intent(
                                            PrepaidActivity.this,
                                            PrepaidCardActivity.class);
                                    bintent.putExtra("value", 100);
                                    bintent.putExtra("id", 9);
                                    bintent.putExtra("cardTypeValue",
                                            cardTypeValue);
                                    startActivityForResult(bintent, 0);
                                }
                            });

                    prompt.set50OnClickListener("50元", true,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    prompt.dismiss();
                                    cardTitleTv.setText("50元");
                                    cardValue += 50;
                                    Intent bintent = new Intent(
                                            PrepaidActivity.this,
                                            PrepaidCardActivity.class);
                                    bintent.putExtra("value", 50);
                                    bintent.putExtra("id", 9);
                                    bintent.putExtra("cardTypeValue",
                                            cardTypeValue);
                                    startActivityForResult(bintent, 0);
                                }
                            });

                    prompt.set30OnClickListener("30元", true,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    prompt.dismiss();
                                    cardTitleTv.setText("30元");
                                    cardValue += 30;
                                    Intent bintent = new Intent(
                                            PrepaidActivity.this,
                                            PrepaidCardActivity.class);
                                    bintent.putExtra("value", 30);
                                    bintent.putExtra("id", 9);
                                    bintent.putExtra("cardTypeValue",
                                            cardTypeValue);
                                    // onActivityResult switches on resultCode alone, so this
                                    // request code of 1 leads to the same handling as 0.
                                    startActivityForResult(bintent, 1);

                                }
                            });
                    prompt.show();

                }
            });
        }
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code doubles as the row index. 0 to 5 overwrite the number, password and
        // value of that existing row, and -1 (Activity.RESULT_OK) appends a new row through
        // addMoreCard. Each of these codes comes with an Intent, except 0 as a cancelled result
        // (Activity.RESULT_CANCELED), which changes no row. For 0 to 5, that row must already exist.
        switch (resultCode) {
            case 0:
                if (null == data) {
                    break;
                }
                String cards0 = data.getStringExtra("cards");
                String pwds0 = data.getStringExtra("pwds");
                int vlu0 = data.getIntExtra("cardsvalue", 0);

                LinearLayout view0 = (LinearLayout) ll_card_container
                        .getChildAt(0);
                cardFields = (RelativeLayout) view0.getChildAt(0);
                EditText et0 = (EditText) cardFields.getChildAt(0);
                et0.setText(cards0);
                EditText et01 = (EditText) cardFields.getChildAt(1);
                et01.setText(pwds0);
                Button b0 = (Button) cardFields.getChildAt(2);
                b0.setText(vlu0 + "");
                // Edits can change a row's value, e.g. row 0 going from 30 to 50 raises the total
                // by 20, so the sum and the button role are worked out again.
                findMoreViews();
                break;

            case 1:
                String cards1 = data.getStringExtra("cards");
                String pwds1 = data.getStringExtra("pwds");
                int vlu1 = data.getIntExtra("cardsvalue", 0);

                LinearLayout view1 = (LinearLayout) ll_card_container
                        .getChildAt(1);
                cardFields = (RelativeLayout) view1.getChildAt(0);
                EditText et1 = (EditText) cardFields.getChildAt(0);
                et1.setText(cards1);
                EditText et11 = (EditText) cardFields.getChildAt(1);
                et11.setText(pwds1);
                Button b1 = (Button) cardFields.getChildAt(2);
                b1.setText(vlu1 + "");
                findMoreViews();
                break;

            case 2:
                String cards2 = data.getStringExtra("cards");
                String pwds2 = data.getStringExtra("pwds");
                int vlu2 = data.getIntExtra("cardsvalue", 0);

                LinearLayout view2 = (LinearLayout) ll_card_container
                        .getChildAt(2);
                cardFields = (RelativeLayout) view2.getChildAt(0);
                EditText et2 = (EditText) cardFields.getChildAt(0);
                et2.setText(cards2);
                EditText et21 = (EditText) cardFields.getChildAt(1);
                et21.setText(pwds2);
                Button b2 = (Button) cardFields.getChildAt(2);
                b2.setText(vlu2 + "");
                findMoreViews();
                break;

            case 3:
                String cards3 = data.getStringExtra("cards");
                String pwds3 = data.getStringExtra("pwds");
                int vlu3 = data.getIntExtra("cardsvalue", 0);

                LinearLayout view3 = (LinearLayout) ll_card_container
                        .getChildAt(3);
                cardFields = (RelativeLayout) view3.getChildAt(0);
                EditText et3 = (EditText) cardFields.getChildAt(0);
                et3.setText(cards3);
                EditText et31 = (EditText) cardFields.getChildAt(1);
                et31.setText(pwds3);
                Button b3 = (Button) cardFields.getChildAt(2);
                b3.setText(vlu3 + "");
                findMoreViews();
                break;

            case 4:
                String cards4 = data.getStringExtra("cards");
                String pwds4 = data.getStringExtra("pwds");
                int vlu4 = data.getIntExtra("cardsvalue", 0);

                LinearLayout view4 = (LinearLayout) ll_card_container
                        .getChildAt(4);
                cardFields = (RelativeLayout) view4.getChildAt(0);
                EditText et4 = (EditText) cardFields.getChildAt(0);
                et4.setText(cards4);
                EditText et41 = (EditText) cardFields.getChildAt(1);
                et41.setText(pwds4);
                Button b4 = (Button) cardFields.getChildAt(2);
                b4.setText(vlu4 + "");
                findMoreViews();
                break;

            case 5:
                String cards5 = data.getStringExtra("cards");
                String pwds5 = data.getStringExtra("pwds");
                int vlu5 = data.getIntExtra("cardsvalue", 0);

                LinearLayout view5 = (LinearLayout) ll_card_container
                        .getChildAt(5);
                cardFields = (RelativeLayout) view5.getChildAt(0);
                EditText et5 = (EditText) cardFields.getChildAt(0);
                et5.setText(cards5);
                EditText et51 = (EditText) cardFields.getChildAt(1);
                et51.setText(pwds5);
                Button b5 = (Button) cardFields.getChildAt(2);
                b5.setText(vlu5 + "");
                findMoreViews();
                break;

            // The extras are stored in fields first because addMoreCard reads them from there.
            case Activity.RESULT_OK:
                cardsStr = data.getStringExtra("cards");
                pwdsStr = data.getStringExtra("pwds");
                cardsValue = data.getIntExtra("cardsvalue", 0);
                addMoreCard();
                break;

            default:
                break;
        }

    }

    /**
     * Puts the submit button into its confirm state and wires the whole submit path: verify the
     * rows, then either ask for a shipping address or confirm and send.
     */
    private void findViews() {
        money_tv = (TextView) findViewById(R.id.tv_amount_total);
        total();
        buSubmit.setBackgroundResource(R.drawable.btn_short_ok);
        money_tv.setText(totalvaluealias + "元");
        buSubmit.setText("确认");

        // Packages with isAct "1" get the label that also asks for a shipping address.
        if (null != amount
                && !Tools.isEmpty(amount.getIsAct())
                && "1".equals(amount.getIsAct())) {
            buSubmit.setBackgroundResource(R.drawable.btn_short_ok);
            buSubmit.setText("确认充值并填写收货地址");
        }
        buSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                imm.hideSoftInputFromWindow(buSubmit.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                // checkNumberValid returns true in every case, so verifyCards alone decides. It
                // must run before check, because check sends the lists that verifyCards builds.
                if (checkNumberValid() && verifyCards()) {

                    // When such a package has no SHIPP_ADDRESS yet, the user is sent to address
                    // entry instead of submitting; once it is set, the next press goes to the
                    // dialog and submit adds the address as "Info".
                    if (null != amount
                            && !Tools.isEmpty(amount.getIsAct())
                            && "1".equals(amount
                            .getIsAct())
                            && Tools.isEmpty(SystemConfig.SHIPP_ADDRESS)) {
                        Bundle data = new Bundle();
                        data.putString("key", "card");
                        UiTools.forwardTargetActivity(PrepaidActivity.this,
                                ShippAddressActivity.class, data);
                    } else {
                        final MyDialog dialog = new MyDialog(PrepaidActivity.this);
                        dialog.setMessage("您选择的套餐将在购买成功之后马上生效，请确认您的充值卡面额与充值金额相等。");
                        dialog.setCancelOnClickListener("取消", true,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.setConfirmOnClickListener("确认充值", true,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // check reads the lists that verifyCards just built for
                                        // this press.
                                        check();
                                    }
                                });
                        dialog.show();
                    }
                }
            }
        });

        evCardId = (EditText) findViewById(R.id.et_cardid);
        evPassword = (EditText) findViewById(R.id.et_password);

    }

    /**
     * Removes dashes and then regroups in fours: "1234-56789012" becomes "1234-5678-9012", four
     * digits get no dash, and null gives "".
     */
    public static String formatCardNumber(String cardNumber) {
        StringBuilder str = new StringBuilder();
        String ungrouped = "";
        if (cardNumber != null) {
            ungrouped = cardNumber.replaceAll("\\-", "");
            for (int i = 0; i < ungrouped.length(); i++) {
                if ((i % 4 == 0) && (i != 0)) {
                    str.append("-");
                }
                str.append(ungrouped.substring(i, i + 1));
            }
        }
        return str.toString();
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d("PrepaidActivity-------->onDestroy");
        // Stops the ticks and sends what 2, which logs the elapsed seconds and resets the counter.
        cancelTimer();
        // The button is released only if it belongs to this screen, so a newer screen's button
        // stays reachable by resetBtn.
        if (buSubmit == findViewById(R.id.btn_recharge)) {
            buSubmit = null;
        }
    }

    /**
     * On Enter key-up, a number longer than 6 characters moves focus to the password, and with
     * both longer than 6 the password field hides the keyboard. It returns false in every case, so
     * the key event is not consumed.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    switch (v.getId()) {
                        case R.id.et_cardid:
                            if (evCardId.getText().length() > 6) {
                                evPassword.requestFocus();
                            }
                            break;
                        case R.id.et_password:
                            if (evCardId.getText().length() > 6) {
                                if (evPassword.getText().length() > 6) {
                                    UiTools.hideKeyboard(this);
                                }
                            }
                            break;
                        default:
                            break;
                    }
            }
        }

        return false;
    }

    private boolean checkNumberValid() {
        AnimationUtils.loadAnimation(this, R.anim.edittx_shape);
        if (null == amount || Tools.isEmpty(cardTypeValue)) {
            finish();
        }
        return true;

    }

    /**
     * Must follow a successful verifyCards, because it sends the joined lists that verifyCards
     * leaves in the buffers.
     */
    private void check() {
        if (checkNumberValid()) {
            String cardId = cards.toString();
            String password = pwds.toString();
            String cardAmt = cardsamount.toString();
            String amountId = String.valueOf(amount.getAmountId());
            Log.d("check Type-----------" + cardTypeValue);
            Log.d("check cardId-----------" + cardId);
            Log.d("check password-----------******");
            Log.d("check spinnerAmount-----------" + amount.getAmountId());
            Log.d("check spinnerAmountpin-----------******");
            submit(cardTypeValue, cardId, pinvalue,
                    password, amountId, cardAmt);
        }
    }

    /**
     * synchronized is released as soon as the task is queued. Double submission is prevented by
     * the task constructor disabling the submit button. cardAmt is only logged and is not sent.
     */
    private synchronized void submit(final String typeValue, String cardId,
                                     String pin, String password, String amountId, String cardAmt) {
        // Only dashes are removed, so commas between cards stay: "1234-5678,9999" becomes
        // "12345678,9999".
        String tmpCardId = cardId.replaceAll("\\-", "");
        String tmpPassword = password.replaceAll("\\-", "");
        Log.d("Id--------------" + tmpCardId);
        Log.d("PW--------------******");
        Log.d("CA--------------" + cardAmt);
        NetPacket request = new NetPacket();
        ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
        paramList.add(new BasicNameValuePair("phone", currPhoneNum));
        paramList.add(new BasicNameValuePair("pin", pin));
        paramList.add(new BasicNameValuePair("card_type", typeValue));
        paramList.add(new BasicNameValuePair("card_no", tmpCardId));
        paramList.add(new BasicNameValuePair("card_pwd", tmpPassword));
        paramList.add(new BasicNameValuePair("fee", fee));
        paramList.add(new BasicNameValuePair("suite_id", suiteid));
        paramList.add(new BasicNameValuePair("pay_way", "card"));
        Log.d("this is the recharge sign------->>>>>>" + currPhoneNum + ","
                + "******" + "," + suiteid + "," + System.currentTimeMillis() / 1000);
        // The signature covers phone, pin, package id and the current time in whole seconds; that
        // time is read again here, so it can differ by a second from the one logged above.
        paramList.add(new BasicNameValuePair("sign", Tools
                .SelfEncoder(currPhoneNum + pin + suiteid
                        + (System.currentTimeMillis() / 1000))));
        if (!Tools.isEmpty(SystemConfig.SHIPP_ADDRESS)) {
            // The one-argument URLEncoder.encode uses the platform default charset.
            paramList.add(new BasicNameValuePair("Info", URLEncoder
                    .encode(SystemConfig.SHIPP_ADDRESS)));
        }
        request.setParams(paramList);

        // The task's constructor shows the progress dialog and disables the submit button before
        // the request starts.
        SubmitPrepaidDataTask task = new SubmitPrepaidDataTask(PrepaidActivity.this);
        task.execute(request);
        // Ticks once a second so the progress dialog can show the elapsed time.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                if (null != handler) {
                    handler.sendMessage(message);
                }
            }
        };
        // A timer that cancelTimer has cancelled cannot schedule again, so a new daemon Timer is
        // made whenever the field is null.
        if (timer == null) {
            timer = new Timer(true);
        }
        timer.schedule(timerTask, DELAY, PERIOD);
    }

    /**
     * Created on the main thread, so handleMessage runs there even for messages from the timer
     * thread. runTimes counts ticks since the last reset: what 2 logs it and resets it, 21 closes
     * the progress dialog and shows msg.obj as text, and any other code except 20 updates the
     * dialog.
     */
    private Handler handler = new Handler() {
        private int runTimes = 0;
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Log.d("================================>本次充值所耗时间："
                            + runTimes + "s");
                    runTimes = 0;
                    break;
                case 20:
                    break;
                case 21:
                    Log.d("=========================>handler 支付宝  订单生成失败");
                    if (feixunDialog != null) {
                        feixunDialog.dismiss();
                        feixunDialog = null;
                    }
                    UiTools.alertMessage(PrepaidActivity.this,msg.obj.toString());
                    break;
                default:
                    if (feixunDialog != null) {
                        // Post-increment shows 0 on the first tick, then 1, 2 and so on.
                        feixunDialog.setMessage("正在充值中(" + runTimes++ + "秒)...");
                    }
                    break;
            }
        }
    };

    /**
     * Turns a dialog cancel into a back key press on the given activity, passing a null KeyEvent,
     * so that onKeyDown must accept null.
     */
    public static class LehuOnCancelListener implements OnCancelListener {
        Activity mcontext;

        public LehuOnCancelListener(Activity context) {
            mcontext = context;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    /**
     * The constructor runs on the UI thread and reuses an open progress dialog if there is one;
     * doInBackground posts the order and polls its status, and onPostExecute reports the outcome.
     */
    class SubmitPrepaidDataTask extends AsyncTask<NetPacket, Integer, String> {

        public SubmitPrepaidDataTask(Context context) {
            try {
                if (feixunDialog == null) {
                    feixunDialog = new FeixunDialog(context, false);
                    feixunDialog
                            .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    feixunDialog.setCancelable(true);
                }
                feixunDialog.setMessage("正在充值中...");
                feixunDialog.show();
                findViewById(R.id.btn_recharge).setEnabled(false);
            } catch (Exception ex) {
                Log.e(getClass(), ex);
            }
        }

        /**
         * The result string carries the outcome: "OK" for a paid order, "8" for ret 8, otherwise a
         * message. It stays empty when params are null, the request is cancelled, the order id is
         * empty or any other exception occurs, and onPostExecute then shows error 0001.
         */
        protected String doInBackground(NetPacket... params) {
            String result = "";
            if (null != params) {
                try {
                    if (null != params[0]) {
                        INetHandler netHandler = NetHandlerFactory
                                .createGetToJson(PrepaidActivity.this);
                        feixunDialog.setNetHandler(netHandler);
                        NetPacket response = netHandler.doPost(params[0],
                                "pay/createordermobile.html?");
                        if (null == response) {
                            result = "网络无响应，请求失败，请稍候重试";
                        } else {
                            int rc = response.getResponseCode();
                            if (rc == NetConstant.HTTP_OK) {
                                JSONObject json = response.getResponseData();
                                if (json != null) {
                                    int retCode = json
                                            .getInt("ret");
                                    // ret 0 means the order was created; its "orderid" is then
                                    // polled through getPayStatus.
                                    if (retCode == 0) {
                                        JSONObject json1 = json
                                                .getJSONObject("data");
                                        Log.d("===========================>订单提交成功");
                                        Log.d("===========================>充值卡充值处理");
                                        String dingDanId = json1.getString("orderid");
                                        Log.d("===============================>订单号："
                                                + dingDanId);
                                        if (!"".equals(dingDanId)) {
                                            result = getPayStatus(dingDanId);
                                        }
                                    } else if (8 == retCode) {
                                        result = "8";
                                    } else {
                                        result = json.getString("msg");
                                    }
                                } else {
                                    result = "网络无响应，请求失败，请稍候重试";
                                }
                            } else {
                                // Any HTTP code other than OK is turned into text by the handler's
                                // getCause.
                                result = netHandler.getCause(rc);
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    Log.e(getClass(), e);
                    result = "无法连接，请确认网络正常（错误代码：0003）";
                } catch (ClientProtocolException e) {
                    Log.e(getClass(), e);
                    result = NetConstant.CLIENT_PROTOCOL;
                } catch (IOCancelledException ioe) {
                    Log.e(getClass(), ioe);
                } catch (IOException e) {
                    Log.e(getClass(), e);
                    // Timeouts get code 0005 and other I/O failures get code 0004.
                    if (e instanceof SocketTimeoutException
                            || e instanceof ConnectTimeoutException) {
                        result = "连接超时，请确认网络正常（错误代码：0005）";
                    } else {
                        result = "无法连接，请确认网络正常（错误代码：0004）";
                    }
                } catch (Exception e) {
                    Log.e(getClass(), e);
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread: it closes the dialog, re-enables submit, stops the timer, and
         * sends "OK" to alertUser, "8" to a message that returns to the main screen, and anything
         * else to a plain alert.
         */
        protected void onPostExecute(String result) {
            try {
                if (feixunDialog != null) {
                    feixunDialog.dismiss();
                    feixunDialog = null;
                }
                findViewById(R.id.btn_recharge).setEnabled(true);
                cancelTimer();
                if (null == result || Tools.isEmpty(result)) {
                    result = "无法连接，请确认网络正常 （错误代码：0001）";
                }
                if (result.equals("OK")) {
                    PrepaidActivity.this.alertUser(result);
                } else if (result.equals("8")) {
                    UiTools.alertMessageTomain(PrepaidActivity.this,
                            "此卡不能被充值，请更换其他卡！");
                } else {
                    UiTools.alertMessage(PrepaidActivity.this, result);
                }
            } catch (Exception e) {
                Log.e(getClass(), e);
            } finally {
                // Dismissing again in finally closes the dialog even when an exception cut the try
                // block short.
                if (feixunDialog != null) {
                    feixunDialog.dismiss();
                    feixunDialog = null;
                }
            }
        }

        // Polls the order status up to five times, ten seconds apart.
        private String getPayStatus(String dingDan) throws Exception {
            String result = "";
            NetPacket request = new NetPacket();
            ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
            paramList.add(new BasicNameValuePair("orderid", dingDan));
            request.setParams(paramList);
            int pollCount = 0;
            while (pollCount < 5) {
                int rcStatus = 0;
                pollCount++;
                Log.d("============================>查询订单状态次数：" + pollCount);
                Thread.sleep(10000);
                INetHandler netHandlerStatus = NetHandlerFactory
                        .createGetToJson(PrepaidActivity.this, 10 * 1000, 10 * 1000);
                NetPacket responseStatus = netHandlerStatus.doPost(request,
                        "pay/monitor.html?");
                if (null == responseStatus) {
                    result = "网络无响应，请求失败，请稍候重试";
                    continue;
                } else {
                    rcStatus = responseStatus.getResponseCode();
                    if (rcStatus == NetConstant.HTTP_OK) {
                        JSONObject jsonStatus = responseStatus
                                .getResponseData();
                        if (jsonStatus != null) {
                            int isOkCode = jsonStatus.getInt("ret");
                            if (isOkCode == 0) {
                                JSONObject jsonData = jsonStatus
                                        .getJSONObject("data");
                                int pay_result = jsonData.getInt("pay_status");
                                if (pay_result == 0) {
                                    result = "输入的信息有误，请重新输入！";
                                } else if (1 == pay_result) {
                                    result = "信息验证正确，正在充值中...";
                                } else if (2 == pay_result) {
                                    // Only pay_status 2 yields "OK", the value onPostExecute
                                    // treats as success.
                                    result = "OK";
                                } else if (3 == pay_result) {
                                    result = "该订单已退款！";
                                } else if (4 == pay_result) {
                                    result = "订单异常！";
                                } else {
                                    result = "未知错误，请联系服务商！";
                                }
                                break;
                            } else {
                                result = "您的本次充值存在异常情况！请查询账户余额或请联系客服。";
                                break;
                            }
                        } else {
                            result = "网络无响应，请求失败，请稍候重试";
                            continue;
                        }
                    } else {
                        result = netHandlerStatus.getCause(rcStatus);
                        continue;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Turns a numeric result code into a message; codes 38 to 41 are looked up through
     * Tools.getResponseMessage, and any other unlisted code gives the generic text with the code
     * appended, e.g. "RC:9999".
     */
    private String getPayResult(int rc) {
        String result = "";
        switch (rc) {
            case 7:
                result = "您输入的充值卡号、密码、卡面额或充值卡类型不正确。";
                break;
            case 38:
            case 39:
            case 40:
            case 41:
                result = Tools.getResponseMessage(null, rc);
                break;
            case 1002:
                result = "您输入的充值卡号提交过于频繁或已使用过，请稍后再试。";
                break;
            case 1003:
                result = "抱歉,系统暂时不支持此类型的充值卡。";
                break;
            case 1004:
            case 3001:
            case 3006:
                result = "您输入的充值卡号或密码不正确，请重新输入。";
                break;
            case 1006:
            case 3003:
            case 3102:
                result = "您输入的充值卡号已无效。";
                break;
            case 1007:
                result = "您的充值卡的余额不足。";
                break;
            case 1008:
                result = "抱歉,您输入的充值卡号的余额已过期（有效期1个月）。";
                break;
            case 1010:
            case 3007:
                result = "您输入的充值卡号正在处理中。";
                break;
            case 2005:
            case 3002:
                result = "您输入的充值卡号已使用。";
                break;
            case 2006:
                result = "抱歉,您输入的充值卡密码系统正在处理中。";
                break;
            case 2007:
                result = "该卡为假卡。";
                break;
            case 2008:
                result = "抱歉,您输入的充值卡类型正在维护中,请稍候重试。";
                break;
            case 2009:
            case 2010:
            case 2011:
            case 2012:
            case 2014:
                result = "抱歉,充值服务器正在维护中,请稍候重试。";
                break;
            case 2013:
            case 3004:
                result = "您输入的充值卡已被系统锁定。";
                break;
            case 3005:
                result = "您输入的充值卡还未激活。";
                break;
            default:
                result = "抱歉,充值失败,请稍候重试!RC:" + rc;
                break;
        }
        return result;
    }

    /**
     * An empty result gives a generic failure alert, "OK" opens the success dialog, and any other
     * text is shown as it is.
     */
    private void alertUser(String result) {
        if (Tools.isEmpty(result)) {

            UiTools.alertMessage(PrepaidActivity.this, "充值失败，请稍候重试！");
        } else if (result.equals("OK")) {
            // Clearing the shared address means the next isAct package sends the user to address
            // entry again before submitting.
            SystemConfig.SHIPP_ADDRESS = null;
            final Dialog dialog1 = new Dialog(PrepaidActivity.this, R.style.myDialog);
            dialog1.setContentView(R.layout.my_dialog);
            dialog1.show();
            Button btnClose = (Button) dialog1.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog1.dismiss();

                    finish();

                }
            });
            Button btn_call = (Button) dialog1.findViewById(R.id.btn_call);
            btn_call.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog1.dismiss();
                    // The call button shows FRAME_CALL only when FrameManager.instance() returns
                    // one, and closes this screen in either case.
                    FrameManager frameManager = FrameManager.instance();
                    if (null != frameManager) {
                        frameManager.showFrame(FrameManager.FRAME_CALL, null);
                    }
                    finish();

                }
            });
        } else {
            UiTools.alertMessage(PrepaidActivity.this, result);
        }
    }

    /**
     * Cancelling the Timer also drops every task scheduled on it, and the field is cleared so
     * submit makes a fresh one. The what 2 message logs the elapsed seconds and resets the count
     * before the next submit; both onPostExecute and onDestroy call this.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        }
    }
}
