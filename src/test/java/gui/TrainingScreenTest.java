/*
 * Drives the training window end to end through GuiDriver. Each test points user.home at a fresh
 * temporary folder, starts the program and joins its worker threads. It then clicks buttons, picks
 * files in dialogs or drops them on widgets, and polls the widgets or the written training files
 * until they match. Helpers take the first JList, JComboBox and JLabel found in the frame. Windows
 * are disposed after every test, so each open() finds a new frame. Exit is clicked in a child JVM
 * whose exit code is then checked.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;

import model.Setup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainingScreenTest {

	/**
	 * Also serves as a ready signal: waitForList and waitForLines treat this button being enabled
	 * again as the end of the work they wait on.
	 */
	private static final String	PROCESS	= "Process listed file(s)";
	/**
	 * Holds two normalised instances, vnto to unto and olde to old; the training test expects the
	 * counts from two copies of this text.
	 */
	private static final String	MARKED	= "Ye <normalised orig=\"vnto\">unto</normalised> him and <normalised orig=\"olde\">old</normalised>";

	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	private File	home;

	@Before
	public void setHome() throws IOException {
		home	= tmp.newFolder("home");
		// The program keeps previous_setups.txt under user.home, so each test starts with its own
		// empty home and writes nothing outside the temporary folder.
		System.setProperty("user.home", home.getPath());
	}

	@After
	public void closeWindows() throws Exception {
		// Disposing here means the next open() looks up the frame of the new run, not a window
		// left over from an earlier test.
		GuiDriver.disposeAll();
	}

	/** Starts the program as its main does, and waits until its handlers are set. */
	private static JFrame open() throws Exception {
		TrainingScreen.run();
		// The frame is looked up only after the program's own threads end, so the handlers the
		// tests click through are in place.
		joinWorkers();
		return GuiDriver.frame();
	}

	/** Waits for the threads the program started to end. */
	private static void joinWorkers() throws InterruptedException {
		// Threads are picked by class name, so only instances of nested or anonymous classes of
		// TrainingScreen, named "TrainingScreen$...", are joined. Each gets at most ten seconds,
		// so a hung worker makes later checks fail instead of blocking the test.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(TrainingScreen.class.getName() + "$"))
				t.join(10000);
	}

	private File write(String path, String text) throws IOException {
		File file	= new File(tmp.getRoot(), path);
		// Missing parents are made first, so a path such as "dir/sub/deep.txt" can be written in
		// one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A folder with a file, a hidden file and a subfolder with a file: {folder, top file, deep file}. */
	private File[] tree() throws IOException {
		File top	= write("dir/top.txt", "t");
		write("dir/.hidden", "h");
		// The hidden file is never in any expected list, so the tests show that adding a folder
		// skips it.
		return new File[] {top.getParentFile(), top, write("dir/sub/deep.txt", "d")};
	}

	private void recordSetups(File... folders) throws IOException {
		List<String> paths	= new ArrayList<String>();
		for (File folder : folders)
			paths.add(folder.getCanonicalPath());
		// Writes canonical paths one per line, the form the program reads back as its list of
		// previous setups.
		Files.write(new File(home, "previous_setups.txt").toPath(), paths, StandardCharsets.UTF_8);
	}

	private static String item(File folder) throws IOException {
		// The form of a setup entry in the combo box: folder "one" under /t gives "one (/t/one)".
		return folder.getCanonicalFile().getName() + " (" + folder.getCanonicalPath() + ")";
	}

	private static JList list(JFrame frame) {
		return GuiDriver.findAll(frame, JList.class).get(0);
	}

	private static JComboBox combo(JFrame frame) {
		return GuiDriver.findAll(frame, JComboBox.class).get(0);
	}

	private static Component setupField(JFrame frame) {
		// Setup folders are dropped on the combo box's editor component, not on the box itself.
		return combo(frame).getEditor().getEditorComponent();
	}

	/** Selects the entry of the list or combo box, as a click on it does. */
	private static void select(final JComponent listOrCombo, final int index) throws Exception {
		// Swing components are changed on the event dispatch thread, the same as a real click
		// would be.
		GuiDriver.onEdt(new Callable<Void>() {
			public Void call() {
				if (listOrCombo instanceof JList)
					((JList) listOrCombo).setSelectedIndex(index);
				else
					((JComboBox) listOrCombo).setSelectedIndex(index);
				return null;
			}
		});
	}

	private static void waitForSetup(final JFrame frame, final String expected) throws Exception {
		GuiDriver.waitFor("setup " + expected, new GuiDriver.Condition() {
			public boolean holds() {
				return expected.equals(combo(frame).getSelectedItem());
			}
		});
	}

	/** Waits until the list shows exactly the files and the buttons are enabled again. */
	private static void waitForList(final JFrame frame, File... files) throws Exception {
		// A set is compared, so the order of the list and any repeats in it are not checked here.
		final Set<Object> expected	= new HashSet<Object>(Arrays.asList(files));
		GuiDriver.waitFor("listed " + expected, new GuiDriver.Condition() {
			public boolean holds() {
				JList list	= list(frame);
				Set<Object> listed	= new HashSet<Object>();
				for (int i = 0; i < list.getModel().getSize(); i++)
					listed.add(list.getModel().getElementAt(i));
				return listed.equals(expected) && GuiDriver.button(frame, PROCESS).isEnabled();
			}
		});
	}

	/** Waits until processing has ended with the training file holding the lines. */
	private static void waitForLines(final JFrame frame, final File file, String... lines) throws Exception {
		final List<String> expected	= Arrays.asList(lines);
		GuiDriver.waitFor(file + " holding " + expected, new GuiDriver.Condition() {
			public boolean holds() throws IOException {
				// isFile is checked first, so readAllLines is not called before the file exists.
				return file.isFile() && expected.equals(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
						&& GuiDriver.button(frame, PROCESS).isEnabled();
			}
		});
	}

	@Test
	public void opensListingPreviousSetups() throws Exception {
		File one	= tmp.newFolder("one"), two = tmp.newFolder("two");
		recordSetups(one, two);
		JComboBox combo	= combo(open());
		List<Object> items	= new ArrayList<Object>();
		for (int i = 0; i < combo.getItemCount(); i++)
			items.add(combo.getItemAt(i));
		// The first entry is always the empty string, then the recorded setups in file order.
		assertEquals(Arrays.asList("", item(one), item(two)), items);

		GuiDriver.disposeAll();
		// A list that cannot be read is reported, through the last window, and the window still
		// opens, with no setups to choose from.
		Files.write(new File(home, "previous_setups.txt").toPath(), new byte[] {(byte) 0xff});
		TrainingScreen.run();
		assertTrue(GuiDriver.answer("OK").startsWith("Error occurred collecting list of previous setups"));
		joinWorkers();
		// After a failed read the box holds no entries at all, not even the empty one.
		assertEquals(0, combo(GuiDriver.frame()).getItemCount());
	}

	@Test
	public void addsRemovesAndClearsFiles() throws Exception {
		File a	= write("a.txt", "a"), b = write("b.txt", "b"), c = write("c.txt", "c");
		JFrame frame	= open();
		GuiDriver.click(frame, "Add file(s)");
		GuiDriver.chooseFiles(a, b, c);
		waitForList(frame, a, b, c);
		select(list(frame), 1);
		GuiDriver.click(frame, "Remove selected file(s)");
		// Removing index 1 leaves a and c, which shows the list keeps the chosen files in the
		// order they were added.
		waitForList(frame, a, c);
		GuiDriver.click(frame, "Clear list");
		waitForList(frame);
	}

	@Test
	public void addsFoldersWithAndWithoutSubfolders() throws Exception {
		File[] tree	= tree();
		JFrame frame	= open();
		GuiDriver.click(frame, "Add folder(s)");
		GuiDriver.chooseFiles(tree[0]);
		// Without subfolders only top.txt is added; the hidden file and sub/deep.txt are left out.
		waitForList(frame, tree[1]);
		GuiDriver.click(frame, "Clear list");
		// Turns the subfolder search on for the next add.
		GuiDriver.click(frame, "Search subfolders?");
		GuiDriver.click(frame, "Add folder(s)");
		GuiDriver.chooseFiles(tree[0]);
		waitForList(frame, tree[1], tree[2]);
	}

	@Test
	public void dropsFilesAndFoldersOnTheList() throws Exception {
		File single	= write("single.txt", "s");
		File[] tree	= tree();
		JFrame frame	= open();
		// A dropped folder is expanded the same way as one picked with Add folder(s); a dropped
		// file is listed as it is.
		GuiDriver.drop(list(frame), single, tree[0]);
		waitForList(frame, single, tree[1]);
		GuiDriver.click(frame, "Search subfolders?");
		GuiDriver.drop(list(frame), tree[0]);
		waitForList(frame, single, tree[1], tree[2]);
	}

	@Test
	public void choosesSetupByBrowseAndDrop() throws Exception {
		File browsed	= tmp.newFolder("browsed"), dropped = tmp.newFolder("dropped");
		File inFolder	= write("holder/some.txt", "x");
		JFrame frame	= open();
		GuiDriver.click(frame, "Browse");
		GuiDriver.chooseFiles(browsed);
		waitForSetup(frame, item(browsed));
		GuiDriver.drop(setupField(frame), dropped);
		waitForSetup(frame, item(dropped));
		// Dropping a file chooses the folder that holds it as the setup.
		GuiDriver.drop(setupField(frame), inFolder);
		waitForSetup(frame, item(inFolder.getParentFile()));
	}

	@Test
	public void trainsAndAddsToCountsOnASecondRun() throws Exception {
		File setupFolder	= tmp.newFolder("setup");
		// Writes a default setup so the folder can be loaded as a setup.
		new Setup(setupFolder).writeToFiles();
		File training	= new File(setupFolder, "training");
		// a and ab: the progress label must name the file under the common folder "in", whose path
		// the second path holds once more.
		String in	= new File(tmp.getRoot(), "in").getAbsolutePath();
		// With root /t, the second file is /t/in/ab/t/in/y.txt. The label checked below must read
		// "Processing /ab/t/in/y.txt", so the common folder /t/in is cut once, at the start, and
		// not at its later repeat.
		File first	= write("in/a/y.txt", MARKED), second = write("in/ab" + in + "/y.txt", MARKED);
		JFrame frame	= open();
		GuiDriver.drop(list(frame), first, second);
		waitForList(frame, first, second);
		GuiDriver.drop(setupField(frame), setupFolder);
		waitForSetup(frame, item(setupFolder));
		GuiDriver.click(frame, PROCESS);
		// First file: both instances are unknown, 0 found of 2 tried. Second file: both are now
		// known, 2 of 2. Together that gives 2 of 4, for variants and for letter rules alike.
		waitForLines(frame, new File(training, "weights.txt"), "Known Variants\t2\t4", "Letter Replacement\t2\t4");
		// The rules file below shows how each variant pair is reduced: olde to old leaves e to
		// nothing, and vnto to unto leaves v to u.
		waitForLines(frame, new File(training, "variants.txt"), "olde\told\t2", "vnto\tunto\t2");
		waitForLines(frame, new File(training, "rules.txt"), "e\t\t2", "v\tu\t2");
		// The words file stays empty while "Add XML Replacements to dictionary?" is off.
		waitForLines(frame, new File(training, "words.txt"));
		assertEquals("Processing /ab" + in + "/y.txt (2/2)", GuiDriver.findAll(frame, JLabel.class).get(0).getText());

		GuiDriver.disposeAll();
		frame	= open();
		// The setup used in the first run is recorded and offered right after the empty entry.
		assertEquals(item(setupFolder), combo(frame).getItemAt(1));
		select(combo(frame), 1);
		GuiDriver.drop(list(frame), first, second);
		waitForList(frame, first, second);
		GuiDriver.click(frame, "Add XML Replacements to dictionary?");
		GuiDriver.click(frame, PROCESS);
		// The counts build on the first run's files: 4 more tries, all known, so 6 found of 8
		// tried; each variant count rises from 2 to 4.
		waitForLines(frame, new File(training, "weights.txt"), "Known Variants\t6\t8", "Letter Replacement\t6\t8");
		waitForLines(frame, new File(training, "variants.txt"), "olde\told\t4", "vnto\tunto\t4");
		waitForLines(frame, new File(training, "words.txt"), "old", "unto");
	}

	@Test
	public void showsEachProcessingError() throws Exception {
		File notFolder	= write("notfolder.txt", "x"), noSetupTxt = tmp.newFolder("nosetup");
		// These two bad setups take combo indexes 1 and 2 for the error checks below.
		recordSetups(notFolder, noSetupTxt);
		File setupFolder	= tmp.newFolder("setup");
		new Setup(setupFolder).writeToFiles();
		File good	= write("good.txt", MARKED), bad = write("bad.txt", "an </normalised> end");
		JFrame frame	= open();
		GuiDriver.click(frame, PROCESS);
		// The checks are made in this order: no files, no setup, a setup that is a file, then a
		// folder without setup files.
		assertEquals("Please provide atleast one file to process.", GuiDriver.answer("OK"));
		GuiDriver.drop(list(frame), good);
		waitForList(frame, good);
		GuiDriver.click(frame, PROCESS);
		assertEquals("Please select a setup folder.", GuiDriver.answer("OK"));
		select(combo(frame), 1);
		GuiDriver.click(frame, PROCESS);
		assertEquals("Please ensure that setup folder is a folder and not a file.", GuiDriver.answer("OK"));
		select(combo(frame), 2);
		GuiDriver.click(frame, PROCESS);
		assertTrue(GuiDriver.answer("OK").startsWith("Error occurred loading from setup folder.\n\n"));

		GuiDriver.drop(setupField(frame), setupFolder);
		waitForSetup(frame, item(setupFolder));
		GuiDriver.drop(list(frame), bad);
		waitForList(frame, good, bad);
		GuiDriver.click(frame, PROCESS);
		String message	= GuiDriver.answer("OK");
		// The bad file has a closing tag with no opening tag.
		assertTrue(message, message.startsWith("Error occurred reading xml tag.\n\n") && message.contains("normalised"));
		joinWorkers();
		// Because one file fails, nothing is written and the training folder is never made.
		assertFalse(new File(setupFolder, "training").exists());
	}

	/** Started in a child JVM by exitsWithZero: opens the program and clicks Exit. */
	public static class ExitClicker {
		public static void main(String[] args) throws Exception {
			TrainingScreen.run();
			GuiDriver.click(GuiDriver.frame(), "Exit");
		}
	}

	@Test
	public void exitsWithZero() throws Exception {
		// Runs the same java binary with this test's class path and temporary home, so the child
		// reads the same empty setup list.
		ProcessBuilder builder	= new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home.getPath(),
				ExitClicker.class.getName());
		Process child	= builder.inheritIO().start();
		try {
			// waitFor returns false if the child is still running after 60 seconds; the finally
			// block then destroys it, and it does the same once the child has exited.
			assertTrue("exited in time", child.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
		} finally {
			child.destroyForcibly();
		}
	}

}
