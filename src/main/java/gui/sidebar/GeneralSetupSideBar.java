/*
 * Edits the training folder name, refusing the empty text before the name is copied into a setup.
 */
package gui.sidebar;

import javax.swing.JFrame;
import javax.swing.JTextField;

import model.Setup;

/**
 * The "Options" tab: the training folder, relative to the setup folder.
 */
public class GeneralSetupSideBar extends SetupSideBarPanel {

	private static final long	serialVersionUID	= -1442196328911758712L;

	private final JTextField	trainingFolderTF	= new JTextField(15);

	public GeneralSetupSideBar(Setup setup, JFrame owner) {
		addField("Training folder:", trainingFolderTF);
		changeSetup(setup);
	}

	/**
	 * Gives the text as typed, whether or not it would pass validateForm.
	 */
	public String getTrainingFolderString() {
		return trainingFolderTF.getText();
	}

	@Override
	public void changeSetup(Setup setup) {
		trainingFolderTF.setText(setup.getTrainingFolderName());
	}

	@Override
	public String validateForm() {
		// Only the empty text is refused; any other text, spaces included, is accepted.
		return trainingFolderTF.getText().isEmpty() ? "Training folder must be given." : null;
	}

	@Override
	public void updateSetup(Setup setup) {
		setup.setTrainingFolderName(trainingFolderTF.getText());
	}

}
