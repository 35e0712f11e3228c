/*
 * Gson instances are thread-safe, so this one, built once when the class loads, serves every
 * caller.
 */
package de.calvivio.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The app's one Gson. Dates, such as AuctionItem.ends, are read and written in DATE_FORMAT.
 */
public class GsonUtils
{
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

	public static Gson getGson()
	{
		return gson;
	}
}
