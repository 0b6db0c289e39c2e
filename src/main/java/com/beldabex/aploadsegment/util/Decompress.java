/*
 * Extracts every entry of a zip archive under a target folder. unzip reads the entries one at a
 * time, creates directory entries and any missing parent folders, and copies each file's bytes
 * straight from the zip stream. Both streams are closed in finally blocks.
 */
package com.beldabex.aploadsegment.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Extracts every entry of a zip file into a folder.
 */
public class Decompress {
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(location, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// An archive may list a file before the entry for its folder, so the parent
					// folders are created before each file is written.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						// ZipInputStream signals end of stream at the end of the current entry, so
						// the copy stops there.
						IOUtils.copy(zin, out);
					} finally {
						out.close();
					}
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
