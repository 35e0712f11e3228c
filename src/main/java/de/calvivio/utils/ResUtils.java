/*
 * Loads a category tree from a JSON file in the app's assets and parses it with Gson into a
 * ShoppingCategoriesList; ROOT_CATEGORIES_FILENAME names the top-level file.
 */
package de.calvivio.utils;

import android.content.Context;

import com.google.gson.Gson;

import de.calvivio.model.ShoppingCategoriesList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResUtils
{
	public static final String ROOT_CATEGORIES_FILENAME = "categories/categories.json";
	
	public static ShoppingCategoriesList readCategories(Context context, String filename) throws IOException
	{
		InputStream inputStream = context.getAssets().open(filename);
		// Closing the reader also closes the asset stream; a missing file throws IOException from
		// open.
		try (InputStreamReader reader = new InputStreamReader(inputStream))
		{
			Gson gson = new Gson();
			return gson.fromJson(reader, ShoppingCategoriesList.class);
		}
	}
}
