/*
 * Progress and cancellation callbacks used by the directory copy routines.
 */
package fr.ac6.mcu.utils.files;

import java.io.File;

public interface IFolderCopyMonitorAdapter {
	public void startTask(File sourceFile, long childrenCount);
	public void worked();
	public void endTask();
	public boolean isCanceled();
}
