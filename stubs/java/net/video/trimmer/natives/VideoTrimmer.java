/*
 * Stand-in for the video trimmer library's VideoTrimmer, whose trim_ is native: there is no
 * native encoder, so the whole input is copied to the output unchanged (not cut to the
 * requested length). Returns 0 on success, -1 when the input cannot be read or the output
 * cannot be written.
 */
package net.video.trimmer.natives;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class VideoTrimmer {
	public int trim_(String inputFile, String outputFile, int startSeconds, int lengthSeconds) {
		if (inputFile == null || outputFile == null || !new File(inputFile).isFile()) {
			return -1;
		}
		try {
			Files.copy(new File(inputFile).toPath(), new File(outputFile).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
}
