package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that does nothing, used only to label a button whose state is read elsewhere.
 */
public class NoAction extends AbstractAction {

	private static final long	serialVersionUID	= 5206843127066389414L;

	@Override
	public void actionPerformed(ActionEvent e) {
		// does nothing
	}

}
