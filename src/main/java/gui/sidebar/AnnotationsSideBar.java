/*
 * Fills two text fields from the setup, both on construction and on each setup change. It refuses
 * either name unless it matches XML_NAME, and then copies both into a setup.
 */
package gui.sidebar;

import javax.swing.JTextField;

import model.Setup;

/**
 * The "XML" tab: the normalisation tag name and its original-spelling attribute name.
 */
public class AnnotationsSideBar extends SetupSideBarPanel {

	private static final long	serialVersionUID	= 1943626447409426871L;

	/**
	 * Must start with a letter, underscore or colon, followed by letters, digits, '.', '_', ':' or
	 * '-'. For example, "orig" passes, while "1orig" and the empty text fail.
	 */
	private static final String	XML_NAME			= "[\\p{L}_:][\\p{L}\\p{N}._:-]*";

	private final JTextField	tagTF				= new JTextField(15);
	private final JTextField	attributeTF			= new JTextField(15);

	public AnnotationsSideBar(Setup setup) {
		addField("Normalisation tag:", tagTF);
		addField("Original spelling attribute:", attributeTF);
		changeSetup(setup);
	}

	@Override
	public void changeSetup(Setup setup) {
		tagTF.setText(setup.getNormalisedTag());
		attributeTF.setText(setup.getOriginalAttribute());
	}

	@Override
	public String validateForm() {
		// The tag is checked first, so when both names are bad only the tag's message is given.
		if (!tagTF.getText().matches(XML_NAME))
			return "Normalisation tag must be an XML name.";
		if (!attributeTF.getText().matches(XML_NAME))
			return "Original spelling attribute must be an XML name.";
		return null;
	}

	@Override
	public void updateSetup(Setup setup) {
		setup.setNormalisedTag(tagTF.getText());
		setup.setOriginalAttribute(attributeTF.getText());
	}

}
