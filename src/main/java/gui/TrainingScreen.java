/*
 * Builds a Swing window that collects a sorted set of input files and a setup folder, then runs
 * every listed file through a document model on a background thread and writes the updated
 * dictionary words, variants, rules and confidence weights. Buttons reach actionPerformed, which
 * finds each one by its index in the buttons array; the drag-and-drop handlers feed the same file
 * set. Slow work runs on worker threads that call Globals, and the window is itself registered as
 * the progress and error handler, so those calls reach the progress bar, mostly through
 * invokeLater. Buttons are disabled while a worker runs and re-enabled by finishProgress.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;

import model.ConfidenceWeights;
import model.ErrorMessageHandler;
import model.Globals;
import model.ProgressListener;
import model.Setup;
import model.doc.DocumentModel;
import model.doc.InvalidInstanceChangeException;
import model.lookup.LookUpDictionary;

public class TrainingScreen implements ActionListener, ProgressListener, ErrorMessageHandler {

	/**
	 * Read once and used only to centre the frame on screen.
	 */
	static final Dimension	SCREEN_SIZE	= Toolkit.getDefaultToolkit().getScreenSize();

	/**
	 * Order matters: actionPerformed switches on the array index (0–3 input, 4 process, 5 exit, 6
	 * browse setup), and setButtonsEnabled addresses the buttons by index.
	 */
	private JButton[]	buttons				= {new JButton("Add file(s)"), new JButton("Add folder(s)"),
			new JButton("Remove selected file(s)"), new JButton("Clear list"), new JButton("Process listed file(s)"),
			new JButton("Exit"), new JButton("Browse")};
	private JList		fileList;
	/**
	 * Sorted and free of duplicates, so adding a file twice has no effect. The JList holds only an
	 * array snapshot, so every change must be followed by setListData.
	 */
	private TreeSet<File>	files			= new TreeSet<File>();
	private JScrollPane	fileListSP;
	private JProgressBar	progressBar;
	private JLabel	progressLabel;
	/**
	 * Shared by Add file(s) and Add folder(s); each use sets the selection mode again before
	 * showing the dialog.
	 */
	private JFileChooser	fc;
	private JFileChooser	setupFC;
	private JFrame			frame;
	private JComboBox		setupComboBox;
	private JCheckBox	searchSubFoldersCheckBox;
	private JCheckBox	addXMLRepsToDictionaryCheckBox;

	/**
	 * Assigned in run() before the worker thread starts, because the constructor already calls
	 * showException on it.
	 */
	private static Globals global;
	
	public static void main(String[] args) {
		run();
	}

	/**
	 * The window is built on a new thread under an indeterminate progress display. It is
	 * registered as progress and error handler only after construction, so its own bar and dialogs
	 * receive Globals calls only from then on.
	 */
	public static void run() {
		global		= Globals.getInstance();
		new Thread(){
			public void run(){
				global.startIndeterminateProgress();
				global.writeProgressMessage("Loading user interface...");
				TrainingScreen ui	= new TrainingScreen();
				global.finishProgress();
				global.setProgressHandler(ui);
				global.setErrorHandler(ui);
			}
		}.start();
	}

	private TrainingScreen() {
		// Starts from the still-empty set; the list is not linked to the set afterwards.
		fileList	= new JList(files.toArray());
		fileList.setVisibleRowCount(10);
		fileList.setTransferHandler(new AddTransferHandler());
		fileListSP	= new JScrollPane(fileList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		fileListSP.setAlignmentX(Component.LEFT_ALIGNMENT);
		for (JButton button : buttons)
			button.addActionListener(this);

		// Seven rows: the four input buttons, the subfolder check box and two glue fillers.
		JPanel inputButtonsPanel	= new JPanel(new GridLayout(7, 1));
		for (int i = 0; i < 4; i++)
			inputButtonsPanel.add(buttons[i]);
		searchSubFoldersCheckBox	= new JCheckBox("Search subfolders?");
		inputButtonsPanel.add(searchSubFoldersCheckBox);
		inputButtonsPanel.add(Box.createVerticalGlue());
		inputButtonsPanel.add(Box.createVerticalGlue());

		JPanel inputPanel	= new JPanel(new BorderLayout());
		inputPanel.setBorder(BorderFactory.createTitledBorder("Input"));
		inputPanel.add(fileListSP, BorderLayout.CENTER);
		inputPanel.add(inputButtonsPanel, BorderLayout.EAST);

		JPanel setupPanel	= new JPanel(new BorderLayout());
		setupPanel.setBorder(BorderFactory.createTitledBorder("Setup"));

		
		// Stays empty when reading fails, so the combo box is built with no entries.
		Vector<String> previousSetups	= new Vector<String>();
		try {
			previousSetups	= Setup.getPreviousSetupsList();
		} catch (IOException e) {
			// The window still opens, with no previous setups to choose from.
			global.showException("Error occurred collecting list of previous setups", e);
		}

		setupComboBox	= new JComboBox(previousSetups);
		setupComboBox.setEditable(true);
		setupPanel.setTransferHandler(new SetupFolderTransferHandler());

		// Not editable, so a setup can only come from the list, the Browse button or a dropped
		// folder. The combo box must be editable for this custom editor to be shown.
		final JTextField comboBoxTF	= new JTextField(20);
		comboBoxTF.setTransferHandler(new SetupFolderTransferHandler());
		comboBoxTF.setEditable(false);
		setupComboBox.setEditor(new ComboBoxEditor(){

			@Override
			public void addActionListener(ActionListener listener) {
				comboBoxTF.addActionListener(listener);
			}

			@Override
			public Component getEditorComponent() {
				return comboBoxTF;
			}

			@Override
			public Object getItem() {
				return comboBoxTF.getText();
			}

			@Override
			public void removeActionListener(ActionListener listener) {
				comboBoxTF.removeActionListener(listener);
			}

			@Override
			public void selectAll() {
				comboBoxTF.selectAll();
			}

			@Override
			public void setItem(Object item) {
				// When the previous setups could not be read, nothing is selected and the item is null.
				comboBoxTF.setText(item == null ? "" : item.toString());
			}});
		setupPanel.add(setupComboBox, BorderLayout.CENTER);

		setupPanel.add(buttons[6], BorderLayout.EAST);
		addXMLRepsToDictionaryCheckBox	= new JCheckBox("Add XML Replacements to dictionary?");
		setupPanel.add(addXMLRepsToDictionaryCheckBox, BorderLayout.SOUTH);

		setupFC	= new JFileChooser();
		setupFC.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		setupFC.setMultiSelectionEnabled(false);
		setupFC.setCurrentDirectory(new File(System.getProperty("user.dir")));

		JPanel bottomButtons	= new JPanel(new GridLayout(1, 2));
		bottomButtons.add(buttons[4]);
		bottomButtons.add(buttons[5]);

		progressLabel	= new JLabel("");
		progressBar	= new JProgressBar(JProgressBar.HORIZONTAL);
		JPanel progressPanel	= new JPanel(new GridLayout(2, 1));
		progressPanel.setBorder(BorderFactory.createTitledBorder("Progress"));
		progressPanel.add(progressLabel);
		progressPanel.add(progressBar);

		JPanel topPanel	= new JPanel(new BorderLayout());
		topPanel.add(inputPanel, BorderLayout.NORTH);
		topPanel.add(setupPanel, BorderLayout.CENTER);

		JPanel bottomPanel	= new JPanel(new BorderLayout());
		bottomPanel.add(progressPanel, BorderLayout.CENTER);
		bottomPanel.add(bottomButtons, BorderLayout.SOUTH);

		fc	= new JFileChooser();

		frame	= new JFrame("VARD 2 Training");
		frame.getContentPane().add(topPanel, BorderLayout.CENTER);
		frame.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		// Centres the packed frame, e.g. a 1920-pixel-wide screen and a 600-pixel-wide frame give
		// x = 960 - 300 = 660.
		frame.setLocation(SCREEN_SIZE.width / 2 - frame.getWidth() / 2, SCREEN_SIZE.height / 2 - frame.getHeight()
				/ 2);
		frame.setResizable(false);
		frame.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Stays -1 when the source is none of the buttons; the switch has no case for that, so
		// nothing happens.
		int buttonNumber	= -1;
		for (int i = 0; i < buttons.length; i++)
			if (event.getSource().equals(buttons[i]))
				buttonNumber	= i;

		switch (buttonNumber) {
		case 0: // Add file(s)
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(true);
			// The modal dialog runs on the event thread; the worker is started only if the user
			// approves.
			int returnVal	= fc.showOpenDialog(frame);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// Disabled here, so that Remove and Clear cannot run while the worker adds.
				setButtonsEnabled(false);
				new Thread(){
					public void run(){
						// The selection is read from the shared chooser on the worker thread.
						File[] filesSelected	= fc.getSelectedFiles();
						global.startProgress(filesSelected.length);
						global.writeProgressMessage("Adding files...");
						int count	= 0;
						for (File file : filesSelected) {
							// A duplicate is ignored by the set, but the counter still advances,
							// so the bar reaches the number selected.
							files.add(file);
							global.setProgressCurrent(++count);
						}
						fileList.setListData(files.toArray());
						// Re-enables the buttons disabled above.
						global.finishProgress();
					}
				}.start();
			}
			break;
		case 1: // Add folder(s)
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(true);
			int folderReturnVal	= fc.showOpenDialog(frame);
			if (folderReturnVal == JFileChooser.APPROVE_OPTION) {
				setButtonsEnabled(false);
				new Thread(){
					public void run(){
						// Indeterminate only until the first folder: a folder read without
						// subfolders switches the bar to that folder's file count. A subfolder
						// walk reports no progress at all.
						global.startIndeterminateProgress();
						File[] foldersSelected	= fc.getSelectedFiles();
						int totalFolders	= foldersSelected.length;
						int folderCount		= 0;
						for (File folder : foldersSelected) {
							// if we're not searching subfolders
							if (searchSubFoldersCheckBox.isSelected() == false) {
								// we only want files from this folder
								File[] filesFromFolder	= folder.listFiles();
								// a folder that cannot be read adds nothing
								if (filesFromFolder == null)
									filesFromFolder	= new File[0];
								// The maximum is reset for each folder, e.g. the second of three
								// folders shows "(2/3)" and counts from zero again.
								global.startProgress(filesFromFolder.length);
								global.writeProgressMessage("Adding files from " + folder.getName() + "("
										+ (++folderCount) + "/" + totalFolders + ")...");
								int fileCount	= 0;
								for (File file : filesFromFolder) {
									// add only visible files not already listed
									if (!file.isDirectory() && !file.isHidden() && files.contains(file) == false)
										files.add(file);
									global.setProgressCurrent(++fileCount);
								}
							} else {
								// we want files from this folder and its subfolders
								walkFolder(files, folder);
							}
						}
						fileList.setListData(files.toArray());
						global.finishProgress();
					}
				}.start();
			}
			break;
		case 2: // Remove selected file(s)
			// The selected values are the File objects from the set's array, so removal matches
			// them by equality. This runs directly on the event thread.
			for (Object file : fileList.getSelectedValues())
				files.remove(file);
			fileList.setListData(files.toArray());
			break;
		case 3: // Clear list
			files.clear();
			fileList.setListData(files.toArray());
			break;
		case 4: // Process listed file(s)

			// Also guards getCommonFolderString, whose first() call needs a non-empty set.
			if (files.size() == 0) {
				global.showError("Please provide atleast one file to process.");
				return;
			}

			if (setupComboBox.getSelectedItem() == null || setupComboBox.getSelectedItem().toString().isEmpty()) {
				global.showError("Please select a setup folder.");
				return;
			}

			// Converts the displayed list entry back to a folder path; null means no folder could
			// be derived from it.
			String setupFolderString	= Setup.getFolderFromListString(setupComboBox.getSelectedItem().toString());

			if (setupFolderString == null) {
				global.showError("Please select a setup folder.");
				return;
			}

			final File setupFolder		= new File(setupFolderString);

			if (setupFolder.isDirectory() == false) {
				global.showError("Please ensure that setup folder is a folder and not a file.");
				return;
			}

			// The setup is read on the event thread before any worker starts, so a read failure
			// aborts with a dialog and no progress display.
			final Setup setup	= new Setup();

			try {
				setup.readFromFolder(setupFolder);
			} catch (IOException e) {
				global.showException("Error occurred loading from setup folder.", e);
				return;
			}

			new Thread(){
				public void run(){
					int totalFiles	= files.size();
					int fileCounter	= 0;
					String commonFolder	= getCommonFolderString();
					global.startProgress(totalFiles);
					// Paired with unlockFinishProgress in the finally block, so the pair brackets
					// the whole run even when processing throws.
					global.lockFinishProgress();
					LookUpDictionary lud	= new LookUpDictionary(setup);
					ConfidenceWeights confidenceWeights	= new ConfidenceWeights(setup);
					DocumentModel docModel	= new DocumentModel(setup, confidenceWeights, lud);
					int count	= 0;
					try {
						for (File file : files) {
							String fileString	= file.getAbsolutePath().substring(commonFolder.length());
							String fileProgress	= "Processing " + fileString + " (" + (++fileCounter) + "/"
									+ totalFiles + ")";
							global.writeProgressMessage(fileProgress);
							// stopProgressMessages and resumeProgressMessages bracket each
							// processNewFile call; the per-file message is written just before
							// them.
							global.stopProgressMessages();
							// The check box is read on the worker thread for each file, so
							// toggling it mid-run affects the remaining files.
							docModel.processNewFile(file, true, addXMLRepsToDictionaryCheckBox.isSelected());
							global.resumeProgressMessages();
							global.setProgressCurrent(++count);
						}
						// Reached only when every file processed without an exception; any failure
						// skips all three writes and the weights save.
						lud.writeWordsToFile();
						lud.writeVariantsToFile();
						lud.writeRulesToFile();
						confidenceWeights.save(setup);
					} catch (FileNotFoundException e) {
						global.showException("Error occurred whilst processing file.", e);
					} catch (IOException e) {
						global.showException("Error occurred whilst processing file.", e);
					} catch (InvalidInstanceChangeException e) {
						global.showException("Error occurred reading xml tag.", e);
					} catch (BadLocationException e) {
						global.showException("Error occurred whilst processing file.", e);
					} finally {
						// Unlock comes first so that the final finishProgress resets the bar and
						// re-enables the buttons.
						global.unlockFinishProgress();
						global.finishProgress();
					}
				}
			}.start();
			break;
		case 5: // Exit
			System.exit(0);
			break;
		// Browse: the directories-only chooser's folder becomes a list string, and the editor's
		// setItem shows it in the text field.
		case 6:

			int setupReturnVal	= setupFC.showSaveDialog(frame);
			if (setupReturnVal == JFileChooser.APPROVE_OPTION) {
				File folder	= setupFC.getSelectedFile();
				try {
					setupComboBox.setSelectedItem(Setup.getListStringFromFolder(folder));
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(null,
							"Error occurred selecting setup folder.\n\n" + ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
			break;
		}

	}

	/**
	 * Every button except Exit (index 5), so the program can still be closed while a worker runs.
	 */
	private void setButtonsEnabled(boolean enabled) {
		buttons[0].setEnabled(enabled);
		buttons[1].setEnabled(enabled);
		buttons[2].setEnabled(enabled);
		buttons[3].setEnabled(enabled);
		buttons[4].setEnabled(enabled);
		buttons[6].setEnabled(enabled);
	}

	@Override
	public void writeProgressMessage(String message) {
		// Sets the label directly, unlike the other progress methods, which queue their updates
		// with invokeLater.
		progressLabel.setText(message);
	}

	@Override
	public void showException(String message, Throwable e) {
		// A null exception message is concatenated as the text "null".
		JOptionPane.showMessageDialog(frame, message + "\n\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void showError(String message) {
		JOptionPane.showMessageDialog(frame, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Precondition: files must not be empty, because first() throws on an empty set. Process
	 * checks this before calling. The result is a folder path, trimmed one separator at a time
	 * until every path starts with it followed by a separator.
	 */
	public String getCommonFolderString() {
		// use first file as initialised common folder
		String latest	= files.first().getAbsolutePath();
		// strip filename from initial common folder tag
		latest			= latest.substring(0, latest.lastIndexOf(File.separator));
		// iterate over all files in set
		for (File file : files) {
			// get full path string of file
			String currentFileString	= file.getAbsolutePath();
			// while string does not start with latest as a whole folder
			while (currentFileString.startsWith(latest + File.separator) == false) {
				// trim last dir from latest
				latest	= latest.substring(0, latest.lastIndexOf(File.separator));
			}
		}
		// Example: /d/a/x and /d/b/y start as /d/a; the second path does not begin with "/d/a/",
		// so one folder is trimmed to /d, which matches. A single file yields its parent folder.
		return latest;
	}

	@Override
	public void finishProgress() {
		// Called from worker threads, so the Swing update is queued on the event thread.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				progressBar.setIndeterminate(false);
				setButtonsEnabled(true);
			}

		});
	}

	@Override
	public void setProgressCurrent(final int current) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				progressBar.setValue(current);
			}

		});

	}

	/**
	 * Required by ProgressListener; the window and bar stay as they are.
	 */
	@Override
	public void terminateProgressDisplay() {
		// does nothing
	}

	/* (non-Javadoc)
	 * @see model.ProgressListener#startIndeterminateProgress()
	 */
	@Override
	public void startIndeterminateProgress() {
		// Queued on the event thread; also disables the buttons until finishProgress runs.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				progressBar.setIndeterminate(true);
				setButtonsEnabled(false);
			}

		});
	}

	@Override
	public void startProgress(final int max) {
		// Switches out of indeterminate mode and sets the range; the value is set separately by
		// setProgressCurrent.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				progressBar.setIndeterminate(false);
				progressBar.setMaximum(max);
				setButtonsEnabled(false);
			}

		});
	}

	/**
	 * Recursive, depth first. Hidden files are skipped, but every subfolder is entered whether
	 * hidden or not. Nothing is reported to the progress display.
	 */
	private static void walkFolder(TreeSet<File> toAddTo, File folder) {
		// get all files from folder
		File[] filesFromFolder	= folder.listFiles();
		// a folder that cannot be read gives null and adds nothing
		if (filesFromFolder == null)
			return;
		// iterate over files
		for (File file : filesFromFolder) {
			// if the item is a folder
			if (file.isDirectory())
				walkFolder(toAddTo, file); // walk that folder too
			else {
				// otherwise, check the file isn't hidden
				if (file.isHidden() == false) {
					// and isn't already in list
					if (toAddTo.contains(file) == false) {
						// and then add it to the list
						toAddTo.add(file);
					}
				}
			}
		}
	}

	/**
	 * Installed on the file list; dropped files and folders go into the same set as the Add
	 * buttons, following the same subfolder setting.
	 */
	private class AddTransferHandler extends TransferHandler {
		private static final long	serialVersionUID	= -3375927171804520959L;

		/**
		 * Accepts any transfer carrying a file list; whether it is a drop is checked only in
		 * importData.
		 */
		public boolean canImport(TransferHandler.TransferSupport info) {
			// we can only import file lists
			if (!info.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				return false;

			return true;
		}

		public boolean importData(TransferHandler.TransferSupport info) {
			// Paste and other non-drop transfers are refused, and so are drops while the buttons are
			// disabled, because another thread is then using the list.
			if (!info.isDrop() || !buttons[0].isEnabled())
				return false;

			// Get the files that are being dropped.
			Transferable t	= info.getTransferable();
			final List<File>	filesAdded;
			try {
				// The file-list flavour delivers a List of File objects, which justifies the
				// unchecked cast.
				filesAdded	= (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			} catch (UnsupportedFlavorException ex) {
				JOptionPane.showMessageDialog(null,
						"Error occurred selecting output folder.\n\n" + ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null,
						"Error occurred selecting output folder.\n\n" + ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			if (filesAdded.isEmpty())
				return false;

			// Perform the actual import.
			setButtonsEnabled(false);
			// For a dropped folder the bar maximum is replaced by that folder's file count, and
			// the outer counter then continues against that maximum.
			new Thread(){
				public void run(){
					global.startProgress(filesAdded.size());
					global.writeProgressMessage("Adding files...");
					int count	= 0;
					for (File file : filesAdded) {
						// A plain dropped file is added directly, with no hidden-file check.
						if (file.isDirectory() == true) {
							if (searchSubFoldersCheckBox.isSelected() == false) {

								File[] filesFromFolder	= file.listFiles();
								// a folder that cannot be read adds nothing
								if (filesFromFolder == null)
									filesFromFolder	= new File[0];
								global.startProgress(filesFromFolder.length);
								global.writeProgressMessage("Adding files from " + file.getName());
								int fileCount	= 0;
								for (File f : filesFromFolder) {
									if (!f.isDirectory() && !f.isHidden() && files.contains(f) == false)
										files.add(f);
									global.setProgressCurrent(++fileCount);
								}
							} else
								walkFolder(files, file);
						} else
							files.add(file);
						global.setProgressCurrent(++count);
					}
					fileList.setListData(files.toArray());
					global.finishProgress();
				}
			}.start();

			// Returns as soon as the worker starts, before any file has been added.
			return true;
		}
	}

	/**
	 * Installed on the setup panel and its text field, so dropping a folder on either selects it
	 * as the setup.
	 */
	private class SetupFolderTransferHandler extends TransferHandler {
		private static final long	serialVersionUID	= -260318740428503951L;

		public boolean canImport(TransferHandler.TransferSupport info) {
			// we can only import file lists
			if (!info.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				return false;

			return true;
		}

		public boolean importData(TransferHandler.TransferSupport info) {
			if (!info.isDrop())
				return false;

			// Get the files that are being dropped.
			Transferable t	= info.getTransferable();
			List<File>	files;
			try {
				files	= (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			} catch (UnsupportedFlavorException ex) {
				JOptionPane.showMessageDialog(null, "Error occurred selecting setup folder.\n\n" + ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null, "Error occurred selecting setup folder.\n\n" + ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			if (files.isEmpty())
				return false;

			// Only the first dropped item is used; a file stands for its parent folder, e.g.
			// /setups/s1/config.txt selects /setups/s1.
			File folder	= files.get(0);
			if (folder.isDirectory() == false)
				folder	= folder.getParentFile();

			try {
				// Converted to the list format that getFolderFromListString reads back when
				// processing starts.
				setupComboBox.setSelectedItem(Setup.getListStringFromFolder(folder));
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null, "Error occurred selecting setup folder.\n\n" + ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;
		}

	}

}
