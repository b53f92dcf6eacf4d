package fr.ac6.mcu.utils.download;

import fr.ac6.mcu.utils.files.FileUtils;
import fr.ac6.mcu.utils.internal.download.DownloadTaskProgressMonitor;
import fr.ac6.mcu.utils.internal.download.DownloadTaskRunnable;
import fr.ac6.mcu.utils.internal.download.DownloadTaskSpeedMonitor;
import fr.ac6.mcu.utils.internal.download.DownloadTaskTraceMonitor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * The {@code DownloadTask} class allows to run an asynchronous download from a
 * server, providing a mechanism for monitoring the transfer progress.
 * <p>
 * The task download can start when a thread is available from the thread pool
 * of its {@link DownloadManager}.
 * <p>
 * Connections use the proxy provided by the {@link DownloadManager}.
 * <p>
 * By default the task uses {@code defaultThreadCount} threads for download; the
 * number of threads can be set thanks to the {@code setThreadCount} method. A
 * single thread is used if the server does not support HTTP Range requests.
 * <p>
 * The performance-oriented mode, disabled by default, checks all the reachable
 * server URLs and keeps the one that performs best. It can be enabled thanks to
 * the {@code setPerformanceMode} method.
 * 
 * @category download
 * @see DownloadManager
 * 
 * @see XmlRootElement
 * @see XmlAccessorType
 */
@XmlRootElement(namespace = "fr.ac6.mcu.utils.download")
@XmlAccessorType(XmlAccessType.NONE)
public class DownloadTask {

	/*****************************************
	 * Bloc 1 : Parent manager
	 ****************************************/
	/**
	 * Reference to the parent manager of this task.
	 */
	// Not Xml Managed
	private DownloadManager manager;

	/**
	 * Get parent manager of this task.
	 *
	 * @return the manager
	 */
	public DownloadManager getManager() {
		return manager;
	}

	/**
	 * Set parent manager of this task.
	 *
	 * @param downloadManager the manager to set
	 */
	protected void setManager(DownloadManager downloadManager) {
		// A null manager is ignored, so once set, the manager can't be cleared.
		if (downloadManager != null) {
			this.manager = downloadManager;
		}
	}
	/*****************************************
	 * end Bloc 1 :
	 ****************************************/

	/*****************************************
	 * Bloc 2 : Task id
	 ****************************************/
	/**
	 * The id of this task in the parent manager.
	 */
	// Not Xml Managed
	private int id = 0;

	/**
	 * Get the id of this task
	 * <p>
	 * The id of a task is automatically set when added in a manager (see
	 * {@code addTask} in {@link DownloadManager}).
	 *
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the id of this task.
	 *
	 * @param id the id to set
	 */
	protected void setId(int id) {
		// The id is assigned only while it is 0, so 0 means not yet assigned; a task given 0 can
		// still be renumbered.
		if (this.id == 0) {
			this.id = id;
		}
	}
	/*****************************************
	 * end Bloc 2 :
	 ****************************************/

	/*****************************************
	 * Bloc 3 : Http connection parameters
	 ****************************************/

	/**
	 * The default HTTP connection time out default value used to wait the
	 * establishment of the connection before throwing
	 * java.net.SocketTimeoutException.
	 * <p>
	 * This value is related to at least the 4 following exceptions:
	 * <li>java.net.SocketTimeoutException: connect timed out,
	 * <li>java.net.NoRouteToHostException: No route to host,
	 * <li>java.net.SocketException: failed to connect,
	 * <li>java.net.UnknownHostException: Unable to resolve host.
	 * <p>
	 * By default its value is set to 45000 ms, must be greater than the default
	 * defaultHttpReadTimeOut value property (15000 ms).
	 */
	protected static int defaultHttpConnectionTimeOut = 45 * 1000; // ms

	/**
	 * The default HTTP read time out default value used to wait the reading of
	 * data to be downloaded from the server before throwing
	 * java.net.SocketTimeoutException.
	 * <p>
	 * By default its value is set to 15000 ms.
	 */
	public static int defaultHttpReadTimeOut = 15 * 1000; // ms
	/*****************************************
	 * end Bloc 3 :
	 ****************************************/

	/*****************************************
	 * Bloc 4 : Thread count
	 ****************************************/

	/**
	 * The default number of thread used to download default value. Must be
	 * greater than 0.
	 * <p>
	 * By default its value is set to 4.
	 */
	protected static int defaultThreadCount = 4;

	/**
	 * The current number of thread used to download. Must be greater than 0.
	 * <p>
	 * At the beginning of a download task, its value is equal to
	 * requiredThreadCount, however it can be modified during the download
	 * process.
	 */
	// Not Xml Managed
	private int currentThreadCount = defaultThreadCount;

	/**
	 * The required number of thread used to download. This property can only be
	 * modified thanks to the setter method {@code setThreadCount}. Must be greater
	 * than 0.
	 * <p>
	 * At the beginning of a download task, its value is equal to
	 * currentThreadCount.
	 */
	@XmlElement(name = "RequiredThreadCount")
	private int requiredThreadCount = currentThreadCount;

	/**
	 * Get the number of thread used to download.
	 *
	 * @return the threadCount
	 */
	public int getThreadCount() {
		return currentThreadCount;
	}

	/**
	 * Indicates if the current server is an alternate server.
	 */
	@XmlElement(name = "isAlternateSourceServer")
	private boolean isAlternateSourceServer = false;

	/**
	 * Check possibility to used alternate source server e.g. several servers are
	 * known and no alternate server has been used yet.
	 *
	 * @return true if the server can be changed
	 */
	public boolean canTryAlternateSourceServer() {
		// Nothing in this class clears the flag, so a task object moves to an alternate server at
		// most once, and never with a single server.
		return !isAlternateSourceServer && sourceServerUrlList.size() > 1;
	}

	/**
	 * Set the number of thread used to download. Values lower than 1 are replaced
	 * by the default thread count.
	 *
	 * @param threadCount the threadCount to set
	 */
	public void setThreadCount(int threadCount) {
		// Values below 1 fall back to defaultThreadCount, so 0 gives 4. The current and required
		// counts are both updated.
		if (threadCount < 1) {
			currentThreadCount = defaultThreadCount;
		} else {
			currentThreadCount = threadCount;
		}
		requiredThreadCount = currentThreadCount;
	}
	/*****************************************
	 * end Bloc 4 :
	 ****************************************/

	/*****************************************
	 * Bloc 5 : Allowed attempt count
	 ****************************************/
	/**
	 * The default allowed count attempts.
	 * <p>
	 * Note: Must be greater than 0.
	 */
	protected static int defaultAllowedAttempCount = 3;

	/**
	 * The allowed count attempts.
	 * <p>
	 * Note: Must be greater than 0.
	 */
	// Not Xml Managed
	private int allowedAttemptCount = defaultAllowedAttempCount;

	/**
	 * Get the allowedAttemptCount value.
	 *
	 * @return the allowedAttemptCount
	 */
	public int getAllowedAttemptCount() {
		return allowedAttemptCount;
	}

	/**
	 * Set the allowedAttemptCount value.
	 *
	 * @param allowedAttemptCount the allowedAttemptCount to set
	 */
	public void setAllowedAttemptCount(int allowedAttemptCount) {
		// Values below 1 fall back to defaultAllowedAttempCount, so 0 gives 3.
		if (allowedAttemptCount < 1) {
			this.allowedAttemptCount = defaultAllowedAttempCount;
		} else {
			this.allowedAttemptCount = allowedAttemptCount;
		}
	}
	/*****************************************
	 * end Bloc 5 :
	 ****************************************/

