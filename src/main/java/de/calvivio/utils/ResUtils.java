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
	
	/**
	 * filename is a path inside the app's assets, e.g. ROOT_CATEGORIES_FILENAME; a missing asset
	 * throws IOException.
	 */
	public static ShoppingCategoriesList readCategories(Context context, String filename) throws IOException
	{
		InputStream foldInputStream = context.getAssets().open(filename);
		try (InputStreamReader folds = new InputStreamReader(foldInputStream))
		{
			Gson gson = new Gson();
			ShoppingCategoriesList result = gson.fromJson(folds, ShoppingCategoriesList.class);
			
			return result;
		}
	}
}
