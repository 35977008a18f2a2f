/*
 * Checks BookInformation and Book.parseOpf against a packaged book and a hand-written OPF, and
 * checks that an unreadable file leaves no HTTP server thread behind.
 */
package com.syrevan.epub_desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class BookInformationTest {

	@Test
	void readsMetadataAndWritesCover() throws Exception {
		String epub = TestBooks.epub("reflow");
		Path cover = Files.createTempDirectory("cover").resolve("cover.png");

		BookInformation info = new BookInformation(epub, new SkyProvider(), cover.toString());

		assertEquals("The Lantern Keeper", info.title);
		assertEquals("Mira Tallow", info.creator);
		assertEquals("en", info.language);
		assertFalse(info.isFixedLayout);
		// The written cover must match the image file inside the source book byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get(TestBooks.class.getResource("/books/reflow/OEBPS/images/cover.png").toURI())),
				Files.readAllBytes(cover));
	}

	@Test
	void findsTheCoverByItsNameWithoutACoverMeta() throws Exception {
		Path opf = Files.createTempFile("content", ".opf");
		// The metadata element is empty, so the cover item has to come from the manifest alone.
		Files.writeString(opf, "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata/><manifest>"
				+ "<item id=\"ch1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"img\" href=\"images/cover.png\" media-type=\"image/png\"/></manifest>"
				+ "<spine><itemref idref=\"ch1\"/></spine></package>");
		Book book = new Book();
		book.opfPath = opf.toUri().toString();

		book.parseOpf();

		assertEquals("images/cover.png", book.coverItem.href);
	}

	@Test
	void stopsItsServerWhenTheBookCannotBeRead() throws Exception {
		Path epub = Files.createTempDirectory("bad").resolve("bad.epub");
		Files.writeString(epub, "not a zip");
		// Counts threads whose names start with HTTP-Dispatcher, the JDK HttpServer's dispatcher
		// thread, before the failing open.
		long servers = dispatchers();

		new BookInformation(epub.toString(), new SkyProvider(), "");

		// An equal count afterwards means any server started for the bad file was stopped again.
		assertEquals(servers, dispatchers());
	}

	private static long dispatchers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("HTTP-Dispatcher")).count();
	}
}
