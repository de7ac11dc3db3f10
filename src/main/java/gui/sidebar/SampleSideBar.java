/*
 * Provides a side panel for building a sample from text files. The user collects files into a
 * sorted set, then splits them into partitions written under an output folder, loads partitions
 * from files that are already marked, or strips that markup. Files are gathered on plain threads
 * and the three file-wide jobs run in SwingWorkers; all of them report through the shared Globals
 * progress calls and rebuild the visible list from the set after each change. Each job works out
 * the files' common parent folder to get short relative names, and those names also decide where
 * partitioned copies are written. As a SampleModel listener the panel redraws word counts,
 * partition combo boxes and action states whenever the partition distribution changes, while
 * setEnabled gates every control.
 */
package gui.sidebar;

import gui.DisplayUtilities;
import gui.MainScreen;
import gui.NoAction;
import gui.QuestionAsker;
import gui.TBJButton;
import gui.TBJToggleButton;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;

import model.ConfidenceWeights;
import model.Globals;
import model.Setup;
import model.doc.DocumentModel;
import model.doc.InvalidInstanceChangeException;
import model.lookup.LookUpDictionary;
import model.sample.Partition;
import model.sample.SampleModel;
import model.sample.SampleUtilities;

/**
 * Registered as the SampleModel's listener, so currentPartitionChanged and
 * partitionDistributionChanged keep the Sample section in step with the model; everything else is
 * driven by the actions built in the constructor.
 */
public class SampleSideBar extends SideBarPanel implements SampleModel.ChangeListener {
    private static final long serialVersionUID = -3733938112889329199L;

    /**
     * Actions are keyed by fixed strings, and setEnabled and partitionDistributionChanged look
     * three of them up by the same keys, so renaming a key here would make those lookups return
     * null.
     */
    private final HashMap<String, Action> actions;
    /**
     * The list shows a snapshot array, not the set itself, so every change to files must be
     * followed by setListData(files.toArray()) before it becomes visible.
     */
    private final JList fileList;
    /**
     * Kept sorted by File ordering and free of duplicates, so adding a file that is already
     * present changes nothing; getCommonFolderString starts from first(), so it needs at least one
     * entry.
     */
    private final TreeSet<File> files;
    private final JTextField minSizeTF;
    private final JTextField maxSizeTF;
    private final JTextField outputFolderTF;
    /**
     * One chooser is shared by the add and browse actions, and each sets selection mode and
     * multi-selection before showing it, because the previous action leaves its settings behind.
     */
    private final JFileChooser fc;
    private final JToggleButton searchSubFoldersTB;
    private final JLabel totalWordsLabel, completedLabel, inProgressLabel, remainingLabel;
    private final JComboBox completedCB, inProgressCB;
    private final Globals global;
    private final ConfidenceWeights confidenceWeights;
    private final LookUpDictionary lud;
    /**
     * Not final: changeSetup replaces it, and each job builds its DocumentModel or reads
     * partitions with whichever setup is current when that job starts.
     */
    private Setup setup;
    private final SampleModel sampleModel;
    private final JFrame owner;
    private final QuestionAsker questionAsker;
    /**
     * Holds the last value passed to setEnabled; the file-list drop handler and
     * partitionDistributionChanged read it so that model updates never re-enable controls on a
     * disabled bar.
     */
    private boolean enabled;

