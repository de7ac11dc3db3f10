/*
 * Tests create input files under a temporary root with file(), fill the side bar's file list by
 * dialog or drop, press its buttons by label, and check the list, the status labels, the two combo
 * boxes and the files on disk. The side bar is disabled while background work runs, so most checks
 * go through waitIdle, which also waits for the list to be enabled again. Fields are used by
 * index: 0 minimum and 1 maximum partition size, 2 output folder. Combo 0 holds partitions in
 * progress and combo 1 completed ones.
 */
package gui;

import static gui.GuiDriver.answer;
import static gui.GuiDriver.chooseFiles;
import static gui.GuiDriver.click;
import static gui.GuiDriver.drop;
import static gui.GuiDriver.findAll;
import static gui.GuiDriver.onEdt;
import static gui.GuiDriver.setText;
import static gui.GuiDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the "Sample" side bar of the main window: the file list, partitioning and the sample.
 */
public class SampleSideBarTest {

	@Rule
	public TemporaryFolder		tmp	= new TemporaryFolder();

	private Container			sample;
	/**
	 * The side bar's file list; its enabled state also serves as the sign that background work has
	 * ended.
	 */
	private JList				list;
	private List<JTextField>	fields;
	private List<JComboBox>		combos;

	@Before
	public void showMainScreen() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File setupFolder	= tmp.newFolder("setup");
		// Only the encoding is set, so the saved setup has no training folder or other values.
		file("setup/setup.txt", "encoding=UTF-8\n");
		MainScreen.main(new String[] {setupFolder.getPath()});
		final JFrame frame	= GuiDriver.frame();
		sample	= onEdt(() -> {
			JTabbedPane tabs	= findAll(frame, JTabbedPane.class).get(0);
			assertEquals("Sample", tabs.getTitleAt(0));
			assertEquals("Setup", tabs.getTitleAt(1));
			return (Container) tabs.getComponentAt(0);
		});
		list	= findAll(sample, JList.class).get(0);
		fields	= findAll(sample, JTextField.class);
		combos	= findAll(sample, JComboBox.class);
	}

	@After
	public void disposeAll() throws Exception {
		GuiDriver.disposeAll();
	}

	private File file(String path, String text) throws Exception {
		File file	= new File(tmp.getRoot(), path);
		// Parent folders are created so that nested paths such as in/sub/x.txt work; text is
		// always written as UTF-8, matching the setup's encoding and read().
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Waits for the condition and for the side bar to be enabled again after any background work. */
	private void waitIdle(String what, GuiDriver.Condition condition) throws Exception {
		// Both must hold in the same check: a condition met while the list is still disabled is
		// not enough, so later clicks never reach a disabled side bar.
		waitFor(what, () -> condition.holds() && list.isEnabled());
	}

	/** Waits for the list to show exactly the files, in order. */
	private void waitList(File... files) throws Exception {
		// Compares toString forms, so the model's items must print like the expected files; with
		// no files it waits for "[]", an empty list.
		waitIdle("list " + Arrays.toString(files), () -> items(list.getModel()).equals(Arrays.toString(files)));
	}

	/**
	 * A prefix match, so "Completed: 1 words" matches a label that goes on with a percentage;
	 * labels with null text are skipped.
	 */
	private boolean labelShown(String prefix) {
		for (JLabel label : findAll(sample, JLabel.class))
			if (label.getText() != null && label.getText().startsWith(prefix))
				return true;
		return false;
	}

	private void waitLabels(String... texts) throws Exception {
		waitIdle("labels " + Arrays.toString(texts), () -> {
			for (String text : texts)
				if (!labelShown(text))
					return false;
			return true;
		});
	}

	/**
	 * Collects the model's elements into a List so its toString, such as "[a, b]", compares with
	 * Arrays.toString of the expected values.
	 */
	private static String items(ListModel model) {
		List<Object> items	= new ArrayList<Object>();
		for (int i = 0; i < model.getSize(); i++)
			items.add(model.getElementAt(i));
		return items.toString();
	}

	private static void edt(Runnable run) throws Exception {
		onEdt(() -> {
			run.run();
			return null;
		});
	}

	private void listByDrop(File... files) throws Exception {
		drop(list, files);
		waitList(files);
	}

	private void useFiles(String... labels) throws Exception {
		click(sample, "Use files for sample");
		waitLabels(labels);
	}

	@Test
	public void addRemoveAndClearFiles() throws Exception {
		File a	= file("in/a.txt", "A."), b = file("in/b.txt", "B.");
		click(sample, "Add File(s)");
		chooseFiles(a, b);
		waitList(a, b);
		// Selecting index 0 before Remove File(s) removes only a, leaving b.
		edt(() -> list.setSelectedIndex(0));
		click(sample, "Remove File(s)");
		waitList(b);
		click(sample, "Clear List");
		waitList();
	}

	@Test
	public void addFoldersWithAndWithoutSubfolders() throws Exception {
		File x	= file("f/x.txt", "X."), y = file("f/sub/y.txt", "Y.");
		click(sample, "Add Folder(s)");
		chooseFiles(x.getParentFile());
		// Without subfolders only x is added; after ticking Search subfolders the same folder
		// yields y before x, and x is not listed twice.
		waitList(x);
		click(sample, "Search subfolders");
		click(sample, "Add Folder(s)");
		chooseFiles(x.getParentFile());
		waitList(y, x);
	}

	@Test
	public void dropFilesAndFolders() throws Exception {
		File one	= file("d/one.txt", "One."), loose = file("loose.txt", "Loose.");
		file("d/sub/two.txt", "Two.");
		// The expected list leaves out d/sub/two.txt, so a dropped folder adds only its own files,
		// and they come before the loose file even though it was dropped first.
		drop(list, loose, one.getParentFile());
		waitList(one, loose);
	}

	@Test
	public void partitionChecksItsInput() throws Exception {
		File out	= new File(tmp.getRoot(), "out");
		click(sample, "(Re-)partition files");
		// With no files the side bar refuses before checking any field; once a file is listed, the
		// output folder is checked before the sizes.
		assertEquals("Please provide atleast one file to partition.", answer("OK"));
		listByDrop(file("in/x.txt", "One two."));
		click(sample, "(Re-)partition files");
		assertEquals("Please provide an output folder.", answer("OK"));
		// Each row sets minimum and maximum size and gives the expected message: minimum size is
		// checked for presence, then for being a number, before maximum size is checked the same
		// way.
		String[][] checks	= {{"", "", "Please provide minimum partition size."},
				{"two", "", "Minimum partition size must be number."}, {"2", "", "Please provide maximum partition size."},
				{"2", "ten", "Maximum partition size must be number."}};
		setText(fields.get(2), out.getPath());
		for (String[] check : checks) {
			setText(fields.get(0), check[0]);
			setText(fields.get(1), check[1]);
			click(sample, "(Re-)partition files");
			assertEquals(check[2], answer("OK"));
		}
		// No refused partition may create the output folder.
		assertFalse(out.exists());
	}

	@Test
	public void partitionWritesCopiesAndAsksOnceBeforeOverwriting() throws Exception {
		File out	= new File(tmp.getRoot(), "out"), out2 = new File(tmp.getRoot(), "out2");
		listByDrop(file("in/sub/x.txt", "One <b>two</b> three. Four five six. Seven."), file("in/y.txt", "Eight nine."));
		// With minimum 2 and maximum 10, x's seven words are cut at sentence ends into 3, 3 and 1
		// words and y's two words form one partition, so 9 words in 4 partitions; the <b> markup
		// is kept and not counted.
		setText(fields.get(0), "2");
		setText(fields.get(1), "10");
		click(sample, "Browse");
		chooseFiles(out);
		waitFor("output folder", () -> fields.get(2).getText().equals(out.getPath()));
		click(sample, "(Re-)partition files");
		File x	= new File(out, "sub/x.txt"), y = new File(out, "y.txt");
		// After partitioning, the list shows the copies in the output folder, with sub kept as it
		// was below the common input folder.
		waitList(x, y);
		waitLabels("Total words: 9", "Partitions remaining: 4");
		assertEquals("<partition n=\"1\" state=\"queued\"/>One <b>two</b> three. <partition n=\"2\" state=\"queued\"/>Four five six. "
				+ "<partition n=\"3\" state=\"queued\"/>Seven.", read(x));
		assertEquals("<partition n=\"1\" state=\"queued\"/>Eight nine.", read(y));

		setText(fields.get(2), out2.getPath());
		click(sample, "(Re-)partition files");
		// The listed copies already hold partitions, so one question covers all files; Cancel
		// leaves the list as it was and writes nothing to out2.
		assertTrue(answer("Cancel").endsWith("already contains partitions, overwrite existing partitions in all files?"));
		waitList(x, y);
		assertEquals(0, out2.list().length);
		click(sample, "(Re-)partition files");
		answer("OK");
		waitList(new File(out2, "sub/x.txt"), new File(out2, "y.txt"));
	}

	@Test
	public void partitionKeepsFoldersThatShareANamePrefix() throws Exception {
		File out	= new File(tmp.getRoot(), "out");
		// The second path holds the common folder's path once more.
		String in	= new File(tmp.getRoot(), "in").getAbsolutePath();
		// The folders a and ab share a name prefix, and ab's path also contains the full path of
		// in, so only the leading common folder may be cut when copying: out/a/x.txt and
		// out/ab.../y.txt.
		listByDrop(file("in/a/x.txt", "One."), file("in/ab" + in + "/y.txt", "Two."));
		setText(fields.get(0), "1");
		setText(fields.get(1), "5");
		setText(fields.get(2), out.getPath());
		click(sample, "(Re-)partition files");
		waitLabels("Total words: 2");
		assertTrue(new File(out, "a/x.txt").isFile());
		assertTrue(new File(out, "ab" + in + "/y.txt").isFile());
	}

	@Test
	public void useFilesReadsStatesAndRefusesFilesWithoutPartitions() throws Exception {
		File s	= file("use/s.txt", "<partition n=\"1\" state=\"started\"/>One two. <partition n=\"2\" state=\"done\"/>Three four five. "
				+ "<partition n=\"3\" state=\"queued\"/>Six."), t = file("use/t.txt", "No partitions here.");
		listByDrop(s);
		// s has 2 started, 3 done and 1 queued words, 6 in all: 2/6 is 33.3%, 3/6 is 50.0%, and
		// one queued partition remains.
		useFiles("In progress: 2 words (33.3%):", "Completed: 3 words (50.0%):", "Total words: 6", "Partitions remaining: 1");
		// Combo 0 lists the started partition and combo 1 the done one, each shown with its path
		// below the common folder, its number and its word count.
		assertEquals("[/s.txt #1 (2 words)], [/s.txt #2 (3 words)]", onEdt(() -> items(combos.get(0).getModel()) + ", " + items(combos.get(1).getModel())));
		listByDrop(s, t);
		click(sample, "Use files for sample");
		// One file without partitions stops the whole use, and the message names it by its path
		// below the common folder.
		assertEquals("/t.txt does not contain partitions, please partition files.", answer("OK"));
		// A condition that always holds makes this wait only for the list to be enabled again.
		waitIdle("use ended", () -> true);
	}

	@Test
	public void removePartitionMarkupKeepsOtherMarkup() throws Exception {
		File m	= file("rm/m.txt", "<p><partition n=\"1\" state=\"queued\"/>One two. <partition n=\"2\" state=\"started\"/><b>Three</b> four.</p>");
		listByDrop(m);
		useFiles("Total words: 4");
		click(sample, "Remove partition markup");
		// Only the partition elements are stripped while <p> and <b> stay, and the status labels
		// are cleared.
		waitIdle("markup removed", () -> read(m).equals("<p>One two. <b>Three</b> four.</p>") && !labelShown("Total words"));
	}

	@Test
	public void stepThroughSample() throws Exception {
		listByDrop(file("steps/p.txt", "<partition n=\"1\" state=\"queued\"/>One. <partition n=\"2\" state=\"queued\"/>Two. "
				+ "<partition n=\"3\" state=\"started\"/>Three. <partition n=\"4\" state=\"done\"/>Four."));
		// Partitions 1 and 2 are queued, 3 is started and 4 is done, so two remain and one word is
		// completed.
		useFiles("Partitions remaining: 2", "Completed: 1 words");
		final JComboBox inProgress	= combos.get(0), completed = combos.get(1);

		// Process partition next to the completed combo moves partition 4 back into progress and
		// selects it.
		click(completed.getParent(), "Process partition");
		waitFor("completed partition in progress", () -> completed.getItemCount() == 0 && inProgress.getItemCount() == 2
				&& "/p.txt #4 (1 words)".equals(String.valueOf(inProgress.getSelectedItem())));

		// Next random partition picks one of the queued partitions 1 and 2, so the check accepts
		// either number.
		click(sample, "Next random partition");
		waitFor("next partition in progress", () -> labelShown("Partitions remaining: 1") && inProgress.getItemCount() == 3
				&& String.valueOf(inProgress.getSelectedItem()).matches("/p\\.txt #[12] \\(1 words\\)"));

		// Processing the first entry in progress must leave partition 3, started from the
		// beginning, as the selected one.
		edt(() -> inProgress.setSelectedIndex(0));
		click(inProgress.getParent(), "Process partition");
		waitFor("started partition current", () -> "/p.txt #3 (1 words)".equals(String.valueOf(inProgress.getSelectedItem())));
	}

}
