/*
 * Checks partition milestones, the self-closing partition tags with a number and a state.
 * DocumentModel splits text into partitions bounded by word counts and saves them as tags.
 * SampleUtilities reads the tags back with the word count of each partition, and saving leaves all
 * other markup byte for byte. SampleModel moves partitions between its queued, started and done
 * lists and tells its listeners.
 */
package model.sample;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import model.ConfidenceWeights;
import model.Setup;
import model.doc.DocumentModel;
import model.lookup.LookUpDictionary;

public class PartitionTest {

	@Rule
	public TemporaryFolder	temp	= new TemporaryFolder();
	private Setup			setup;

	@Before
	public void setUp() throws Exception {
		System.setProperty("user.home", temp.newFolder("home").getPath());
		setup	= new Setup(temp.newFolder("setup"));
		// Files are written and read in the same single-byte encoding, so the é in the texts
		// checks that encoding survives the round trip.
		setup.setEncoding("ISO-8859-1");
	}

	private File write(String text) throws Exception {
		File file	= temp.newFile();
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
		return file;
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	private DocumentModel open(File file) throws Exception {
		DocumentModel doc	= new DocumentModel(setup, new ConfidenceWeights(setup), new LookUpDictionary(setup));
		doc.processNewFile(file, false, false);
		return doc;
	}

	private static String m(int n, String state) {
		return "<partition n=\"" + n + "\" state=\"" + state + "\"/>";
	}

	@Test
	public void partitionsCloseAfterSentenceEndsPastMinOrAtMax() throws Exception {
		File file	= write("<p>\n Hear me. Now <hi>go</hi>! Then one two th\u00e9 four five six. Last ? More</p>");
		DocumentModel doc	= open(file);
		doc.partitionText(3, 5);
		doc.saveWithTags(file);
		// With 3 and 5: "Hear me." is only 2 words, so the first partition runs on to "Now go!"
		// and closes there at 4 words. "Then one two thé four" reaches 5 words with no sentence
		// end, so it closes at that limit.
		assertEquals("<p>\n " + m(1, "queued") + "Hear me. Now <hi>go</hi>! " + m(2, "queued") + "Then one two th\u00e9 four "
				+ m(3, "queued") + "five six. Last ? More</p>", read(file));
	}

	@Test
	public void partitionWordsAreCountedUpToTheNextMilestone() throws Exception {
		File file	= write("<text>" + m(1, "done") + "One <hi rend=\"x\">two</hi> thr\u00e9e." + m(2, "started")
				+ " four's 5th <!-- a b -->\n" + m(3, "queued") + "</text>");
		List<Partition> partitions	= SampleUtilities.findPartitionsInFile("dir/f.xml", file, setup);
		List<String> found	= new ArrayList<String>();
		for (Partition partition : partitions)
			found.add(partition.getState() + " " + partition.getWords());
		// "One two thrée." gives 3 words across the hi tag. "four's 5th" gives 2, since the
		// comment's words are not counted. The last milestone has nothing after it, so it counts
		// 0.
		assertEquals(Arrays.asList("done 3", "started 2", "queued 0"), found);
		// A file with no milestone gives an empty list.
		assertEquals(0, SampleUtilities.findPartitionsInFile("f", write("<text>No milestone</text>"), setup).size());
	}

	@Test
	public void savingKeepsEveryOtherTagInPlace() throws Exception {
		// Holds a prolog, a comment, a CRLF line end, a single-quoted attribute, an entity and an
		// empty element, all of which must survive a save unchanged.
		String plain	= "<?xml version=\"1.0\"?>\n<!-- note -->\r\n<text a='1'><p>Caf\u00e9 "
				+ "<normalised orig=\"vnto\">unto</normalised></p>\n<p><lb/>x &amp; y</p></text>\n";
		File file	= write(plain);
		open(file).saveWithTags(file);
		assertEquals(plain, read(file));
		File marked	= write(plain.replace("<p>Caf", "<p>" + m(1, "done") + "Caf").replace("x &", m(2, "queued") + "x &"));
		DocumentModel doc	= open(marked);
		assertTrue(doc.hasPartitions());
		// Removing the milestones makes the saved file match the plain text exactly.
		doc.clearPartitions();
		doc.saveWithTags(marked);
		assertEquals(plain, read(marked));
	}

	@Test
	public void sampleModelMovesPartitionsAndTellsListeners() throws Exception {
		final List<String> told	= new ArrayList<String>();
		SampleModel model	= new SampleModel();
		model.addChangeListener(new SampleModel.ChangeListener(){
			public void partitionDistributionChanged() {
				told.add("lists");
			}
			public void currentPartitionChanged(Partition partition) {
				told.add(partition == null ? "none" : partition.toString());
			}
		});
		File file	= temp.newFile();
		Partition queued	= new Partition(file, "f", 1, "queued", 10);
		Partition started	= new Partition(file, "f", 2, "started", 20);
		Partition done	= new Partition(file, "f", 3, "done", 40);
		// The partitions are added out of order; each one goes to the list for its state. Total
		// words: 10+20+40 = 70.
		model.addPartitions(Arrays.asList(done, queued, started));
		waitForListeners();
		assertEquals(Arrays.asList("lists", "none"), told);
		assertEquals(Arrays.asList(1, 1, 1, 20, 40, 70), Arrays.asList(model.getQueuedPartitionsSize(),
				model.getStartedPartitionsSize(), model.getDonePartitionsSize(), model.getStartedWords(),
				model.getDoneWords(), model.getTotalWords()));
		// The queued partition is appended to the started list after the one already there and
		// becomes the current partition.
		model.nextQueuedPartition();
		waitForListeners();
		assertEquals(Arrays.asList(started, queued), model.getStartedPartitions());
		assertEquals(0, model.getQueuedPartitionsSize());
		assertEquals(Arrays.asList("lists", "none", "lists", queued.toString()), told);
		// The done partition also moves into started and becomes current: done words fall to 0 and
		// started words rise to 70.
		model.processDonePartition(done);
		waitForListeners();
		assertEquals(Arrays.asList(started, queued, done), model.getStartedPartitions());
		assertEquals(Arrays.asList(0, 70, 0), Arrays.asList(model.getDonePartitionsSize(), model.getStartedWords(),
				model.getDoneWords()));
		assertEquals(Arrays.asList("lists", done.toString()), told.subList(4, 6));
	}

	private static void waitForListeners() throws Exception {
		// An empty task run with invokeAndWait returns only after every event queued before it has
		// been handled, so listener calls queued on the event thread have happened by then.
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run() {}
		});
	}

}
