/*
 * Counts the bytes written for one download task and holds its cancel and abort requests. Worker
 * runnables call worked with each chunk length and poll the cancel and abort checks between reads.
 * Each worked call forwards the new total and the task's current and peak speeds to the task's
 * parent monitor, if there is one. Only the byte count goes to XML, through AtomicLongAdapter.
 */
package fr.ac6.mcu.utils.internal.download;

import fr.ac6.mcu.utils.download.DownloadTask;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "ProgressMonitor")
@XmlAccessorType(XmlAccessType.NONE)
public class DownloadTaskProgressMonitor
{
		private DownloadTask task;
		private volatile boolean isCancelRequired = false;
		private volatile boolean isAbortRequired = false;
		/**
		 * Despite its name, this is the running count of bytes written so far, starting at the
		 * value given to the constructor; being atomic, several range workers can add to it at
		 * once.
		 */
		@XmlElement(name="TargetFileSize")
		@XmlJavaTypeAdapter(AtomicLongAdapter.class)
		private AtomicLong targetFileSize = new AtomicLong();

		@SuppressWarnings("unused")
		private DownloadTaskProgressMonitor(){}
		
		public DownloadTaskProgressMonitor(DownloadTask task, long targetFileSize)
		{
			this.task = task;
			this.targetFileSize.set(targetFileSize);
		}

		/**
		 * Zeroes the count and reports the zero to the parent monitor through worked(0).
		 */
		public void resetTargetFileSize() 
		{
			this.targetFileSize.set(0);
			worked(0);
		}

		public void worked(long byteSize) 
		{
			this.targetFileSize.addAndGet(byteSize);

			if(task.getParentMonitor() != null)
				task.getParentMonitor().worked(targetFileSize.get(), task.getSpeed(), task.getMaxSpeed());
		}

		public long getTargetFileSize() 
		{
			return targetFileSize.get();
		}

		/**
		 * A local cancel request counts first; failing that, a cancel on the parent monitor also
		 * counts.
		 */
		public boolean isCancelRequired() 
		{
			if (isCancelRequired)
				return true;
			
			if(task.getParentMonitor() != null)
				return task.getParentMonitor().isCanceled();
			
			return false;
		}

		public boolean isAbortRequired()
		{
			if (isAbortRequired)
				return true;

			return false;
		}

		public void cancelTask() 
		{
			this.isCancelRequired = true;
		}

		public void abortTask() 
		{
			this.isAbortRequired = true;
		}

		public DownloadTask getTask()
		{
			return task;
		}
	}
