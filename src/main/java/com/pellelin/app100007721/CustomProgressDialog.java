/*
 * A ProgressDialog subclass that adds nothing of its own and only passes its context to the
 * platform dialog.
 */
package com.pellelin.app100007721;

import android.app.ProgressDialog;
import android.content.Context;

/*
 * 等待提示框
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}
}
