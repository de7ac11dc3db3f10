package model.doc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import model.ConfidenceWeights;
import model.Globals;
import model.Setup;
import model.lookup.LookUpDictionary;

/**
 * A text read from a file: the document holds the text without tags, and every tag is kept at its
 * offset so that the file can be written back. Partition milestones are kept apart from the other
 * tags.
 */
public class DocumentModel extends PlainDocument {

	private static final long		serialVersionUID	= -3526140735829175502L;

	public static final Pattern		TAG					= Pattern.compile("<[^>]*>");
	public static final Pattern		WORD				= Pattern.compile("[\\p{L}\\p{N}']+");
	public static final Pattern		MILESTONE			= Pattern.compile("<partition\\b[^>]*/>");

	private static class Tag {
		final int		offset;
		final String	text;

		Tag(int offset, String text) {
			this.offset	= offset;
			this.text	= text;
		}
	}

	private final Setup				setup;
	private final ConfidenceWeights	confidenceWeights;
	private final LookUpDictionary	lud;
	private final List<Tag>			tags				= new ArrayList<Tag>();
	private final List<Tag>			milestones			= new ArrayList<Tag>();

	public DocumentModel(Setup setup, ConfidenceWeights confidenceWeights, LookUpDictionary lud) {
		this.setup				= setup;
		this.confidenceWeights	= confidenceWeights;
		this.lud				= lud;
	}

	/**
	 * Gives the value of the named attribute of a tag, or null when the tag lacks it.
	 */
	public static String getAttribute(String tag, String name) {
		Matcher m	= Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tag);
		if (!m.find())
			return null;
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	/**
	 * Gives {from, to}: what remains of the two spellings once their longest common prefix and
	 * suffix are cut, or null when the spellings are equal.
	 */
	public static String[] getLetterRule(String variant, String normalised) {
		if (variant.equals(normalised))
			return null;
		int start	= 0;
		while (start < variant.length() && start < normalised.length()
				&& variant.charAt(start) == normalised.charAt(start))
			start++;
		int end	= 0;
		while (end < variant.length() - start && end < normalised.length() - start
				&& variant.charAt(variant.length() - 1 - end) == normalised.charAt(normalised.length() - 1 - end))
			end++;
		return new String[] {variant.substring(start, variant.length() - end),
				normalised.substring(start, normalised.length() - end)};
	}

	public void processNewFile(File file, boolean train, boolean addXMLReps) throws IOException,
			BadLocationException, InvalidInstanceChangeException {
		Globals.getInstance().writeProgressMessage("Reading " + file.getName() + "...");
		String content	= new String(Files.readAllBytes(file.toPath()), setup.getEncoding());
		remove(0, getLength());
		tags.clear();
		milestones.clear();
		StringBuilder text	= new StringBuilder();
		Matcher m	= TAG.matcher(content);
		int last	= 0;
		while (m.find()) {
			text.append(content, last, m.start());
			(MILESTONE.matcher(m.group()).matches() ? milestones : tags).add(new Tag(text.length(), m.group()));
			last	= m.end();
		}
		text.append(content.substring(last));
		insertString(0, text.toString(), null);
		if (train)
			train(addXMLReps);
	}

	/**
	 * Trains on every normalisation instance, in file order.
	 */
	private void train(boolean addXMLReps) throws BadLocationException, InvalidInstanceChangeException {
		String name	= setup.getNormalisedTag();
		Pattern opening	= Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*)?>");
		Pattern closing	= Pattern.compile("</" + Pattern.quote(name) + "\\s*>");
		Tag open	= null;
		for (Tag tag : tags) {
			if (opening.matcher(tag.text).matches()) {
				if (open != null)
					throw new InvalidInstanceChangeException("Opening <" + name + "> tag never closed: " + open.text);
				open	= tag;
			} else if (closing.matcher(tag.text).matches()) {
				if (open == null)
					throw new InvalidInstanceChangeException("Closing </" + name + "> tag with no opening tag.");
				String variant	= getAttribute(open.text, setup.getOriginalAttribute());
				if (variant == null)
					throw new InvalidInstanceChangeException("<" + name + "> tag without " + setup.getOriginalAttribute()
							+ " attribute: " + open.text);
				String normalised	= getText(open.offset, tag.offset - open.offset);
				confidenceWeights.addResult("Known Variants", lud.addVariant(variant, normalised));
				String[] rule	= getLetterRule(variant, normalised);
				if (rule != null)
					confidenceWeights.addResult("Letter Replacement", lud.addRule(rule[0], rule[1]));
				if (addXMLReps)
					lud.addWord(normalised);
				open	= null;
			}
		}
		if (open != null)
			throw new InvalidInstanceChangeException("Opening <" + name + "> tag never closed: " + open.text);
	}

	/**
	 * Writes the text with every tag back where it was, and the current milestones before the tags
	 * at their offset.
	 */
	public void saveWithTags(File file) throws IOException, BadLocationException {
		String text	= getText(0, getLength());
		StringBuilder out	= new StringBuilder();
		int last	= 0, t = 0, p = 0;
		while (t < tags.size() || p < milestones.size()) {
			Tag tag	= p < milestones.size() && (t == tags.size() || milestones.get(p).offset <= tags.get(t).offset)
					? milestones.get(p++) : tags.get(t++);
			out.append(text, last, tag.offset).append(tag.text);
			last	= tag.offset;
		}
		out.append(text.substring(last));
		Files.write(file.toPath(), out.toString().getBytes(setup.getEncoding()));
	}

	public boolean hasPartitions() {
		return !milestones.isEmpty();
	}

	public void clearPartitions() {
		milestones.clear();
	}

	/**
	 * From the first word, a partition closes after a word once it holds min words or more and the
	 * word is directly followed by '.', '!' or '?', or once it holds max words.
	 */
	public void partitionText(int min, int max) throws BadLocationException {
		String text	= getText(0, getLength());
		Matcher m	= WORD.matcher(text);
		int words	= 0, number = 0;
		while (m.find()) {
			if (words == 0)
				milestones.add(new Tag(m.start(), "<partition n=\"" + ++number + "\" state=\"queued\"/>"));
			words++;
			char next	= m.end() < text.length() ? text.charAt(m.end()) : ' ';
			if (words >= max || (words >= min && (next == '.' || next == '!' || next == '?')))
				words	= 0;
		}
	}

}
