/*
 * Runs DownloadManager and DownloadTask end to end against the local nginx of NginxServer, which
 * is started once for the class and stopped after all tests. Each test writes random bytes into a
 * served folder whose nginx rules set the case under test: byte ranges, no ranges, rate limits, a
 * dropped Range request, basic auth or the proxy. It then compares the file written into a fresh
 * temporary folder with those bytes. Before each test a new manager gets a 2000 read timeout;
 * afterwards it is shut down and the folder deleted. Tasks are polled through waitFor and
 * waitForBytes rather than joined.
 */
package fr.ac6.mcu.utils.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import fr.ac6.mcu.utils.download.DownloadManager;
import fr.ac6.mcu.utils.download.DownloadTask;
import fr.ac6.mcu.utils.download.DownloadTask.State;
import fr.ac6.mcu.utils.download.DownloadUtils;
import fr.ac6.mcu.utils.download.IDownloadTaskMonitorAdapter;
import fr.ac6.mcu.utils.files.FileUtils;

/**
 * Downloads through DownloadManager and DownloadTask from the nginx of {@link NginxServer}.
 */
public class DownloadIT {

	/**
	 * Shared by every test, so each serve() call leaves its file in the server folders for the
	 * rest of the run.
	 */
	private static NginxServer server;
	private DownloadManager manager;
	private Path target;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new NginxServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void createManager() throws Exception {
		manager = new DownloadManager();
		manager.setDefaultHttpReadTimeOut(2000);
		// Every test downloads into its own folder, so target files and trace files left by one
		// test cannot be picked up by another.
		target = Files.createTempDirectory("download");
	}

	@After
	public void shutdownManager() throws Exception {
		// managesTasksAndGivesStatistics swaps in new managers, so this shuts down whichever
		// manager the test built last.
		manager.shutdownSafely();
		FileUtils.delete(target);
	}

	@Test
	public void downloadsInRangesAndChecksTheMd5() throws Exception {
		byte[] a = server.serve("ranges", "a.bin", 300000);
		byte[] b = server.serve("ranges", "b.bin", 200000);
		RecordingMonitor monitor = new RecordingMonitor();
		// Only taskA gets an expected MD5 and the monitor, so every recorded callback below
		// belongs to a.bin alone.
		DownloadTask taskA = new DownloadTask(server.url("ranges"), "a.bin", md5(a), target, monitor);
		DownloadTask taskB = new DownloadTask(server.url("ranges"), "b.bin", target);
		// A 300000-byte file of zeros already sits where b.bin goes, larger than the 200000 bytes
		// served, so the check on b.bin proves the old file is replaced exactly and not partly
		// overwritten.
		Files.write(target.resolve("b.bin"), new byte[300000]);
		assertTrue(manager.addTask(taskA));
		assertTrue(manager.addTask(taskB));
		assertTrue(manager.startAllTasks());
		waitFor(taskA);
		waitFor(taskB);

		assertTrue(manager.isAllTaskSuccessful());
		assertEquals(State.FINISHED, taskA.getState());
		// The ranges folder accepts Range requests, and the task is expected to end with four
		// threads.
		assertEquals(4, taskA.getThreadCount());
		assertArrayEquals(a, Files.readAllBytes(target.resolve("a.bin")));
		assertArrayEquals(b, Files.readAllBytes(target.resolve("b.bin")));
		// Exactly one startTask call, carrying the full 300000-byte size, and exactly one endTask
		// call reporting success.
		assertEquals(Arrays.asList((long) a.length), monitor.starts);
		assertEquals(Arrays.asList(true), monitor.ends);
		// The last progress call must report the whole file, and no progress call may give a
		// current speed above the maximum speed.
		long[] last = monitor.worked.get(monitor.worked.size() - 1);
		assertEquals(a.length, last[0]);
		for (long[] worked : monitor.worked) {
			assertTrue("current speed above max speed", worked[1] <= worked[2]);
		}

		Path other = Files.createDirectories(target.resolve("other"));
		// Same file into another folder with a 32-hex-digit digest that does not match, so the
		// task must end FAILED; the finished tasks stay in the manager, which turns the
		// all-successful check false.
		DownloadTask wrongMd5 = new DownloadTask(server.url("ranges"), "a.bin", "0123456789abcdef0123456789abcdef", other);
		download(wrongMd5);
		assertEquals(State.FAILED, wrongMd5.getState());
		assertFalse(manager.isAllTaskSuccessful());
	}

