/*
 * Keeps a registry of download tasks keyed by ids it assigns, and holds a thread pool exposed to
 * subclasses and the package through getThreadPool. Callers add a task, which binds it to this
 * manager and is rejected if an equal startable task is already registered, then start, cancel or
 * remove it by id and poll its state, success, size and speed. Per-id queries return false or 0
 * for unknown ids, and the all-task variants loop over the map. Proxy and authenticator settings
 * are held here, while the default setters change static fields on DownloadTask.
 */
package fr.ac6.mcu.utils.download;

import fr.ac6.mcu.utils.internal.download.DownloadThreadPool;

import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

	public static final int DEFAULT_POOL_SIZE = 8;
	public static final int DEFAULT_MAX_POOL_SIZE = 12;
	public static final long DEFAULT_KEEP_ALIVE_TIME = 0;
	private DownloadThreadPool threadPool;
	private Map<Integer, DownloadTask> taskMap;
	/**
	 * Next id to hand out; it starts at 1 and is post-incremented in addTask, so ids run 1, 2, 3
	 * and are not reused after a removal.
	 */
	private int taskIdCounter = 1;
	/**
	 * Not null after any setProxy call, since setProxy maps null to Proxy.NO_PROXY.
	 */
	private Proxy proxy = Proxy.NO_PROXY;
	private Authenticator authenticator;

	public DownloadManager() {
		taskMap = new HashMap<Integer, DownloadTask>();
		// Core size 8, maximum 12, keep-alive 0 seconds, with a LinkedBlockingDeque created
		// without a capacity, so its bound is Integer.MAX_VALUE.
		threadPool = new DownloadThreadPool(DEFAULT_POOL_SIZE, DEFAULT_MAX_POOL_SIZE, DEFAULT_KEEP_ALIVE_TIME,
				TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
	}

	/**
	 * Add a new task if the {@link #taskMap} does not contain any startable
	 * task that is equal to the one given.
	 * 
	 * <p>
	 * If the task can be added, a unique id will be given to it (from
	 * {@link #taskIdCounter} counter). The task can be retrieved with method
	 * {@link #getTask(int)}.
	 * 
	 * <p>
	 * Tasks are compared with {@link DownloadTask#equals(Object)}. Only tasks
	 * whose state is startable prevent the given task from being added.
	 * 
	 * @see #startTask(int)
	 * @see #getTask(int)
	 * @see #taskIdCounter
	 * 
	 * @param task
	 *            the new {@link DownloadTask download task}, owned by this
	 *            manager once added
	 * @return <code>true</code> if the task was added, false otherwise
	 */
	public boolean addTask(DownloadTask task) {
		boolean taskFound = false;

		// The manager is bound before the duplicate check, so even a rejected task ends up
		// pointing at this manager.
		task.setManager(this);
		for (DownloadTask _task : taskMap.values()) {
			// An equal task whose state is not startable does not block, so the same download can
			// be registered again under a fresh id.
			if (_task.equals(task) && _task.getState().isStartable()) {
				taskFound = true;
				break;
			}
		}

		if (!taskFound) {
			task.setId(taskIdCounter++);
			taskMap.put(task.getId(), task);
		}

		return !taskFound;
	}

	public void removeAllTask() {
		// Iterate over a copy since removeTask modifies the map
		for (int taskId : new ArrayList<Integer>(taskMap.keySet())) {
			// Only cancellable tasks are removed; the others stay in the map.
			removeTask(getTask(taskId));
		}
	}

	/**
	 * Removes the given task from the {@link #taskMap} if it can be cancelled.
	 * 
	 * @param task
	 *            the task to remove
	 * @return if the task has been removed
	 */
	public boolean removeTask(DownloadTask task) {
		boolean isRemoved = false;
		task.setManager(this);
		// Tasks whose state is not cancellable are left untouched and the method returns false.
		if (task.getState().isCancellable()) {
			task.remove();
			taskMap.remove(task.getId());
			isRemoved = true;
		}
		return isRemoved;
	}

	public DownloadTask getTask(int taskId) {
		return taskMap.get(taskId);
	}

	public boolean startTask(int taskId)
			throws SocketTimeoutException, UnknownHostException, MalformedURLException, ProtocolException, IOException {
		boolean isStartingProccessSuccessfull = true;
		DownloadTask task = getTask(taskId);
		// An unknown id or a non-startable task is skipped and counts as success; only a false
		// from start() yields false.
		if (task != null && task.getState().isStartable()) {

			isStartingProccessSuccessfull = task.start();
		}
		return isStartingProccessSuccessfull;
	}

	public boolean startAllTasks() throws SocketTimeoutException, UnknownHostException, MalformedURLException,
			ProtocolException, IOException {
		boolean isStartingProccessSuccessfull = true;
		// Every task is tried even after one returns false; an exception from any start ends the
		// loop and propagates to the caller.
		for (int taskId : taskMap.keySet()) {
			if (!startTask(taskId)) {
				isStartingProccessSuccessfull = false;
			}
		}
		return isStartingProccessSuccessfull;
	}

	public boolean isTaskFinished(int taskId) {
		boolean isTaskFinished = false;
		DownloadTask task = getTask(taskId);
		if (task != null) {
			isTaskFinished = task.getState().isFinished();
		}
		return isTaskFinished;
	}

	public boolean isAllTaskFinished() {
		boolean isFinished = true;
		// An empty map leaves the result true; isAllTaskSuccessful behaves the same way.
		for (int taskId : taskMap.keySet()) {
			if (!isTaskFinished(taskId)) {
				isFinished = false;
			}
		}
		return isFinished;
	}

	public boolean isTaskSuccessful(int taskId) {
		boolean isSuccessful = false;
		DownloadTask task = getTask(taskId);
		if (task != null) {
			isSuccessful = task.isSuccessful();
		}
		return isSuccessful;
	}

	public boolean isAllTaskSuccessful() {
		boolean isSuccessful = true;
		for (int taskId : taskMap.keySet()) {
			if (!isTaskSuccessful(taskId)) {
				isSuccessful = false;
			}
		}
		return isSuccessful;
	}

	public void cancelTask(int taskId) {
		DownloadTask task = getTask(taskId);
		if (task != null && task.getState().isCancellable()) {
			task.cancel();
		}
	}

	public void cancelAllTask() {
		for (int taskId : taskMap.keySet()) {
			cancelTask(taskId);
		}
	}

	/**
	 * 
	 * @param taskId downloaded task identifier
	 * @return length of downloaded data in bytes per second
	 */
	public long getTaskSpeed(int taskId) {
		long speed = 0;
		DownloadTask task = getTask(taskId);
		if (task != null) {
			speed = task.getSpeed();
		}
		return speed;
	}
	
	/**
	 * 
	 * @param taskId downloaded task identifier
	 * @return the current download speed as a human-readable string
	 */
	public String getReadableTaskSpeed(int taskId) {
		return DownloadUtils.getReadableSpeed(getTaskSpeed(taskId));
	}
	
	public long getTaskMaxSpeed(int taskId) {
		long maxSpeed = 0;
		DownloadTask task = getTask(taskId);
		if (task != null) {
			maxSpeed = task.getMaxSpeed();
		}
		return maxSpeed;
	}
	
	public String getReadableTaskMaxSpeed(int taskId) {
		return DownloadUtils.getReadableSpeed(getTaskMaxSpeed(taskId));
	}
	
	public long getAllTaskMaxSpeed() {
		long maxSpeed = 0;
		
		for (int taskId : taskMap.keySet()) {
			 // Starts from 0, so an empty manager reports 0; the result is the highest per-task
			 // maximum, not a sum.
			 if (getTaskMaxSpeed(taskId) > maxSpeed) {
				 maxSpeed = getTaskMaxSpeed(taskId);
			}
		}
		return maxSpeed;
	}
	
	public String getReadableAllTaskMaxSpeed() {
		return DownloadUtils.getReadableSpeed(getAllTaskMaxSpeed());
	}
	
	public long getTaskAverageSpeed(int taskId) {
		long speed = 0;
		DownloadTask task = getTask(taskId);
		if (task != null) {
			speed = task.getAverageSpeed();
		}
		return speed;
	}
	
	public String getReadableTaskAverageSpeed(int taskId) {
		return DownloadUtils.getReadableSpeed(getTaskAverageSpeed(taskId));
	}
	
	public long getAllTaskAverageSpeed() {
		long elapsedTime = 0;
		long size = 0;
		// Pools all tasks: total target size divided by total elapsed time, not a mean of per-task
		// speeds. Example: sizes 1000 and 3000 with elapsed times 2 and 2 give 4000 / 4 = 1000, in
		// whatever time unit getElapsedTime reports.
		for (int taskId : taskMap.keySet()) {
			size += getTaskTargetFileSize(taskId);
			elapsedTime += getTask(taskId).getElapsedTime();
		}
		// Guards the division when no tasks exist or none has any elapsed time.
		if (elapsedTime == 0) {
			return 0;
		}
		return size/elapsedTime;
	}
	
	public String getReadableAllTaskAverageSpeed() {
		return DownloadUtils.getReadableSpeed(getAllTaskAverageSpeed());
	}
	
	public long getTaskTargetFileSize(int taskId) {
		long size = 0;
		DownloadTask task = getTask(taskId);
		if (task != null) {
			size = task.getTargetFileSize();
		}
		return size;
	}
	
	public String getReadableTaskTargetFileSize(int taskId) {
		return DownloadUtils.getReadableSize(getTaskTargetFileSize(taskId));
	}
	
	public long getAllTaskTargetFileSize() {
		long size = 0;
		for (int taskId : taskMap.keySet()) {
			size += getTaskTargetFileSize(taskId);
		}
		return size;
	}
	
	public String getReadableAllTaskTargetFileSize() {
		return DownloadUtils.getReadableSize(getAllTaskTargetFileSize());
	}
	
	public Proxy getProxy() {
		return proxy;
	}

	public void setPasswordAuthentication(PasswordAuthentication passwordAuthentication) {
		if (passwordAuthentication != null) {
			// The anonymous authenticator always answers with the credentials passed here, and
			// setDefault installs it for the whole JVM, not just this manager's tasks.
			authenticator = new Authenticator() {

				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					return passwordAuthentication;
				}
			};
			Authenticator.setDefault(authenticator);
		} else {
			// Clears only this manager's reference; the JVM-wide default authenticator is not
			// changed here.
			authenticator = null;
		}
	}

	public void setProxy(Proxy proxy) {
		if (proxy == null) {
			this.proxy = Proxy.NO_PROXY;
		} else {
			this.proxy = proxy;
		}

	}

	public Authenticator getAuthenticator() {
		return authenticator;
	}

	protected DownloadThreadPool getThreadPool() {
		return threadPool;
	}

	public void shutdownSafely() {

		// Cancels each cancellable task first, so tasks go through their cancel path before the
		// map is cleared and the pool stopped.
		for (int taskId : taskMap.keySet()) {
			cancelTask(taskId);
		}

		shutdDownloadRudely();
	}

	public void shutdDownloadRudely() {
		// Drops all tasks without cancelling them and stops the pool with shutdownNow; no new pool
		// is created afterwards.
		taskMap.clear();
		threadPool.shutdownNow();
	}

	@Override
	protected void finalize() throws Throwable {
		shutdDownloadRudely();
	}

	public void setDefaultThreadCount(int defaultThreadCount) {
		// These setters write static fields of DownloadTask, so a change reaches every manager in
		// the JVM, not only this one.
		DownloadTask.defaultThreadCount = defaultThreadCount;
	}

	public void setDefaultAllowedAttempCount(int defaultAllowedAttempCount) {
		DownloadTask.defaultAllowedAttempCount = defaultAllowedAttempCount;
	}

	public void setDefaultHttpConnectionTimeOut(int defaultHttpConnectionTimeOut) {
		DownloadTask.defaultHttpConnectionTimeOut = defaultHttpConnectionTimeOut;
	}

	public void setDefaultHttpReadTimeOut(int defaultHttpReadTimeOut) {
		DownloadTask.defaultHttpReadTimeOut = defaultHttpReadTimeOut;
	}

	public void setDefaultPerformanceMode(boolean isPerformanceModeEnabled) {
		DownloadTask.defaultPerformanceMode = isPerformanceModeEnabled;
	}

}
