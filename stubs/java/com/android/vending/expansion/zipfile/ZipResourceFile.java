/*
 * Small replacement for Google's APK expansion zip library, which no registry serves: reads the
 * entries of one zip file, such as an expansion OBB.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private ZipFile mZipFile;

	public ZipResourceFile(String zipFileName) throws IOException {
		mZipFile = new ZipFile(zipFileName);
	}

	/** The entry's data, or null when there is no such entry. */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = mZipFile.getEntry(assetPath);
		return entry == null ? null : mZipFile.getInputStream(entry);
	}
}