	/*****************************************
	 * Bloc 6 : Performance-oriented mode
	 ****************************************/
	/**
	 * The default performance-oriented mode state value.
	 * <li>If true, the server url is chosen by performance.
	 * <li>If false, the first reachable server is used.
	 * <p>
	 * Note: true is an expensive mode that can substantially decrease the download
	 * performance by itself.
	 * <p>
	 * Note: Set default value to false.
	 */
	protected static boolean defaultPerformanceMode = false;

	/**
	 * Indicates if the download task has to be turned on performance-oriented mode.
	 * <li>If true, the server url is chosen by performance.
	 * <li>If false, the first reachable server is used.
	 * <p>
	 * Note: true is an expensive mode that can substantially decrease the download
	 * performance by itself.
	 */
	// Not Xml Managed
	private boolean isPerformanceMode = defaultPerformanceMode;

	/**
	 * Check if this task is configured to use performance-oriented mode.
	 * <li>If true, the server url is chosen by performance.
	 * <li>If false, the first reachable server is used.
	 *
	 * @return true if the task is configured to use performance-oriented mode.
	 */
	public boolean isPerformanceModeEnabled() {
		return isPerformanceMode;
	}

	/**
	 * Set performance-oriented mode value.
	 * <li>If true, the server url is chosen by performance.
	 * <li>If false, the first reachable server is used.
	 * <p>
	 * Note: true is an expensive mode that can substantially decrease the download
	 * performance by itself.
	 *
	 * @param isPerformanceModeEnabled the performance mode value to set
	 */
	public void setPerformanceMode(boolean isPerformanceModeEnabled) {
		isPerformanceMode = isPerformanceModeEnabled;
	}
	/*****************************************
	 * end Bloc 6 :
	 ****************************************/

	/*****************************************
	 * Bloc 7 : Task state
	 ****************************************/
	/**
	 * The state of the download task.
	 * 
	 * @category enumeration
	 */
	public enum State {

		/**
		 * State: download task is ready to start the download process.
		 *
		 * @category enumeration
		 */
		READY(true, true, false),

		/**
		 * State: download task is running.
		 *
		 * @category enumeration
		 */
		DOWLOADING(false, true, false),

		/**
		 * State: download task has been cancelled by user.
		 *
		 * @category enumeration
		 */
		CANCELLED(true, false, true),

		/**
		 * State: download task is finished.
		 *
		 * @category enumeration
		 */
		FINISHED(false, false, true),

		/**
		 * State: download task has failed due unsuccessful closure.
		 *
		 * @category enumeration
		 */
		FAILED(false, false, true),

		/**
		 * State: download task has been aborted due to the server unavailability.
		 *
		 * @category enumeration
		 */
		ABORTED(true, true, false),

		/**
		 * State: download task has been removed.
		 *
		 * @category enumeration
		 */
		REMOVED(false, false, true);

		/**
		 * Indicates if the state allows to start the download.
		 */
		private boolean isStartable;

		/**
		 * Indicates if the state allows to stop the download.
		 */
		private boolean isCancellable;

		/**
		 * Indicates if the state is a finished state (FINISHED, FAILED, CANCELLED,
		 * REMOVED).
		 */
		private boolean isFinished;

		/**
		 * Enum constructor.
		 *
		 * @param isStartable indicates if the state allows to start the download.
		 * @param isCancellable indicates if the state allows to stop the download.
		 * @param isFinished indicates if the state is a finished state (CANCELLED,
		 *            FINISHED, REMOVED, FAILED).
		 */
		private State(boolean isStartable, boolean isCancellable, boolean isFinished) {
			// READY and ABORTED can be both started and cancelled. CANCELLED can be started again
			// through resume but not cancelled. FINISHED, FAILED and REMOVED can be neither.
			this.isStartable = isStartable;
			this.isCancellable = isCancellable;
			this.isFinished = isFinished;
		}

		/**
		 * Check if the state allows to start the download task.
		 *
		 * @return true if so
		 */
		public boolean isStartable() {
			return isStartable;
		}

		/**
		 * Check if the state allows to stop the download task.
		 *
		 * @return true if so
		 */
		public boolean isCancellable() {
			return isCancellable;
		}

		/**
		 * Check if the state is a finished state (CANCELLED, FINISHED, REMOVED,
		 * FAILED).
		 *
		 * @return true if so
		 */
		public boolean isFinished() {
			return isFinished;
		}
	}

	/**
	 * Current download task state.
	 * 
	 * @see XmlElement
	 */
	@XmlElement(name = "DownloadTaskStatus")
	private State state = State.READY;

	/**
	 * Get the current download task state.
	 * 
	 * @return the state
	 */
	public State getState() {
		return state;
	}

	/**
	 * Save task timestamp.
	 */
	@XmlElement(name = "TimeStamp")
	private String timeStamp;

	/**
	 * Predefined MM-dd-yyyy hh:mm:ss a date format
	 *
	 * @see DateFormat, SimpleDateFormat
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a");

	/**
	 * Guards against re-entrant state updates.
	 */
	private boolean isStateUpdateOngoing = false;

	/**
	 * Set the current download task state. By default the download task is ready.
	 *
	 * @param state the state to set
	 * @see XmlElement
	 */
	public void setState(State state) {
		// Setting the current state again returns at once, so the monitors are not recreated.
		if (this.state.equals(state)) {
			return;
		} else if (isStateUpdateOngoing) {
			return;
		} else {
			// While this flag is set, any nested setState call made from a monitor callback is
			// dropped, so the state cannot change in the middle of a transition. The flag is
			// cleared only at the end of this method.
			isStateUpdateOngoing = true;
		}

		// The new state is stored before the branches run because isSuccessful, called in the
		// FINISHED branch, returns false unless the state already equals FINISHED.
		this.state = state;

		if (this.state.equals(State.READY)) {
			// Nothing to do
		} else if (this.state.equals(State.DOWLOADING)) {
			// The initial size is the sum of bytes already fetched by the runnables. For example,
			// ranges 0..99 at current byte 40 and 100..199 at current byte 150 give 40 + 50 = 90.
			progressMonitor = new DownloadTaskProgressMonitor(this, getInitialTargetFileSize());
			speedMonitor = new DownloadTaskSpeedMonitor(this);
			speedMonitor.start();

			// Passing true creates the target file. Without both a target directory and a target
			// file name there is no trace monitor, as for probe tasks, so such a task has nothing
			// to resume from.
			if (getTargetFile(true) != null) {
				// The trace file sits beside the target file, named after it plus the suffix:
				// "a.bin" gives "a.bin.downloadTaskTrace.xml".
				traceMonitor = new DownloadTaskTraceMonitor(this, FileUtils.getFile(targetDirectoryName,
						targetFileName + DownloadTask.TRACE_FILE_SUFFIX, true));
				timeStamp = dateFormat.format(new Date());
				traceMonitor.start();
			}
			if (applicationMonitor != null) {
				applicationMonitor.startTask(sourceFileSize);
			}
			if (traceMonitor != null) {
				traceMonitor.writeTrace();
			}
		} else

		{
			// The trace is written on every exit from DOWLOADING, before the trace monitor is
			// cancelled below, so the saved file holds the final state and runnable positions.
			if (traceMonitor != null) {
				traceMonitor.writeTrace();
			}

			if (this.state.equals(State.REMOVED)) {
				if (progressMonitor != null) {
					progressMonitor.cancelTask();
				}
				if (applicationMonitor != null) {
					applicationMonitor.endTask(false);
				}
			} else if (this.state.equals(State.FAILED)) {
				if (applicationMonitor != null) {
					applicationMonitor.endTask(false);
				}
			} else if (this.state.equals(State.FINISHED)) {
				boolean isSuccessful = isSuccessful();
				if (applicationMonitor != null) {
					applicationMonitor.endTask(isSuccessful);
				}
				if (!isSuccessful) {
					// The downgrade to FAILED is written directly instead of through setState, so
					// the FAILED branch does not run as well. The application monitor gets a
					// single endTask call, carrying the result of isSuccessful.
					this.state = State.FAILED;
				}
			} else if (this.state.equals(State.CANCELLED)) {
				if (progressMonitor != null) {
					progressMonitor.cancelTask();
				}
				if (applicationMonitor != null) {
					applicationMonitor.endTask(false);
				}
			} else if (this.state.equals(State.ABORTED)) {
				if (progressMonitor != null) {
					progressMonitor.abortTask();
				}
			}

			// The speed and trace monitors stop on every state other than READY and DOWLOADING,
			// ABORTED included.
			if (speedMonitor != null) {
				speedMonitor.cancel();
			}
			if (traceMonitor != null) {
				traceMonitor.cancel();
			}
		}
		isStateUpdateOngoing = false;
	}
	/*****************************************
	 * end Bloc 7 :
	 ****************************************/

