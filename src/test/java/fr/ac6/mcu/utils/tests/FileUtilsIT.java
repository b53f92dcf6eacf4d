/*
 * Tests FileUtils on a small tree, src/a.txt and src/sub/b.txt, rebuilt in a new temporary folder
 * before each test and deleted after it. The tests cover monitored and plain copies, merges
 * decided by modification time, moves, temporary clones, file search, MD5 helpers, name and stream
 * helpers. A final test uses an Eclipse project created through ResourcesPlugin. CountingMonitor
 * records the copy callbacks and can request a cancel after a set number of worked() calls.
 */
package fr.ac6.mcu.utils.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import fr.ac6.mcu.utils.files.FileUtils;
import fr.ac6.mcu.utils.files.IFolderCopyMonitorAdapter;

public class FileUtilsIT {

	private Path tmp;
	private Path src;

	/**
	 * Makes src/a.txt ("a") and src/sub/b.txt ("b").
	 */
	@Before
	public void createTree() throws Exception {
		tmp = Files.createTempDirectory("files");
		// One call creates src and src/sub; getParent then gives src.
		src = Files.createDirectories(tmp.resolve("src/sub")).getParent();
		write(src.resolve("a.txt"), "a");
		write(src.resolve("sub/b.txt"), "b");
	}

	@After
	public void deleteTree() throws Exception {
		FileUtils.delete(tmp);
	}

	@Test
	public void copiesTreesWithAMonitor() throws Exception {
		// Integer.MAX_VALUE means isCanceled never turns true.
		CountingMonitor monitor = new CountingMonitor(Integer.MAX_VALUE);
		FileUtils.copy(src, tmp.resolve("dst"), monitor);
		// Three entries lie below src (a.txt, sub, sub/b.txt), yet worked() runs four times, and
		// src itself ends up under dst as dst/src.
		assertEquals(3, monitor.childrenCount);
		assertEquals(4, monitor.worked);
		assertTrue(monitor.ended);
		assertEquals("b", read(tmp.resolve("dst/src/sub/b.txt")));

		// With cancelAfter 1 the copy stops after the first worked() call; endTask is still called
		// and a.txt is never written.
		CountingMonitor cancelling = new CountingMonitor(1);
		FileUtils.copy(src, tmp.resolve("cancelled"), cancelling);
		assertEquals(1, cancelling.worked);
		assertTrue(cancelling.ended);
		assertFalse(Files.exists(tmp.resolve("cancelled/src/a.txt")));

		CountingMonitor contentMonitor = new CountingMonitor(Integer.MAX_VALUE);
		// copyContentFolderInto copies what src holds, not src itself, so b.txt lands at
		// into/sub/b.txt; it returns false when the destination is an existing file.
		assertTrue(FileUtils.copyContentFolderInto(src.toFile(), tmp.resolve("into").toFile(), contentMonitor));
		assertEquals(3, contentMonitor.childrenCount);
		assertEquals(4, contentMonitor.worked);
		assertEquals("b", read(tmp.resolve("into/sub/b.txt")));
		assertTrue(FileUtils.copyContentFolderInto(src.toFile(), tmp.resolve("plain").toFile()));
		assertEquals("a", read(tmp.resolve("plain/a.txt")));
		assertFalse(FileUtils.copyContentFolderInto(src.toFile(), src.resolve("a.txt").toFile()));

		// copyFileInto creates the missing folders new/dir and returns false when the source is a
		// directory.
		assertTrue(FileUtils.copyFileInto(src.resolve("a.txt").toFile(), tmp.resolve("new/dir").toFile()));
		assertEquals("a", read(tmp.resolve("new/dir/a.txt")));
		assertFalse(FileUtils.copyFileInto(src.resolve("sub").toFile(), tmp.toFile()));
	}

	@Test
	public void mergesMovesAndDeletesTrees() throws Exception {
		Path dst = Files.createDirectories(tmp.resolve("dst/sub"));
		write(tmp.resolve("dst/a.txt"), "old");
		write(dst.resolve("b.txt"), "newer");
		// dst/sub/b.txt is set 60 s newer than src/sub/b.txt, and src/a.txt 60 s newer than
		// dst/a.txt, so each side has one newer file.
		dst.resolve("b.txt").toFile().setLastModified(src.resolve("sub/b.txt").toFile().lastModified() + 60000);
		src.resolve("a.txt").toFile().setLastModified(tmp.resolve("dst/a.txt").toFile().lastModified() + 60000);
		// With the flags false, true the newer source a.txt replaces "old" while the newer
		// destination b.txt keeps "newer"; false, false also keeps it, and only true, false
		// overwrites it with "b".
		assertTrue(FileUtils.merge(src.toFile(), tmp.resolve("dst").toFile(), false, true));
		assertEquals("a", read(tmp.resolve("dst/a.txt")));
		assertEquals("newer", read(dst.resolve("b.txt")));
		assertTrue(FileUtils.merge(src.toFile(), tmp.resolve("dst").toFile(), false, false));
		assertEquals("newer", read(dst.resolve("b.txt")));
		assertTrue(FileUtils.merge(src.toFile(), tmp.resolve("dst").toFile(), true, false));
		assertEquals("b", read(dst.resolve("b.txt")));

		// Moving dst onto the existing src removes dst, and src then holds the b.txt the last
		// merge wrote; moving a missing path returns false.
		assertTrue(FileUtils.move(tmp.resolve("dst"), src));
		assertFalse(Files.exists(tmp.resolve("dst")));
		assertEquals("b", read(src.resolve("sub/b.txt")));
		assertFalse(FileUtils.move(tmp.resolve("missing"), src));

		File clone = FileUtils.createTemporaryFileClone(src.resolve("a.txt").toFile());
		assertEquals("a", read(clone.toPath()));
		clone.delete();
		// A clone is made for a file only; a directory gives null.
		assertNull(FileUtils.createTemporaryFileClone(src.toFile()));

		FileUtils.delete(src);
		assertFalse(Files.exists(src));
	}

