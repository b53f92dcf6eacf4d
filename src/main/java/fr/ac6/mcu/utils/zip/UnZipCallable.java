/*
 * Wraps the extraction of one zip entry as a Callable so it can run on an executor thread,
 * returning the written file's path. Each instance takes a sequential id, used only to name the
 * worker thread.
 */
package fr.ac6.mcu.utils.zip;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZipCallable implements Callable<Path>
{
	private ZipFile zipFile;
	private ZipEntry zipEntry;
	private Path destinationPath;
	private boolean useDynamicBuffer;
	
	private long id;
	/**
	 * Shared by every instance; each constructor call copies its current value as the id, then
	 * increments it.
	 */
	private static long idCounter = 0;
	
	public UnZipCallable(ZipFile zipFile, ZipEntry zipEntry, Path destinationPath, boolean useDynamicBuffer) {
		
		this.zipFile = zipFile;
		this.zipEntry = zipEntry;
		this.destinationPath = destinationPath;
		this.useDynamicBuffer = useDynamicBuffer;
		this.id = UnZipCallable.idCounter;
		UnZipCallable.idCounter++;
	}

	@Override
	public Path call() throws FileNotFoundException, IOException {
		
		//Set thread name
		Thread.currentThread().setName(String.format("UnZip Task - Worker %d", this.id));

		// Returns null if any argument is null; thrown exceptions reach the caller through
		// Future.get as an ExecutionException.
		return ZipUtils.unzipFile(this.zipFile, this.zipEntry, this.destinationPath, this.useDynamicBuffer);
	}
}
