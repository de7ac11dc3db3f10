package model.sample;

import java.io.File;

/**
 * One partition milestone of a file: its number, state (queued, started or done) and the words up
 * to the next milestone.
 */
public class Partition {

	private final File		file;
	private final String	fileString;
	private final int		number;
	private final String	state;
	private final int		words;

	public Partition(File file, String fileString, int number, String state, int words) {
		this.file		= file;
		this.fileString	= fileString;
		this.number		= number;
		this.state		= state;
		this.words		= words;
	}

	public File getFile() {
		return file;
	}

	public String getState() {
		return state;
	}

	public int getWords() {
		return words;
	}

	@Override
	public String toString() {
		return fileString + " #" + number + " (" + words + " words)";
	}

}
