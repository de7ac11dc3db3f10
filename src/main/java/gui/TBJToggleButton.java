package gui;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A tool-bar toggle button: not focusable, its text under its icon.
 */
public class TBJToggleButton extends JToggleButton {

	private static final long	serialVersionUID	= -1796153452196436950L;

	public TBJToggleButton(Action action) {
		super(action);
		setFocusable(false);
		setVerticalTextPosition(BOTTOM);
		setHorizontalTextPosition(CENTER);
	}

}
