/*
 * savePref writes any key in the background through apply and leaves the public fields unchanged.
 * The constructor reads the keys savePwd, userName and userPass, with false and null as defaults.
 */
package de.calvivio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved login of the login form. The fields hold what was stored when this was created.
 */
public class PrefManager
{
	private static final String PREFS_NAME = "login_prefs";

	private final SharedPreferences prefs;

	public boolean savePwd;
	public String userName;
	public String userPass;

	public PrefManager(Context context)
	{
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		savePwd = prefs.getBoolean("savePwd", false);
		userName = prefs.getString("userName", null);
		userPass = prefs.getString("userPass", null);
	}

	public void savePref(String key, String value)
	{
		prefs.edit().putString(key, value).apply();
	}

	public void savePref(String key, boolean value)
	{
		prefs.edit().putBoolean(key, value).apply();
	}
}
