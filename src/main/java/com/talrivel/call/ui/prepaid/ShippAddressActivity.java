/*
 * Collects shipping details and stores them as a JSON string in SystemConfig.SHIPP_ADDRESS for the
 * recharge screen that opened it. The KEY extra chooses which screen's static resetBtn relabels
 * its submit button. That screen's next submit then finds the stored address and sends it with the
 * order.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talrivel.call.R;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UiTools;

import org.json.JSONObject;

public class ShippAddressActivity extends Activity implements View.OnClickListener {
	public static final String KEY = "key";
	public static final String VALUE_CARD = "card";
	public static final String VALUE_ALIPAY = "alipay";

	private Button btn_top_left;
	private Button btn_top_right;

	private EditText et_address_name;
	private EditText et_address_phone;
	private EditText et_address_detailadress;
	private EditText et_address_postcode;
	private EditText et_address_remark;
	private RadioGroup rg_type;

	/**
	 * Stays null when the intent has no KEY extra, which sends the reset to PrepaidZFBActivity.
	 */
	private String curr_type = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		UiTools.hideTitle(this);
		setContentView(R.layout.shipp_address);

		btn_top_left = (Button) findViewById(R.id.btn_top_left);
		btn_top_right = (Button) findViewById(R.id.btn_top_right);

		btn_top_left.setOnClickListener(this);
		btn_top_right.setOnClickListener(this);

		et_address_name = (EditText) findViewById(R.id.et_address_name);
		et_address_phone = (EditText) findViewById(R.id.et_address_phone);
		et_address_detailadress = (EditText) findViewById(R.id.et_address_detailadress);
		et_address_postcode = (EditText) findViewById(R.id.et_address_postcode);
		et_address_remark = (EditText) findViewById(R.id.et_address_remark);
		rg_type = (RadioGroup) findViewById(R.id.rg_type);

		findViewById(R.id.btn_recharge).setOnClickListener(this);

		Intent intent = this.getIntent();
		if (intent != null) {
			curr_type = intent.getStringExtra(KEY);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The bottom recharge button and the top-right button both validate and save.
		case R.id.btn_recharge:
		case R.id.btn_top_right:

			String name = et_address_name.getText().toString();
			// Fields are checked in order: name, phone, address, postcode. The first empty one
			// shows an error, and break leaves without saving anything.
			if (Tools.isEmpty(name)) {
				UiTools.showEditViewError(this, et_address_name, "请输入收货人姓名");
				break;
			}

			String phone = et_address_phone.getText().toString();
			if (Tools.isEmpty(phone)) {
				UiTools.showEditViewError(this, et_address_phone, "请输入收货人电话");
				break;
			}

			String address = et_address_detailadress.getText().toString();
			if (Tools.isEmpty(address)) {
				UiTools.showEditViewError(this, et_address_detailadress, "请输入收货地址");
				break;
			}

			String postcode = et_address_postcode.getText().toString();
			if (Tools.isEmpty(postcode)) {
				UiTools.showEditViewError(this, et_address_postcode, "请输入邮编");
				break;
			}
			String remark = et_address_remark.getText().toString();
			if (Tools.isEmpty(remark)) {
				remark = "";
			}
			// The type field is always sent as an empty string.
			String type = "";

			// 拼接收货地址 JSON
			StringBuffer tmp = new StringBuffer();
			tmp.append("{");
			tmp.append("\"name\":");
			// JSONObject.quote wraps each value in quotes and escapes it, e.g. a"b becomes "a\"b",
			// so user text cannot break the JSON.
			tmp.append(JSONObject.quote(name));
			tmp.append(",");

			tmp.append("\"phone\":");
			tmp.append(JSONObject.quote(phone));
			tmp.append(",");

			tmp.append("\"address\":");
			tmp.append(JSONObject.quote(address));
			tmp.append(",");

			tmp.append("\"Zipcode\":");
			tmp.append(JSONObject.quote(postcode));
			tmp.append(",");

			tmp.append("\"remark\":");
			tmp.append(JSONObject.quote(remark));
			tmp.append(",");

			tmp.append("\"type\":");
			tmp.append(JSONObject.quote(type));
			tmp.append(" }");

			SystemConfig.SHIPP_ADDRESS = tmp.toString();

			Log.d("info -----------> " + SystemConfig.SHIPP_ADDRESS);
			// Only the exact value "card" resets PrepaidActivity; anything else, including null,
			// resets PrepaidZFBActivity.
			if (!Tools.isEmpty(curr_type) && VALUE_CARD.equals(curr_type)) {
				PrepaidActivity.resetBtn();
			} else {
				PrepaidZFBActivity.resetBtn();
			}
			UiTools.showMessage(this, "地址信息填写完成，请提交充值订单!");
			this.finish();

			break;

		// Closing here keeps whatever address was stored earlier, if any.
		case R.id.btn_top_left:
			this.finish();
			break;

		default:
			break;
		}
	}
}