	@Test
	public void findsFilesAndGivesTheirInformation() throws Exception {
		assertEquals(src.resolve("sub/b.txt").toFile(), FileUtils.hasFile(src.toFile(), "b.txt"));
		// Even when it starts from the file a.txt, the search still reaches sub/b.txt.
		assertEquals(src.resolve("sub/b.txt").toFile(), FileUtils.hasFile(src.resolve("a.txt").toFile(), "b.txt"));
		assertNull(FileUtils.hasFile(src.toFile(), "c.txt"));

		// With false a missing file gives null; with true the folder and file are created; a
		// parent that is a file gives null even with true.
		assertNull(FileUtils.getFile(tmp.resolve("new").toString(), "c.txt", false));
		File created = FileUtils.getFile(tmp.resolve("new").toString(), "c.txt", true);
		assertTrue(created.isFile());
		assertNull(FileUtils.getFile(src.resolve("a.txt").toString(), "c.txt", true));

		write(src.resolve("abc.txt"), "abc");
		// Hex MD5 of the three bytes written just above.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMD5CheckSum(src.resolve("abc.txt")));
		byte[] digest = MessageDigest.getInstance("MD5").digest("abc".getBytes(StandardCharsets.UTF_8));
		// Equal bytes in distinct arrays match; a zeroed 16-byte array, a 4-byte array and null do
		// not.
		assertTrue(FileUtils.areMD5ByteHashCodeEquals(digest, digest.clone()));
		assertFalse(FileUtils.areMD5ByteHashCodeEquals(digest, new byte[16]));
		assertFalse(FileUtils.areMD5ByteHashCodeEquals(digest, new byte[4]));
		assertFalse(FileUtils.areMD5ByteHashCodeEquals(digest, null));

		// Only the last extension counts, with its dot kept by getFileExtension and removed by
		// stripExtension; a name with no dot is left as is.
		assertEquals(".gz", FileUtils.getFileExtension(new File("a.tar.gz")));
		assertEquals("a.tar", FileUtils.stripExtension("a.tar.gz"));
		assertEquals("README", FileUtils.stripExtension("README"));
		assertEquals("z.txt", FileUtils.getFileName("/x/y/z.txt"));
		assertEquals("a" + File.separator + "b" + File.separator + "c", FileUtils.convertIntoOSPath("a\\b/c"));
		// Each line read is followed by a newline, the last one included.
		assertEquals("l1\nl2\n", FileUtils.getStringFromInputStream(new ByteArrayInputStream("l1\nl2".getBytes())));

		// Writing "xy" over "abc" leaves exactly "xy", so an existing file is truncated; a missing
		// file is created.
		FileUtils.writeBytesToFile(new ByteArrayInputStream("xy".getBytes()), src.resolve("abc.txt").toFile());
		assertEquals("xy", read(src.resolve("abc.txt")));
		FileUtils.writeBytesToFile(new ByteArrayInputStream("new".getBytes()), tmp.resolve("written.txt").toFile());
		assertEquals("new", read(tmp.resolve("written.txt")));
	}

	@Test
	public void findsCopiesAndRemovesWorkspaceFiles() throws Exception {
		// A workspace project holding a/b/found.txt, deleted at the end of the test.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("FileUtilsIT");
		project.create(null);
		project.open(null);
		IFolder folder = project.getFolder("a");
		folder.create(true, true, null);
		folder.getFolder("b").create(true, true, null);
		IFile file = folder.getFolder("b").getFile("found.txt");
		file.create(new ByteArrayInputStream("f".getBytes()), true, null);

		assertEquals(file, FileUtils.findFileRecursively(project, "found.txt"));
		assertNull(FileUtils.findFileRecursively(project, "missing.txt"));
		// Removal succeeds once and then returns false because the file is gone.
		assertTrue(FileUtils.removeFileInProject(project, "found.txt"));
		assertFalse(file.exists());
		assertFalse(FileUtils.removeFileInProject(project, "found.txt"));

		assertTrue(FileUtils.copyFileIntoProject(src.resolve("a.txt").toFile(), project));
		assertNotNull(FileUtils.findFileRecursively(project, "a.txt"));
		// Copying the same file into the project a second time returns false.
		assertFalse(FileUtils.copyFileIntoProject(src.resolve("a.txt").toFile(), project));
		project.delete(true, true, null);
	}

	private static void write(Path path, String text) throws Exception {
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	/**
	 * Counts the calls and asks to cancel once worked() ran cancelAfter times.
	 */
	private static class CountingMonitor implements IFolderCopyMonitorAdapter {
		private final int cancelAfter;
		/**
		 * Stays -1 until startTask is called.
		 */
		long childrenCount = -1;
		int worked;
		boolean ended;

		CountingMonitor(int cancelAfter) {
			this.cancelAfter = cancelAfter;
		}

		@Override
		public void startTask(File sourceFile, long childrenCount) {
			this.childrenCount = childrenCount;
		}

		@Override
		public void worked() {
			worked++;
		}

		@Override
		public void endTask() {
			ended = true;
		}

		@Override
		public boolean isCanceled() {
			return worked >= cancelAfter;
		}
	}
}
