package fr.ac6.mcu.utils.zip;

/**
 * Callback for extract: startTask once, then worked per finished entry, then endTask in every
 * case; isCanceled is polled between entries.
 */
public interface IUnZipMonitorAdapter {
	
	/**
	 * UnZip Task started
	 * 
	 * @param count total work to do
	 */
	public void startTask(long count);
	
	/**
	 * Called each time an entry of the Zip file is extracted
	 * 
	 * @param extractedFileCount tracks the current extracted file number
	 * @param count total work to do
	 */
	public void worked(long extractedFileCount, long count);

	/**
	 * UnZip Task ended
	 */
	public void endTask();
	
	/**
	 * Check the UnZip Task monitor status
	 *  
	 * @return true if the monitor has been asked to stop the job, false otherwise
	 */
	public boolean isCanceled();
}
