/*
 * Wraps one private SharedPreferences file named userstore. putString only stages a value in a
 * single editor kept for the object's life, and nothing is saved until commit is called.
 */
package com.pellelin.app100007721;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * 本地存储：保存应用地址等
 */
public class UserStore {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public UserStore(Context context) {
		prefs = context.getSharedPreferences("userstore", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
	}

	public boolean commit() {
		return editor.commit();
	}
}
