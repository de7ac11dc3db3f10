/*
 * Exercises the main window started through MainScreen.main on a setup folder whose setup.txt is
 * written before each test, with user.home moved into a temporary folder. Tests edit the text
 * fields of the four setup tabs by index through fields(), press buttons by their labels, and
 * answer option panes with answer(). They then check what the tabs show and what setup.txt holds
 * through read(). Because the window finishes its work later, checks on shown state go through
 * waitFor instead of asserting at once.
 */
package gui;

import static gui.GuiDriver.click;
import static gui.GuiDriver.findAll;
import static gui.GuiDriver.onEdt;
import static gui.GuiDriver.setText;
import static gui.GuiDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gui.sidebar.AnnotationsSideBar;
import gui.sidebar.GeneralSetupSideBar;
import gui.sidebar.OverridesSideBar;
import gui.sidebar.SampleSideBar;
import gui.sidebar.SetupSideBar;
import gui.sidebar.SetupSideBarPanel;
import gui.sidebar.TextInputSideBar;
import gui.sidebar.TextPrompt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import model.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainScreenTest {

	/**
	 * Tab values expected for the setup.txt written in openWindow: the overrides stored
	 * space-separated as "thee thou" appear one per line in the overrides field, so the third
	 * entry holds a newline.
	 */
	private static final List<String>	SAVED	= Arrays.asList("train2", "ISO-8859-1", "thee\nthou", "reg", "old");

	@Rule
	public TemporaryFolder	temp	= new TemporaryFolder();
	private File			setupFolder;
	private JFrame			frame;

	@Before
	public void openWindow() throws Exception {
		// Pointing user.home into the temporary folder keeps anything read or written under the
		// home directory inside this test's own folder.
		System.setProperty("user.home", temp.newFolder("home").getPath());
		setupFolder	= temp.newFolder("setup");
		// The five keys match the five tab fields in the order SAVED lists them, and read() uses
		// the same key order.
		Files.write(new File(setupFolder, "setup.txt").toPath(), Arrays.asList("trainingFolder=train2",
				"encoding=ISO-8859-1", "overrides=thee thou", "normalisedTag=reg", "originalAttribute=old"));
		// The setup folder path is the program's only argument.
		MainScreen.main(new String[] {setupFolder.getPath()});
		frame	= GuiDriver.frame();
		onEdt(() -> null); // the window has set itself as the progress and error handler
	}

	@After
	public void closeWindows() throws Exception {
		// Closes the main window and any dialogs a failed test left open before the next test
		// starts.
		GuiDriver.disposeAll();
	}

	/** The fields of the four setup tabs: training folder, encoding, overrides, tag, attribute. */
	private List<JTextComponent> fields() throws Exception {
		List<JTextComponent> fields	= new ArrayList<JTextComponent>();
		// The order of the tab classes fixes each field's index: 0 training folder, 1 encoding, 2
		// overrides, 3 tag, 4 attribute. edit() and the invalid-field cases rely on these indexes;
		// the first panel found of each class is used.
		for (Class<? extends SetupSideBarPanel> tab : Arrays.asList(GeneralSetupSideBar.class, TextInputSideBar.class,
				OverridesSideBar.class, AnnotationsSideBar.class))
			fields.addAll(findAll(findAll(frame, tab).get(0), JTextComponent.class));
		return fields;
	}

	/** The fields' texts; called on the event dispatch thread. */
	private List<String> values() throws Exception {
		List<String> values	= new ArrayList<String>();
		for (JTextComponent field : fields())
			values.add(field.getText());
		return values;
	}

	/**
	 * Sets the first values.length fields in index order inside one onEdt call, so edit("other")
	 * changes only the training folder and leaves the rest as they were.
	 */
	private void edit(final String... values) throws Exception {
		onEdt(() -> {
			for (int i = 0; i < values.length; i++)
				fields().get(i).setText(values[i]);
			return null;
		});
	}

	/** Answers the showing option pane and waits for it to close. */
	private static String answer(String button) throws Exception {
		// The pane is looked up before answering so its closing can be awaited afterwards; the
		// returned message is what callers compare with expected error texts.
		final JOptionPane pane	= GuiDriver.dialogWith(JOptionPane.class);
		String message	= GuiDriver.answer(button);
		waitFor("the dialog to close", () -> !pane.isShowing());
		return message;
	}

	/** The five values of setup.txt in the folder, in tab order; all null when it is missing. */
	private static List<String> read(File folder) throws Exception {
		Properties properties	= new Properties();
		File file	= new File(folder, "setup.txt");
		if (file.isFile())
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		List<String> values	= new ArrayList<String>();
		// Same key order as the fields, so the list compares directly with the tab values, except
		// that overrides are space-separated here and newline-separated in the field.
		for (String key : new String[] {"trainingFolder", "encoding", "overrides", "normalisedTag", "originalAttribute"})
			values.add(properties.getProperty(key));
		return values;
	}

	/** Clicks "Save as" and gives the prompt of the folder field in its dialog. */
	private TextPrompt openSaveAs() throws Exception {
		// The dialog's folder field carries a TextPrompt, and callers reach the field itself
		// through getParent().
		click(frame, "Save as");
		return GuiDriver.dialogWith(TextPrompt.class);
	}

	@Test
	public void opensWithBothSideBarsShowingTheSetup() throws Exception {
		// The first tabbed pane found holds the Sample and Setup side bars; the setup tabs sit in
		// a second pane, which other tests take as index 1.
		JTabbedPane tabs	= findAll(frame, JTabbedPane.class).get(0);
		assertEquals("Sample", tabs.getTitleAt(0));
		assertTrue(tabs.getComponentAt(0) instanceof SampleSideBar);
		assertEquals("Setup", tabs.getTitleAt(1));
		assertTrue(tabs.getComponentAt(1) instanceof SetupSideBar);
		assertEquals(SAVED, onEdt(this::values));
		TextPrompt prompt	= findAll((SampleSideBar) tabs.getComponentAt(0), TextPrompt.class).get(0);
		assertEquals("Output folder", prompt.getText());
		// The prompt's parent is the output folder field; an empty field with a visible prompt
		// means the hint text shows in place of a value.
		assertEquals("", ((JTextField) prompt.getParent()).getText());
		assertTrue(prompt.isVisible());
	}

	@Test
	public void saveWritesTheTabsAndHandsOnTheNewSetup() throws Exception {
		// Overrides typed as "yea\nthee" are saved sorted and space-joined as "thee yea", and come
		// back into the field as "thee\nyea".
		edit("train3", "UTF-16", "yea\nthee", "norm", "was");
		click(frame, "Save");
		// The tabs show the saved setup once they have it: the overrides come back sorted.
		waitFor("the saved setup in the tabs", () -> values().get(2).equals("thee\nyea"));
		assertEquals(Arrays.asList("train3", "UTF-16", "thee yea", "norm", "was"), read(setupFolder));
		edit("other");
		// Revert after Save must restore the newly saved values, not SAVED, so Save has replaced
		// the setup the window reverts to.
		click(frame, "Revert");
		waitFor("the saved values back", () -> values().equals(Arrays.asList("train3", "UTF-16", "thee\nyea", "norm",
				"was")));
	}

	@Test
	public void saveShowsTheFirstInvalidFieldAndWritesNothing() throws Exception {
		// The bytes of setup.txt before any attempt; every refused Save must leave them identical.
		byte[] before	= Files.readAllBytes(new File(setupFolder, "setup.txt").toPath());
		final JTabbedPane setupTabs	= findAll(frame, JTabbedPane.class).get(1);
		// Each row gives a field index, an invalid value, the setup tab expected to be selected,
		// and the message. Revert between rows restores valid values, so each Save meets exactly
		// one invalid field.
		Object[][] cases	= {{3, "re g", AnnotationsSideBar.class, "Normalisation tag must be an XML name."},
				{1, "UTF-99", TextInputSideBar.class, "Text encoding UTF-99 is not supported."},
				{0, "", GeneralSetupSideBar.class, "Training folder must be given."}};
		for (final Object[] c : cases) {
			setText(fields().get((Integer) c[0]), (String) c[1]);
			click(frame, "Save");
			assertEquals(c[3], answer("OK"));
			waitFor("tab of " + c[1], () -> ((Class<?>) c[2]).isInstance(setupTabs.getSelectedComponent()));
			assertArrayEquals(before, Files.readAllBytes(new File(setupFolder, "setup.txt").toPath()));
			click(frame, "Revert");
			waitFor("the saved values back", () -> values().equals(SAVED));
		}
	}

	@Test
	public void revertDropsUnsavedEdits() throws Exception {
		edit("train3", "UTF-16", "yea", "norm", "was");
		click(frame, "Revert");
		waitFor("the saved values back", () -> values().equals(SAVED));
	}

	@Test
	public void saveAsWritesTheTabsIntoATypedFolderAndMovesToIt() throws Exception {
		// An empty train2 exists beside the old setup; after Save as, a train2 in the new folder
		// is checked to exist and be empty.
		assertTrue(new File(setupFolder, "train2").mkdir());
		File newFolder	= new File(temp.getRoot(), "new");
		edit("train2", "UTF-16", "yea thee", "norm", "was");
		TextPrompt prompt	= openSaveAs();
		assertEquals("Folder to save to", prompt.getText());
		assertTrue(prompt.isVisible());
		setText((JTextField) prompt.getParent(), newFolder.getPath());
		answer("OK");
		waitFor("the new setup in the tabs", () -> values().get(2).equals("thee\nyea"));
		assertEquals(Arrays.asList("train2", "UTF-16", "thee yea", "norm", "was"), read(newFolder));
		assertEquals(0, new File(newFolder, "train2").list().length);
		// Only four values are given, so the attribute field keeps "was"; the later Save must
		// write into the new folder while the old setup keeps its tag "reg".
		edit("train2", "UTF-16", "yea thee", "tag2");
		click(frame, "Save");
		waitFor("a save into the new folder", () -> "tag2".equals(read(newFolder).get(3)));
		assertEquals("reg", read(setupFolder).get(3));
	}

	@Test
	public void saveAsTakesABrowsedOrDroppedFolderAndNeedsOne() throws Exception {
		// The setup as saved now; Save as without edits should copy exactly these values.
		final List<String> current	= read(setupFolder);
		final File browsed	= new File(temp.getRoot(), "browsed");
		final JTextField browsedField	= (JTextField) openSaveAs().getParent();
		// Browse is a button inside the option pane, so the click is scoped to that pane before
		// the file chooser is answered.
		click(GuiDriver.dialogWith(JOptionPane.class), "Browse");
		GuiDriver.chooseFiles(browsed);
		waitFor("the browsed folder", () -> browsedField.getText().equals(browsed.getAbsolutePath()));
		answer("OK");
		waitFor("setup in the browsed folder", () -> read(browsed).equals(current));
		// The current setup has no training folder, so none is made.
		assertFalse(new File(browsed, "train2").exists());

		final File dropped	= temp.newFolder("dropped");
		final JTextField droppedField	= (JTextField) openSaveAs().getParent();
		GuiDriver.drop(droppedField, dropped);
		waitFor("the dropped folder", () -> droppedField.getText().equals(dropped.getAbsolutePath()));
		answer("OK");
		waitFor("setup in the dropped folder", () -> read(dropped).equals(current));

		// OK with an empty folder field is refused: the first answer closes the Save as pane, and
		// the second dismisses the error message and returns its text.
		openSaveAs();
		answer("OK");
		assertEquals("New setup folder must be given.", answer("OK"));

		File cancelled	= new File(temp.getRoot(), "cancelled");
		setText((JTextField) openSaveAs().getParent(), cancelled.getPath());
		answer("Cancel");
		// An empty onEdt task lets pending work from Cancel run before checking that no folder was
		// made.
		onEdt(() -> null);
		assertFalse(cancelled.exists());
	}

	@Test
	public void progressDisablesTheSideBarsUntilItFinishes() throws Exception {
		// Progress started through the shared Globals instance must disable the Sample side bar's
		// buttons and every setup field, and finishProgress must enable them again.
		Globals.getInstance().startIndeterminateProgress();
		waitFor("disabled side bars", () -> !GuiDriver.button(frame, "Add File(s)").isEnabled() && fields().stream()
				.noneMatch(JTextComponent::isEnabled));
		Globals.getInstance().finishProgress();
		waitFor("enabled side bars", () -> GuiDriver.button(frame, "Add File(s)").isEnabled() && fields().stream()
				.allMatch(JTextComponent::isEnabled));
	}

}