	/*****************************************
	 * Bloc 8 : Source metatdata
	 ****************************************/
	/**
	 * The sources servers URL list.
	 */
	// Not Xml Managed
	private List<String> sourceServerUrlList = new ArrayList<String>();

	/**
	 * The current source server URLs.
	 * <p>
	 * Updated each time the source file URL is resolved.
	 */
	// Not Xml Managed
	private String currentSourceServerUrl;

	/**
	 * Get the source server URL list.
	 *
	 * @return the sourceServerUrlList
	 */
	public List<String> getSourceServerUrlList() {
		return sourceServerUrlList;
	}

	/**
	 * Field attribute that contains the source file name.
	 */
	// Not Xml Managed
	private String sourceFileName;

	/**
	 * Get the source file name.
	 *
	 * @return the sourceFileName
	 */
	public String getSourceFileName() {
		return sourceFileName;
	}

	/**
	 * The primary source file URL that contains the file to download.
	 */
	@XmlElement(name = "SourceFileUrl")
	private URL primarySourceFileUrl;

	/**
	 * The current source file URL that contains the file to download.
	 */
	// Not Xml Managed
	private URL sourceFileUrl;

	/**
	 * Field attribute that contains the Last-Modified header of the source file.
	 */
	@XmlElement(name = "SourceFileLastModifiedProperty")
	private String lastModifiedRemoteProperty;

	/**
	 * Field attribute that contains the source file size.
	 */
	@XmlElement(name = "SourceFileSize")
	private long sourceFileSize = -1;

	/**
	 * Field attribute that contains the MD5 checksum of the file to download.
	 */
	// Not Xml Managed
	private String sourceFileMd5CheckSum;

	/**
	 * Get the MD5 checksum of the file to download.
	 *
	 * @return the sourceFileMd5CheckSum
	 */
	protected String getSourceFileMd5CheckSum() {
		return sourceFileMd5CheckSum;
	}

	/**
	 * Get the source file size.
	 *
	 * @return the sourceFileSize
	 */
	public long getSourceFileSize() {
		return sourceFileSize;
	}

	/**
	 * Get the human readable source file size.
	 *
	 * @return the humanReadable sourceFileSize
	 */
	public String getReadableSourceFileSize() {
		return DownloadUtils.getReadableSize(getSourceFileSize());
	}
	/*****************************************
	 * end Bloc 8 :
	 ****************************************/

	/*****************************************
	 * Bloc 9 : Target metadata
	 ****************************************/
	/**
	 * Field attribute that contains the target directory.
	 */
	@XmlElement(name = "TargetDirectory")
	private String targetDirectoryName;

	/**
	 * Field attribute that contains the target file name.
	 */
	@XmlElement(name = "TargetFileName")
	private String targetFileName;

	/**
	 * Get the target directory name.
	 *
	 * @return the targetDirectoryName
	 */
	public String getTargetDirectoryName() {
		return targetDirectoryName;
	}

	/**
	 * Get the target file name.
	 *
	 * @return the targetFileName
	 */
	public String getTargetFileName() {
		return targetFileName;
	}
	/*****************************************
	 * end Bloc 9 :
	 ****************************************/

	/*****************************************
	 * Bloc 10 : Runnable list
	 ****************************************/
	/**
	 * List of the runnable tasks of the current download task.
	 * <p>
	 * The runnables are created when the download task starts, either by splitting
	 * the source file or from the trace file of a cancelled download. They are
	 * serialized in the trace file so that a cancelled download can be resumed.
	 */
	@XmlElementWrapper(name = "DownloadTaskRunnableList")
	@XmlElement(name = "DownloadTaskRunnable")
	private List<DownloadTaskRunnable> runnableList = new ArrayList<DownloadTaskRunnable>();

	protected List<DownloadTaskRunnable> getRunnableList() {
		return runnableList;
	}
	/*****************************************
	 * end Bloc 10 :
	 ****************************************/

	/*****************************************
	 * Bloc 11 : Monitoring
	 ****************************************/
	/**
	 * Reference to the progress monitor of this task.
	 * <p>
	 * This property serves to follow-up the total size of a running download task.
	 * <p>
	 * Creation of the ProgressMonitor and the initiation of the values is triggered
	 * when the state of the download task changes to running via a call to the
	 * setState method.
	 */
	@XmlElement(name = "DownloadTaskProgressMonitor")
	private DownloadTaskProgressMonitor progressMonitor;

	/**
	 * Reference to the speed monitor of this task.
	 * <p>
	 * This property serves to follow-up the speed and the elapsed time of a running
	 * download task.
	 * <p>
	 * Creation of the SpeedMonitor is triggered when the state of the download task
	 * changes to running via a call to the setState method.
	 */
	@XmlElement(name = "DownloadTaskSpeedMonitor")
	private DownloadTaskSpeedMonitor speedMonitor;

	/**
	 * Reference to the trace monitor of the download task.
	 * <p>
	 * Required to serialize runnables at each update frequency.
	 * <p>
	 * No serialization with JaxB.
	 */
	// Not Xml Managed
	private DownloadTaskTraceMonitor traceMonitor;

	/**
	 * Suffix suffixed to the targetFileName used to construct the trace file name.
	 */
	private static final String TRACE_FILE_SUFFIX = ".downloadTaskTrace.xml";

	/**
	 * Reference to the adapter of the Application Monitor (@see
	 * IDownloadTaskMonitorAdapter) of this task.
	 * <p>
	 * Application Monitor used to monitor task start and end.
	 * <p>
	 * No serialization with JaxB
	 */
	// Not Xml Managed
	private IDownloadTaskMonitorAdapter applicationMonitor;

	/**
	 * Get the this task progress manager.
	 * <p>
	 * The progress-monitor is automatically created during the download start
	 * process.
	 *
	 * @return The progress-monitor of this task.
	 */
	public DownloadTaskProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	/**
	 * Get the this task speed manager.
	 * <p>
	 * The speed-monitor is automatically created during the download start process.
	 *
	 * @return The speed-monitor of this task.
	 */
	protected DownloadTaskSpeedMonitor getSpeedMonitor() {
		return speedMonitor;
	}

