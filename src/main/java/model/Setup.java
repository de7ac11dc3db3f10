package model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The settings held in a setup folder's setup.txt. Folders read from are recorded, newest first,
 * in previous_setups.txt in the user's home folder.
 */
public class Setup {

	public static final String	SETUP_FILE_NAME		= "setup.txt";

	private File				folder;
	private String				trainingFolder		= "training";
	private String				encoding			= "UTF-8";
	private TreeSet<String>		overrides			= new TreeSet<String>();
	private String				normalisedTag		= "normalised";
	private String				originalAttribute	= "orig";

	public Setup() {
	}

	public Setup(File folder) {
		this.folder	= folder;
	}

	public File getFolder() {
		return folder;
	}

	/**
	 * Reads a UTF-8 file of the training folder, a line an entry; a missing file reads as empty.
	 */
	public List<String> readTrainingFile(String name) throws IOException {
		return readLines(new File(new File(folder, trainingFolder), name));
	}

	/**
	 * Gives the UTF-8 file's lines less the blank ones; a missing file reads as empty.
	 */
	private static List<String> readLines(File file) throws IOException {
		if (!file.exists())
			return new ArrayList<String>();
		List<String> lines	= new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		lines.removeAll(Arrays.asList(""));
		return lines;
	}

	/**
	 * Writes a UTF-8 file of the training folder, creating the folder.
	 */
	public void writeTrainingFile(String name, Iterable<String> lines) throws IOException {
		File trainingFolderFile	= new File(folder, trainingFolder);
		trainingFolderFile.mkdirs();
		Files.write(new File(trainingFolderFile, name).toPath(), lines, StandardCharsets.UTF_8);
	}

	/**
	 * Reads setup.txt in the folder, then records the folder as a previous setup.
	 */
	public void readFromFolder(File folder) throws IOException {
		Properties properties	= new Properties();
		InputStream in	= new FileInputStream(new File(folder, SETUP_FILE_NAME));
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		this.folder			= folder;
		trainingFolder		= properties.getProperty("trainingFolder", trainingFolder);
		encoding			= properties.getProperty("encoding", encoding);
		setOverrides(properties.getProperty("overrides", ""));
		normalisedTag		= properties.getProperty("normalisedTag", normalisedTag);
		originalAttribute	= properties.getProperty("originalAttribute", originalAttribute);
		recordPreviousSetup(folder);
	}

	/**
	 * Creates the folder and writes setup.txt in it.
	 */
	public void writeToFiles() throws IOException {
		Properties properties	= new Properties();
		properties.setProperty("trainingFolder", trainingFolder);
		properties.setProperty("encoding", encoding);
		properties.setProperty("overrides", getOverridesString());
		properties.setProperty("normalisedTag", normalisedTag);
		properties.setProperty("originalAttribute", originalAttribute);
		folder.mkdirs();
		OutputStream out	= new FileOutputStream(new File(folder, SETUP_FILE_NAME));
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
	}

	public String getTrainingFolderName() {
		return trainingFolder;
	}

	public void setTrainingFolderName(String trainingFolder) {
		this.trainingFolder	= trainingFolder;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding	= encoding;
	}

	public TreeSet<String> getOverrides() {
		return overrides;
	}

	/**
	 * Takes the override words separated by any white space.
	 */
	public void setOverrides(String words) {
		overrides	= new TreeSet<String>(Arrays.asList(words.trim().split("\\s+")));
		overrides.remove("");
	}

	public String getOverridesString() {
		return String.join(" ", overrides);
	}

	public String getNormalisedTag() {
		return normalisedTag;
	}

	public void setNormalisedTag(String normalisedTag) {
		this.normalisedTag	= normalisedTag;
	}

	public String getOriginalAttribute() {
		return originalAttribute;
	}

	public void setOriginalAttribute(String originalAttribute) {
		this.originalAttribute	= originalAttribute;
	}

	private static File getPreviousSetupsFile() {
		return new File(System.getProperty("user.home"), "previous_setups.txt");
	}

	private static void recordPreviousSetup(File folder) throws IOException {
		List<String> paths	= readLines(getPreviousSetupsFile());
		String path	= folder.getCanonicalPath();
		paths.remove(path);
		paths.add(0, path);
		Files.write(getPreviousSetupsFile().toPath(), paths, StandardCharsets.UTF_8);
	}

	/**
	 * A blank entry first, so nothing is chosen at start, then every recorded folder, newest first.
	 */
	public static Vector<String> getPreviousSetupsList() throws IOException {
		Vector<String> list	= new Vector<String>();
		list.add("");
		for (String path : readLines(getPreviousSetupsFile()))
			list.add(getListStringFromFolder(new File(path)));
		return list;
	}

	/**
	 * Gives "name (canonical path)".
	 */
	public static String getListStringFromFolder(File folder) throws IOException {
		File canonical	= folder.getCanonicalFile();
		return canonical.getName() + " (" + canonical.getPath() + ")";
	}

	/**
	 * Gives the path inside the last parentheses, parentheses nested in them being part of the
	 * path, or null when there are none.
	 */
	public static String getFolderFromListString(String listString) {
		int close	= listString.lastIndexOf(')');
		int depth	= 0;
		for (int open = close - 1; open >= 0; open--) {
			if (listString.charAt(open) == ')')
				depth++;
			else if (listString.charAt(open) == '(' && depth-- == 0)
				return listString.substring(open + 1, close);
		}
		return null;
	}

}