    /**
     * Registers with the model first, then builds the actions and stacks four sections in one
     * column: files, partitioning, existing partitions and the sample.
     */
    public SampleSideBar(SampleModel sampleModel, JFrame owner, ConfidenceWeights confidenceWeights, LookUpDictionary lud, Setup setup, QuestionAsker questionAsker) {
        this.sampleModel = sampleModel;
        this.sampleModel.addChangeListener(this);
        this.owner = owner;
        this.confidenceWeights = confidenceWeights;
        this.lud = lud;
        this.setup = setup;
        this.questionAsker = questionAsker;
        this.enabled = true;

        global = Globals.getInstance();

        files = new TreeSet<File>();
        // Starts from the empty set, so the list is empty until files are added.
        fileList = new JList(files.toArray());
        fileList.setVisibleRowCount(15);
        fileList.setTransferHandler(new AddTransferHandler());
        final JScrollPane fileListSP = new JScrollPane(fileList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        actions = new HashMap<String, Action>();
        // The labels, icon names and tooltips go to MainScreen.fixAction; only the map keys matter
        // to the lookups elsewhere in this class.
        actions.put("Add Files", MainScreen.fixAction(new AddFilesAction(), "Add File(s)", "page_white_add", "Add file(s).", -1, null));
        actions.put("Add Folders", MainScreen.fixAction(new AddFoldersAction(), "Add Folder(s)", "folder_add", "Add folder(s).", -1, null));
        actions.put("Remove Files", MainScreen.fixAction(new RemoveSelectedFromListAction(fileList, files), "Remove File(s)", "table_row_delete", "Remove selected file(s).", -1, null));
        actions.put("Clear List", MainScreen.fixAction(new ClearListAction(fileList, files), "Clear List", "table_delete", "Clear list.", -1, null));
        actions.put("Partition files", MainScreen.fixAction(new PartitionFilesAction(), "(Re-)partition files", "page_add", "Partition all files, any previous partition markup will be removed.", -1, null));
        actions.put("Use partitions", MainScreen.fixAction(new UsePartitionedFilesAction(), "Use files for sample", "page_code", "Use partitions in files for normalising a sample.", -1, null));
        actions.put("Remove partitions", MainScreen.fixAction(new RemovePartitionsAction(), "Remove partition markup", "page_delete", "Remove partition markup from files.", -1, null));
        actions.put("Output Browse", MainScreen.fixAction(new OutputBrowseAction(), "Browse", "folder_explore", "Browse for output folder.", -1, null));
        // The toggle uses a do-nothing action, because its state is read directly through
        // searchSubFoldersTB.isSelected() whenever folders are added.
        actions.put("Search Subfolders", MainScreen.fixAction(new NoAction(), "Search subfolders", "folder_find", "Search subfolders?", -1, null));
        actions.put("Edit started partition", MainScreen.fixAction(new EditStartedPartitionAction(), "Process partition", "page_edit", "Process partition", -1, null));
        actions.put("Edit done partition", MainScreen.fixAction(new EditDonePartitionAction(), "Process partition", "page_edit", "Process partition, move to in progress.", -1, null));
        actions.put("Next queued partition", MainScreen.fixAction(new NextQueuedPartitionAction(), "Next random partition", "page_go", "Process next random queued partition.", -1, null));


        final JToolBar inputButtonsToolBar = new JToolBar(JToolBar.VERTICAL);
        inputButtonsToolBar.setFloatable(false);
        inputButtonsToolBar.add(new TBJButton(actions.get("Add Files")));
        inputButtonsToolBar.add(new TBJButton(actions.get("Add Folders")));
        inputButtonsToolBar.add(new TBJButton(actions.get("Remove Files")));
        inputButtonsToolBar.add(new TBJButton(actions.get("Clear List")));
        searchSubFoldersTB = new TBJToggleButton(actions.get("Search Subfolders"));
        inputButtonsToolBar.add(searchSubFoldersTB);

        final JPanel inputPanel = new JPanel(new BorderLayout());
        inputPanel.setBorder(BorderFactory.createTitledBorder("Files"));
        inputPanel.add(fileListSP, BorderLayout.CENTER);
        inputPanel.add(inputButtonsToolBar, BorderLayout.EAST);

        // b keeps labels and fields at their preferred size, while l gives the trailing glue all
        // spare width, so the two size fields stay packed at the left.
        final GridBagConstraints b = new GridBagConstraints();
        b.fill = GridBagConstraints.NONE;
        final GridBagConstraints l = new GridBagConstraints();
        l.fill = GridBagConstraints.HORIZONTAL;
        l.weightx = 1.0;
        final JPanel sizePanel = new JPanel(new GridBagLayout());
        minSizeTF = new JTextField(4);
        maxSizeTF = new JTextField(4);
        sizePanel.add(new JLabel(" Min. size:"), b);
        sizePanel.add(minSizeTF, b);
        sizePanel.add(new JLabel(" Max. size:"), b);
        sizePanel.add(maxSizeTF, b);
        sizePanel.add(Box.createGlue(), l);

        fc = new JFileChooser();

        final JPanel outputFilePanel = new JPanel(new BorderLayout());
        outputFolderTF = new JTextField(15);
        // The prompt is configured to show on focus loss at half opacity; a drop on the field
        // fills it through FolderTransferHandler.
        final TextPrompt tp = new TextPrompt("Output folder", outputFolderTF);
        tp.setShow(TextPrompt.Show.FOCUS_LOST);
        tp.changeAlpha(0.5f);
        outputFolderTF.setTransferHandler(new FolderTransferHandler());
        outputFilePanel.add(outputFolderTF, BorderLayout.CENTER);
        outputFilePanel.add(new TBJButton(actions.get("Output Browse")), BorderLayout.EAST);

        final JPanel partitionFilesPanel = new JPanel(new BorderLayout());
        partitionFilesPanel.setBorder(BorderFactory.createTitledBorder("Partition files"));
        partitionFilesPanel.add(sizePanel, BorderLayout.NORTH);
        partitionFilesPanel.add(outputFilePanel, BorderLayout.CENTER);
        partitionFilesPanel.add(new JButton(actions.get("Partition files")), BorderLayout.SOUTH);

        final JPanel existingPartitionsPanel = new JPanel(new GridLayout(2, 1));
        existingPartitionsPanel.setBorder(BorderFactory.createTitledBorder("Existing partitions"));
        existingPartitionsPanel.add(new JButton(actions.get("Use partitions")));
        existingPartitionsPanel.add(new JButton(actions.get("Remove partitions")));

        // fv lets the file section grow in both directions, and nfv sections keep their preferred
        // height and only stretch sideways. gridx 0 with the default relative gridy places each
        // added component under the previous one.
        final GridBagConstraints fv = new GridBagConstraints();
        fv.gridx = 0;
        fv.weighty = 1.0;
        fv.weightx = 1.0;
        fv.fill = GridBagConstraints.BOTH;

        final GridBagConstraints nfv = new GridBagConstraints();
        nfv.gridx = 0;
        nfv.weighty = 0.0;
        nfv.weightx = 1.0;
        nfv.fill = GridBagConstraints.HORIZONTAL;

        final JPanel inProgressPanel = new JPanel(new BorderLayout());
        inProgressLabel = new JLabel("In progress:");
        inProgressCB = new JComboBox();
        inProgressPanel.add(inProgressLabel, BorderLayout.NORTH);
        inProgressPanel.add(inProgressCB, BorderLayout.CENTER);
        inProgressPanel.add(new TBJButton(actions.get("Edit started partition")), BorderLayout.EAST);

        final JPanel completedPanel = new JPanel(new BorderLayout());
        completedLabel = new JLabel("Completed:");
        completedCB = new JComboBox();
        completedPanel.add(completedLabel, BorderLayout.NORTH);
        completedPanel.add(completedCB, BorderLayout.CENTER);
        completedPanel.add(new TBJButton(actions.get("Edit done partition")), BorderLayout.EAST);

        // A single space gives these labels a line of height before any count exists;
        // partitionDistributionChanged puts the space back when a count drops to zero.
        totalWordsLabel = new JLabel(" ");
        remainingLabel = new JLabel(" ");

        final JPanel samplePanel = new JPanel(new GridBagLayout());
        samplePanel.setBorder(BorderFactory.createTitledBorder("Sample"));
        samplePanel.add(inProgressPanel, nfv);
        samplePanel.add(completedPanel, nfv);
        samplePanel.add(totalWordsLabel, nfv);
        samplePanel.add(remainingLabel, nfv);
        samplePanel.add(new JButton(actions.get("Next queued partition")), nfv);

        setLayout(new GridBagLayout());
        add(inputPanel, fv);
        add(partitionFilesPanel, nfv);
        add(existingPartitionsPanel, nfv);
        add(samplePanel, nfv);
    }

    /**
     * Lets the user pick several files and adds them to the set on a separate thread, advancing
     * progress by one step per file.
     */
    private class AddFilesAction extends AbstractAction implements Action {
        private static final long serialVersionUID = 4326016666260935844L;

        @Override
        public void actionPerformed(ActionEvent e) {
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.setMultiSelectionEnabled(true);
            final int returnVal = fc.showOpenDialog(owner);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                new Thread() {
                    @Override
                    public void run() {
                        // The selection is read inside the thread after the dialog has closed;
                        // files already in the set are silently ignored by the TreeSet.
                        final File[] filesSelected = fc.getSelectedFiles();
                        global.startProgress(filesSelected.length);
                        global.writeProgressMessage("Adding files...");
                        int count = 0;
                        for (File file : filesSelected) {
                            files.add(file);
                            global.setProgressCurrent(++count);
                        }
                        fileList.setListData(files.toArray());
                        global.finishProgress();
                    }
                }.start();
            }
        }
    }

