package gui.sidebar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import model.Setup;

/**
 * One tab of the setup side bar: fields filled from a setup, checked, and copied back into one.
 */
public abstract class SetupSideBarPanel extends JPanel {

	private static final long	serialVersionUID	= 3050436216545837215L;

	/** The labels and fields, one under the other, at the top of the tab. */
	private final JPanel		fields				= new JPanel(new GridLayout(0, 1));

	public SetupSideBarPanel() {
		super(new BorderLayout());
		add(fields, BorderLayout.NORTH);
	}

	/**
	 * Adds a label and the field, if any, under it.
	 */
	protected void addField(String label, Component field) {
		JLabel jLabel	= new JLabel(label);
		jLabel.setLabelFor(field);
		fields.add(jLabel);
		if (field != null)
			fields.add(field);
	}

	/**
	 * Fills the fields from the setup.
	 */
	public abstract void changeSetup(Setup setup);

	/**
	 * Gives the message for the first invalid field, or null when all are valid.
	 */
	public abstract String validateForm();

	/**
	 * Copies the fields into the setup.
	 */
	public abstract void updateSetup(Setup setup);

	/**
	 * Enables or disables the fields.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Component component : fields.getComponents())
			component.setEnabled(enabled);
	}

}
