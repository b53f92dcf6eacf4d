package fr.ac6.mcu.utils.internal.download;

import fr.ac6.mcu.utils.download.DownloadTask;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadThreadPool extends ThreadPoolExecutor
{
	private ConcurrentHashMap<Future<?>, DownloadTaskRunnable> taskRunnableMap;
	private ConcurrentHashMap<DownloadTask, ConcurrentLinkedQueue<Future<?>>> taskFutureMap;

	public DownloadThreadPool(int poolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(poolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.taskRunnableMap = new ConcurrentHashMap<Future<?>, DownloadTaskRunnable>();
		this.taskFutureMap = new ConcurrentHashMap<DownloadTask, ConcurrentLinkedQueue<Future<?>>>();
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable t) 
	{
		// The key is the Future from submit, which is the runnable that the executor runs.
		DownloadTaskRunnable taskRunnable = taskRunnableMap.get(runnable);
		DownloadTask task = taskRunnable.getTask();

		// The future is removed before the state checks, so an empty queue means no other range is
		// still active. The task's lock waits until DownloadTask.start has submitted all its ranges.
		synchronized (task)
		{
			taskFutureMap.get(task).remove(runnable);
			taskRunnableMap.remove(runnable);
		}

		if(!task.getState().equals(DownloadTask.State.FAILED))
		{
			///// ABORT /////
			if(taskRunnable.isAborted())
				restart(taskRunnable);


			///// CANCEL /////
			else if (taskRunnable.isCancelled())
			{
				task.setState(DownloadTask.State.CANCELLED);
			}

			///// FINISHED OR FAILED /////
			else if (!taskRunnable.isFinished())
			{
				// A failed runnable is resubmitted after the read timeout until its attempt count
				// reaches the allowed count. A pool shut down meanwhile interrupts the wait: the task
				// is then cancelled, so that it can resume from its trace.
				if(taskRunnable.getattemptCount() < task.getAllowedAttemptCount()) ///// Retry Clause /////
				{
					try
					{
						Thread.sleep(DownloadTask.defaultHttpReadTimeOut);
					}
					catch (@SuppressWarnings("unused") InterruptedException e)
					{
						Thread.currentThread().interrupt();
						task.setState(DownloadTask.State.CANCELLED);
						return;
					}
					submit(taskRunnable);
				}
				else if (task.getThreadCount() == 1 && !task.canTryAlternateSourceServer()) ///// Fail Clause /////
				{
					task.setState(DownloadTask.State.FAILED);
				}
				else ///// Retry Download Source Clause /////
				{
					restart(taskRunnable);
				}
			}
			else if (taskRunnable.isFinished())
			{
				///// Task Finished Clause /////
				if (taskFutureMap.get(task).isEmpty())
				{
					task.setState(DownloadTask.State.FINISHED);
				}
			}
			else
			{
				task.setState(DownloadTask.State.FAILED);
			}
		}
	}

	private void restart(DownloadTaskRunnable taskRunnable) 
	{
		taskRunnable.getTask().setState(DownloadTask.State.ABORTED);

		// Restart task only if no other thread is running for this task
		if (taskFutureMap.get(taskRunnable.getTask()).isEmpty())
		{
			try
			{
				taskRunnable.getTask().start();
			}
			catch (@SuppressWarnings("unused") IOException e)
			{
				taskRunnable.getTask().setState(DownloadTask.State.FAILED);
			}
		}
	}

	@Override
	public Future<?> submit(Runnable runnable)
	{
		RunnableFuture<Void> future = newTaskFor(runnable, null);

		// Only DownloadTaskRunnable may be submitted; anything else is rejected. The future is
		// registered before it runs, so afterExecute always finds it.
		if (runnable instanceof DownloadTaskRunnable)
		{
			DownloadTaskRunnable taskRunnable = (DownloadTaskRunnable)runnable;
			taskRunnableMap.put(future, taskRunnable);
			if (!taskFutureMap.containsKey(taskRunnable.getTask()))
				taskFutureMap.put(taskRunnable.getTask(), new ConcurrentLinkedQueue<Future<?>>());
			taskFutureMap.get(taskRunnable.getTask()).add(future);
			execute(future);
			return future;
		}
		else
		{
			RuntimeException e = new RuntimeException();
			e.printStackTrace();
			throw e;
		}

	}
}
