/*
 * Caches Typeface objects by asset path in a static map, so a repeated path returns the stored
 * instance instead of being created from assets again.
 */
package ru.norrevel.shopper.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache
{
    private final static HashMap<String, Typeface> sCacheMap = new HashMap<>();

    public static Typeface getFontFromCache(AssetManager assets, String path)
    {
        Typeface typeface = sCacheMap.get(path);

        if (typeface == null)
        {
            typeface = Typeface.createFromAsset(assets, path);
            sCacheMap.put(path, typeface);
        }

        return typeface;
    }
}