	/**
	 * Get the this task trace manager.
	 * <p>
	 * The trace-monitor is automatically created during the download start process.
	 *
	 * @return The trace-monitor of this task.
	 */
	protected DownloadTaskTraceMonitor getTraceMonitor() {
		return traceMonitor;
	}

	/**
	 * Get the adapter of the parent monitor of this task.
	 *
	 * @return the adapter of the parent monitor: IDownloadTaskMonitorAdapter.
	 */
	public IDownloadTaskMonitorAdapter getParentMonitor() {
		return applicationMonitor;
	}

	/**
	 * Get the speed of this task in bytes per second (B/s).
	 *
	 * @return the task speed.
	 */
	public long getSpeed() {
		return speedMonitor.getSpeed();
	}

	/**
	 * Get the human readable speed of this task.
	 *
	 * @return the human speed.
	 */
	public String getReadableSpeed() {
		return DownloadUtils.getReadableSpeed(getSpeed());
	}

	/**
	 * Get the max speed of this task in bytes per second (B/s).
	 *
	 * @return the task max speed.
	 */
	public long getMaxSpeed() {
		return speedMonitor.getMaxSpeed();
	}

	/**
	 * Get the human readable max speed of this task.
	 *
	 * @return the human max speed.
	 */
	public String getReadableMaxSpeed() {
		return DownloadUtils.getReadableSpeed(getMaxSpeed());
	}

	/**
	 * Get the last average speed of this task in bytes per second (B/s).
	 *
	 * @return the average speed.
	 */
	public long getAverageSpeed() {
		return speedMonitor.getAverageSpeed();
	}

	/**
	 * Get the human readable average speed of this task in.
	 *
	 * @return the human average speed.
	 */
	public String getReadableAverageSpeed() {
		return DownloadUtils.getReadableSpeed(getAverageSpeed());
	}

	/**
	 * Get the elapsed time of this task.
	 *
	 * @return the elapsed time.
	 */
	public long getElapsedTime() {
		return speedMonitor.getElapsedTime();
	}

	/**
	 * Get the initial target size that contains the result file to download.
	 * <p>
	 * This method is called to initiate the total size property of the
	 * progressMonitor during a fresh run (cancelled or not). During a resume, this
	 * size is not null,
	 *
	 * @return the initialSize of the targetSize
	 */
	private long getInitialTargetFileSize() {
		long targetFileSize = 0;
		for (DownloadTaskRunnable runnable : runnableList) {
			targetFileSize += (runnable.getCurrentByte() - runnable.getStartByte());
		}
		return targetFileSize;
	}

	/**
	 * Get the target size that contains the result file to download.
	 *
	 * @return the total size of the ProgressMonitor
	 */
	public long getTargetFileSize() {
		// progressMonitor stays null until the task first enters DOWLOADING; the speed getters
		// below likewise need speedMonitor.
		return progressMonitor.getTargetFileSize();
	}

	/**
	 * Get the human-readable target size.
	 *
	 * @return the human-readable target size.
	 */
	public String getReadableTargetFileSize() {
		return DownloadUtils.getReadableSize(getTargetFileSize());
	}

	/**
	 * Get the trace file of this file to download.
	 *
	 * @return the traceFile
	 */
	protected File getTraceFile() {
		// traceMonitor is null unless this task has entered DOWLOADING with a target file.
		return traceMonitor.getTraceFile();
	}
	/*****************************************
	 * end Bloc 11 :
	 ****************************************/

	/*****************************************
	 * Bloc 12 : Constructor
	 ****************************************/
	/**
	 * Declares an empty download task, used when unmarshalling a trace file.
	 */
	@SuppressWarnings("unused")
	private DownloadTask() {

		// no operations.
	}

	/**
	 * Declares a new download task for the described file.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrlList The source server url list; must not be null or
	 *            empty list, unless a UnknownHostException is thrown at runtime.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param sourceFileMd5CheckSum The md5 checksum of the source file; can be set
	 *            to null if unknown.
	 * @param targetDirectoryName The target directory into which the file is
	 *            downloaded; can be set to null.
	 * @param targetFileName The target file name; can be set to null.
	 * @param monitor The parent monitor; can be set to null.
	 */

	public DownloadTask(List<String> sourceServerUrlList, String sourceFileName, String sourceFileMd5CheckSum,
			 String targetDirectoryName, String targetFileName, IDownloadTaskMonitorAdapter monitor)  {

		this.sourceFileName = sourceFileName;
		this.sourceFileMd5CheckSum = sourceFileMd5CheckSum;
		this.targetDirectoryName = targetDirectoryName;
		this.targetFileName = targetFileName;

		this.state = DownloadTask.State.READY;
		this.applicationMonitor = monitor;
		for (String sourceServerUrl : sourceServerUrlList) {
			if (!sourceServerUrl.endsWith("/")) {
				sourceServerUrl = sourceServerUrl.concat("/");
			}
			this.sourceServerUrlList.add(sourceServerUrl);
		}
	}

	/**
	 * Declares a probe download task for the given URL, used to compare the
	 * performance of several URLs.
	 *
	 * @param primarySourceFileUrl The source file url; mustn't be null.
	 */
	private DownloadTask(URL primarySourceFileUrl)  {
		this.sourceFileName = null;
		this.sourceFileMd5CheckSum = null;
		this.targetDirectoryName = null;
		this.targetFileName = null;

		this.state = DownloadTask.State.READY;
		this.applicationMonitor = null;
		this.primarySourceFileUrl = primarySourceFileUrl;
		// The URL is set directly so that getSourceFileUrl(false, false) returns it without
		// resolving. The server list stays empty, so no alternate server can be tried.
		this.sourceFileUrl = primarySourceFileUrl;
	}

	/**
	 * Clones a download task.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param task The download task source; must not be null.
	 */
	public DownloadTask(DownloadTask task) {
		// Only the construction parameters are copied; state, id, manager and runnables start
		// fresh. Server entries already end with "/", so they are added unchanged.
		this(task.getSourceServerUrlList(), task.getSourceFileName(), task.getSourceFileMd5CheckSum(),
				task.getTargetDirectoryName(), task.getTargetFileName(), task.getParentMonitor());
	}

	/**
	 * Declares a new download task. Md5Checksum is ignored and targetFileName takes
	 * the sourceFileName value.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrlList The source server url list; must not be null or
	 *            empty list, unless a UnknownHostException is thrown at runtime.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param targetDirectoryPath The target directory into which the file is
	 *            downloaded; must not be null.
	 */
	public DownloadTask(List<String> sourceServerUrlList, String sourceFileName, Path targetDirectoryPath)  {
		// The target file takes the source file name, and the directory is stored as an absolute
		// path string.
		this(sourceServerUrlList, sourceFileName, null, targetDirectoryPath.toFile().getAbsolutePath(), sourceFileName,
				null);
	}

	/**
	 * Declares a new download task. TargetFileName takes the sourceFileName value.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrlList The source server url list; must not be null or
	 *            empty list, unless a UnknownHostException is thrown at runtime.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param sourceFileMd5CheckSum The md5 checksum of the source file; can be set
	 *            to null if unknown.
	 * @param targetDirectoryPath The target directory into which the file is
	 *            downloaded; must not be null.
	 */
	public DownloadTask(List<String> sourceServerUrlList, String sourceFileName, String sourceFileMd5CheckSum,
			Path targetDirectoryPath)  {
		this(sourceServerUrlList, sourceFileName, sourceFileMd5CheckSum, targetDirectoryPath.toFile().getAbsolutePath(),
				sourceFileName, null);
	}

