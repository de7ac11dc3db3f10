/*
 * Edits the character set name used for reading and writing texts, accepting only names the
 * running Java platform supports.
 */
package gui.sidebar;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import javax.swing.JTextField;

import model.Setup;

/**
 * The "Input" tab: the encoding texts are read and written in.
 */
public class TextInputSideBar extends SetupSideBarPanel {

	private static final long	serialVersionUID	= 6803964339367092305L;

	private final JTextField	encodingTF			= new JTextField(15);

	public TextInputSideBar(Setup setup) {
		addField("Text encoding:", encodingTF);
		changeSetup(setup);
	}

	@Override
	public void changeSetup(Setup setup) {
		encodingTF.setText(setup.getEncoding());
	}

	@Override
	public String validateForm() {
		try {
			// Aliases are accepted as well as canonical names. A malformed name throws
			// IllegalCharsetNameException instead of returning false.
			if (Charset.isSupported(encodingTF.getText()))
				return null;
		} catch (IllegalCharsetNameException e) {
			// falls through to the message
		}
		// Both unsupported and malformed names end up here, with the typed text shown in the
		// message.
		return "Text encoding " + encodingTF.getText() + " is not supported.";
	}

	@Override
	public void updateSetup(Setup setup) {
		setup.setEncoding(encodingTF.getText());
	}

}