    /**
     * Adds the contents of the chosen folders: only direct children, or, with the subfolder toggle
     * on, every file in the tree through walkFolder.
     */
    private class AddFoldersAction extends AbstractAction implements Action {
        private static final long serialVersionUID = -7212828610752565633L;

        @Override
        public void actionPerformed(ActionEvent e) {
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setMultiSelectionEnabled(true);
            final int returnVal = fc.showOpenDialog(owner);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                new Thread() {
                    @Override
                    public void run() {
                        global.startIndeterminateProgress();
                        final File[] foldersSelected = fc.getSelectedFiles();
                        final int totalFolders = foldersSelected.length;
                        int folderCount = 0;
                        for (File folder : foldersSelected) {
                            // The toggle is read again for each folder, so its state at the moment
                            // a folder is reached decides how that folder is read.
                            if (!searchSubFoldersTB.isSelected()) {
                                File[] filesFromFolder = folder.listFiles();
                                // A folder that cannot be read adds nothing.
                                if (filesFromFolder == null) {
                                    filesFromFolder = new File[0];
                                }
                                // Progress restarts for each folder with that folder's entry
                                // count. For example, the second of three folders holding 40
                                // entries shows "(2/3)" and runs to 40; subdirectories and hidden
                                // files advance the count but are not added.
                                global.startProgress(filesFromFolder.length);
                                global.writeProgressMessage("Adding files from " + folder.getName() + "(" + ++folderCount + "/" + totalFolders + ")...");
                                int fileCount = 0;
                                for (File file : filesFromFolder) {
                                    if (!file.isDirectory()) {
                                        if (!file.isHidden()) {
                                            if (!files.contains(file)) {
                                                files.add(file);
                                            }
                                        }
                                    }
                                    global.setProgressCurrent(++fileCount);
                                }
                            } else {
                                // Recursive mode reports no per-file steps, so the progress stays
                                // in whatever state it was in before this folder.
                                walkFolder(files, folder);
                            }
                        }

                        // The list is refreshed once, after every folder has been read.
                        fileList.setListData(files.toArray());
                        global.finishProgress();
                    }
                }.start();
            }
        }
    }

    /**
     * Validates the form on the event thread, creates the output folder, then hands partitionFiles
     * to a SwingWorker.
     */
    private class PartitionFilesAction extends AbstractAction implements Action {
        private static final long serialVersionUID = 216582840693631371L;

        @Override
        public void actionPerformed(ActionEvent e) {
            final String outputFolderString = outputFolderTF.getText();
            // The checks run in the order files, output folder, minimum, maximum; the first one
            // that fails shows its message and returns before any work starts.
            if (files.size() == 0) {
                global.showError("Please provide atleast one file to partition.");
                return;
            }
            if (outputFolderString.equals("")) {
                global.showError("Please provide an output folder.");
                return;
            }

            final String minSizeString = minSizeTF.getText();
            if (minSizeString.equals("")) {
                global.showError("Please provide minimum partition size.");
                return;
            }
            // The pattern admits digits only, so negative numbers, spaces and decimals such as
            // "2.5" are rejected before parseInt sees them.
            if (!minSizeString.matches("[0-9]+")) {
                global.showError("Minimum partition size must be number.");
                return;
            }

            final String maxSizeString = maxSizeTF.getText();
            if (maxSizeString.equals("")) {
                global.showError("Please provide maximum partition size.");
                return;
            }
            if (!maxSizeString.matches("[0-9]+")) {
                global.showError("Maximum partition size must be number.");
                return;
            }

            final File outputFolder = new File(outputFolderString);
            // mkdirs also creates any missing parent folders and does nothing when the folder
            // already exists.
            outputFolder.mkdirs();

            final int minSize = Integer.parseInt(minSizeString);
            final int maxSize = Integer.parseInt(maxSizeString);

            // The local worker captures the final values computed above, and doInBackground runs
            // partitionFiles off the event thread.
            class Worker extends SwingWorker<Boolean, Object> {
                @Override
                public Boolean doInBackground() {
                    return partitionFiles(files, outputFolderString, minSize, maxSize);
                }
            }
            new Worker().execute();
        }
    }

    /**
     * Loads partitions from files that are already marked, without rewriting them, on a background
     * thread.
     */
    private class UsePartitionedFilesAction extends AbstractAction implements Action {
        private static final long serialVersionUID = 8546064595699132554L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (files.size() == 0) {
                global.showError("Please provide atleast one file to use for sample.");
                return;
            }

            class Worker extends SwingWorker<Boolean, Object> {
                @Override
                public Boolean doInBackground() {
                    return usePartitionedFiles(files);
                }
            }
            new Worker().execute();
        }
    }

    /**
     * Strips partition markup from every listed file on a background thread; the files themselves
     * are rewritten.
     */
    private class RemovePartitionsAction extends AbstractAction implements Action {
        private static final long serialVersionUID = -6117043639589381428L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (files.size() == 0) {
                global.showError("Please provide atleast one file to remove partition markup from.");
                return;
            }

            class Worker extends SwingWorker<Boolean, Object> {
                @Override
                public Boolean doInBackground() {
                    return removePartitionsMarkup(files);
                }
            }
            new Worker().execute();
        }
    }

    /**
     * Shows a save dialog limited to one directory; only an approved choice changes the output
     * field.
     */
    private class OutputBrowseAction extends AbstractAction implements Action {
        private static final long serialVersionUID = -4484055645720417160L;

        @Override
        public void actionPerformed(ActionEvent e) {
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setMultiSelectionEnabled(false);
            final int saveReturnVal = fc.showSaveDialog(owner);

            if (saveReturnVal == JFileChooser.APPROVE_OPTION) {
                outputFolderTF.setText(fc.getSelectedFile().getPath());
            }
        }
    }

    /**
     * Hands the selected in-progress partition to the model; an empty combo box gives null, and
     * then nothing happens.
     */
    private class EditStartedPartitionAction extends AbstractAction implements Action {
        private static final long serialVersionUID = -8446586664113182319L;

        @Override
        public void actionPerformed(ActionEvent e) {
            final Partition selectedPartition = (Partition) inProgressCB.getSelectedItem();
            if (selectedPartition != null) {
                sampleModel.processStartedPartition(selectedPartition);
            }
        }
    }

    /**
     * Hands the selected completed partition to processDonePartition, ignoring the null that an
     * empty box gives.
     */
    private class EditDonePartitionAction extends AbstractAction implements Action {
        private static final long serialVersionUID = -8446586664113182319L;

        @Override
        public void actionPerformed(ActionEvent e) {
            final Partition selectedPartition = (Partition) completedCB.getSelectedItem();
            if (selectedPartition != null) {
                sampleModel.processDonePartition(selectedPartition);
            }
        }
    }

    /**
     * Asks the model for the next queued partition; setEnabled and partitionDistributionChanged
     * switch this action off when the queue is empty.
     */
    private class NextQueuedPartitionAction extends AbstractAction {
        private static final long serialVersionUID = -9026327559685833536L;

        @Override
        public void actionPerformed(ActionEvent e) {
            sampleModel.nextQueuedPartition();
        }
    }

    /**
     * Loads each file into one reused DocumentModel, replaces its partitions with new ones sized
     * by minSize and maxSize, and saves it with tags under the output folder at the same relative
     * path. When every file succeeds, the list is replaced by the new copies and they are loaded
     * into the sample; an exception or a declined overwrite ends the run with false and leaves the
     * list unchanged.
     */
    private boolean partitionFiles(Collection<File> files, String outputFolderString, int minSize, int maxSize) {
        global.startIndeterminateProgress();
        global.writeProgressMessage("Preparing to partition files...");
        // Every return path below calls unlockFinishProgress before finishProgress, matching this
        // lock; the nested usePartitionedFiles call takes and releases its own lock the same way.
        global.lockFinishProgress();
        int totalFiles = files.size(), fileCounter = 0;
        // Computed once from the current list before the loop, so every fileString is relative to
        // the same folder.
        final String commonFolder = getCommonFolderString();
        final DocumentModel docModel = new DocumentModel(setup, confidenceWeights, lud);
        boolean overwriteExistingPartitions = false;
        final ArrayList<File> newFiles = new ArrayList<File>();
        for (File file : files) {
            // For example, common folder /in and file /in/a/x.txt give "/a/x.txt", with the
            // leading separator kept.
            final String fileString = file.getAbsolutePath().substring(commonFolder.length());
            try {
                final String fileProgress = "Processing " + fileString + " (" + ++fileCounter + "/" + totalFiles + ")";
                global.setProgressMessagePrefix(fileProgress);
                docModel.processNewFile(file, false, false);
                // The question is asked at most once. OK sets the flag, so later files that
                // already have partitions are overwritten without asking; Cancel ends the whole
                // run, and copies already written stay on disk.
                if (!overwriteExistingPartitions) {
                    if (docModel.hasPartitions()) {
                        final QuestionAsker.Answer answer = questionAsker.askOkCancelQuestion("Overwrite partitions?", fileString + " already contains partitions, overwrite existing partitions in all files?");
                        if (answer == QuestionAsker.Answer.OK) {
                            overwriteExistingPartitions = true;
                        } else {
                            global.unlockFinishProgress();
                            global.finishProgress();
                            return false;
                        }
                    }
                }
                // Clearing runs for every file, whether or not it had partitions, so partitionText
                // always starts from a document without partition markup.
                docModel.clearPartitions();
                docModel.partitionText(minSize, maxSize);
                // The relative string keeps the input folder structure: output /out with
                // "/a/x.txt" gives /out/a/x.txt, and its parent /out/a is created on the next
                // line.
                final File newFile = new File(outputFolderString, fileString);
                newFile.getParentFile().mkdirs();
                newFile.createNewFile();
                docModel.saveWithTags(newFile);
                newFiles.add(newFile);
            } catch (BadLocationException ex) {
                global.showException("Error occurred partitioning file " + fileString, ex);
                global.unlockFinishProgress();
                global.finishProgress();
                return false;
            } catch (IOException ex) {
                global.showException("Error occurred partitioning file " + fileString, ex);
                global.unlockFinishProgress();
                global.finishProgress();
                return false;
            } catch (InvalidInstanceChangeException ex) {
                global.showException("Error occurred partitioning file " + fileString, ex);
                global.unlockFinishProgress();
                global.finishProgress();
                return false;
            }
        }
        // Reached only when every file succeeded; from here on, the set holds the output copies
        // instead of the originals.
        files.clear();
        files.addAll(newFiles);
        fileList.setListData(files.toArray());

        // The common folder is computed again from the new files, so the names used when reading
        // partitions are relative to the output tree.
        usePartitionedFiles(files);
        global.unlockFinishProgress();
        global.finishProgress();
        return true;
    }

    /**
     * Clears the sample, then finds the partitions in each file and adds them to the model,
     * passing each file's relative name along. A file with no partitions ends the run with false,
     * and partitions from earlier files stay in the model; a file that cannot be read is reported
     * and skipped.
     */
    private boolean usePartitionedFiles(Collection<File> files) {
        sampleModel.clear();
        global.startIndeterminateProgress();
        global.writeProgressMessage("Preparing to read files...");
        global.lockFinishProgress();
        int totalFiles = files.size(), fileCounter = 0;
        final String commonFolder = getCommonFolderString();
        for (File file : files) {
            final String fileString = file.getAbsolutePath().substring(commonFolder.length());
            try {
                final String fileProgress = "Processing " + fileString + " (" + ++fileCounter + "/" + totalFiles + ")";
                global.setProgressMessagePrefix(fileProgress);
                Collection<Partition> partitions = SampleUtilities.findPartitionsInFile(fileString, file, setup);
                if (!partitions.isEmpty()) {
                    sampleModel.addPartitions(partitions);
                } else {
                    global.showError(fileString + " does not contain partitions, please partition files.");
                    global.unlockFinishProgress();
                    global.finishProgress();
                    return false;
                }
            } catch (IOException e) {
                global.showException("Error occurred reading file: " + fileString, e);
            }
        }
        global.unlockFinishProgress();
        global.finishProgress();
        return true;
    }

    /**
     * Empties the sample model, then loads each listed file, clears its partitions and saves it
     * back over the same file.
     */
    private boolean removePartitionsMarkup(Collection<File> files) {
        sampleModel.clear();
        global.startIndeterminateProgress();
        global.writeProgressMessage("Preparing to read files...");
        global.lockFinishProgress();
        int totalFiles = files.size(), fileCounter = 0;
        final String commonFolder = getCommonFolderString();
        final DocumentModel docModel = new DocumentModel(setup, confidenceWeights, lud);
        for (File file : files) {
            final String fileString = file.getAbsolutePath().substring(commonFolder.length());
            try {
                final String fileProgress = "Processing " + fileString + " (" + ++fileCounter + "/" + totalFiles + ")";
                global.setProgressMessagePrefix(fileProgress);
                docModel.processNewFile(file, false, false);
                docModel.clearPartitions();
                docModel.saveWithTags(file);
            } catch (InvalidInstanceChangeException e) {
                global.showException("Error occurred reading file: " + fileString, e);
                global.unlockFinishProgress();
                global.finishProgress();
                return false;
            } catch (BadLocationException e) {
                global.showException("Error occurred whilst processing file: " + fileString, e);
                global.unlockFinishProgress();
                global.finishProgress();
                return false;
            } catch (IOException e) {
                global.showException("Error occurred whilst saving file: " + fileString, e);
                global.unlockFinishProgress();
                global.finishProgress();
                return false;
            }
        }
        global.unlockFinishProgress();
        global.finishProgress();
        return true;
    }

    /**
     * Finds the deepest folder that holds every listed file, starting from the parent of the first
     * file and cutting one path segment at a time. For example, with /in/a/x.txt and /in/b/y.txt
     * it starts at /in/a; the second path does not start with "/in/a/", so it drops to /in and
     * returns "/in". It reads the field, and the jobs check for an empty list first because
     * first() throws NoSuchElementException on an empty set.
     */
    private String getCommonFolderString() {
        // Cutting at the last separator removes the file name and leaves the first file's folder.
        String latest = files.first().getAbsolutePath();
        latest = latest.substring(0, latest.lastIndexOf(File.separator));
        for (File file : files) {
            String currentFileString = file.getAbsolutePath();
            // The test is the folder followed by a separator, so /in/a is no prefix of /in/ab, and
            // the result has no trailing separator. Each file's relative string therefore keeps
            // its leading separator, e.g. "/a/x.txt".
            while (!currentFileString.startsWith(latest + File.separator)) {
                latest = latest.substring(0, latest.lastIndexOf(File.separator));
            }
        }
        return latest;
    }

    @Override
    public void changeSetup(Setup setup) {
        this.setup = setup;
    }

    /**
     * Switches every action, then narrows the two edit actions, the next-partition action and both
     * combo boxes to what the model currently holds. That narrowing must come after the loop,
     * which would otherwise turn them back on. Text fields become read-only rather than disabled.
     */
    @Override
    public void setEnabled(boolean e) {
        enabled = e;
        for (Action a : actions.values()) {
            a.setEnabled(e);
        }
        fileList.setEnabled(e);
        minSizeTF.setEditable(e);
        maxSizeTF.setEditable(e);
        outputFolderTF.setEditable(e);
        // For example, with e true but no done partitions, the completed box and its edit action
        // stay off while the rest turn on.
        boolean donePresent = sampleModel.getDonePartitionsSize() > 0;
        boolean startedPresent = sampleModel.getStartedPartitionsSize() > 0;
        completedCB.setEnabled(e && donePresent);
        actions.get("Edit done partition").setEnabled(e && donePresent);
        inProgressCB.setEnabled(e && startedPresent);
        actions.get("Edit started partition").setEnabled(e && startedPresent);
        actions.get("Next queued partition").setEnabled(e && sampleModel.getQueuedPartitionsSize() > 0);
    }

    /**
     * Adds every non-hidden file below folder, depth first. Hidden folders are still entered,
     * because only the file branch checks isHidden. The method is static and receives the set to
     * fill.
     */
    private static void walkFolder(TreeSet<File> toAddTo, File folder) {
        File[] filesFromFolder = folder.listFiles();
        // A folder that cannot be read gives null and adds nothing.
        if (filesFromFolder == null) {
            return;
        }
        for (File file : filesFromFolder) {
            if (file.isDirectory()) {
                walkFolder(toAddTo, file);
            } else if (!file.isHidden()) {
                if (!toAddTo.contains(file)) {
                    toAddTo.add(file);
                }
            }
        }
    }

    /**
     * Accepts file-list drops on the list. Dropped files are added as they are, and dropped
     * folders are read like AddFoldersAction, following the subfolder toggle.
     */
    private class AddTransferHandler extends TransferHandler {
        private static final long serialVersionUID = -3375927171804520959L;

        @Override
        public boolean canImport(TransferSupport info) {
            // Only the file-list flavour is accepted, so text and other drags are refused before
            // importData runs.
            if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean importData(TransferSupport info) {
            // Paste is refused, and only an actual drop is handled. A drop is refused too while the
            // side bar is disabled, because a run is then reading the list.
            if (!info.isDrop() || !enabled) {
                return false;
            }
            Transferable t = info.getTransferable();

            final List<File> filesAdded;
            try {
                // Data in javaFileListFlavor is a java.util.List of File objects, which is what
                // this unchecked cast assumes.
                filesAdded = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (UnsupportedFlavorException ex) {
                JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // An empty drop is refused before any thread starts.
            if (filesAdded.isEmpty()) {
                return false;
            }
            new Thread() {
                @Override
                public void run() {
                    global.startProgress(filesAdded.size());
                    global.writeProgressMessage("Adding files...");
                    int count = 0;
                    for (File file : filesAdded) {
                        if (file.isDirectory()) {
                            if (!searchSubFoldersTB.isSelected()) {
                                File[] filesFromFolder = file.listFiles();
                                // A folder that cannot be read adds nothing.
                                if (filesFromFolder == null) {
                                    filesFromFolder = new File[0];
                                }
                                global.startProgress(filesFromFolder.length);
                                global.writeProgressMessage("Adding files from " + file.getName());
                                int fileCount = 0;
                                for (File f : filesFromFolder) {
                                    // These are the same three tests as in AddFoldersAction,
                                    // joined into one condition.
                                    if (!f.isDirectory() && !f.isHidden() && !files.contains(f)) {
                                        files.add(f);
                                    }
                                    global.setProgressCurrent(++fileCount);
                                }
                            } else {
                                walkFolder(files, file);
                            }
                        } else {
                            // A file dropped directly skips the hidden-file check that folder
                            // contents go through.
                            files.add(file);
                        }
                        global.setProgressCurrent(++count);
                    }
                    fileList.setListData(files.toArray());
                    global.finishProgress();
                }
            }.start();
            // Returns as soon as the thread has started; the list itself changes when the thread
            // finishes.
            return true;
        }
    }

    /**
     * Fills the output-folder field from a drop. Only the first dropped item counts, and a file
     * stands for its parent folder, so dropping /out/run1/x.txt sets /out/run1.
     */
    private class FolderTransferHandler extends TransferHandler {
        private static final long serialVersionUID = -260318740428503951L;

        @Override
        public boolean canImport(TransferSupport info) {
            if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean importData(TransferSupport info) {
            if (!info.isDrop()) {
                return false;
            }
            Transferable t = info.getTransferable();

            final List<File> files;
            try {
                files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (UnsupportedFlavorException ex) {
                JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (files.isEmpty()) {
                return false;
            }

            File folder = files.get(0);
            if (!folder.isDirectory()) {
                folder = folder.getParentFile();
            }
            outputFolderTF.setText(folder.getAbsolutePath());
            return true;
        }
    }

    /**
     * Keeps the in-progress box showing the partition that the model reports as current.
     */
    @Override
    public void currentPartitionChanged(Partition partition) {
        inProgressCB.setSelectedItem(partition);
    }

    /**
     * Rebuilds both combo boxes from the model's started and done lists, then sets each label,
     * showing a section's word count and its share of the total only when the count is above zero.
     * Controls that have something to act on follow enabled, and the rest are switched off. For
     * example, with 2500 of 10000 words done, the completed label shows 2500 formatted by
     * DisplayUtilities and its percent of 10000.
     */
    @Override
    public void partitionDistributionChanged() {
        final int totalWords = sampleModel.getTotalWords();
        final int inProgressWords = sampleModel.getStartedWords();
        final int completedWords = sampleModel.getDoneWords();
        final int queuedPartitionsRemaining = sampleModel.getQueuedPartitionsSize();
        // A DefaultComboBoxModel built from an array selects its first item, so after each change
        // the first started and first done partitions become selected, if there are any.
        inProgressCB.setModel(new DefaultComboBoxModel(sampleModel.getStartedPartitions().toArray()));
        completedCB.setModel(new DefaultComboBoxModel(sampleModel.getDonePartitions().toArray()));
        // The branch tests words, not the partition count, so started partitions with zero words
        // leave the box and its action switched off.
        if (inProgressWords > 0) {
            inProgressLabel.setText("In progress: " + DisplayUtilities.getFormattedNumber(inProgressWords) + " words (" + DisplayUtilities.getPercent(inProgressWords, totalWords) + "):");
            inProgressCB.setEnabled(enabled);
            actions.get("Edit started partition").setEnabled(enabled);
        } else {
            inProgressLabel.setText("In progress:");
            inProgressCB.setEnabled(false);
            actions.get("Edit started partition").setEnabled(false);
        }
        if (completedWords > 0) {
            completedLabel.setText("Completed: " + DisplayUtilities.getFormattedNumber(completedWords) + " words (" + DisplayUtilities.getPercent(completedWords, totalWords) + "):");
            completedCB.setEnabled(enabled);
            actions.get("Edit done partition").setEnabled(enabled);
        } else {
            completedLabel.setText("Completed:");
            completedCB.setEnabled(false);
            actions.get("Edit done partition").setEnabled(false);
        }
        // A total of zero blanks the label back to a single space instead of showing "Total words:
        // 0".
        if (totalWords > 0) {
            totalWordsLabel.setText("Total words: " + DisplayUtilities.getFormattedNumber(totalWords));
        } else {
            totalWordsLabel.setText(" ");
        }
        // The queued count both fills the remaining label and decides whether the next-partition
        // action can be used.
        if (queuedPartitionsRemaining > 0) {
            remainingLabel.setText("Partitions remaining: " + DisplayUtilities.getFormattedNumber(queuedPartitionsRemaining));
            actions.get("Next queued partition").setEnabled(enabled);
        } else {
            remainingLabel.setText(" ");
            actions.get("Next queued partition").setEnabled(false);
        }
    }
}
