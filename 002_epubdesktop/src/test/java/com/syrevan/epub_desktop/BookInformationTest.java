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
		assertArrayEquals(Files.readAllBytes(Paths.get(TestBooks.class.getResource("/books/reflow/OEBPS/images/cover.png").toURI())),
				Files.readAllBytes(cover));
	}
}
