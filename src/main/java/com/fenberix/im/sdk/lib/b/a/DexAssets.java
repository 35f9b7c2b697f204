package com.fenberix.im.sdk.lib.b.a;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares a dex for DexLoader by copying it out of the app's assets.
 */
public class DexAssets {
	/**
	 * Copies the asset dexName into dir when it is not there yet, or always when force is true.
	 */
	public static void copy(Context context, String dexName, String dir, boolean force) {
		// The target keeps the asset's name, so a dexName with a folder in it lands in that folder
		// under dir.
		File target = new File(dir, dexName);
		if (target.exists() && !force) {
			return;
		}
		// The folders must exist before the file can be opened for writing.
		target.getParentFile().mkdirs();
		try (InputStream in = context.getAssets().open(dexName); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// A partly written file would pass the exists check on the next call, so it is
			// removed.
			target.delete();
			e.printStackTrace();
		}
	}
}
