package model.sample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import model.Setup;
import model.doc.DocumentModel;

public class SampleUtilities {

	/**
	 * Gives one Partition per milestone in the file, its words counted up to the next milestone or
	 * the end; none when the file has no milestone.
	 */
	public static List<Partition> findPartitionsInFile(String fileString, File file, Setup setup) throws IOException {
		String content	= new String(Files.readAllBytes(file.toPath()), setup.getEncoding());
		List<Partition> partitions	= new ArrayList<Partition>();
		Matcher m	= DocumentModel.MILESTONE.matcher(content);
		boolean found	= m.find();
		while (found) {
			String milestone	= m.group();
			int start	= m.end();
			found	= m.find();
			String text	= DocumentModel.TAG.matcher(content.substring(start, found ? m.start() : content.length()))
					.replaceAll("");
			Matcher words	= DocumentModel.WORD.matcher(text);
			int count	= 0;
			while (words.find())
				count++;
			partitions.add(new Partition(file, fileString, Integer.parseInt(DocumentModel.getAttribute(milestone, "n")),
					DocumentModel.getAttribute(milestone, "state"), count));
		}
		return partitions;
	}

}
