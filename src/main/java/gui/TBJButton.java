package gui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A tool-bar button: not focusable, its text under its icon.
 */
public class TBJButton extends JButton {

	private static final long	serialVersionUID	= 2398411702236127416L;

	public TBJButton(Action action) {
		super(action);
		setFocusable(false);
		setVerticalTextPosition(BOTTOM);
		setHorizontalTextPosition(CENTER);
	}

}
