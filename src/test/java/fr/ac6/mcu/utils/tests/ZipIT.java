/*
 * Tests ZipUtils, UnZipManager and StringUtils.join on small archives made by zip(), in which each
 * file entry holds its own base name without extension. A fresh temporary folder with archive.bin
 * is made before each test and deleted after it. The tests cover detection by name or by content,
 * unzipping single entries, monitored extraction with cancel, refusing entries that climb above
 * the destination, rejecting missing or invalid archives, and entry lookup. RecordingMonitor
 * records the extraction callbacks and can request a cancel.
 */
package fr.ac6.mcu.utils.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import fr.ac6.mcu.utils.files.FileUtils;
import fr.ac6.mcu.utils.strings.StringUtils;
import fr.ac6.mcu.utils.zip.IUnZipMonitorAdapter;
import fr.ac6.mcu.utils.zip.UnZipManager;
import fr.ac6.mcu.utils.zip.ZipUtils;

public class ZipIT {

	private Path tmp;
	private Path archive;

	/**
	 * Makes archive.bin holding pkg/, pkg/sub/, pkg/a.txt ("a") and pkg/sub/b.txt ("b").
	 */
	@Before
	public void createArchive() throws Exception {
		tmp = Files.createTempDirectory("zip");
		// The .bin name lets detection by name and detection by content give different answers for
		// the same archive.
		archive = zip("archive.bin", "pkg/", "pkg/sub/", "pkg/a.txt", "pkg/sub/b.txt");
	}

	@After
	public void deleteArchive() throws Exception {
		FileUtils.delete(tmp);
	}

	@Test
	public void detectsArchivesAndUnzipsEntries() throws Exception {
		Path fake = Files.write(tmp.resolve("fake.zip"), "not an archive".getBytes(StandardCharsets.UTF_8));
		// With true the .zip name decides, so text named fake.zip passes and archive.bin fails;
		// with false the content decides; a missing file fails both ways.
		assertTrue(ZipUtils.isZipFile(fake, true));
		assertFalse(ZipUtils.isZipFile(fake, false));
		assertFalse(ZipUtils.isZipFile(archive, true));
		assertTrue(ZipUtils.isZipFile(archive, false));
		assertFalse(ZipUtils.isZipFile(tmp.resolve("missing.zip"), true));
		assertFalse(ZipUtils.isZipFile(tmp.resolve("missing.zip"), false));

		// The destination already holds pkg/sub, and the unzipped file goes to the entry path
		// below it.
		Path fixed = Files.createDirectories(tmp.resolve("fixed/pkg/sub")).getParent().getParent();
		try (ZipFile zipFile = new ZipFile(archive.toFile())) {
			Path a = ZipUtils.unzipFile(zipFile, zipFile.getEntry("pkg/a.txt"), fixed);
			assertEquals(fixed.resolve("pkg/a.txt"), a);
			assertEquals("a", read(a));
			assertEquals("b", read(ZipUtils.unzipFile(zipFile, zipFile.getEntry("pkg/sub/b.txt"), fixed, true)));
			// The two-argument form returns the bytes; a directory entry and a null entry both
			// give null.
			assertArrayEquals(content("pkg/a.txt"), ZipUtils.unzipFile(zipFile, zipFile.getEntry("pkg/a.txt")));
			assertNull(ZipUtils.unzipFile(zipFile, zipFile.getEntry("pkg/")));
			assertNull(ZipUtils.unzipFile(zipFile, null, fixed));
		}
		// An entry named ../evil.txt must raise ZipException, and nothing may be written one level
		// above the destination.
		try (ZipFile zipFile = new ZipFile(zip("slip.zip", "../evil.txt").toFile())) {
			ZipUtils.unzipFile(zipFile, zipFile.getEntry("../evil.txt"), fixed);
			fail("entry outside of the destination written");
		} catch (ZipException e) {
			assertFalse(Files.exists(tmp.resolve("evil.txt")));
		}
	}