	@Test
	public void cancelledDownloadResumesFromItsTrace() throws Exception {
		// In firstfast only a Range starting at byte 0 is served at full speed and the rest at
		// 16k, so with four ranges of 128 KB each (512 / 4) the first ends quickly while the
		// others crawl.
		byte[] content = server.serve("firstfast", "c.bin", 512 * 1024);
		RecordingMonitor monitor = new RecordingMonitor();
		DownloadTask task = new DownloadTask(server.url("firstfast"), "c.bin", target, monitor);
		manager.addTask(task);
		assertTrue(manager.startTask(task.getId()));
		// the first range, 128 KB, is complete when the task is cancelled
		waitForBytes(task, 128 * 1024);
		manager.cancelTask(task.getId());
		assertEquals(State.CANCELLED, task.getState());
		// Gives the cancelled threads time to write the trace file before it is read.
		Thread.sleep(1000);

		String trace = new String(Files.readAllBytes(target.resolve("c.bin.downloadTaskTrace.xml")), StandardCharsets.UTF_8);
		// Splitting on the element name gives one piece before the first occurrence plus one per
		// occurrence, so 5 pieces means four runnables were recorded.
		assertEquals(5, trace.split("<DownloadTaskRunnable>").length);
		assertTrue(trace.contains("<DownloadTaskStatus>CANCELLED</DownloadTaskStatus>"));
		assertTrue(task.getTargetFileSize() < content.length);

		// Index of the first progress call after the restart; the last assertion requires that
		// call to report at least the 128 KB of the finished first range, so that range is not
		// fetched again.
		int resumedAt = monitor.worked.size();
		assertTrue(manager.startTask(task.getId()));
		waitFor(task);
		assertEquals(State.FINISHED, task.getState());
		assertEquals(4, task.getThreadCount());
		assertArrayEquals(content, Files.readAllBytes(target.resolve("c.bin")));
		assertTrue("restarted from zero", monitor.worked.get(resumedAt)[0] >= 128 * 1024);
	}

	@Test
	public void recoversWithOneThread() throws Exception {
		// max_ranges 0 in noranges makes the server ignore Range headers, and the task is expected
		// to fall back to a single thread.
		byte[] whole = server.serve("noranges", "d.bin", 200000);
		DownloadTask noRanges = new DownloadTask(server.url("noranges"), "d.bin", target);
		download(noRanges);
		assertEquals(State.FINISHED, noRanges.getState());
		assertEquals(1, noRanges.getThreadCount());
		assertArrayEquals(whole, Files.readAllBytes(target.resolve("d.bin")));

		// Cancelled after 16 KB of a 256 KB file, then the served file is replaced by 128 KB of
		// new random bytes; the resumed task must end with exactly the new bytes and one thread,
		// so nothing of the old file survives.
		server.serve("slow", "e.bin", 256 * 1024);
		DownloadTask changed = new DownloadTask(server.url("slow"), "e.bin", target);
		manager.addTask(changed);
		manager.startTask(changed.getId());
		waitForBytes(changed, 16 * 1024);
		manager.cancelTask(changed.getId());
		Thread.sleep(1500);
		byte[] newContent = server.serve("slow", "e.bin", 128 * 1024);
		manager.startTask(changed.getId());
		waitFor(changed);
		assertEquals(State.FINISHED, changed.getState());
		assertEquals(1, changed.getThreadCount());
		assertArrayEquals(newContent, Files.readAllBytes(target.resolve("e.bin")));

		// In dropranges any request carrying a Range header has its connection closed; the task is
		// forced to one thread, cancelled early and restarted, and must still finish with the
		// whole file.
		byte[] single = server.serve("dropranges", "m.bin", 128 * 1024);
		DownloadTask refusedRange = new DownloadTask(server.url("dropranges"), "m.bin", target);
		refusedRange.setThreadCount(1);
		manager.addTask(refusedRange);
		manager.startTask(refusedRange.getId());
		waitForBytes(refusedRange, 16 * 1024);
		manager.cancelTask(refusedRange.getId());
		Thread.sleep(1000);
		manager.startTask(refusedRange.getId());
		waitFor(refusedRange);
		assertEquals(State.FINISHED, refusedRange.getState());
		assertArrayEquals(single, Files.readAllBytes(target.resolve("m.bin")));
	}

