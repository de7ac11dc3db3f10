/*
 * Lets code ask the user to confirm or cancel, then waits for the answer.
 */
package gui;

import javax.swing.JComponent;

public interface QuestionAsker {

	enum Answer { OK, CANCEL }

	Answer askFormQuestion(JComponent form, String title);

	Answer askOkCancelQuestion(String title, String question);

}