	@Test
	public void extractsArchivesWithAMonitor() throws Exception {
		UnZipManager manager = new UnZipManager(archive);
		// Four entries, counting the two folder entries.
		assertEquals(4, manager.getZippedFileCount());
		RecordingMonitor monitor = new RecordingMonitor(Integer.MAX_VALUE);
		Path destination = tmp.resolve("destination");
		assertTrue(manager.extract(destination, false, 2, monitor));
		// One startTask with the count of 4 and four worked() calls, the last reporting 4
		// extracted.
		assertEquals(4, monitor.count);
		assertEquals(4, monitor.worked.size());
		assertEquals(Long.valueOf(4), monitor.worked.get(3));
		assertTrue(monitor.ended);
		assertEquals("a", read(destination.resolve("pkg/a.txt")));
		assertEquals("b", read(destination.resolve("pkg/sub/b.txt")));

		// Extracting again into the filled folder returns false with the three-argument form, and
		// true with the four-argument form given true, true.
		assertFalse(manager.extract(destination, false, 2));
		assertTrue(manager.extract(destination, true, true, 2));

		RecordingMonitor cancelling = new RecordingMonitor(1);
		// After the first worked() call the monitor asks to cancel; extraction returns false and
		// endTask is still called.
		assertFalse(manager.extract(tmp.resolve("cancelled"), false, 2, cancelling));
		assertTrue(cancelling.ended);
	}

	@Test
	public void refusesBadArchivesAndEntries() throws Exception {
		// The bad entry comes after the valid folders, yet nothing is written, not even pkg, so no
		// entry is extracted once any entry is refused.
		Path slip = zip("slip.zip", "pkg/", "pkg/sub/", "../evil.txt", "pkg/a.txt");
		Path destination = tmp.resolve("destination");
		assertFalse(new UnZipManager(slip).extract(destination, false, 2));
		assertFalse(Files.exists(destination.resolve("pkg")));
		assertFalse(Files.exists(tmp.resolve("evil.txt")));

		// A missing file gives a plain IOException, while existing files that are not archives
		// give ZipException.
		try {
			new UnZipManager(tmp.resolve("missing.zip"));
			fail("missing file accepted");
		} catch (IOException e) {
			assertFalse(e instanceof ZipException);
		}
		// Plain text and an archive with no entries must both be refused.
		for (Path notAnArchive : new Path[] { Files.write(tmp.resolve("text.zip"), content("text")), zip("empty.zip") }) {
			try {
				new UnZipManager(notAnArchive);
				fail(notAnArchive + " accepted");
			} catch (ZipException e) {
				// expected
			}
		}
	}

	@Test
	public void readsEntries() throws Exception {
		UnZipManager manager = new UnZipManager(archive);
		// The ./ segment is normalized away before the lookup.
		ZipEntry entry = manager.getEntry(Paths.get("pkg/./sub/b.txt"));
		assertEquals("pkg/sub/b.txt", entry.getName());
		assertArrayEquals(content("b"), manager.read(entry));
		assertNull(manager.getEntry(Paths.get("pkg/c.txt")));
		assertEquals("pkg/", manager.getRootDirectory().getName());
		// An archive with no top-level folder has no root directory.
		assertNull(new UnZipManager(zip("flat.zip", "a.txt")).getRootDirectory());
	}

	@Test
	public void joinsStrings() {
		assertEquals("a, b, c", StringUtils.join(", ", new String[] { "a", "b", "c" }));
		assertEquals("a", StringUtils.join(",", new String[] { "a" }));
		assertEquals("", StringUtils.join(",", new String[0]));
	}

	private Path zip(String name, String... entries) throws IOException {
		Path path = tmp.resolve(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path.toFile()))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// Folder entries, named with a trailing slash, get no data.
				if (!entry.endsWith("/")) {
					out.write(content(entry));
				}
				out.closeEntry();
			}
		}
		return path;
	}

	/**
	 * @return the content of a file entry: its name without folders and extension
	 */
	private static byte[] content(String entry) {
		// For example, pkg/sub/b.txt gives the bytes of "b".
		return FileUtils.stripExtension(FileUtils.getFileName(entry)).getBytes(StandardCharsets.UTF_8);
	}

	private static String read(Path path) throws IOException {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	/**
	 * Records the calls and asks to cancel once worked() ran cancelAfter times.
	 */
	private static class RecordingMonitor implements IUnZipMonitorAdapter {
		private final int cancelAfter;
		/**
		 * Stays -1 until startTask is called.
		 */
		long count = -1;
		final List<Long> worked = new ArrayList<Long>();
		boolean ended;

		RecordingMonitor(int cancelAfter) {
			this.cancelAfter = cancelAfter;
		}

		@Override
		public void startTask(long count) {
			this.count = count;
		}

		@Override
		public void worked(long extractedFileCount, long count) {
			worked.add(extractedFileCount);
		}

		@Override
		public void endTask() {
			ended = true;
		}

		@Override
		public boolean isCanceled() {
			// Cancel is asked once worked() has run cancelAfter times.
			return worked.size() >= cancelAfter;
		}
	}
}
