/*
 * Trains a dictionary and confidence weights on small marked-up texts through DocumentModel, then
 * checks the files written to the setup's training folder. The files cover letter rules, variant
 * counts, found and tried weights, the words list, and the rejection of malformed normalisation
 * markup. train builds a fresh LookUpDictionary and ConfidenceWeights each time, so a second run
 * shows the counts being added onto what the files already hold.
 */
package model.doc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import model.ConfidenceWeights;
import model.Setup;
import model.lookup.LookUpDictionary;

public class TrainingRulesTest {

	@Rule
	public TemporaryFolder	temp	= new TemporaryFolder();
	private Setup			setup;

	@Before
	public void setUp() throws Exception {
		System.setProperty("user.home", temp.newFolder("home").getPath());
		setup	= new Setup(temp.newFolder("setup"));
	}

	/** Trains fresh dictionary and weights of the setup on the text, then writes them all. */
	private void train(String text, boolean addXMLReps) throws Exception {
		File file	= temp.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		LookUpDictionary lud	= new LookUpDictionary(setup);
		ConfidenceWeights weights	= new ConfidenceWeights(setup);
		new DocumentModel(setup, weights, lud).processNewFile(file, true, addXMLReps);
		lud.writeWordsToFile();
		lud.writeVariantsToFile();
		lud.writeRulesToFile();
		weights.save(setup);
	}

	private List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(setup.getFolder(), "training/" + name).toPath(), StandardCharsets.UTF_8);
	}

	private static String n(String orig, String normalised) {
		return "<normalised orig=\"" + orig + "\">" + normalised + "</normalised>";
	}

	@Test
	public void letterRulesAreWhatRemainsOnceCommonPrefixAndSuffixAreCut() throws Exception {
		train("<p>" + n("vnto", "unto") + " " + n("olde", "old") + " " + n("musicke", "music") + " " + n("aa", "a")
				+ " " + n("the", "the") + "</p>", false);
		// Common prefix and suffix are cut: vnto/unto leaves v to u, olde/old leaves e,
		// musicke/music leaves ke, and aa/a leaves a. the/the leaves nothing, so it gives no rule.
		// The rules come out sorted.
		assertEquals(Arrays.asList("a\t\t1", "e\t\t1", "ke\t\t1", "v\tu\t1"), read("rules.txt"));
		// Five instances tried as variants, the equal spellings not tried as a letter rule.
		assertEquals(Arrays.asList("Known Variants\t0\t5", "Letter Replacement\t0\t4"), read("weights.txt"));
	}

	@Test
	public void knownVariantsAndRulesCountAsFoundAndWeightsAddUpAcrossRuns() throws Exception {
		String text	= n("vnto", "unto") + " and " + n("vnto", "unto") + " " + n("vs", "us");
		train(text, false);
		assertEquals(Arrays.asList("vnto\tunto\t2", "vs\tus\t1"), read("variants.txt"));
		assertEquals(Arrays.asList("v\tu\t3"), read("rules.txt"));
		// Variants: the first vnto is unknown (0 of 1), the second is known (1 of 2), and vs is
		// unknown (1 of 3). Letter rules: v to u is new on the first vnto, then known for the
		// second vnto and for vs, giving 2 of 3.
		assertEquals(Arrays.asList("Known Variants\t1\t3", "Letter Replacement\t2\t3"), read("weights.txt"));
		train(text, false);
		assertEquals(Arrays.asList("vnto\tunto\t4", "vs\tus\t2"), read("variants.txt"));
		assertEquals(Arrays.asList("v\tu\t6"), read("rules.txt"));
		// On the second run every instance is already known: variants 1+3 = 4 of 6, letter rules
		// 2+3 = 5 of 6.
		assertEquals(Arrays.asList("Known Variants\t4\t6", "Letter Replacement\t5\t6"), read("weights.txt"));
	}

	@Test
	public void overrideWordsAreKeptOutOfTheWords() throws Exception {
		setup.setOverrides("thee lord");
		// Starts the words file with an override word, lord, and a plain word, abbey.
		setup.writeTrainingFile("words.txt", Arrays.asList("lord", "abbey"));
		train(n("vnto", "unto") + " " + n("the", "thee"), true);
		// lord is dropped as an override, thee is not added because it is an override, unto is
		// added, and the list stays sorted.
		assertEquals(Arrays.asList("abbey", "unto"), read("words.txt"));
		train(n("yt", "that"), false);
		// With XML replacements off, "that" is not added to the words.
		assertEquals(Arrays.asList("abbey", "unto"), read("words.txt"));
	}

	@Test
	public void brokenMarkupIsAnInvalidInstanceChange() throws Exception {
		setup.setNormalisedTag("reg");
		setup.setOriginalAttribute("old");
		// In order: no original attribute, the wrong attribute name, a closing tag with no opening
		// tag, an opening tag never closed, and a second opening tag nested inside an open one.
		String[] broken	= {"<reg>unto</reg>", "<reg orig=\"vnto\">unto</reg>", "unto</reg>",
				"<reg old=\"vnto\">unto", "<reg old=\"vnto\">unto <reg old=\"vs\">us</reg>"};
		for (String text : broken) {
			try {
				train("<p>" + text + "</p>", true);
				fail("no exception for " + text);
			} catch (InvalidInstanceChangeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("reg"));
			}
		}
		// Once the tag is set to reg and old, the default normalised tag is ignored, and a
		// single-quoted attribute is accepted.
		train("<p><normalised orig=\"vnto\">unto</normalised> <reg old='vs'>us</reg></p>", false);
		assertEquals(Arrays.asList("vs\tus\t1"), read("variants.txt"));
	}

}