	/**
	 * Declares a new download task. Md5Checksum is ignored and targetFileName takes
	 * the sourceFileName value.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrlList The source server url list; must not be null or
	 *            empty list, unless a UnknownHostException is thrown at runtime.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param targetDirectoryPath The target directory into which the file is
	 *            downloaded; must not be null.
	 * @param monitor The parent monitor; can be set to null.
	 */
	public DownloadTask(List<String> sourceServerUrlList, String sourceFileName, Path targetDirectoryPath,
			IDownloadTaskMonitorAdapter monitor)  {
		this(sourceServerUrlList, sourceFileName, null, targetDirectoryPath.toFile().getAbsolutePath(), sourceFileName,
				monitor);
	}

	/**
	 * Declares a new download task. The file target name takes the sourceFileName
	 * value.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrlList The source server url list; must not be null or
	 *            empty list, unless a UnknownHostException is thrown at runtime.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param sourceFileMd5CheckSum The md5 checksum of the source file; can be set
	 *            to null if unknown.
	 * @param targetDirectoryPath The target directory into which the file is
	 *            downloaded; must not be null.
	 * @param monitor The parent monitor; can be set to null.
	 */
	public DownloadTask(List<String> sourceServerUrlList, String sourceFileName, String sourceFileMd5CheckSum,
			Path targetDirectoryPath, IDownloadTaskMonitorAdapter monitor) {
		this(sourceServerUrlList, sourceFileName, sourceFileMd5CheckSum, targetDirectoryPath.toFile().getAbsolutePath(),
				sourceFileName, monitor);
	}

	/**
	 * Declares a new download task for the described file on a single server.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrl The source server url.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param sourceFileMd5CheckSum The md5 checksum of the source file; can be set
	 *            to null if unknown.
	 * @param targetDirectoryName The target directory into which the file is
	 *            downloaded; can be set to null.
	 * @param targetFileName The target file name; can be set to null.
	 * @param monitor The parent monitor; can be set to null.
	 */
	public DownloadTask(String sourceServerUrl, String sourceFileName, String sourceFileMd5CheckSum,
			String targetDirectoryName, String targetFileName, IDownloadTaskMonitorAdapter monitor) {
		// The single server is wrapped in a one-element list; the main constructor then adds the
		// trailing "/".
		this(new ArrayList<String>() {
			{
				add(sourceServerUrl);
			}
		}, sourceFileName, sourceFileMd5CheckSum, targetDirectoryName, targetFileName, monitor);
	}

	/**
	 * Declares a new download task. Md5Checksum is ignored and targetFileName takes
	 * the sourceFileName value.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrl The source server url.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param targetDirectoryPath The target directory into which the file is
	 *            downloaded; must not be null.
	 */
	public DownloadTask(String sourceServerUrl, String sourceFileName, Path targetDirectoryPath)  {
		this(new ArrayList<String>() {
			{
				add(sourceServerUrl);
			}
		}, sourceFileName, targetDirectoryPath);
	}

	/**
	 * Declares a new download task. TargetFileName takes the sourceFileName value.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrl The source server url.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param sourceFileMd5CheckSum The md5 checksum of the source file; can be set
	 *            to null if unknown.
	 * @param targetDirectoryPath The target directory into which the file is
	 *            downloaded; must not be null.
	 */
	public DownloadTask(String sourceServerUrl, String sourceFileName, String sourceFileMd5CheckSum,
			Path targetDirectoryPath)  {
		this(new ArrayList<String>() {
			{
				add(sourceServerUrl);
			}
		}, sourceFileName, sourceFileMd5CheckSum, targetDirectoryPath);
	}

	/**
	 * Declares a new download task. Md5Checksum is ignored and targetFileName takes
	 * the sourceFileName value.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrl The source server url.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param targetDirectoryPath The target directory into which the file is
	 *            downloaded; must not be null.
	 * @param monitor The parent monitor; can be set to null.
	 */
	public DownloadTask(String sourceServerUrl, String sourceFileName, Path targetDirectoryPath,
			IDownloadTaskMonitorAdapter monitor)  {
		this(new ArrayList<String>() {
			{
				add(sourceServerUrl);
			}
		}, sourceFileName, targetDirectoryPath, monitor);
	}

	/**
	 * Declares a new download task. TargetFileName takes the sourceFileName value.
	 * <p>
	 * The task download can start when a thread is available from a thread pool you
	 * can configure it thanks to the {@link DownloadManager} class.
	 *
	 * @param sourceServerUrl The source server url.
	 * @param sourceFileName The source file name; must not be null or empty string.
	 * @param sourceFileMd5CheckSum The md5 checksum of the source file; can be set
	 *            to null if unknown.
	 * @param targetDirectoryPath The target directory into which the file is
	 *            downloaded; must not be null.
	 * @param monitor The parent monitor; can be set to null.
	 */
	public DownloadTask(String sourceServerUrl, String sourceFileName, String sourceFileMd5CheckSum,
			Path targetDirectoryPath, IDownloadTaskMonitorAdapter monitor)  {
		this(new ArrayList<String>() {
			{
				add(sourceServerUrl);
			}
		}, sourceFileName, sourceFileMd5CheckSum, targetDirectoryPath, monitor);
	}

	/*****************************************
	 * end Bloc 12 :
	 ****************************************/

	/*****************************************
	 * Bloc 13 : Params helpers
	 ****************************************/

	/**
	 * Get the primary URL associated with the source file. Build the sourceFileUrl
	 * property unless it is already build.
	 *
	 * @return the primary URL associated with the source file.
	 * @throws MalformedURLException
	 * @see IOException
	 */

	public URL getPrimarySourceFileUrl() throws MalformedURLException {
		// Resolves only when no URL has been built yet.
		getSourceFileUrl(false, false);
		return primarySourceFileUrl;
	}

	/**
	 * Get the URL associated with the source file. The URL is resolved from the
	 * server list unless it is already built; it is resolved again when
	 * forceRefresh is true. Nothing is resolved without a parent manager.
	 *
	 * @param forceRefresh If true, the URL is resolved again.
	 * @param moveToNextServer If true and several servers are known, the current
	 *            server is left out of the resolution.
	 * @return the URL associated with the source file.
	 * @throws MalformedURLException
	 * @see IOException
	 */
	public URL getSourceFileUrl(boolean forceRefresh, boolean moveToNextServer) throws MalformedURLException {
		// Without a parent manager nothing is resolved and the stored URL is returned as is; that
		// is null for tasks built from a server list.
		if ((sourceFileUrl == null) || forceRefresh) {
			if (manager != null) {
				// Resolution works on a copy, so leaving out the current server never shrinks the
				// task's own list.
				List<String> _sourceServerUrlList = new ArrayList<String>();
				_sourceServerUrlList.addAll(sourceServerUrlList);

				// With a single server the current one is kept, since removing it would leave
				// nothing to resolve.
				if (moveToNextServer && (_sourceServerUrlList.size() > 1)) {
					try {
						_sourceServerUrlList.remove(currentSourceServerUrl);
					} catch (NullPointerException e) {
						// No operations
					}
				}

				String url = resolveUrl(sourceFileName, _sourceServerUrlList);
				sourceFileUrl = new URL(url);
			}
		}
		return sourceFileUrl;
	}

