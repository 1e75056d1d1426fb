package com.talrivel.call.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.talrivel.call.net.INetHandler;

/**
 * Progress dialog shown while a request runs. The task hands it the request's INetHandler, and
 * cancelling the dialog (back key, or a touch outside where allowed) aborts that request.
 */
public class FeixunDialog extends ProgressDialog {

	protected INetHandler netHandler;

	public FeixunDialog(Context context) {
		super(context);
	}

	/**
	 * @param cancelOnTouchOutside whether a touch outside the dialog cancels it; false keeps
	 *                             the dialog up until the back key or the task closes it
	 */
	public FeixunDialog(Context context, boolean cancelOnTouchOutside) {
		super(context);
		setCanceledOnTouchOutside(cancelOnTouchOutside);
	}

	public void setNetHandler(INetHandler netHandler) {
		this.netHandler = netHandler;
	}

	@Override
	public void cancel() {
		super.cancel();
		if (netHandler != null) {
			netHandler.cancelConnection();
		}
	}
}
