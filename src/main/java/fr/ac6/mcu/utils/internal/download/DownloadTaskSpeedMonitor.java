/*
 * Samples a task's byte count once a second on its own Timer thread and derives the last second's
 * speed, the peak speed and the average speed. Samples are taken only while the task is
 * downloading, so time spent in other states adds no elapsed seconds. cancel, also called on
 * finalization, stops the timer thread.
 */
package fr.ac6.mcu.utils.internal.download;

import fr.ac6.mcu.utils.download.DownloadTask;

import java.util.Timer;
import java.util.TimerTask;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class DownloadTaskSpeedMonitor extends TimerTask
{
	private DownloadTask task;
	private Timer timer;

	@XmlElement(name = "LastSecondSize")
	private long lastSecondSize = 0;
	@XmlElement(name = "CurrentSecondSize")
	private long currentSecondSize = 0;
	@XmlElement(name = "currentSecondSpeed")
	private long currentSecondSpeed = 0;
	@XmlElement(name = "MaxSpeed")
	private long maxSpeed = 0;
	@XmlElement(name = "AverageSpeed")
	private long averageSpeed = 0;
	@XmlElement(name = "EllapsedTime")
	private long elaspedTime = 0;

	@SuppressWarnings("unused")
	private DownloadTaskSpeedMonitor(){}
	
	public DownloadTaskSpeedMonitor(DownloadTask task)
	{
		this.task = task;
		this.timer = new Timer();
	}

	@Override
	protected void finalize() throws Throwable 
	{
		cancel();
	}

	public void start()
	{
		timer.scheduleAtFixedRate(this, 0, 1000);
	}

	@Override
	public boolean cancel()
	{
		super.cancel();
		timer.cancel();
		return true;
	}

	@Override
	public void run()
	{
		if (task.getState().equals(DownloadTask.State.DOWLOADING))
			computeStats();
	}

	private void computeStats() 
	{
		this.elaspedTime +=1 ;
		this.currentSecondSize = task.getTargetFileSize();
		// Speed is the difference between two samples one tick apart: 50000 then 62000 bytes gives
		// 12000 bytes per second. The average is total bytes over elapsed seconds, which is at
		// least 1 by this point.
		this.currentSecondSpeed = currentSecondSize - lastSecondSize;
		this.lastSecondSize = currentSecondSize;

		if (currentSecondSpeed > maxSpeed)
		{
			maxSpeed = currentSecondSpeed;
		}

		averageSpeed = currentSecondSize / elaspedTime;
		
		// Fire speed changed
		if (currentSecondSpeed == 0 && task.getParentMonitor() != null)
				task.getParentMonitor().worked(task.getTargetFileSize(), task.getSpeed(), task.getMaxSpeed());
	}

	public long getSpeed()
	{
		return currentSecondSpeed;
	}

	public long getMaxSpeed()
	{
		return maxSpeed;
	}
	
	public long getAverageSpeed()
	{
		return averageSpeed;
	}
	
	public long getElapsedTime()
	{
		return elaspedTime;
	}
}