	/**
	 * Resolve the URL of the given file name from the given server list. Each
	 * server is checked with a HEAD request; in performance-oriented mode all the
	 * servers are checked and the best performing URL is kept, otherwise the first
	 * reachable one is used. If no server is reachable, the URL on the first server
	 * is returned.
	 *
	 * @param fileName The file to download.
	 * @param serverUrlList The server list.
	 * @return the resolved URL, or null if there is no manager, no file name or no
	 *         server.
	 */
	private String resolveUrl(String fileName, List<String> serverUrlList) {
		if (manager == null) {
			currentSourceServerUrl = null;
			return null;
		}
		if ((fileName == null) || fileName.isEmpty() || serverUrlList.isEmpty()) {
			currentSourceServerUrl = null;
			return null;
		}

		List<String> workingUrlList = new ArrayList<String>();
		Map<String, String> urlMap = new HashMap<String, String>();

		// Cleared first, so the primary URL of a previous resolution does not survive a new one.
		primarySourceFileUrl = null;
		String workingUrl = null;
		HttpURLConnection urlConn = null;
		URL url = null;
		for (int i = 0; i < serverUrlList.size(); i++) {
			workingUrl = serverUrlList.get(i) + fileName;

			// MalformedURLException
			try {
				url = new URL(workingUrl);
			} catch (MalformedURLException e) {
				continue;
			}

			urlConn = null;
			try {
				// openConnection returns null for an unreachable file or an unknown size, so only
				// servers that answer with a size count as working. Each probe also overwrites
				// sourceFileSize.
				urlConn = openConnection(url);
			} catch (IOException e) {
				urlConn = null;
			} finally {
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}
			if (urlConn != null) {
				// The map goes from the final, post-redirect URL to the URL built from the server
				// list. The method returns the final URL, while primarySourceFileUrl and
				// currentSourceServerUrl come from the built one so that they match entries of the
				// server list. If two servers redirect to the same final URL, the map keeps the
				// later server.
				urlMap.put(urlConn.getURL().toString(), workingUrl);
				workingUrlList.add(urlConn.getURL().toString());
				// Outside performance mode the loop stops at the first working server.
				if (!isPerformanceMode) {
					break;
				}
			}
		}

		if (workingUrlList.isEmpty()) {
			// No server answered, so the URL on the first server is used unchecked.
			workingUrl = serverUrlList.get(0) + fileName;
			try {
				primarySourceFileUrl = new URL(workingUrl);
				currentSourceServerUrl = getServerFromUrl(workingUrl);
			} catch (MalformedURLException e) {
				// No operations
			}
			return workingUrl;
		}

		// Servers are compared only when at least two URLs work. A failed or empty comparison
		// falls back to the first working URL.
		if (isPerformanceMode && (workingUrlList.size() > 1)) {
			String bestPerformanceUrl = null;
			try {
				bestPerformanceUrl = getPerformanceOrientedUrl(workingUrlList);
			} catch (IOException e) {
				// No operations
			}
			if (bestPerformanceUrl == null) {
				bestPerformanceUrl = workingUrlList.get(0);
			}
			try {
				primarySourceFileUrl = new URL(urlMap.get(bestPerformanceUrl));
				currentSourceServerUrl = getServerFromUrl(urlMap.get(bestPerformanceUrl));
			} catch (MalformedURLException e) {
				// No operations
			}
			return bestPerformanceUrl;

		}

		workingUrl = workingUrlList.get(0);
		try {
			primarySourceFileUrl = new URL(urlMap.get(workingUrl));
			currentSourceServerUrl = getServerFromUrl(urlMap.get(workingUrl));
		} catch (MalformedURLException e) {
			// No operations
		}
		return workingUrl;
	}

	/**
	 * Get the server URL from the given URL.
	 * <p>
	 * The server URL is computed from the specified URL, leading with the protocol,
	 * to the last "/" char included.
	 * 
	 * @param url The URL.
	 * @return A string representing the server URL, or an empty string if the URL
	 *         does not contain any "/" char.
	 */
	private String getServerFromUrl(String url) {
		return url.substring(0, url.lastIndexOf("/") + 1);
	}

	/**
	 * Called internally to get the URL from the given list that provides the best
	 * performance.
	 * 
	 * @param urlList The list of URL where to find the best one.
	 * @return The URL that provides the best performance, or null if no probe of
	 *         the URLs could start.
	 * @throws UnknownHostException Exception thrown while opening a connection
	 *             because of a host connection problem.
	 * @throws MalformedURLException Exception thrown while opening a connection
	 *             because the URL is malformed.
	 * @throws SocketTimeoutException Exception thrown while opening a connection
	 *             because of a timeout on the host side.
	 * @throws ProtocolException Exception thrown while opening a connection because
	 *             of a protocol problem.
	 * @throws IOException Exception thrown while opening a connection due to a fail
	 *             closure of the connection.
	 */
	private String getPerformanceOrientedUrl(List<String> urlList) throws SocketTimeoutException,
			UnknownHostException, MalformedURLException, ProtocolException, IOException {
		DownloadTask bestTask = null;
		DownloadTask fakeTask = null;
		for (String url : urlList) {
			// MalformedURLException
			fakeTask = new DownloadTask(new URL(url));
			// Each candidate runs as a separate probe task on this manager, with this task's
			// thread count. Performance mode is kept off so that a probe never starts a comparison
			// of its own.
			fakeTask.setPerformanceMode(false);
			fakeTask.setThreadCount(this.getThreadCount());
			// A negative id marks a probe: id 3 gives -3. setId assigns only while the probe's id
			// is still 0, which it is at this point.
			fakeTask.setId(this.getId() * -1);
			fakeTask.setManager(this.manager);
			// A probe that can't start is left out.
			if (!fakeTask.start()) {
				continue;
			}
			// A probe that stops downloading stays READY or ABORTED, which are not finished states.
			while (fakeTask.getState().equals(State.DOWLOADING)) {
				try {
					// The probe is polled every 500 ms until it leaves DOWLOADING. On interrupt
					// the flag is restored and waiting stops.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (bestTask == null) {
				bestTask = fakeTask;
			} else {
				// The probe whose thread count stayed highest wins. The count drops to 1 when the
				// server refuses byte ranges or after an abort restart. On a tie the earlier URL
				// is kept.
				if (fakeTask.getThreadCount() > bestTask.getThreadCount()) {
					bestTask = fakeTask;
				}
			}
		}
		// No probe could start, so the caller falls back to the first working URL.
		if (bestTask == null) {
			return null;
		}
		// MalformedURLException
		return bestTask.getSourceFileUrl(false, false).toString();
	}

	/**
	 * Split the source file of this task in runnables.
	 *
	 * @return The runnable list that represented this task.
	 * @see MalformedURLException
	 * @see ProtocolException
	 * @see IOException
	 */
	private List<DownloadTaskRunnable> split() throws UnknownHostException,MalformedURLException, ProtocolException,
			SocketTimeoutException, IOException {
		List<DownloadTaskRunnable> runnableList = new ArrayList<DownloadTaskRunnable>();
		// openConnection has already sent a HEAD request, followed redirects and set
		// sourceFileSize. It returns a new, unconnected connection to the final URL, which is
		// probed again here.
		HttpURLConnection urlConn = openConnection(getSourceFileUrl(false, false));
		if (urlConn == null) {
			return runnableList;
		}
		// Reading the size of the file; nothing can be split if it is unknown.
		urlConn.setRequestMethod("HEAD");
		if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// If this second response is not OK, the size set by openConnection is kept.
			this.sourceFileSize = urlConn.getContentLengthLong();
		}
		if (this.sourceFileSize == -1) {
			return runnableList;
		}

		lastModifiedRemoteProperty = urlConn.getHeaderField("Last-Modified");
		String headerField = urlConn.getHeaderField("Accept-Ranges");
		// A single thread is used when the server does not accept byte ranges
		if (headerField == null) {
			// Several threads are kept only when Accept-Ranges is exactly "bytes". Only
			// currentThreadCount drops to 1; requiredThreadCount is unchanged.
			currentThreadCount = 1;
		} else {
			if (!headerField.equals("bytes")) {
				currentThreadCount = 1;
			}
		}

		// Compute runnableByteLength and create runnable list for this task.
		if (sourceFileSize > 0) {
			// The file is cut into equal slices and the last runnable takes the remainder. For
			// example, 10 bytes on 4 threads gives a length of 2 and the ranges 0-1, 2-3, 4-5 and
			// 6-9. A zero-length file creates no runnable, so start returns false.
			long runnableByteLength = sourceFileSize / currentThreadCount;
			for (int i = 0; i < currentThreadCount; i++) {
				long startByte = runnableByteLength * i;
				long endByte;
				if (i == currentThreadCount - 1) {
					endByte = sourceFileSize - 1;
				} else {
					endByte = runnableByteLength * (i + 1) - 1;
				}
				DownloadTaskRunnable runnable = new DownloadTaskRunnable(this, startByte, endByte);
				runnableList.add(runnable);
			}
		}
		urlConn.disconnect();
		return runnableList;
	}

