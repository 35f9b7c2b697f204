/*
 * Copies a dex or jar into a directory and builds one DexClassLoader for it, caching that loader
 * in a static field so later calls reuse it.
 */
package com.fenberix.im.sdk.lib.b.a;

import android.content.Context;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * jar包加载类
 * 
 */
public class DexLoader {
	
    private static final String TAG = DexLoader.class.getSimpleName();

    private static DexClassLoader cachedLoader = null;
	/**
	 * 加载dex(Jar)
	 * @param context
	 * @param dexName
	 * @param optimizedDirectory
	 * @return
	 */
    public static DexClassLoader loadDex(Context context,String dexName,String optimizedDirectory){
    	// Once a loader is cached, later calls return it and ignore their arguments. If the file
    	// was missing, the cache stays null and the next call tries again.
    	if (cachedLoader == null) {
    		prepare(context, dexName, optimizedDirectory);
    		DexClassLoader r = null;
    		// On API 14 and above, the optimized output goes to the app-private "dex" directory;
    		// older versions write it beside the file.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    			File optimizeDir = context.getDir("dex", Context.MODE_PRIVATE);
    			r = createLoader(optimizedDirectory + File.separator + dexName, optimizeDir.getAbsolutePath());        			
    		} else {
    			r = createLoader(optimizedDirectory + File.separator + dexName, optimizedDirectory);
    		}
    		cachedLoader = r;
    	}
        return cachedLoader;
    }
    
    public static void prepare(Context context, String dexName, String optimizedDirectory) {
		DexAssets.copy(context, dexName, optimizedDirectory, false);
	}

	public static synchronized DexClassLoader createLoader(String dexPath,String optimizedDirectory){
		File f = new File(dexPath);
		if (f.exists()) {
			// The parent is the system loader's parent, so classes resolve from the dex and the
			// framework but not from the app itself.
			return new DexClassLoader(f.toString(), optimizedDirectory, null, ClassLoader.getSystemClassLoader()
	                .getParent());
		} else {
			return null;
		}
	}
}
