/*
 * Resolves each request path to an entry of one zip archive, keeping the last opened ZipFile and
 * reopening only when a path names a different file. isExists and getContentData split the path
 * the same way.
 */
package com.syrevan.epub_desktop;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The library's own ContentProvider: reads entries straight from the .epub zip in baseDirectory.
 * Paths arrive as "/&lt;book name&gt;/&lt;entry&gt;", the book name being the file name without
 * its extension.
 */
public class SkyProvider implements ContentProvider {
	Book book;
	/**
	 * Shared by every lookup on this instance; only openArchive, which holds the instance lock,
	 * replaces it.
	 */
	ZipFile zipFile = null;

	public void setBook(Book book) {
		this.book = book;
	}

	/**
	 * Keeps the last opened zip; a path naming another book opens that book's file instead. The
	 * set book's own file name is used when it names the same book (so other extensions work).
	 */
	private synchronized ZipFile openArchive(String baseDirectory, String bookName) {
		// Example: book.fileName "Tale.zip" with bookName "Tale" opens Tale.zip; with no book set,
		// or a different name, it opens Tale.epub.
		String fileName = (book != null && book.fileName != null && book.fileName.startsWith(bookName + ".")) ? book.fileName : bookName + ".epub";
		File file = new File(baseDirectory, fileName);
		if (zipFile == null || !zipFile.getName().equals(file.getPath())) {
			try {
				zipFile = new ZipFile(file);
			} catch (Exception ex) {
				// Left null after a failure, so the next request tries the file again.
				zipFile = null;
				CueEntry.log("EPub", "SkyProvider cannot open " + file + " " + ex.getMessage());
			}
		}
		return zipFile;
	}

	private ZipEntry findEntry(String baseDirectory, String contentPath) {
		// Limit 3 keeps the entry path whole: "/Tale/OEBPS/ch1.xhtml" gives "", "Tale",
		// "OEBPS/ch1.xhtml"; fewer than three parts means no entry.
		String[] parts = contentPath.split("/", 3);
		if (parts.length < 3) {
			return null;
		}
		ZipFile zip = openArchive(baseDirectory, parts[1]);
		return zip == null ? null : zip.getEntry(parts[2]);
	}

	public boolean isExists(String baseDirectory, String contentPath) {
		return findEntry(baseDirectory, contentPath) != null;
	}

	public ContentData getContentData(String baseDirectory, String contentPath) {
		String[] parts = contentPath.split("/", 3);
		ZipFile zip = parts.length < 3 ? null : openArchive(baseDirectory, parts[1]);
		ZipEntry entry = zip == null ? null : zip.getEntry(parts[2]);
		if (entry == null) {
			return null;
		}
		// The whole entry is copied into memory, so the returned ByteArrayInputStream no longer
		// depends on the zip staying open.
		try (InputStream is = zip.getInputStream(entry)) {
			byte[] bytes = is.readAllBytes();
			ContentData cd = new ContentData();
			cd.contentPath = contentPath;
			cd.inputStream = new ByteArrayInputStream(bytes);
			cd.contentLength = bytes.length;
			cd.lastModified = entry.getTime();
			return cd;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
