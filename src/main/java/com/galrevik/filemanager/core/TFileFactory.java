package com.galrevik.filemanager.core;

import android.content.Context;

/**
 * Builds the TFile kind that serves a global path. The kind is chosen by the path's protocol,
 * as TGlobalPath reads it.
 */
public class TFileFactory {

	/**
	 * A plain path gives a local file. A URL of a protocol that has no file kind yet fails with
	 * an IllegalArgumentException.
	 */
	public static TFile newFile(Context context, String path) {
		TGlobalPath globalPath = new TGlobalPath(path);
		TGlobalPath.ProtocolData pd = globalPath.getProtocolData();
		if (null == pd && null == globalPath.getPrefix()) {
			return new TLocalFile(path);
		}
		throw new IllegalArgumentException("no file kind for " + path);
	}

	/**
	 * A file that is read and changed with root rights. path is a plain local path.
	 */
	public static TFile newRootFile(Context context, String path) {
		// The root kind comes with the root issue; until then the local kind serves root paths.
		return new TLocalFile(path);
	}
}
