/*
 * Builds a fresh .epub zip from a book folder on the test classpath, so that every call gives the
 * tests a real file path. mimetype is written first and stored uncompressed, with its size and CRC
 * set beforehand as ZipOutputStream requires for STORED entries. Every other regular file follows,
 * deflated, in sorted path order.
 */
package com.syrevan.epub_desktop;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test books kept unpacked under src/test/resources/books/&lt;name&gt;.
 */
public final class TestBooks {
	private TestBooks() {
	}

	/**
	 * Zips books/&lt;folderName&gt; into a fresh temp dir as &lt;folderName&gt;.epub (mimetype first,
	 * stored) and returns its absolute path.
	 */
	public static String epub(String folderName) {
		try {
			// The folder must be on the file system: Paths.get fails on the URI of a resource
			// inside a jar.
			Path folder = Paths.get(TestBooks.class.getResource("/books/" + folderName).toURI());
			// Each call makes a new temp dir, so two calls never overwrite each other's file.
			Path epub = Files.createTempDirectory("books").resolve(folderName + ".epub");
			List<Path> files;
			try (Stream<Path> walk = Files.walk(folder)) {
				files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			try (OutputStream out = Files.newOutputStream(epub); ZipOutputStream zip = new ZipOutputStream(out)) {
				byte[] mimetype = Files.readAllBytes(folder.resolve("mimetype"));
				ZipEntry first = new ZipEntry("mimetype");
				first.setMethod(ZipEntry.STORED);
				first.setSize(mimetype.length);
				CRC32 crc = new CRC32();
				crc.update(mimetype);
				first.setCrc(crc.getValue());
				zip.putNextEntry(first);
				zip.write(mimetype);
				zip.closeEntry();
				for (Path file : files) {
					// Entry names use '/' even on Windows, where relativize yields backslashes.
					String name = folder.relativize(file).toString().replace('\\', '/');
					if (name.equals("mimetype")) {
						continue;
					}
					zip.putNextEntry(new ZipEntry(name));
					zip.write(Files.readAllBytes(file));
					zip.closeEntry();
				}
			}
			return epub.toAbsolutePath().toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
