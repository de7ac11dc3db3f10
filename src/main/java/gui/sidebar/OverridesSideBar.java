/*
 * Shows the setup's override words one per line in a text area, and hands whatever text is typed
 * back to the setup to split into words.
 */
package gui.sidebar;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import model.Setup;

/**
 * The "Override" tab: words never kept in the dictionary, one a line.
 */
public class OverridesSideBar extends SetupSideBarPanel {

	private static final long	serialVersionUID	= -6226412555935853447L;

	private final JTextArea		overridesTA			= new JTextArea(10, 15);

	public OverridesSideBar(Setup setup) {
		// A null field adds the label alone; the text area sits in the panel's centre, outside the
		// field grid, so it takes the remaining height.
		addField("Override words, one a line:", null);
		add(new JScrollPane(overridesTA), BorderLayout.CENTER);
		changeSetup(setup);
	}

	@Override
	public void changeSetup(Setup setup) {
		// The setup joins its words with single spaces, so replacing each space puts one word on
		// each line.
		overridesTA.setText(setup.getOverridesString().replace(' ', '\n'));
	}

	@Override
	public String validateForm() {
		return null;
	}

	@Override
	public void updateSetup(Setup setup) {
		// The setup splits on any white space, so spaces, line breaks and blank lines all separate
		// words, and duplicate words collapse into one.
		setup.setOverrides(overridesTA.getText());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The text area lies outside the field grid, so the base class does not disable it.
		overridesTA.setEnabled(enabled);
	}

}
