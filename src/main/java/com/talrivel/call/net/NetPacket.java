/*
 * Carries request parameters and response results between callers and the net handlers as a
 * mutable bean. The caller fills one object for the request and reads a different, returned object
 * for the response. setParams converts the given list into BasicNameValuePair form, so handlers
 * can append their own fields. responseCode, responseData and alertMessage are meaningful only on
 * the returned packet.
 */
package com.talrivel.call.net;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One request or response of INetHandler.doPost. The caller fills the params (and, where it
 * matters, data, version and command); the handler returns a new packet holding the HTTP code,
 * the body text in data and the body parsed as JSON.
 */
public class NetPacket {

	private int version;
	/** 8 marks the login request, whose Hamc is kept in AccountInfo.HAMC. */
	private int command;
	private ArrayList<BasicNameValuePair> params;
	/** Request: the phone number for the session hash. Response: the body text. */
	private String data;
	private int responseCode;
	private JSONObject responseData;
	private String alertMessage;

	public void setVersion(int version) {
		this.version = version;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	/**
	 * The handlers add their fixed fields to this list, so it is a copy of the one given to
	 * setParams, never the caller's own list.
	 */
	public ArrayList<BasicNameValuePair> getParams() {
		return params;
	}

	public void setParams(List<? extends NameValuePair> list) {
		if (list == null) {
			// A null list leaves params null rather than empty, so getParams also returns null.
			params = null;
			return;
		}
		// A new list sized to the input; adding to it later never changes the list the caller
		// passed in.
		params = new ArrayList<BasicNameValuePair>(list.size());
		for (NameValuePair pair : list) {
			// Null entries and BasicNameValuePair instances are added as they are, and any other
			// NameValuePair is rebuilt from its name and value. For example, a list holding one
			// BasicNameValuePair("Phone", n) gives a one-element list with that same object.
			if (pair == null || pair instanceof BasicNameValuePair) {
				params.add((BasicNameValuePair) pair);
			} else {
				params.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
			}
		}
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Null when the body was empty or the request failed before a body came back.
	 */
	public JSONObject getResponseData() {
		return responseData;
	}

	public void setResponseData(JSONObject responseData) {
		this.responseData = responseData;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	/**
	 * The message the handler attached for the user (see setAlertMessage), or null.
	 */
	public String getResponseMessage() {
		return alertMessage;
	}
}
