package model.lookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import model.Globals;
import model.Setup;

/**
 * The setup's dictionary words, known variants and letter rules, read from and written to its
 * training folder: words.txt (one word a line), variants.txt (variant TAB normalised TAB count)
 * and rules.txt (from TAB to TAB count).
 */
public class LookUpDictionary {

	private final Setup						setup;
	private final TreeSet<String>			words		= new TreeSet<String>();
	/** "variant TAB normalised" to count */
	private final TreeMap<String, Integer>	variants	= new TreeMap<String, Integer>();
	/** "from TAB to" to count */
	private final TreeMap<String, Integer>	rules		= new TreeMap<String, Integer>();

	public LookUpDictionary(Setup setup) {
		this.setup	= setup;
		try {
			words.addAll(setup.readTrainingFile("words.txt"));
			words.removeAll(setup.getOverrides());
			readCounts("variants.txt", variants);
			readCounts("rules.txt", rules);
		} catch (IOException e) {
			Globals.getInstance().showException("Error occurred reading dictionary.", e);
		}
	}

	private void readCounts(String fileName, Map<String, Integer> counts) throws IOException {
		for (String line : setup.readTrainingFile(fileName)) {
			int lastTab	= line.lastIndexOf('\t');
			counts.put(line.substring(0, lastTab), Integer.parseInt(line.substring(lastTab + 1)));
		}
	}

	private void writeCounts(String fileName, Map<String, Integer> counts) throws IOException {
		List<String> lines	= new ArrayList<String>();
		for (Map.Entry<String, Integer> entry : counts.entrySet())
			lines.add(entry.getKey() + "\t" + entry.getValue());
		setup.writeTrainingFile(fileName, lines);
	}

	/**
	 * Counts one more sighting of the pair; true when it was already known.
	 */
	private static boolean count(Map<String, Integer> counts, String from, String to) {
		String key	= from + "\t" + to;
		Integer count	= counts.get(key);
		counts.put(key, count == null ? 1 : count + 1);
		return count != null;
	}

	/**
	 * Adds the word unless it is one of the setup's override words.
	 */
	public void addWord(String word) {
		if (!setup.getOverrides().contains(word))
			words.add(word);
	}

	public boolean addVariant(String variant, String normalised) {
		return count(variants, variant, normalised);
	}

	public boolean addRule(String from, String to) {
		return count(rules, from, to);
	}

	public void writeWordsToFile() throws IOException {
		setup.writeTrainingFile("words.txt", words);
	}

	public void writeVariantsToFile() throws IOException {
		writeCounts("variants.txt", variants);
	}

	public void writeRulesToFile() throws IOException {
		writeCounts("rules.txt", rules);
	}

}