	/**
	 * The time limit keeps a stalled choice of server from holding the run.
	 */
	@Test(timeout = 60000)
	public void choosesTheServer() throws Exception {
		byte[] content = server.serve("ranges", "f.bin", 100000);
		// Nothing listens on closedPort, so the first source fails and the download must come from
		// the second.
		String closed = "http://127.0.0.1:" + server.closedPort + "/";
		DownloadTask fallback = new DownloadTask(Arrays.asList(closed, server.url("ranges")), "f.bin", target);
		download(fallback);
		assertEquals(State.FINISHED, fallback.getState());
		assertArrayEquals(content, Files.readAllBytes(target.resolve("f.bin")));

		byte[] redirected = server.serve("ranges", "redirected.bin", 100000);
		// moved.bin answers with a 302 to redirected.bin; the bytes of redirected.bin must be
		// saved under the requested name moved.bin.
		DownloadTask moved = new DownloadTask(server.url("ranges"), "moved.bin", target);
		download(moved);
		assertEquals(State.FINISHED, moved.getState());
		assertArrayEquals(redirected, Files.readAllBytes(target.resolve("moved.bin")));

		// The same bytes are served from three folders so any source yields the correct file; only
		// the chosen source and thread count differ.
		byte[] g = server.serve("noranges", "g.bin", 100000);
		server.serve("ranges", "g.bin", g);
		// once/ answers the first HEAD only, so its probe can't start
		server.serve("once", "g.bin", g);
		DownloadTask fastest = new DownloadTask(Arrays.asList(server.url("once"), server.url("noranges"), server.url("ranges")), "g.bin",
				target);
		// In performance mode the sources are compared, and the ranges source must win, giving
		// four threads where noranges would allow only one.
		fastest.setPerformanceMode(true);
		download(fastest);
		assertEquals(State.FINISHED, fastest.getState());
		assertEquals(server.url("ranges") + "g.bin", fastest.getPrimarySourceFileUrl().toString());
		assertEquals(4, fastest.getThreadCount());
		assertArrayEquals(g, Files.readAllBytes(target.resolve("g.bin")));
	}

