package gui.sidebar;

import javax.swing.JPanel;

import model.Setup;

/**
 * A side bar of the main window; it follows the current setup.
 */
public abstract class SideBarPanel extends JPanel {

	private static final long	serialVersionUID	= 7207615683813958417L;

	public abstract void changeSetup(Setup setup);

}
