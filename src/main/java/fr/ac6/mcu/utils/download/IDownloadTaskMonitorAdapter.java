/*
 * Callbacks a download reports to: start with its size, progress with speeds, completion, and a
 * cancellation poll.
 */
package fr.ac6.mcu.utils.download;

public interface IDownloadTaskMonitorAdapter {
	public void startTask(long targetFileSize);
	public void worked(long total, long currentSpeed, long maxSpeed);
	public void endTask(boolean isDownloadSuccessfull);
	public boolean isCanceled();
}
