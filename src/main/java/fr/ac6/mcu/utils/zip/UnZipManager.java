package fr.ac6.mcu.utils.zip;

import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Holds a normalized zip path and its entry count; every operation reopens the zip file and closes
 * it before returning.
 */
public class UnZipManager {

	private Path zipFilePath;
	private long zipFileCount;

	@SuppressWarnings("unused")
	private UnZipManager() {
	}

	/**
	 * Manager constructor
	 * <BR/>
	 * Throws NullPointerException if the provided Path is NULL.
	 * Throws ZipException if the provided Path isn't a Zip file
	 * Throws IOException if the provided Path doesn't exist or can't be read.
	 * 
	 *  @param zipFilePath The Path of the file to require the specific Manager for
	 *  
	 */
	public UnZipManager(Path zipFilePath) throws NullPointerException, ZipException, IOException {
		
		if (zipFilePath == null)
			throw new NullPointerException("Provided zip file path is null");
		
		// Normalized once so later checks compare against the same form.
		this.zipFilePath = zipFilePath.normalize();
		// Must run before computeFileCount so a missing or empty archive fails the constructor
		// instead of giving a count of zero.
		isZipFileValid();
		this.zipFileCount = this.computeFileCount();
	}

	/**
	 * Check if the file represented by the current Manager object is a valid Zip.
	 * <BR/>
	 * Throws ZipException if the provided Path isn't a Zip file
	 * Throws IOException if Something failed when trying to read the Zip file.
	 *  
	 */
	private void isZipFileValid() throws ZipException, IOException {
		
		ZipFile zipFile = null;

		// Links are not followed, so a symbolic link to a zip is reported as not existing.
		if (Files.exists(this.zipFilePath, LinkOption.NOFOLLOW_LINKS)) {
			
			try {
				zipFile = new ZipFile(this.zipFilePath.toFile());
				// An archive that opens but holds no entry is rejected, so callers can assume at
				// least one entry.
				if (!zipFile.entries().hasMoreElements())
					throw new ZipException("Provided zip file doesn't have any entry");
			} 
			catch (ZipException e) {
				
				throw e;
			}
			catch (IOException e) {
				
				throw e;
			}
			finally {
				
				if (zipFile != null) {
					
					try {
						
						zipFile.close();
					}
					catch (IOException e) {
						
						e.printStackTrace();
					}
				}
			}
		}
		else {
			
			throw new IOException("Provided zip file doesn't exist");
		}
	}

