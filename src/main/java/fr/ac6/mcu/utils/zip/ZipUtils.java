package fr.ac6.mcu.utils.zip;

import fr.ac6.mcu.utils.files.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {

	private static final String DEFAULT_ZIPFILE_EXTENSION = ".zip";
	private static final int DEFAULT_BUFFER_SIZE = 512;
	/**
	 * 2^24 = 16777216 bytes, the largest buffer a dynamic buffer can reach.
	 */
	private static final int MAX_BUFFER_SIZE = 1 << 24;
	

	/**
	 * Check if a file (represented by its Path) is a Zip file. Two different modes exist:
	  * <UL>
	 * <LI> Fast Mode: Only check the file extension </LI>
	 * <LI> Deep Mode: Check the file contents </LI>
	 * <UL>
	 * <BR/>
	 * Return true if a file is a Zip file, false otherwise.
	 * 
	 * @param path The Path of the file to check
	 * @param FastMode true to use the Fast Mode, false to use the Deep Mode (See above).
	 * 
	 *   @return true if the file is a Zip file, false otherwise
	 *  
	 */
	public static boolean isZipFile(Path path, boolean FastMode) {
		
		// Checked first so a missing path or a directory gives false in both modes without opening
		// anything.
		if (!path.toFile().exists())
			return false;

		if (!path.toFile().isFile())
			return false;

		boolean isZipFile = false;

		if (FastMode) {
			
			// Exact, case-sensitive match against ".zip", so "A.ZIP" fails fast mode.
			if (FileUtils.getFileExtension(path.toFile()).equals(ZipUtils.DEFAULT_ZIPFILE_EXTENSION))
				isZipFile = true;
		}
		else {
			ZipFile zipFile = null;

			try {
				zipFile = new ZipFile(path.toFile());
			}
			catch (ZipException e) {
				
				isZipFile = false;
			} 
			catch (IOException e) {
				
				isZipFile = false;
			}

			if (zipFile != null) {
				
				// Deep mode needs the archive to open and hold at least one entry.
				if (zipFile.entries().hasMoreElements()) {
					
					isZipFile = true;
				}
				
				try {
					
					zipFile.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		return isZipFile;
	}

	
	/**
	 * Unzip the requested Zip Entry at the given destination.
	 * 
	 * **WARNING**: This compatibility call uses a Fixed Buffer size.
	 * 
	 * @param zipFile The Zip file that contains the requested Zip Entry
	 * @param zipEntry The Zip Entry to extract
	 * @param destinationPath The Path where to extract the requested Zip Entry
	 * 
	 * @return the destination Path of the extracted entry, null if something 
	 * 		   failed
	 *  
	 */
	public static Path unzipFile(ZipFile zipFile, ZipEntry zipEntry, Path destinationPath) throws FileNotFoundException, IOException {

		return ZipUtils.unzipFile(zipFile, zipEntry, destinationPath, false);
	}
	
	
	/**
	 * Unzip the requested Zip Entry at the given destination.
	 * 
	 * @param zipFile The Zip file that contains the requested Zip Entry
	 * @param zipEntry The Zip Entry to extract
	 * @param destinationPath The Path where to extract the requested Zip Entry
	 * @param useDynamicBuffer Size the buffer after the original entry size
	 *        (at most 2^24) or not.
	 *        
	 *        CAUTION: If set to false, a DEFAULT_BUFFER_SIZE buffer is created.
	 * 
	 * @return the destination Path of the extracted entry, null if something 
	 * 		   failed
	 *  
	 */
	public static Path unzipFile(ZipFile zipFile, ZipEntry zipEntry, Path destinationPath, boolean useDynamicBuffer) throws FileNotFoundException, IOException {

		if ((zipFile != null) && (zipEntry != null) && (destinationPath != null)) {
			
			int bufferSize = ZipUtils.DEFAULT_BUFFER_SIZE;
			
			if (useDynamicBuffer) {
				
				//Reading uncompressed file size
				long uncompressedFileSize = zipEntry.getSize();

				// getSize returns -1 when the size is unknown; the default buffer is kept then.
				if (uncompressedFileSize != -1) {
					
					if (uncompressedFileSize > ZipUtils.MAX_BUFFER_SIZE) {
						
						bufferSize = ZipUtils.MAX_BUFFER_SIZE;
					}
					else if (uncompressedFileSize <= 0) {
						
						bufferSize = ZipUtils.DEFAULT_BUFFER_SIZE;
					}
					else {
						
						//the size is at most MAX_BUFFER_SIZE here so the cast is safe
						bufferSize = (int) uncompressedFileSize;
					}
				}
			}	

			// Set the buffer size
			byte[] buffer = new byte[bufferSize];

			// create the output file
			File f = new File(destinationPath.toFile(), zipEntry.getName());

			// Refuse entries that would be written outside of the destination
			if (!f.toPath().normalize().startsWith(destinationPath.normalize())) {
				throw new ZipException("Zip entry is outside of the destination directory");
			}

			// write contents to file; both streams are closed on every path
			try (BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
					BufferedOutputStream bufout = new BufferedOutputStream(new FileOutputStream(f), bufferSize)) {

				// Read all bytes
				int len;
				while ((len = bufferedInputStream.read(buffer, 0, bufferSize)) != -1) {
					
					bufout.write(buffer, 0, len);
				}
			}

			return f.toPath();
		}
		else
			return null;
	}

	/**
	 * Read the requested Zip Entry into memory. 
	 * <BR/>
	 * Directory entries are not read.
	 * 			
	 * 	@param zipFile The Zip file that contains the requested Zip Entry
	 * 	@param zipEntry The Zip Entry to extract
	 * 
	 * 	@return the bytes read from the given Zip Entry, null if the entry
	 * 	        can't be read
	 *  
	 */
	public static byte[] unzipFile(ZipFile zipFile, ZipEntry zipEntry) throws IOException {

		if ((zipFile != null) && (zipEntry != null) && (!zipEntry.isDirectory())) {
			
			//Initial array is empty
			byte[] zipFileContent = new byte[0];
			
			// Read in 512-byte chunks; each chunk copies the whole array so far, so an entry of n
			// bytes costs about n*n/1024 byte copies.
			byte[] buffer = new byte[ZipUtils.DEFAULT_BUFFER_SIZE];

			// read contents; the stream is closed on every path
			try (BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry))) {

				// Read all bytes
				int len;
				while ((len = bufferedInputStream.read(buffer, 0, ZipUtils.DEFAULT_BUFFER_SIZE)) != -1) {
					
					zipFileContent = ZipUtils.concat(zipFileContent, Arrays.copyOfRange(buffer, 0, len));
				}
			}

			return zipFileContent;
		}
		else
			return null;
	}


	/**
	 * Concatenate two arrays of bytes.
	 * 
	 *  @param first first array of bytes
	 *  @param second second array of bytes 
	 *  
	 *  @return the concatenated array, null if one of the arrays is null
	 *  
	 */
    private static byte[] concat(byte[] first, byte[] second) {
    	
    	if ((first == null) || (second == null)) {
    		
    		return null;
    	}
    	else {
    		
        	// copyOf pads with zeros to the new length, then the second array fills that tail.
        	byte[] result = Arrays.copyOf(first, first.length + second.length); 
        	System.arraycopy(second, 0, result, first.length, second.length); 
        	return result;
    	}
    }
}
