/*
 * Once a second, while the task is downloading, marshals the whole task as formatted XML to the
 * trace file, leaving a snapshot that a later run can resume from. The file is written only if it
 * already exists and is writable, so the caller must create it first; JAXB errors are printed and
 * the next tick tries again.
 */
package fr.ac6.mcu.utils.internal.download;

import fr.ac6.mcu.utils.download.DownloadTask;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class DownloadTaskTraceMonitor extends TimerTask
{
	private DownloadTask task;
	private Timer timer;
	private File traceFile;

	@SuppressWarnings("unused")
	private DownloadTaskTraceMonitor()
	{}

	public DownloadTaskTraceMonitor(DownloadTask task, File traceFile) 
	{
		this.task = task;
		this.traceFile = traceFile;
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
			writeTrace();
	}

	public void writeTrace() 
	{
		try
		{
			JAXBContext context = JAXBContext.newInstance(DownloadTask.class);
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			if (traceFile != null && traceFile.exists() &&  traceFile.canWrite())
				m.marshal(task,traceFile);
		}
		catch (JAXBException e)
		{
			e.printStackTrace();
		}
	}

	public File getTraceFile()
	{
		return traceFile;
	}
}