	/**
	 * Computes the Zip file entry count
	 *  
	 * @return the total number of element in the Zip file represented by the current Manager object
	 */
	private int computeFileCount() {

		int fileCount = 0;
		ZipFile zipFile = null;

		try {
			
			// Any IOException here is dropped and the count stays 0.
			isZipFileValid();
			zipFile = new ZipFile(this.zipFilePath.toFile());
			// size() counts directory entries too, so the total matches the number of worked calls
			// extract can make.
			fileCount = (zipFile != null ? zipFile.size() : 0);
		}
		catch (IOException e) {
			
		}
		finally {
			
			if (zipFile != null) {
				
				try {
					
					zipFile.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		return fileCount;
	}

	/**
	 * 
	 * @return the computed number of Zip file element in the current Manager object
	 */
	public long getZippedFileCount() {
		
		return this.zipFileCount;
	}

	/**
	 * Extract the Zip file represented by the current Manager object applying 
	 * the provided parameters (see below).
	 * <BR/>
	 * Return true if it was possible to extract the file, false otherwise.
	 * 
	 *  @param destinationPath the Path where the Zip file is extracted 
	 *  @param doOverwrite do overwrite content in Case of conflict (existing 
	 *  folder with the same name that has been extracted from Zip file)
	 *  @param threadCount Max allowed thread count to extract the Zip file
	 *  
	 *  @return true if the file has successfully been extracted, false otherwise.
	 *  
	 */
	public boolean extract(Path destinationPath, boolean doOverwrite, int threadCount) throws IOException, InterruptedException, ExecutionException {
		
		return this.extract(destinationPath, doOverwrite, false, threadCount, null);
	}
	
	public boolean extract(Path destinationPath, boolean doOverwrite, boolean useDynamicBuffer, int threadCount) throws IOException, InterruptedException, ExecutionException {
		
		return this.extract(destinationPath, doOverwrite, useDynamicBuffer, threadCount, null);
	}
	
	
	/**
	 * Extract the Zip file represented by the current Manager object applying 
	 * the provided parameters (see below).
	 * <BR/>
	 * Return true if it was possible to extract the file, false otherwise.
	 * 
	 *  @param destinationPath the Path where the Zip file is extracted 
	 *  @param doOverwrite do overwrite content in Case of conflict (existing 
	 *  folder with the same name that has been extracted from Zip file)
	 *  @param threadCount Max allowed thread count to extract the Zip file
	 *  @param monitor monitor used by the caller to follow the progress of
	 *  the unzipping and to cancel it.
	 *  
	 *  @return true if the file has successfully been extracted, false otherwise.
	 *  
	 */
	public boolean extract(Path destinationPath, boolean doOverwrite, int threadCount, IUnZipMonitorAdapter monitor) throws IOException, InterruptedException, ExecutionException {
		
		return this.extract(destinationPath, doOverwrite, false, threadCount, monitor);
	}
	
	public boolean extract(Path destinationPath, boolean doOverwrite, boolean useDynamicBuffer, int threadCount, IUnZipMonitorAdapter monitor) throws ZipException, IOException, InterruptedException, ExecutionException {
		
		long extractedFileCount = 0;

		//Do not start if monitoring job and user cancel
		if ((monitor != null) && (monitor.isCanceled()))
			return false;
		

		// Normalize the destination path
		Path _destinationPath = null;
		// createDirectories returns the path as given, not normalized; an existing path is
		// normalized instead.
		if (!Files.exists(destinationPath, LinkOption.NOFOLLOW_LINKS)) {

			try {

				_destinationPath = Files.createDirectories(destinationPath);
			} catch (IOException e) {

				return false;
			}
		}
		else {
			
			_destinationPath = destinationPath.normalize();
		}

		// Start checking Zipped File
		ZipFile zipFile = null;
		Set<Path> extractedPathSet = new HashSet<>();
		Enumeration<? extends ZipEntry> entries;
		ExecutorService executor = null;
		boolean status = true;
		
		try {

			isZipFileValid();
			zipFile =  new ZipFile(this.zipFilePath.toFile());
			entries = zipFile.entries();
			
			// Check conflict root folder
			ZipEntry rootEntry = entries.nextElement();
			if (Files.exists(_destinationPath.resolve(rootEntry.getName()), LinkOption.NOFOLLOW_LINKS)
					&& !doOverwrite) {

				return false;
			}
			
			//If we have a monitor start it
			if (monitor != null) {
				monitor.startTask(this.zipFileCount);
			}
				

			// Proceed extraction
			executor = Executors.newFixedThreadPool(threadCount);
			Path path;
			CompletionService<Path> completion = new ExecutorCompletionService<>(executor);

			// Counts only submitted file tasks, unlike the field, which also counts directories;
			// the wait loop below needs exactly this count.
			long submittedFileCount = 0;

			// A fresh enumeration restarts at the root entry taken above so it is extracted too.
			entries = zipFile.entries();
			ZipEntry zipEntry;
			while (entries.hasMoreElements()) {

				//If a monitor is provided we check if its asked to stop
				if ((monitor != null) && (monitor.isCanceled())) {
					if (executor != null) {
						
						executor.shutdownNow();
					}
					break;
				}
				
				zipEntry = entries.nextElement();
				path = _destinationPath.resolve(zipEntry.getName());

				// Refuse entries that would be written outside of the destination
				if (!path.normalize().startsWith(_destinationPath.normalize())) {
					throw new ZipException("Zip entry is outside of the destination directory");
				}

				// Directories are made on this thread before later file tasks are submitted, so a
				// file's parent folder exists when archives list folders first.
				if (zipEntry.isDirectory()) {		
					
					Files.createDirectories(path);
					extractedPathSet.add(path);
					extractedFileCount++;
					
					//If a monitor is provided we tell it we have done some work
					if (monitor != null) {
						
						monitor.worked(extractedFileCount, this.zipFileCount);
					}
					
				}
				else {
					
					completion.submit(new UnZipCallable(zipFile, zipEntry, _destinationPath, useDynamicBuffer));
					submittedFileCount++;					
				}
			}

			// Wait for the submitted entries to be extracted
			for (int i = 0; i < submittedFileCount; i++) {
				
				// take() returns tasks in completion order; get() rethrows a task failure as
				// ExecutionException, which ends the wait and sets status to false.
				extractedPathSet.add(completion.take().get());
				extractedFileCount++;
				
				//If a monitor is provided we tell it we have done some work
				if (monitor != null) {
					
					monitor.worked(extractedFileCount, this.zipFileCount);

					//If a monitor is provided we check if its asked to stop
					if (monitor.isCanceled()) {
						if (executor != null) {
							
							executor.shutdownNow();
						}
						
						break;
					}
				}
			}

			// Only reached on a normal end; the finally block stops the pool on every path.
			executor.shutdown();
			
		} 
		catch (InterruptedException e) {
			
			status = false;
		}
		catch (ExecutionException e) {
			
			status = false;
		}
		catch (ZipException e) {
			
			status = false;
		} 
		catch (IOException e) {
			
			status = false;
		} 
		finally {
			
				// shutdownNow interrupts workers still running after a failure or cancel, so they
				// may leave partial files.
				if (executor != null) {
					executor.shutdownNow();
				}
				
				if (zipFile != null) {
					
					try {
						
						zipFile.close();
					}
					catch (IOException e) {
						
						e.printStackTrace();
					}
				}
			
			//If something wrong has happen we need to delete what has been partially created
			if (!status) {
				
				for (Path path : extractedPathSet)
					FileUtils.delete(path);
			}
			
			//If a monitor is provided its our responsibility to end the task
			if (monitor != null) {
				monitor.endTask();
			}
		}
		
		//If we have a monitor and the user told us that it has been canceled we return false
		if ((monitor != null) && (monitor.isCanceled())) {
			
			return false;
		}
		else {
			
			return status;
		}
	}

	/**
	 * Check if a given entry (represented by its Path inside the Zip file) 
	 * exists and return it if it exists.
	 * 
	 * @param path the Path of the entry within the Zip file
	 * @return the Zip entry if it exists, null otherwise
	 *  
	 */
	public ZipEntry getEntry(Path path) throws ZipException, IOException {
		
		Enumeration<? extends ZipEntry> entries;
		ZipFile zipFile = null;
		// Compared with each entry name turned into a path, so "a/./b" matches entry "a/b" but a
		// trailing slash on a directory entry is dropped by the path.
		Path _path = path.normalize();

		try {

			isZipFileValid();
			zipFile =  new ZipFile(this.zipFilePath.toFile());
			entries = zipFile.entries();

			// Looking for the entry
			ZipEntry zipEntry = null;
			while (entries.hasMoreElements()) {

				zipEntry = entries.nextElement();

				if (new File(zipEntry.getName()).toPath().equals(_path)) {

					return zipEntry;
				}
			}

		} 
		catch (ZipException e) {
			
			throw e;
		} 
		catch (IOException e) {
			
			throw e;
		} 
		finally {
			
				if (zipFile != null) {
					
					try {
						
						zipFile.close();
					}
					catch (IOException e) {
						
						e.printStackTrace();
					}
				}
		}
		return null;
	}

	/**
	 * Read a Zip Entry
	 * 
	 * @param zipEntry the Zip Entry to read
	 * @return an array of bytes containing the requested Zip Entry data
	 *  
	 */
	public byte[] read(ZipEntry zipEntry) throws ZipException, IOException {
		
		ZipFile zipFile = null;

		try {
			
			// The returned bytes are fully read before the finally block closes the zip file.
			isZipFileValid();
			zipFile =  new ZipFile(this.zipFilePath.toFile());
			return ZipUtils.unzipFile(zipFile, zipEntry);

		} 
		catch (ZipException e) {
			
			throw e;
		} 
		catch (IOException e) {
			
			throw e;
		} 
		finally {
			
			if (zipFile != null) {
				
				try {
					
					zipFile.close();
				}
				catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Get the Root Directory of the Zip File (The first element of the Zip file if it is a 
	 * Directory, null otherwise). 
	 * 
	 * @return the Zip Entry corresponding to the described Root Directory 
	 *  
	 */
	public ZipEntry getRootDirectory() throws ZipException, IOException {
		
		ZipFile zipFile = null;
		ZipEntry zipEntry;

		try {
			
			isZipFileValid();
			zipFile =  new ZipFile(this.zipFilePath.toFile());
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			
			// Always true after isZipFileValid, so the final null is reached only when the first
			// entry is a file.
			if (entries.hasMoreElements()) {
				
				zipEntry =  entries.nextElement();
				if (zipEntry.isDirectory())
					return zipEntry;
				else
					return null;
			}

		} 
		catch (ZipException e) {
			
			throw e;
		} 
		catch (IOException e) {
			
			throw e;
		} 
		finally {
			
				if (zipFile != null) {
					
					try {
						
						zipFile.close();
					} 
					catch (IOException e) {
						
						e.printStackTrace();
					}
				}
		}
		return null;
	}
}