	/**
	 * Remove this task.
	 */
	public void remove() {
		setState(State.REMOVED);
	}

	/**
	 * Guards against concurrent starts of this task.
	 */
	private boolean isStartOngoing = false;

	/**
	 * Start the download task. This method set the sourceFile Url and split the
	 * source file into runnable parts, or resumes a cancelled download from its
	 * trace file. This method has to be called after Constructor.
	 * 
	 * @return True if the task is started, false otherwise.
	 * @throws UnknownHostException 
	 * @throws MalformedURLException 
	 * @throws SocketTimeoutException 
	 * @throws ProtocolException 
	 * @throws IOException 
	 */
	public boolean start() throws UnknownHostException, MalformedURLException, SocketTimeoutException, ProtocolException, IOException {
		// A call made while a start is in progress returns true and does nothing else.
		if (isStartOngoing) {
			return true;
		} else {
			isStartOngoing = true;
		}

		if (!state.isStartable()) {
			isStartOngoing = false;
			return false;
		}

		// An aborted task restarts in two steps. The first abort re-resolves the URL, drops to one
		// thread and turns performance mode off. A second abort, already on one thread, moves to
		// another server once, if the list holds more than one.
		if (state.equals(State.ABORTED)) {
			progressMonitor.resetTargetFileSize();
			if (this.getThreadCount() != 1) {
				this.getSourceFileUrl(true, false);
				// Assigned directly instead of through setThreadCount, so requiredThreadCount
				// keeps the value that was asked for.
				currentThreadCount = 1;
				this.setPerformanceMode(false);
			} else {
				if (this.canTryAlternateSourceServer()) {
					this.getSourceFileUrl(true, true);
					isAlternateSourceServer = true;
				}
			}
		}

		// Cleared before resume or split, so a restart never keeps the runnables of a previous
		// run.
		this.runnableList.clear();

		// A cancelled task resumes from its trace file. When nothing can be rebuilt, it goes back
		// to READY so that the split below starts over.
		if (state.equals(State.CANCELLED)) {
			runnableList.addAll(resume());
			if (runnableList.isEmpty()) {
				this.setState(State.READY);
			}
		}

		// After a successful resume the state is still CANCELLED, which skips the split and keeps
		// the partly written target file.
		if (!state.equals(State.CANCELLED)) {
			try {
				runnableList.addAll(split());
				// A start that splits the source file anew begins with an empty target file.
				if (!runnableList.isEmpty() && getTargetFile() != null) {
					FileUtils.delete(getTargetFile().toPath());
				}
			} catch ( UnknownHostException e) {
				e.printStackTrace();
				isStartOngoing = false;
				throw e;
			} catch ( MalformedURLException e) {
				e.printStackTrace();
				isStartOngoing = false;
				throw e;
			} catch ( SocketTimeoutException e) {
				e.printStackTrace();
				isStartOngoing = false;
				throw e;
			} catch ( ProtocolException e) {
				e.printStackTrace();
				isStartOngoing = false;
				throw e;
			} catch ( IOException e) {
				e.printStackTrace();
				isStartOngoing = false;
				throw e;
			}
		}

		// The list is empty when the file size is unknown or zero, when no server answered, or
		// when no URL could be resolved. In that case nothing is submitted and the state is left
		// as it is.
		if (runnableList.isEmpty()) {
			isStartOngoing = false;
			return false;
		}

		/*
		 * Change the state and trigger on state changed listeners.
		 */
		this.setState(State.DOWLOADING);
		// Create the target file;
		this.getTargetFile(true);
		// submit runnable list to the thread pool, which waits for the whole list before it
		// checks whether the task is finished.
		synchronized (this) {
			// The state was switched to DOWLOADING before this point, so the monitors exist before
			// any runnable is handed to the manager's pool.
			for (DownloadTaskRunnable runnable : runnableList) {
				manager.getThreadPool().submit(runnable);
			}
		}
		isStartOngoing = false;
		return true;
	}

	/**
	 * Resume the download task marshalled by the given trace file. This method is
	 * used to resume a cancelled or interrupted task.
	 * <p>
	 * The trace file is unmarshalled and an initialized array of runnables, created
	 * refer to the trace file. After successful unmarshalling, the runnable list
	 * initialized from the saved runnable list is used to construct the
	 * runnableList property.
	 *
	 * @return the runnables rebuilt from the trace file, empty if there is none.
	 */
	private List<DownloadTaskRunnable> resume() {
		List<DownloadTaskRunnable> runnableList = new ArrayList<DownloadTaskRunnable>();
		// The trace monitor exists only after this task object has entered DOWLOADING with a
		// target file, so a newly built task has nothing to resume from.
		if (traceMonitor == null) {
			return runnableList;
		}
		File traceFile = getTraceFile();
		if (!traceFile.exists()) {
			return runnableList;
		}
		if (getTargetFile() == null) {
			return runnableList;
		}
		DownloadTask task = null;
		try {
			JAXBContext context = JAXBContext.newInstance(DownloadTask.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// The unmarshalled task is read only for its runnable positions; none of its other
			// fields are copied into this task.
			task = (DownloadTask) unmarshaller.unmarshal(traceFile);
		} catch (JAXBException e) {
			try {
				// An unreadable trace file is deleted.
				e.printStackTrace();
				FileUtils.delete(traceFile.toPath());
			} catch (IOException e1) {
				// Nothing to do.
			}
		}
		if (task == null) {
			return runnableList;
		}
		for (DownloadTaskRunnable _runnable : task.getRunnableList()) {
			// Each saved runnable is rebuilt bound to this task with its start, current and end
			// bytes, so downloading continues from the saved current byte.
			DownloadTaskRunnable runnable = new DownloadTaskRunnable(this, _runnable.getStartByte(),
					_runnable.getCurrentByte(), _runnable.getEndByte());
			runnableList.add(runnable);
		}
		// The thread count follows the number of saved runnables, which may differ from the count
		// requested for this run.
		this.currentThreadCount = runnableList.size();
		return runnableList;
	}

	/**
	 * Get the file target.
	 *
	 * @return the target file.
	 */
	public File getTargetFile() {
		// Returns null unless both directory and name are set, and never creates the file.
		if ((targetDirectoryName != null) && (targetFileName != null)) {
			return FileUtils.getFile(targetDirectoryName, targetFileName, false);
		}
		return null;
	}

	/**
	 * Get the file target from the current metatdata.
	 *
	 * @param doCreateMissingFile if true and the file does not exist, creates it.
	 * @return the target file name.
	 */
	public File getTargetFile(boolean doCreateMissingFile) {
		if ((targetDirectoryName != null) && (targetFileName != null)) {
			return FileUtils.getFile(targetDirectoryName, targetFileName, doCreateMissingFile);
		}
		return null;
	}
	/*****************************************
	 * end Bloc 13 :
	 ****************************************/

	/*****************************************
	 * Inherited methods
	 ****************************************/

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal tasks hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((targetDirectoryName == null) ? 0 : targetDirectoryName.hashCode());
		result = prime * result + ((targetFileName == null) ? 0 : targetFileName.hashCode());
		return result;
	}

