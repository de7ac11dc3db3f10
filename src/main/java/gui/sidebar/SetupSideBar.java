/*
 * Builds the side bar for editing a Setup: four tab panels, plus Revert, Save and Save as buttons
 * below them. Revert reloads every panel from the held Setup. Save and Save as first validate the
 * panels in tab order and stop at the first failure, showing that tab. Each panel then fills a new
 * Setup, which a background thread writes to disk before passing it to the change listener. Save
 * as asks for a target folder in a small form, which can be filled by typing, browsing or dropping
 * a file.
 */
package gui.sidebar;

import gui.MainScreen;
import gui.QuestionAsker;
import gui.TBJButton;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import model.Globals;
import model.Setup;

public class SetupSideBar extends SideBarPanel {
	
	private static final long serialVersionUID = -9156912965118975058L;

	/**
	 * Receives each Setup once it has been written to disk; this class ignores the boolean it
	 * returns.
	 */
	public interface SetupChangeListener {

		boolean changeSetup(Setup newSetup);
		
	}
	
	/**
	 * Keyed by tab title. Insertion order sets the tab order and the order in which panels are
	 * validated and fill a new Setup. It is also the monitor held by every save thread.
	 */
	private final LinkedHashMap<String, SetupSideBarPanel> panels;
	private final JTabbedPane tabbedPane;
	private final HashMap<String, Action> actions;
	/**
	 * The last applied setup; Revert reloads the panels from it, and Save keeps its folder.
	 */
	private Setup setup;
	private final SetupChangeListener changeListener;
	private final QuestionAsker questionAsker;
	/**
	 * Form shown by Save as and reused on every prompt, which is why its text field is cleared
	 * before each showing; it also parents the folder chooser dialog.
	 */
	private final JPanel newSetupPanel;
	/**
	 * Created once, so each browse opens in the directory the previous browse left it in.
	 */
	private final JFileChooser fc;
	private final JTextField newSetupFolderTF;

