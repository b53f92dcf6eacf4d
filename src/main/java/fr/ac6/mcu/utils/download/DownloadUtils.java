/*
 * Formats byte counts and speeds as text in 1024-based units with one decimal place.
 */
package fr.ac6.mcu.utils.download;

import java.text.DecimalFormat;

public class DownloadUtils {
	
	public static String getReadableSize(Long bytes) {
		String readableSize = null;
		if (bytes != null) {
			String[] units = { "b", "Kb", "Mb", "Gb", "Tb" };
			if (bytes <= 0) {
				readableSize = "0 b";
			} else {
				// Unit index is floor(log base 1024 of bytes): 1536 gives index 1, so the output
				// is 1536 / 1024 = "1.5 Kb".
				int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
				readableSize = new DecimalFormat("#,##0.0").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
			}
		}
		return readableSize;
	}
	
	public static String getReadableSpeed(Long speed) {
		String readableSize = null;
		if (speed != null) {
			readableSize = getReadableSize(speed) + "/s";
		}
		return readableSize;
	}
}