	/**
	 * A task's identity is its target directory and file name only, so two tasks writing the same
	 * file are equal whatever their sources. Probe tasks, with both fields null, all equal one
	 * another.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DownloadTask other = (DownloadTask) obj;
		if (targetDirectoryName == null) {
			if (other.targetDirectoryName != null) {
				return false;
			}
		} else if (!targetDirectoryName.equals(other.targetDirectoryName)) {
			return false;
		}
		if (targetFileName == null) {
			if (other.targetFileName != null) {
				return false;
			}
		} else if (!targetFileName.equals(other.targetFileName)) {
			return false;
		}
		return true;
	}
	/*****************************************
	 * end inherited methods
	 ****************************************/

	/**
	 * Cancel task.
	 */
	public void cancel() {
		// Only READY, DOWLOADING and ABORTED can be cancelled; a second cancel does nothing.
		if (!state.isCancellable()) {
			return;
		}
		setState(State.CANCELLED);
	}

	/**
	 * Indicates if the download task terminates with no error.
	 *
	 * @return true if the state of the download task is FINISHED, if the remote and
	 *         local file sizes are equal and if the md5 checksums of the remote and
	 *         local file are equal if the source md5 checksum is provided
	 */
	public boolean isSuccessful() {
		if (!state.equals(State.FINISHED)) {
			return false;
		}

		// This compares against the progress monitor's size, which exists only once the task has
		// entered DOWLOADING.
		if (this.getSourceFileSize() != this.getTargetFileSize()) {
			return false;
		}

		if (sourceFileMd5CheckSum != null) {
			String md5CheckSum = null;
			try {
				md5CheckSum = FileUtils.getMD5CheckSum(this.getTargetFile(true).toPath());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return true;
			} finally {
				// This finally block also runs after the catch blocks. When the checksum can't be
				// computed, md5CheckSum stays null, this comparison fails, and the method returns
				// false instead of the catch's true. The check is case-sensitive string equality.
				if (!sourceFileMd5CheckSum.equals(md5CheckSum)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Open HTTP connection from the given source file and set the fileSize unless
	 * it is already built. Redirections are followed.
	 *
	 * @param sourceFileUrl the source file URL.
	 * @return a connection to the resolved URL, or null if the file can't be
	 *         downloaded from it.
	 * @throws MalformedURLException
	 * @throws ProtocolException
	 * @throws IOException
	 */
	public HttpURLConnection openConnection(URL sourceFileUrl) throws  UnknownHostException,MalformedURLException, SocketTimeoutException, ProtocolException,
			IOException {
		if (sourceFileUrl == null) {
			return null;
		}

		HttpURLConnection urlConn = null;
		// The manager must be set here; its proxy decides which openConnection overload is used.
		if (manager.getProxy().equals(Proxy.NO_PROXY)) {
			urlConn = (HttpURLConnection) sourceFileUrl.openConnection();
		} else {
			urlConn = (HttpURLConnection) sourceFileUrl.openConnection(manager.getProxy());
		}

		if (urlConn == null) {
			return null;
		}
		// Configuring connection urlConn
		urlConn.setDefaultUseCaches(false);
		// setDefaultUseCaches changes the default for every connection created later in the JVM,
		// not only this one.
		urlConn.setUseCaches(false);
		// The default HTTP connection time out default value used to wait the
		// establishment of the connection before throwing a java.net.SocketTimeoutException.
		urlConn.setConnectTimeout(defaultHttpConnectionTimeOut);
		// The default HTTP read time out default value used to wait the reading of data to be downloaded from the
		// server
		// before throwing a java.net.SocketTimeoutException.
		urlConn.setReadTimeout(defaultHttpReadTimeOut);
		// The request Method
		urlConn.setRequestMethod("HEAD");

		// The file can't be downloaded if its size is unknown or if the response is
		// neither OK nor a redirection.
		int responseCode = urlConn.getResponseCode();
		// A 200 response without Content-Length gives -1, which marks the size unknown and rejects
		// the URL.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			this.sourceFileSize = urlConn.getContentLengthLong();
			if (this.sourceFileSize == -1) {
				urlConn.disconnect();
				urlConn = null;
			}

		} else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
			// Only 301, 302 and 303 are followed, through a recursive call on the Location header.
			// A missing header rejects the URL, and any other code, 307 and 308 included, returns
			// null.
			String currentFileUrlStr = urlConn.getHeaderField("Location");
			urlConn.disconnect();
			urlConn = null;
			if (currentFileUrlStr != null) {
				urlConn = openConnection(new URL(currentFileUrlStr));
			}
		} else {
			urlConn.disconnect();
			urlConn = null;
		}
		if (urlConn != null) {
			// The HEAD connection is dropped and a fresh, unconnected one to the final URL is
			// returned. It has the same cache and timeout settings and the default GET method, so
			// the caller can still change request settings.
			URL _sourceFileUrl = urlConn.getURL();
			urlConn.disconnect();
			if (manager.getProxy().equals(Proxy.NO_PROXY)) {
				urlConn = (HttpURLConnection) _sourceFileUrl.openConnection();
			} else {
				urlConn = (HttpURLConnection) _sourceFileUrl.openConnection(manager.getProxy());
			}

			// Configuring connection urlConn
			urlConn.setDefaultUseCaches(false);
			urlConn.setUseCaches(false);
			// The default HTTP connection time out default value used to wait the
			// establishment of the connection before throwing a
			// java.net.SocketTimeoutException.
			urlConn.setConnectTimeout(defaultHttpConnectionTimeOut);
			// The default HTTP read time out default value used to wait the reading of data
			// to be downloaded from the server
			// before throwing a java.net.SocketTimeoutException.
			urlConn.setReadTimeout(defaultHttpReadTimeOut);
		}

		return urlConn;
	}

	/**
	 * Check if the remote host of the source file can be reached.
	 *
	 * @return true if connection is ok, false otherwise
	 */
	public boolean isRemoteHostConnectionEstablished()  throws UnknownHostException,MalformedURLException, SocketTimeoutException, ProtocolException,
	IOException {
		// Forcing a refresh probes the servers again, which can change the current server, the
		// primary URL and sourceFileSize.
		HttpURLConnection urlConn = openConnection(getSourceFileUrl(true, false));
		if (urlConn != null) {
			urlConn.disconnect();
		}
		return (urlConn != null);
	}

	public String getLastModifiedRemoteProperty() {
		return lastModifiedRemoteProperty;
	}
}
