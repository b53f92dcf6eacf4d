/*
 * Static helpers for files on disk and in an Eclipse workspace: MD5 checksums, recursive delete,
 * copy, move and merge of directory trees, search by name, and small path and stream conversions.
 * Tree walks over Paths go through Files.walkFileTree with anonymous visitors. The File-based
 * copies (copyContentFolderInto, copyFileInto, createTemporaryFileClone, merge) all funnel into
 * the recursive doMerge, which decides per file whether to overwrite, skip or update by date.
 * Progress goes through an optional IFolderCopyMonitorAdapter: startTask is sized by
 * getChildrenCount, worked is called per directory and file, isCanceled is polled between steps
 * and endTask closes the task.
 */
package fr.ac6.mcu.utils.files;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class FileUtils {
	
	/**
	 * Walks a tree and remembers the first file whose name equals fileName exactly; getFile stays
	 * null when nothing matches, and directory names are never compared because only visitFile
	 * checks.
	 */
	private static class FileFinderVisitor extends SimpleFileVisitor<Path> {
		
		private File file = null;
		private String fileName = null;

		public FileFinderVisitor(String fileName) {
			this.fileName = fileName;
		}

	    @Override
	    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
	        // TERMINATE stops the whole walk, so with duplicate names the first one visited wins,
	        // which depends on directory listing order.
	        if (path.toFile().getName().equals(this.fileName)) {
	        	this.file = path.toFile();
	            return FileVisitResult.TERMINATE;
	        }

	        return FileVisitResult.CONTINUE;
	    }
	    
	    public File getFile() {
	    	return this.file;
	    }
	}
	
	/**
	 * Streams the file through a 2048-byte buffer so large files are never loaded whole; the
	 * stream is closed in finally and a failing close is ignored so it can't replace the digest or
	 * the original exception.
	 */
	private static byte[] getMD5ByteHashCode(Path filePath) throws NoSuchAlgorithmException, IOException {		
		FileInputStream inputStream = new FileInputStream(filePath.toFile());
		MessageDigest md = null;
		
		try {
			md = MessageDigest.getInstance("MD5");
			FileChannel channel = inputStream.getChannel();
			ByteBuffer buff = ByteBuffer.allocate(2048);
			
			while (channel.read(buff) != -1) {
				// flip limits the buffer to the bytes just read before digesting them, and clear
				// resets it for the next read; without both the digest would see stale bytes or
				// none.
				buff.flip();				
				md.update(buff);				
				buff.clear();
			}
			
			return md.digest();
		} 
		catch (NoSuchAlgorithmException e) {
			throw e;
		} 
		catch (IOException e) {
			throw e;
		} 
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} 
			catch (IOException e) {}
		}
	}
	
	/**
	 * Returns the 16-byte digest as 32 lowercase hex characters, two per byte.
	 */
	public static String getMD5CheckSum(Path filePath) throws NoSuchAlgorithmException, IOException {
		byte[] md5ByteHashCode = getMD5ByteHashCode(filePath);
		String md5CheckSum = "";
		String hexaStr = "";
		
		for (int i=0; i < md5ByteHashCode.length; i++) {
			// toHexString widens the byte to a sign-extended int, so byte 0x0A gives "a" and byte
			// -1 gives "ffffffff"; padding the first and keeping the last two characters of the
			// second yields "0a" and "ff".
			hexaStr = Integer.toHexString(md5ByteHashCode[i]);
			
			if (hexaStr.length() == 1) {
				md5CheckSum += "0" + hexaStr;
			}
			else {
				md5CheckSum += hexaStr.substring(hexaStr.length() - 2);
			}
		}
		
		return md5CheckSum;
	}
	
	/**
	 * A null array or differing lengths count as unequal, two nulls included.
	 */
	public static boolean areMD5ByteHashCodeEquals(byte[] md5ByteHashCode1, byte[] md5ByteHashCode2) {
		if (md5ByteHashCode1 == null || md5ByteHashCode2 == null || md5ByteHashCode1.length != md5ByteHashCode2.length) {
			return false;
		}
		
		for (int i=0; i < md5ByteHashCode1.length; i++) {
			if (md5ByteHashCode1[i] != md5ByteHashCode2[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Removes a file or a whole tree; a null or absent path is a no-op, and NOFOLLOW_LINKS makes a
	 * dangling symbolic link count as present.
	 */
	public static void delete(Path path) throws IOException {		
		if (path == null) {
			return;
		}
		
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		
		// Files go in visitFile and each directory only in postVisitDirectory, after its entries,
		// because a directory must be empty before it can be deleted.
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				dir.toFile().delete();
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// delete all files
				file.toFile().delete();
			    return FileVisitResult.CONTINUE;
			}
		});
	}
	
	/**
	 * Depth-first: descends into each child container before looking at later siblings, returning
	 * the first IFile named fileName in members() order, or null when none matches.
	 */
	public static IFile findFileRecursively(final IContainer container, String fileName) throws CoreException {
	    for (IResource resource : container.members()) {
	        if (resource instanceof IContainer) {
	        	IFile file = findFileRecursively((IContainer) resource, fileName);
	        	
	        	if (file != null) {
	                return file;
	        	}
	        } 
	        else if (resource instanceof IFile && resource.getName().equals(fileName)) {
	            return (IFile) resource;
	        }
	    }
	    
	    return null;
	}
	
	/**
	 * Deletes the first match found under the project; false means either no match or a
	 * CoreException from the search or delete. FORCE lets the delete proceed even if the resource
	 * is out of sync with the file system.
	 */
	public static boolean removeFileInProject(IProject proj, String fileName) {
		try {
			IFile file = findFileRecursively(proj, fileName);
			
			if (file == null) {
				return false;
			}
			
			file.delete(IResource.FORCE, null);
			
			return true;
		} 
		catch (CoreException e) {
			return false;
		}
		
	}
	
	/**
	 * Copies sourcePath as a new child of destinationPath, not just its contents: with source
	 * /a/lib and destination /b, the file /a/lib/x/y.c lands at /b/lib/x/y.c. Null or missing
	 * paths make it return quietly.
	 */
	public static void copy(Path sourcePath, Path destinationPath, IFolderCopyMonitorAdapter monitor) throws IOException {		
		if (sourcePath == null || destinationPath == null) {
			return;
		}
		
		if (!Files.exists(sourcePath, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		
		if (monitor != null) {
			monitor.startTask(sourcePath.toFile(), getChildrenCount(sourcePath));
		}
		
		Path resolvedDestinationPath = destinationPath.resolve(sourcePath.getFileName());
		Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Each directory is created before its files are visited, so every copy's target
				// folder already exists; createDirectories does nothing if it is there.
				Files.createDirectories(resolvedDestinationPath.resolve(sourcePath.relativize(dir)));
				
				if (monitor != null) {
					monitor.worked();
				}
				
				// Cancellation is polled after each step; TERMINATE ends the walk normally, so
				// endTask below still runs and what was already copied stays in place.
				if (monitor != null && monitor.isCanceled()) {
					return FileVisitResult.TERMINATE;
				}
				
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				
				// REPLACE_EXISTING overwrites files already in the destination and COPY_ATTRIBUTES
				// keeps attributes such as the modification time.
				Files.copy(file, resolvedDestinationPath.resolve(sourcePath.relativize(file)), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				
				if (monitor != null) {
					monitor.worked();
				}
				
				if (monitor != null && monitor.isCanceled()) {
					return FileVisitResult.TERMINATE;
				}
				
				return FileVisitResult.CONTINUE;
			}
		});
		
		if (monitor != null) {
			monitor.endTask();
		}
		
		return;
	}
	
	/**
	 * Counts every file and directory under path, excluding path itself, hence the start at -1: a
	 * folder holding two files and a subfolder with one file gives -1 + 3 files + 2 directories =
	 * 4, and a plain file gives 0.
	 */
	public static long getChildrenCount(Path path) throws IOException {
		final AtomicLong childrenCount = new AtomicLong(-1);
		
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult postVisitDirectory(Path path, IOException exc) throws IOException {
				childrenCount.incrementAndGet();
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
				childrenCount.incrementAndGet();
				
			    return FileVisitResult.CONTINUE;
			}
		});
		
		return childrenCount.get();
	}
	
	/**
	 * Returns the regular file fileName inside directoryName, or null if the directory or file is
	 * missing and may not be created, has the wrong type, or can't be created; with
	 * doCreateIfNotExist, missing parent directories and an empty file are created.
	 */
	public static File getFile(String directoryName, String fileName, boolean doCreateIfNotExist) {
		boolean status = true;
		File dir = new File(directoryName);
		
		if (!dir.exists()) {
			if (doCreateIfNotExist) {
				if (!dir.mkdirs()) {
					status = false; 
				}
			}
			else {
				status = false;
			}
		}
		else {
			if (!dir.isDirectory()) {
				status = false;
			}
		}
		
		if (!status) {
			return null;
		}
		
		File file = new File(dir, fileName);
		
		if (!file.exists()) {
			if (doCreateIfNotExist) {
				try {
					if (!file.createNewFile()) {
						status = false; 
					}
				} 
				catch (IOException e) {
					status = false;
					e.printStackTrace();
				}			
			}
			else {
				status = false;
			}
		}
		else {
			if (!file.isFile()) {
				status = false;
			}
		}
		
		if (!status) {
			return null;
		}
		
		return file;
	}
	
	/**
	 * Returns the suffix from the last dot, dot included, so "main.c" gives ".c"; the name must
	 * contain a dot, since lastIndexOf returns -1 otherwise and substring(-1) throws.
	 */
	public static String getFileExtension(File file) {
		return file.getName().substring(file.getName().lastIndexOf("."));
	}
	
	/**
	 * Cuts at the last dot only: "a.tar.gz" becomes "a.tar" and ".project" becomes an empty
	 * string; names without a dot come back unchanged.
	 */
	public static String stripExtension(String fileName) {
		if (fileName.contains(".")) {
			return fileName.substring(0, fileName.lastIndexOf("."));
		}
		
		return fileName;
	}

	/**
	 * An existing destination, file or tree, is deleted first because Files.move without
	 * REPLACE_EXISTING fails when the target exists. False only for a null or missing source;
	 * other failures surface as IOException.
	 */
	public static boolean move(Path sourcePath, Path destinationPath) throws IOException {		
		if (sourcePath == null || destinationPath == null) {
			return false;
		}
		
		if (!Files.exists(sourcePath, LinkOption.NOFOLLOW_LINKS)) {
			return false;
		}
		
		if (Files.exists(destinationPath)) {
			delete(destinationPath);
		}			
			
		Files.move(sourcePath, destinationPath);
		
		return true;
	}
	
	/**
	 * Returns the first file named fileName in the tree under parentFile, or null; when parentFile
	 * is itself a file, the search starts from its parent directory instead.
	 */
	public static File hasFile(File parentFile, String fileName) throws IOException {
		if (parentFile == null || !parentFile.exists()) {
			return null;
		}
		
		if (parentFile.isFile()) {
			return hasFile(parentFile.getParentFile(), fileName);
		}
		else { 
			FileFinderVisitor fileFinderVisitor = new FileFinderVisitor(fileName);
			Files.walkFileTree(parentFile.toPath(), fileFinderVisitor);
			
			return fileFinderVisitor.getFile();
		}
	}
	
	public static String getFileName(String path) {
		return Paths.get(path).getFileName().toString();
	}
	
	/**
	 * Both slash kinds become the platform separator, so "a/b\c" turns into "a/b/c" on Unix and
	 * "a\b\c" on Windows.
	 */
	public static String convertIntoOSPath(String path) {
		return path.replace('/', File.separatorChar)
				.replace('\\', File.separatorChar);
	}
	
	/**
	 * Reads with the platform default charset and rejoins lines with '\n', adding one after the
	 * last line too, so "x\r\ny" comes back as "x\ny\n". On an IOException the trace is printed
	 * and the text read so far is returned; closing the reader also closes inputStream.
	 */
	public static String getStringFromInputStream(InputStream inputStream) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
			
		try {
			br = new BufferedReader(new InputStreamReader(inputStream));
			
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		} 
		finally {
			if (br != null) {
				try {
					br.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
		return sb.toString();
	}
	
	/**
	 * Writes the stream's remaining bytes in 1024-byte chunks, replacing previous content since
	 * FileOutputStream truncates; a null stream leaves the file untouched. The output stream is
	 * closed in finally, the input stream is left open.
	 */
	public static void writeBytesToFile(ByteArrayInputStream inputStream, File destinationFile) throws FileNotFoundException, IOException {
		if (inputStream == null) {
			return;
		}
		
		if (!destinationFile.exists()) {
			try {				
				destinationFile.createNewFile();				
			} 
			catch (IOException e) {
				throw e;
			}
		}
		
		FileOutputStream outputStream = null;
		
		try {
			outputStream = new FileOutputStream(destinationFile);
		} 
		catch (FileNotFoundException e) {
			throw e;
		}
		
		int length = 0;
		byte[] buffer = new byte[1024];
		
		try {
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} 
		catch (IOException e) {
			throw e;
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} 
				catch (IOException e) {
					throw e;
				}
			}
		}
	}
	
	/**
	 * Copies a regular file into a new empty file in the default temporary directory, removed when
	 * the JVM exits; doCopy's override mode lets it overwrite that empty file. Null or non-file
	 * input returns null.
	 */
	public static File createTemporaryFileClone(File sourceFile) throws IOException {
		if (sourceFile == null) {
			return null;
		}
		
		if (!sourceFile.isFile()) {
			return null;
		}
		
		File temporaryFile = File.createTempFile("sw4stm32", ".tmp", null);
		temporaryFile.deleteOnExit();
		
		copyContentFolderInto(sourceFile, temporaryFile);
		
		return temporaryFile;
	}
	
	/**
	 * Adds the file at the project root under its own name; a CoreException from create or refresh
	 * yields false, and the input stream is closed in finally either way.
	 */
	public static boolean copyFileIntoProject(File sourceFile, IProject destinationProject) throws IOException {
		if (sourceFile == null || !sourceFile.isFile() || destinationProject == null) {
			return false;
		}
		
		InputStream contents = new FileInputStream(sourceFile);
		IFile iFile = destinationProject.getFile(sourceFile.getName());
		
		try {
			iFile.create(contents, true, null);
			iFile.refreshLocal(IResource.DEPTH_ONE, null);
						
		} catch (CoreException e) {
			return false;
		}
		finally {
			contents.close();
		}
		
		return true;
	}
	
	/**
	 * Copies the contents of sourceDirectory into destinationDirectory itself, unlike
	 * copy(Path...) which adds the source name; monitor must be non-null since it is called
	 * unchecked. False if any entry failed or the copy was canceled.
	 */
	public static boolean copyContentFolderInto(File sourceDirectory, File destinationDirectory, 
			IFolderCopyMonitorAdapter monitor) throws IOException {
		monitor.startTask(sourceDirectory, getChildrenCount(sourceDirectory.toPath()));
		
		boolean status = doCopy(sourceDirectory, destinationDirectory, monitor);
		
		monitor.endTask();
		
		return status;
	}
	
	public static boolean copyContentFolderInto(File sourceDirectory, File destinationDirectory) throws IOException {		
		return doCopy(sourceDirectory, destinationDirectory, null);
	}
	
	public static boolean copyFileInto(File sourceFile, File destinationDirectory) throws IOException {
		return copyFileInto(sourceFile, null, destinationDirectory);
	}
	
	/**
	 * Creates the destination directory if needed and copies under destinationFileName, or the
	 * source's own name when that is null, overwriting an existing file.
	 */
	public static boolean copyFileInto(File sourceFile, String destinationFileName, File destinationDirectory) throws IOException {		
		if (sourceFile == null || !sourceFile.isFile() || destinationDirectory == null) {
			return false;
		}
		
		if (!destinationDirectory.exists()) {
			destinationDirectory.mkdirs();
		}
		
		String resolvedFileName = destinationFileName;
		
		if (resolvedFileName == null) {
			resolvedFileName = sourceFile.getName();
		}
		
		File destinationFile = new File(destinationDirectory, resolvedFileName);
		return copyContentFolderInto(sourceFile, destinationFile);
	}
	
	/**
	 * Override mode on, so every existing destination file is replaced and the update flag is
	 * never consulted.
	 */
	private static boolean doCopy(File sourceFile, File destinationFile,
			IFolderCopyMonitorAdapter monitor) throws IOException {		
		return doMerge(sourceFile, destinationFile, monitor, true, false);
	}
	
	/**
	 * Recursive core of all File-based copies. Returns false when an input is null, the source is
	 * missing, source and destination differ in kind, a listing fails or the monitor is canceled;
	 * a failed child marks the result false but its siblings are still processed.
	 */
	private static boolean doMerge(File sourceFile, File destinationFile,
			IFolderCopyMonitorAdapter monitor, boolean isOverrideModeEnabled, boolean isUpdateModeEnabled) throws IOException {
		if (sourceFile == null || destinationFile == null) {
			return false;
		}
		
		if (!sourceFile.exists()) {
			return false;
		} 
		else {
			if (destinationFile.exists()) {
				if (sourceFile.isDirectory() && !destinationFile.isDirectory()) {
					return false;
				}
				
				if (sourceFile.isFile() && !destinationFile.isFile()) {
					return false;
				}
			}
		}
		
		boolean status = true;

		if (sourceFile.isDirectory()) {
			if (monitor != null) {
				if (monitor.isCanceled()) {
					return false;
				}
				
				monitor.worked();
			}
			
			// create the folder if not exists
			boolean isCreated = !destinationFile.exists();
			// mkdir creates one level, which suffices because recursion creates each parent first;
			// only the top-level destination's parent must already exist.
			if (isCreated) {
				destinationFile.mkdir();
			}
			
			// list() returns null on an I/O error, which marks this entry as failed.
			String [] files = sourceFile.list();
			if (files == null) {
				return false;
			}
			
			for (String file : files) {
				
				// construction of src and dest structures
				File srcFile = new File(sourceFile, file);
				File destFile = new File(destinationFile, file);
				
				// recursive copy
				if (!doMerge(srcFile, destFile, monitor, isOverrideModeEnabled, isUpdateModeEnabled)) {
					status = false;
				}
			}
			
			// set same date as source directory, once its children are written
			if (isCreated) {
				// Limited to directories created here, so an existing destination folder keeps its
				// own date.
				destinationFile.setLastModified(sourceFile.lastModified());
			}
		} else {
			if (monitor != null) {
				if (monitor.isCanceled()) {
					return false;
				}
			}
			
			// file exists and override mode is off
			if (destinationFile.exists()) {
				// For an existing destination, override on always copies; override off with update
				// off always skips; override off with update on copies only a strictly newer
				// source, so source and destination both at 1000 ms skip while a source at 2000 ms
				// copies. Skipped files still count as worked.
				if (!isOverrideModeEnabled) {
					 // update mode is off, skip copy
					 if (!isUpdateModeEnabled) {
						 if (monitor != null) {
							 monitor.worked();
						 }
						 
						// skip to next file
						return status;
					 }
					 else {
						// update mode is on: copy only if source file is newer
						if (sourceFile.lastModified() <= destinationFile.lastModified()) {
							// don't update file !
							
							if (monitor != null) {
								monitor.worked();
							}

							// skip to next file
							return status;	
						}
					 }
				}
			}
			
			// if file, then copy it
			Files.copy(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			
			// set same date as source file
			destinationFile.setLastModified(sourceFile.lastModified());
			
			if (monitor != null) {
				monitor.worked();
			}
		}	
		
		return status;
	}
	
	/**
	 * Public entry to doMerge without a monitor, letting callers choose the override and update
	 * modes.
	 */
	public static boolean merge(File sourceDirectory, File destinationDirectory, boolean isOverrideModeEnabled, boolean isUpdateModeEnabled) throws IOException {
		return doMerge(sourceDirectory, destinationDirectory, null, isOverrideModeEnabled, isUpdateModeEnabled);
	}

}
