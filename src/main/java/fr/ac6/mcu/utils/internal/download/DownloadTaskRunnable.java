/*
 * Downloads one inclusive byte range of a task's remote file into the shared target file, so
 * several instances can fill disjoint parts of one file at once. run opens a GET connection and,
 * when the task has several threads or is resuming, asks only for the remaining range with an
 * If-Unmodified-Since check. It then copies the body into the file at currentByte and reports each
 * chunk to the task's progress monitor. The pool reads the finished, cancelled and aborted flags
 * afterwards to choose between retry, restart and completion.
 */
package fr.ac6.mcu.utils.internal.download;

import fr.ac6.mcu.utils.download.DownloadTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DownloadTaskRunnable")
@XmlAccessorType(XmlAccessType.NONE)
public class DownloadTaskRunnable implements Runnable 
{
	private static final int BUFFER_SIZE = 4096;

	@XmlElement(name = "startByte")
	private long startByte;
	@XmlElement(name = "currentByte")
	private long currentByte;
	@XmlElement(name = "endByte")
	private long endByte;
	@XmlElement(name = "attemptCount")
	private int attemptCount = 0;
	private boolean isFinished = false;
	private boolean isCancelled = false;
	private boolean isAborted = false;
	
	private DownloadTask task;
	/**
	 * Shared by all instances: maps a task id to the last worker id given out, so one task's
	 * runnables are numbered 0, 1, 2 and so on in creation order.
	 */
	private static Map<Integer, Integer> idCounterMap = new HashMap<Integer, Integer>();
	private int id;

	@SuppressWarnings("unused")
	private DownloadTaskRunnable() {}

	public DownloadTaskRunnable(DownloadTask task, long startByte, long endByte) 
	{
		this.startByte = startByte;
		this.endByte = endByte;
		this.task = task;
		this.currentByte = startByte;

		if (!idCounterMap.containsKey(task.getId()))
		{
			this.id = 0;
			idCounterMap.put(task.getId(), id);
		}
		else
		{
			this.id = idCounterMap.get(task.getId()) + 1;
			idCounterMap.put(task.getId(), id);
		}
	}

	/**
	 * Used when resuming: the range keeps its start, but reading and writing pick up at
	 * currentByte. For example, range 0-999 resumed at 400 fetches bytes 400-999.
	 */
	public DownloadTaskRunnable(DownloadTask task, long startByte, long currentByte, long endByte) 
	{
		this(task, startByte, endByte);
		this.currentByte = currentByte;
	}

	public long getStartByte() 
	{
		return startByte;
	}

	public long getCurrentByte() 
	{
		return currentByte;
	}

	public long getEndByte() 
	{
		return endByte;
	}

	public int getattemptCount() 
	{
		return attemptCount;
	}

	public boolean isFinished() 
	{
		return isFinished;
	}
	
	public boolean isCancelled() 
	{
		return isCancelled;
	}
	
	public boolean isAborted()
	{
		return isAborted;
	}

	public DownloadTask getTask() 
	{
		return task;
	}

