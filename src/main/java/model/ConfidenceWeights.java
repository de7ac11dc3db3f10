package model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts, per normalisation method, how often it was tried and how often it found the right
 * normalisation. The counts are kept across runs in weights.txt (method TAB found TAB tried).
 */
public class ConfidenceWeights {

	public static final String			FILE_NAME	= "weights.txt";

	/** method to {found, tried} */
	private final TreeMap<String, int[]>	counts		= new TreeMap<String, int[]>();

	public ConfidenceWeights(Setup setup) {
		try {
			for (String line : setup.readTrainingFile(FILE_NAME)) {
				String[] fields	= line.split("\t");
				counts.put(fields[0], new int[] {Integer.parseInt(fields[1]), Integer.parseInt(fields[2])});
			}
		} catch (IOException e) {
			Globals.getInstance().showException("Error occurred reading confidence weights.", e);
		}
	}

	public void addResult(String method, boolean found) {
		int[] count	= counts.get(method);
		if (count == null)
			counts.put(method, count = new int[2]);
		if (found)
			count[0]++;
		count[1]++;
	}

	public void save(Setup setup) throws IOException {
		List<String> lines	= new ArrayList<String>();
		for (Map.Entry<String, int[]> entry : counts.entrySet())
			lines.add(entry.getKey() + "\t" + entry.getValue()[0] + "\t" + entry.getValue()[1]);
		setup.writeTrainingFile(FILE_NAME, lines);
	}

}