	@Test
	public void usesTheProxyAndThePassword() throws Exception {
		byte[] content = server.serve("ranges", "h.bin", 100000);
		// The proxy port is the second nginx server block, which forwards to the first; its access
		// log must show the requested path.
		manager.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.proxyPort)));
		DownloadTask proxied = new DownloadTask(server.url("ranges"), "h.bin", target);
		download(proxied);
		assertEquals(State.FINISHED, proxied.getState());
		assertArrayEquals(content, Files.readAllBytes(target.resolve("h.bin")));
		assertTrue(server.proxyLog().contains("/ranges/h.bin"));

		byte[] secret = server.serve("private", "i.bin", 100000);
		manager.setProxy(null);
		// With a wrong password startTask returns false and the task is not successful, yet it can
		// still be removed from the manager.
		manager.setPasswordAuthentication(new PasswordAuthentication("user", "wrong".toCharArray()));
		DownloadTask refused = new DownloadTask(server.url("private"), "i.bin", target);
		manager.addTask(refused);
		assertFalse(manager.startTask(refused.getId()));
		assertFalse(refused.isSuccessful());
		assertTrue(manager.removeTask(refused));

		manager.setPasswordAuthentication(new PasswordAuthentication("user", "secret".toCharArray()));
		DownloadTask allowed = new DownloadTask(server.url("private"), "i.bin", target);
		download(allowed);
		assertEquals(State.FINISHED, allowed.getState());
		assertArrayEquals(secret, Files.readAllBytes(target.resolve("i.bin")));
	}

	@Test
	public void managesTasksAndGivesStatistics() throws Exception {
		byte[] content = server.serve("slow", "j.bin", 500 * 1024);
		DownloadTask task = new DownloadTask(server.url("slow"), "j.bin", target);
		assertTrue(manager.addTask(task));
		// A second task with the same URL, name and folder is refused, so duplicates are detected
		// by these values and not by object identity.
		assertFalse(manager.addTask(new DownloadTask(server.url("slow"), "j.bin", target)));
		DownloadTask removed = new DownloadTask(server.url("slow"), "k.bin", target);
		assertTrue(manager.addTask(removed));
		// A task removed before it starts ends REMOVED and can no longer be looked up by its id.
		assertTrue(manager.removeTask(removed));
		assertEquals(State.REMOVED, removed.getState());
		assertNull(manager.getTask(removed.getId()));

		manager.startTask(task.getId());
		waitFor(task);
		assertEquals(State.FINISHED, task.getState());
		// A finished task cannot be removed, which keeps it available for the statistics below.
		assertFalse(manager.removeTask(task));
		assertEquals(content.length, manager.getAllTaskTargetFileSize());
		assertEquals(DownloadUtils.getReadableSize((long) content.length), manager.getReadableAllTaskTargetFileSize());
		// The decimal separator depends on the locale, so a comma is turned into a dot before
		// comparing.
		assertEquals("500.0 Kb", manager.getReadableTaskTargetFileSize(task.getId()).replace(',', '.'));
		long maxSpeed = manager.getTaskMaxSpeed(task.getId());
		assertTrue(maxSpeed > 0);
		// With one finished task in the manager, the totals must equal that task's own values.
		assertEquals(maxSpeed, manager.getAllTaskMaxSpeed());
		assertEquals(DownloadUtils.getReadableSpeed(maxSpeed), manager.getReadableAllTaskMaxSpeed());
		// The average speed is the byte count divided by the elapsed time with integer division,
		// so it is compared with the same integer expression.
		assertEquals(content.length / task.getElapsedTime(), manager.getAllTaskAverageSpeed());
		assertEquals(DownloadUtils.getReadableSpeed(manager.getAllTaskAverageSpeed()), manager.getReadableAllTaskAverageSpeed());
		assertEquals("0 b", DownloadUtils.getReadableSize(0L));
		assertNull(DownloadUtils.getReadableSpeed(null));

		DownloadTask copy = new DownloadTask(server.url("slow"), "j.bin", target);
		assertTrue(manager.addTask(copy));
		// removeAllTask drops the task that was never started but keeps the finished one.
		manager.removeAllTask();
		assertNull(manager.getTask(copy.getId()));
		assertEquals(task, manager.getTask(task.getId()));

		server.serve("slow", "l.bin", 500 * 1024);
		DownloadTask running = new DownloadTask(server.url("slow"), "l.bin", target);
		manager.addTask(running);
		manager.startTask(running.getId());
		// Cancelling right after the start must already leave the task CANCELLED, and
		// shutdownSafely then empties the manager.
		manager.cancelAllTask();
		assertEquals(State.CANCELLED, running.getState());
		manager.shutdownSafely();
		assertNull(manager.getTask(running.getId()));

		byte[] stoppedContent = server.serve("slow", "n.bin", 256 * 1024);
		DownloadTask stopped = new DownloadTask(server.url("slow"), "n.bin", target);
		// The old manager is shut down, so a new one is built; after shutdDownloadRudely the task
		// is CANCELLED and another new manager can take the same task object and finish it.
		manager = new DownloadManager();
		manager.addTask(stopped);
		manager.startTask(stopped.getId());
		waitForBytes(stopped, 16 * 1024);
		manager.shutdDownloadRudely();
		waitFor(stopped);
		assertEquals(State.CANCELLED, stopped.getState());
		Thread.sleep(1000);
		manager = new DownloadManager();
		manager.addTask(stopped);
		manager.startTask(stopped.getId());
		waitFor(stopped);
		assertEquals(State.FINISHED, stopped.getState());
		assertArrayEquals(stoppedContent, Files.readAllBytes(target.resolve("n.bin")));
	}

	/**
	 * Adds and starts the task, then waits until it ends.
	 */
	private void download(DownloadTask task) throws Exception {
		assertTrue(manager.addTask(task));
		manager.startTask(task.getId());
		waitFor(task);
	}

	private static void waitFor(DownloadTask task) throws InterruptedException {
		// Polls every 100 ms at most 600 times, about 60 s, and returns quietly on timeout so the
		// state assertions that follow report the failure.
		for (int i = 0; i < 600 && !task.getState().isFinished(); i++) {
			Thread.sleep(100);
		}
	}

	private static void waitForBytes(DownloadTask task, long size) throws InterruptedException {
		// Polls every 20 ms at most 600 times, about 12 s; a task whose progress monitor is still
		// null counts as not started, whatever its target size.
		for (int i = 0; i < 600 && (task.getProgressMonitor() == null || task.getTargetFileSize() < size); i++) {
			Thread.sleep(20);
		}
	}

	private static String md5(byte[] content) throws Exception {
		// Sign 1 keeps the digest positive and %032x restores leading zeros that BigInteger drops:
		// a digest starting with byte 0x0a would otherwise print as 31 digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
	}

	/**
	 * isCanceled always returns false, so any cancellation in these tests comes through the
	 * manager. The lists are synchronized because the callbacks may arrive from download threads
	 * while the test thread reads them.
	 */
	private static class RecordingMonitor implements IDownloadTaskMonitorAdapter {
		final List<Long> starts = Collections.synchronizedList(new ArrayList<Long>());
		final List<long[]> worked = Collections.synchronizedList(new ArrayList<long[]>());
		final List<Boolean> ends = Collections.synchronizedList(new ArrayList<Boolean>());

		@Override
		public void startTask(long targetFileSize) {
			starts.add(targetFileSize);
		}

		@Override
		public void worked(long total, long currentSpeed, long maxSpeed) {
			worked.add(new long[] { total, currentSpeed, maxSpeed });
		}

		@Override
		public void endTask(boolean isDownloadSuccessfull) {
			ends.add(isDownloadSuccessfull);
		}

		@Override
		public boolean isCanceled() {
			return false;
		}
	}
}