	@Override
	public void run() 
	{
		if (isFinished)
			return;

		// Each call counts as an attempt, even one that ends at once; the pool compares this count
		// with the task's allowed count before retrying.
		attemptCount++;

		// Ends are inclusive, so a range is complete once currentByte has passed endByte, e.g. when
		// it is resumed from a trace written after it ended.
		if (currentByte > endByte)
		{
			isFinished = true;
			return;
		}

		// A range that was cancelled and then run again has its count reset to zero after this
		// run's increment, so earlier attempts no longer count towards the limit.
		if (isCancelled)
		{
			isCancelled = false;
			attemptCount = 0;
		}

		Thread.currentThread().setName(String.format("Download Task - Worker", task.getId(), id));
		
		HttpURLConnection urlConn = null;

		try
		{
			urlConn = task.openConnection(task.getSourceFileUrl(false, false));
			urlConn.setRequestMethod("GET");
		}
		catch (@SuppressWarnings("unused") IOException e)
		{
			return;
		}
		finally
		{
			if (urlConn != null)
				urlConn.disconnect();
		}

		////// ENSURE REMOTE SOURCE FILE IS THE SAME ///////
		if (task.getThreadCount() != 1)
		{
			try
			{
				urlConn.setRequestProperty("If-Unmodified-Since", task.getLastModifiedRemoteProperty());
				urlConn.setRequestProperty("Range", new StringBuilder("bytes=").append(currentByte).append("-").append(endByte).toString());

				// Remote file has changed : Abort
				if (urlConn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				{
					isAborted = true;
					return;
				}
				
			}
			catch (@SuppressWarnings("unused") IOException e)
			{
				isAborted = true;
				return;
			}

		}
		else if (startByte != currentByte) // Single threaded download resuming from a previous position
		{
			// A lone worker recovers by itself: if the partial request is refused, the count is
			// zeroed and currentByte returns to startByte, so the full body is written from the
			// start.
			try
			{
				urlConn.setRequestProperty("If-Unmodified-Since", task.getLastModifiedRemoteProperty());
				urlConn.setRequestProperty("Range", new StringBuilder("bytes=").append(currentByte).append("-").append(endByte).toString());
				// Remote file has changed : Reset download
				if (urlConn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				{
					task.getProgressMonitor().resetTargetFileSize();
					currentByte = startByte;
				}
			}
			catch (@SuppressWarnings("unused") IOException e)
			{
				// The whole file is fetched again without a range, so it is written from startByte.
				task.getProgressMonitor().resetTargetFileSize();
				currentByte = startByte;
				try
				{
					urlConn.disconnect();
					
					urlConn = task.openConnection(task.getSourceFileUrl(false, false));
					urlConn.setRequestMethod("GET");
				}
				catch (@SuppressWarnings("unused") IOException e2)
				{
					return;
				}
				finally
				{
					if (urlConn != null)
						urlConn.disconnect();
				}

			}
		}

		// With no target file, the range is marked finished rather than failed, so the pool does
		// not retry it.
		if(task.getTargetFile(true) == null)
		{
			isFinished = true;
			if (urlConn != null)
				urlConn.disconnect();

			return;
		}

		File targetFile = null;
		
		try
		{
			targetFile = new File(task.getTargetFile(true).getAbsolutePath());
		}
		catch (@SuppressWarnings("unused") NullPointerException e)
		{
			return;
		}
		//OPENING INPUT AND OUTPUT
		BufferedInputStream bufferedInputStream = null;
		RandomAccessFile randomAccessFile = null;
		byte[] buf = new byte[BUFFER_SIZE];

		try
		{
			randomAccessFile = new RandomAccessFile(targetFile,"rw");
			// Seeking to currentByte puts each range at its own offset in the shared file; rw mode
			// keeps bytes that other ranges have already written.
			randomAccessFile.seek(currentByte);
			bufferedInputStream = new BufferedInputStream(urlConn.getInputStream());

			// The loop runs until the range end, EOF, thread interrupt, or a cancel or abort
			// request; only the range end and EOF finish the runnable.
			while ((currentByte <= endByte) 
					&& (!Thread.currentThread().isInterrupted()))
			{
				// cancel is required clause
				if (task.getProgressMonitor().isCancelRequired())
				{
					isCancelled = true;
					break;
				}
				
				// abort is required clause
				if (task.getProgressMonitor().isAbortRequired())
				{
					isAborted = true;
					break;
				}
				
				int len = bufferedInputStream.read(buf, 0, BUFFER_SIZE);

				//EOF OR BROKEN CONNECTION
				if (len == -1)
				{
					isFinished = true;
					break;
				}
				randomAccessFile.write(buf, 0, len);
				currentByte+=len;
				
				task.getProgressMonitor().worked(len);
			}
			
			// A cancel or abort break leaves currentByte where it stopped, so the next run resumes
			// from there.
			if (currentByte > endByte)
				isFinished = true;
		}
		catch (@SuppressWarnings("unused") IOException e)
		{
			// An I/O error leaves all three flags false, which the pool treats as a failed
			// attempt.
			return;
		}
		finally
		{
			if (randomAccessFile != null)
			{
				try
				{
					randomAccessFile.close();
				}
				catch (IOException e2)
				{
					e2.printStackTrace();
				}
			}
			if(bufferedInputStream != null)
			{
				try
				{
					bufferedInputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if(urlConn != null)
				urlConn.disconnect();
		}
	}

	public int getId() 
	{
		return id;
	}
	
	// Dev utility
	private class RemoteReadFailEmulator extends TimerTask
	{
		/**
		 * Counts one-second timer ticks and raises isFailed on the twentieth, simulating a remote
		 * read failure; it is scheduled only for source URLs containing a fixed host string.
		 */
		private Timer timer;
		private int timeToFail = 20;
		private int currentTime = 0;
		private boolean isFailed = false;
		private DownloadTaskRunnable downloadTaskRunnable;

		public RemoteReadFailEmulator(DownloadTaskRunnable downloadTaskRunnable) 
		{
			this.timer = new Timer();
			this.downloadTaskRunnable = downloadTaskRunnable;
		}

		public void start() 
		{
			
			
			try 
			{
				URL url = downloadTaskRunnable.getTask().getSourceFileUrl(false, false);
				
			
				if (url.toString().contains("st.com"))
					timer.scheduleAtFixedRate(this, 0, 1000);
			}
			catch (@SuppressWarnings("unused") MalformedURLException e)
			{}
			
		}

		@Override
		public void run() 
		{
			currentTime += 1;

			if (currentTime == timeToFail)
				isFailed = true;
		}

		public boolean isFailed() 
		{
			return isFailed;
		}

		@Override
		public boolean cancel() 
		{
			timer.cancel();
			return super.cancel();
		}
	}
}
