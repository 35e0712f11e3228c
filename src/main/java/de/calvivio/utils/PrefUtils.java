/*
 * Stores login state in private SharedPreferences, each value in its own preferences file named
 * after its key. setSession and setLoginDate write the session id and the login time, and
 * clearSession clears both together. A stored date of -1 means not logged in.
 * isAuthenticationRequired compares the login time with the current time against a 20-minute
 * lifetime. Writes go through apply, so they happen asynchronously.
 */
package de.calvivio.utils;

import android.content.Context;

import java.util.Calendar;
import java.util.Set;

public class PrefUtils
{
	private final static String SESSION_ID_KEY = "session_id_key";
	private final static String COOKIE_KEY = "cookie_key";
	private final static String LOGIN_DATE = "login_date";
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms.
	 */
	private final static long EXPIRATION_TIME = 20 * 60 * 1000; // in millisec
	
	
	public static String getSession(Context context)
	{
		// Without a stored session this returns an empty string.
		return context.getSharedPreferences(SESSION_ID_KEY, Context.MODE_PRIVATE).getString(SESSION_ID_KEY, "");
	}
	
	public static boolean isAuthenticationRequired(Context context)
	{
		long savedDate = getLoginDate(context);
		long now = Calendar.getInstance().getTimeInMillis();
	
		// A login 21 minutes ago gives 1,260,000 > 1,200,000 and requires authentication again;
		// exactly 20 minutes does not.
		return (savedDate == -1) || (now - savedDate > EXPIRATION_TIME);
	}
	
	public static void setLoginDate(Context context)
	{
		long now = Calendar.getInstance().getTimeInMillis();
		context.getSharedPreferences(LOGIN_DATE, Context.MODE_PRIVATE).edit().putLong(LOGIN_DATE, now).apply();
	}
	
	public static long getLoginDate(Context context)
	{
		return context.getSharedPreferences(LOGIN_DATE, Context.MODE_PRIVATE).getLong(LOGIN_DATE, -1);
	}
	
	public static void clearSession(Context context)
	{
		clearAuth(context);
		deleteSessionId(context);
	}
	
	private static void clearAuth(Context context)
	{
		// Writing -1 matches the default of getLoginDate, so a cleared login reads the same as one
		// never made.
		context.getSharedPreferences(LOGIN_DATE, Context.MODE_PRIVATE).edit().putLong(LOGIN_DATE, -1).apply();
	}
	
	private static void deleteSessionId(Context context)
	{
		context.getSharedPreferences(SESSION_ID_KEY, Context.MODE_PRIVATE).edit().remove(SESSION_ID_KEY).apply();
	}
	
	public static void setSession(Context context, String session)
	{
		context.getSharedPreferences(SESSION_ID_KEY, Context.MODE_PRIVATE).edit().putString(SESSION_ID_KEY, session).apply();
	}
	
	public static void saveCookies(Context context, Set<String> cookies)
	{
		// The set is stored under COOKIE_KEY in its own preferences file.
		context.getSharedPreferences(COOKIE_KEY, Context.MODE_PRIVATE).edit().putStringSet(COOKIE_KEY, cookies).apply();
	}
}
