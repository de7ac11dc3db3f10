/*
 * Checks the shared Globals progress gating and how Setup saves its state. Finish calls are held
 * back while locks are outstanding, messages are dropped while stopped, and a prefix set with
 * setProgressMessagePrefix is put before each message until finishProgress. Setups are saved in
 * files, and every folder read is recorded under user.home, newest first and without repeats.
 */
package model;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GlobalsAndSetupTest {

	@Rule
	public TemporaryFolder	temp	= new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Each test gets its own home, so previous_setups.txt starts out missing.
		System.setProperty("user.home", temp.newFolder("home").getPath());
	}

	@Test
	public void finishLocksNestAndMessagesFollowStopAndPrefix() {
		final List<String> shown	= new ArrayList<String>();
		Globals globals	= Globals.getInstance();
		globals.setProgressHandler(new ProgressListener(){
			public void startIndeterminateProgress() {}
			public void startProgress(int max) {}
			public void setProgressCurrent(int current) {}
			public void writeProgressMessage(String message) {
				shown.add(message);
			}
			public void finishProgress() {
				shown.add("finish");
			}
			public void terminateProgressDisplay() {}
		});
		globals.lockFinishProgress();
		globals.lockFinishProgress();
		globals.finishProgress();
		globals.unlockFinishProgress();
		globals.finishProgress();
		// Two locks need two unlocks. Finish calls made while locked are dropped, not queued:
		// after the last unlock a single further call gives just one "finish".
		assertEquals(Arrays.asList(), shown);
		globals.unlockFinishProgress();
		globals.finishProgress();
		assertEquals(Arrays.asList("finish"), shown);
		shown.clear();
		globals.stopProgressMessages();
		globals.writeProgressMessage("hidden");
		globals.resumeProgressMessages();
		globals.setProgressMessagePrefix("p");
		globals.writeProgressMessage("message");
		globals.setProgressMessagePrefix("q");
		globals.finishProgress();
		globals.writeProgressMessage("plain");
		// Setting a prefix shows it at once as "p", and later messages read "p: message".
		// finishProgress clears the prefix, so "plain" is shown bare, and "hidden" is lost because
		// it was written while messages were stopped.
		assertEquals(Arrays.asList("p", "p: message", "q", "finish", "plain"), shown);
	}

	@Test
	public void previousSetupsAreRecordedNewestFirstWithoutRepeats() throws Exception {
		File a	= temp.newFolder("a"), b = temp.newFolder("b (x86)");
		String aString	= "a (" + a.getCanonicalPath() + ")", bString = Setup.getListStringFromFolder(b);
		// "../a" resolves through the canonical path to the same entry as a.
		assertEquals(aString, Setup.getListStringFromFolder(new File(a, "../a")));
		// The parentheses in the name "b (x86)" do not stop the path being recovered; text with no
		// path in parentheses gives null.
		assertEquals(b.getCanonicalPath(), Setup.getFolderFromListString(bString));
		assertNull(Setup.getFolderFromListString("no path"));
		new Setup(a).writeToFiles();
		new Setup(b).writeToFiles();
		new Setup().readFromFolder(a);
		new Setup().readFromFolder(b);
		new Setup().readFromFolder(new File(a, "../a"));
		// Reading a again moves it back to the front, so the file holds a then b, once each.
		assertEquals(Arrays.asList(a.getCanonicalPath(), b.getCanonicalPath()),
				Files.readAllLines(new File(System.getProperty("user.home"), "previous_setups.txt").toPath(), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("", aString, bString), Setup.getPreviousSetupsList());
		try {
			new Setup().readFromFolder(temp.newFolder("empty"));
			fail("a missing setup.txt was read");
		} catch (IOException e) {
		}
		// A folder that fails to load is not recorded: the list still has the empty entry and two
		// setups.
		assertEquals(3, Setup.getPreviousSetupsList().size());
	}

	@Test
	public void setupFieldsSurviveWriteAndRead() throws Exception {
		File folder	= new File(temp.getRoot(), "new/setup");
		Setup written	= new Setup(folder);
		written.setTrainingFolderName("learnt");
		written.setEncoding("ISO-8859-1");
		written.setOverrides(" thee\n lord  ye ");
		written.setNormalisedTag("reg");
		written.setOriginalAttribute("old");
		written.writeToFiles();
		Setup read	= new Setup();
		read.readFromFolder(folder);
		// The overrides " thee\n lord  ye " come back sorted and single-spaced. The folder
		// "new/setup" did not exist, yet it is written and read back.
		assertEquals(Arrays.asList(folder, "learnt", "ISO-8859-1", "lord thee ye", "reg", "old"), Arrays.asList(read.getFolder(),
				read.getTrainingFolderName(), read.getEncoding(), read.getOverridesString(), read.getNormalisedTag(),
				read.getOriginalAttribute()));
	}

}
