package com.at.gmkl.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers.
 */
public class ZipUtils {

	/**
	 * Replaces the content of one entry of a zip file, keeping the other entries and their order.
	 * An entry that is not there yet is written first, where KMZ readers look for the document.
	 * The archive is rewritten beside the original, then put in its place.
	 */
	public static void updateZipEntry(File zip, String entryName, InputStream content) throws IOException {
		File tmp = new File(zip.getAbsolutePath() + ".tmp");
		ZipFile zipFile = new ZipFile(zip);
		ZipOutputStream zos;
		try {
			zos = new ZipOutputStream(new FileOutputStream(tmp));
		} catch (IOException e) {
			zipFile.close();
			throw e;
		}
		try {
			if (zipFile.getEntry(entryName) == null)
				putEntry(zos, entryName, content);

			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().equals(entryName)) {
					putEntry(zos, entryName, content);
				} else {
					InputStream in = zipFile.getInputStream(entry);
					try {
						putEntry(zos, entry.getName(), in);
					} finally {
						in.close();
					}
				}
			}
		} finally {
			zos.close();
			zipFile.close();
		}

		if (!zip.delete() || !tmp.renameTo(zip))
			throw new IOException("Unable to replace " + zip.getAbsolutePath() + " with " + tmp.getAbsolutePath());
	}

	private static void putEntry(ZipOutputStream zos, String name, InputStream in) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		byte[] buffer = new byte[16384];
		int read;
		while ((read = in.read(buffer)) != -1)
			zos.write(buffer, 0, read);
		zos.closeEntry();
	}
}
