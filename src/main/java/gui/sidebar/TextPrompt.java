/*
 * Lays a label over a text component, giving the component a BorderLayout so the label fills its
 * inside. The label is shown only while the document is empty and, in FOCUS_LOST mode, only while
 * the component lacks focus. Every focus or document event recomputes visibility from the current
 * state.
 */
package gui.sidebar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A faded label drawn inside a text field while the field is empty.
 */
public class TextPrompt extends JLabel implements FocusListener, DocumentListener {

	private static final long	serialVersionUID	= -5166387316003462290L;

	/**
	 * ALWAYS keeps the prompt visible on an empty field even while it has focus; FOCUS_LOST hides
	 * it whenever the field has focus.
	 */
	public enum Show {
		ALWAYS, FOCUS_LOST
	}

	private final JTextComponent	component;
	private Show					show	= Show.ALWAYS;

	public TextPrompt(String text, JTextComponent component) {
		super(text);
		this.component	= component;
		setFont(component.getFont());
		setForeground(component.getForeground());
		// Copying the component's insets makes the prompt start where typed text would.
		setBorder(new EmptyBorder(component.getInsets()));
		component.setLayout(new BorderLayout());
		component.add(this);
		component.addFocusListener(this);
		component.getDocument().addDocumentListener(this);
		// Sets the initial visibility, before any event arrives.
		update();
	}

	public void setShow(Show show) {
		this.show	= show;
		update();
	}

	/**
	 * Sets the label's opacity, 0 (invisible) to 1 (as the field's text).
	 */
	public void changeAlpha(float alpha) {
		Color c	= getForeground();
		// Keeps the colour and scales alpha to 0–255, so 0.5 gives 127. A value outside 0 to 1
		// makes the Color constructor throw.
		setForeground(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (alpha * 255)));
	}

	private void update() {
		setVisible(component.getDocument().getLength() == 0
				&& (show == Show.ALWAYS || !component.hasFocus()));
	}

	public void focusGained(FocusEvent e) {
		update();
	}

	public void focusLost(FocusEvent e) {
		update();
	}

	public void insertUpdate(DocumentEvent e) {
		update();
	}

	public void removeUpdate(DocumentEvent e) {
		update();
	}

	/**
	 * Attribute changes leave the length unchanged, so visibility does not need to be recomputed.
	 */
	public void changedUpdate(DocumentEvent e) {
	}

}