	public SetupSideBar(Setup setup, JFrame owner, SetupChangeListener changeListener, QuestionAsker questionAsker) {
		this.setup = setup;
		this.changeListener = changeListener;
		this.questionAsker = questionAsker;
		this.panels = new LinkedHashMap<String, SetupSideBarPanel>();
		// Save as casts the "Options" entry to GeneralSetupSideBar, so this key and type must stay
		// paired.
		panels.put("Options", new GeneralSetupSideBar(setup, owner));
		panels.put("Input", new TextInputSideBar(setup));
		panels.put("Override", new OverridesSideBar(setup));
		panels.put("XML", new AnnotationsSideBar(setup));
		
		this.tabbedPane = new JTabbedPane();
		tabbedPane.setTabPlacement(JTabbedPane.TOP);
		for (Map.Entry<String, SetupSideBarPanel> entry : panels.entrySet()) {
			tabbedPane.addTab(entry.getKey(), entry.getValue());
		}
		
		this.actions = new HashMap<String, Action>();
		this.actions.put("Revert setup", 
				 MainScreen.fixAction (
						new RevertSetupAction(),
						"Revert",
						null,
						"Revert fields to saved setup.",
						-1,
						null));
		this.actions.put("Save setup", 
				 MainScreen.fixAction (
						new SaveSetupAction(),
						"Save",
						null,
						"Save setup",
						-1,
						null));
		this.actions.put("Duplicate setup", 
				 MainScreen.fixAction (
						new DuplicateSetupAction(),
						"Save as",
						null,
						"Save as new setup folder",
						-1,
						null));
		// One row of three equal cells, in Revert, Save, Save as order.
		JPanel buttonsPanel = new JPanel(new GridLayout(1, 3));
		buttonsPanel.add(new JButton(actions.get("Revert setup")));
		buttonsPanel.add(new JButton(actions.get("Save setup")));
		buttonsPanel.add(new JButton(actions.get("Duplicate setup")));
				
		actions.put("Setup browse",
				 MainScreen.fixAction (
						new SetupFolderBrowseAction(),
						"Browse",
						"folder_explore",
						"Browse for new setup folder to save to.",
						-1,
						null));
		this.newSetupPanel = new JPanel(new BorderLayout());
		this.newSetupFolderTF = new JTextField(15);
		// Lets a file or folder be dropped onto the field instead of typed.
		newSetupFolderTF.setTransferHandler(new FolderTransferHandler());
		TextPrompt tfTP = new TextPrompt("Folder to save to", newSetupFolderTF);
    	tfTP.setShow(TextPrompt.Show.FOCUS_LOST);
		tfTP.changeAlpha(0.5f);
		newSetupPanel.add(newSetupFolderTF, BorderLayout.CENTER);
		newSetupPanel.add(new TBJButton(actions.get("Setup browse")), BorderLayout.EAST);
		this.fc = new JFileChooser();
		// The setup folder is read only here, so a later changeSetup call does not move the
		// chooser.
		fc.setCurrentDirectory(setup.getFolder());
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.SOUTH);
	}
	
	@Override
	public void changeSetup(Setup setup) {
		this.setup = setup;
		for (SetupSideBarPanel panel : panels.values()) {
			panel.changeSetup(setup);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		for (SetupSideBarPanel panel : panels.values()) {
			panel.setEnabled(enabled);
		}
	}
	
	/**
	 * Reloads every panel from the held setup, dropping edits made since it was applied.
	 */
	private class RevertSetupAction extends AbstractAction {
		
		private static final long serialVersionUID = 6227400348970650991L;

		@Override
		public void actionPerformed(ActionEvent event) {
			for (SetupSideBarPanel panel : panels.values()) {
				panel.changeSetup(setup);
			}
		}
		
	}
	
	private class SaveSetupAction extends AbstractAction {
		
		private static final long serialVersionUID = 8677242825838670896L;

		@Override
		public void actionPerformed(ActionEvent event) {
			for (SetupSideBarPanel panel : panels.values()) {
				String message = panel.validateForm();
				if (message != null) {
					Globals.getInstance().showError(message);
					tabbedPane.setSelectedComponent(panel);
					return;
				}
			}
			// A fresh Setup on the same folder is filled by every panel here, on the event thread,
			// and then written on a separate thread. Saves are written one at a time.
			final Setup newSetup = new Setup(setup.getFolder());
			for (SetupSideBarPanel panel : panels.values()) {
				panel.updateSetup(newSetup);
			}
			// The write runs off the event thread. The listener is called on this worker thread,
			// and only after the write succeeds.
			new Thread() {
				@Override
				public void run() {
					// Holding the lock across the listener call means a later save waits until
					// this one's setup has been handed on.
					synchronized (panels) {
						try {
							newSetup.writeToFiles();
						} catch (IOException e) {
							Globals.getInstance().showException("Error occurred saving setup, please report.", e);
							return;
						}
						changeListener.changeSetup(newSetup);
					}
				};
			}.start();
		}
		
	}
	
	private class DuplicateSetupAction extends AbstractAction {
		
		private static final long serialVersionUID = 5849459619284605836L;

		@Override
		public void actionPerformed(ActionEvent event) {
			for (SetupSideBarPanel panel : panels.values()) {
				String message = panel.validateForm();
				if (message != null) {
					Globals.getInstance().showError(message);
					tabbedPane.setSelectedComponent(panel);
					return;
				}
			}
			// Cleared so that a folder entered in an earlier prompt is not silently reused.
			newSetupFolderTF.setText("");
			QuestionAsker.Answer a = questionAsker.askFormQuestion(newSetupPanel, "Select new setup folder");
			if (a == QuestionAsker.Answer.OK) {
				String folderString = newSetupFolderTF.getText();
				// Only an empty entry is rejected here; a path to a folder that does not exist yet
				// is passed on unchanged.
				if (folderString.isEmpty()) {
					Globals.getInstance().showError("New setup folder must be given.");
					return;
				}
				File newFolder = new File(folderString);
				// A file path becomes its parent folder, so /data/setups/a.txt becomes
				// /data/setups. A bare relative file name has no parent and is rejected.
				if (newFolder.isFile()) {
					newFolder = newFolder.getParentFile();
					if (newFolder == null) {
						Globals.getInstance().showError("New setup folder is invalid, please select a folder.");
						return;
					}
				}
				final Setup newSetup = new Setup(newFolder);
				// Create the training folder in the new setup if the current one has it
				String trainingFolderString = ((GeneralSetupSideBar)panels.get("Options")).getTrainingFolderString();
				File oldTrainingFolder = new File(setup.getFolder(), trainingFolderString);
				// Only an empty directory is created; nothing inside the old training folder is
				// copied.
				if (oldTrainingFolder.isDirectory()) {
					File newTrainingFolder = new File(newSetup.getFolder(), trainingFolderString);
					newTrainingFolder.mkdirs();
				}
				for (SetupSideBarPanel panel : panels.values()) {
					panel.updateSetup(newSetup);
				}
				new Thread() {
					@Override
					public void run() {
						synchronized (panels) {
							try {
								newSetup.writeToFiles();
							} catch (IOException e) {
								Globals.getInstance().showException("Error occurred saving setup, please report.", e);
								return;
							}
							changeListener.changeSetup(newSetup);
						}
					};
				}.start();
			}
		}
		
	}
	
	private class SetupFolderBrowseAction extends AbstractAction 
	implements Action {
		
		private static final long serialVersionUID = -4484055645720417160L;

		public SetupFolderBrowseAction() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
	        // The save dialog is used so that a folder name can be typed as well as picked; the
	        // chooser limits selection to directories.
	        int saveReturnVal = fc.showSaveDialog(newSetupPanel);
    		if (saveReturnVal == JFileChooser.APPROVE_OPTION) {
    			newSetupFolderTF.setText(fc.getSelectedFile().getAbsolutePath());
    		}
		}
		
	}
	
	private class FolderTransferHandler extends TransferHandler {
	    
		private static final long serialVersionUID = -260318740428503951L;

		public FolderTransferHandler() {
	    }

	    /**
	     * Accepts any transfer that offers a file list, including a paste; importData then refuses
	     * anything that is not a drop.
	     */
	    public boolean canImport(TransferHandler.TransferSupport info) {
	        if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	            return true;
	        }
	        return false;
	    }

	    public boolean importData(TransferHandler.TransferSupport info) {
	        if (!info.isDrop()) {
	            return false;
	        }
	        // Get the transfer which can provide the dropped item data
	        Transferable t = info.getTransferable();
	        List<?> data;
	        try {
	        // Get the data formatted as a list of files
	            data = (List<?>)t.getTransferData(DataFlavor.javaFileListFlavor);
	        } catch (UnsupportedFlavorException ex) {
	        JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" +
	                ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	        return false;
	        } catch (IOException ex) {
	        JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" +
	                ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	        return false;
	        }
	        // A file list with no entries is refused, and the field is left as it was.
	        if (data.isEmpty()) {
	        return false;
	        }
	
	        // Only the first dropped item is used. If it is not a directory, its parent folder is
	        // taken instead, so dropping a file picks the folder that holds it.
	        File folder = (File)data.get(0);
	        if (!folder.isDirectory()) {
	        	folder = folder.getParentFile();
	        }
	        newSetupFolderTF.setText(folder.getAbsolutePath());
	        return true;
	    }

	}

}
