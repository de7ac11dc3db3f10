/*
 * Builds the program's one window and, once main hands it to Globals, serves as the program-wide
 * progress, error and question handler. main reads the setup folder before any window exists, so a
 * failed read goes to Globals' default handler and no window is created. Progress calls are each
 * queued with invokeLater and run in the order they are posted; starting progress disables both
 * side bars and finishing enables them again. Setup changes pass through here to both side bars.
 * Questions run on the event dispatch thread, and the caller waits for the answer.
 */
package gui;

import gui.sidebar.SampleSideBar;
import gui.sidebar.SetupSideBar;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import model.ConfidenceWeights;
import model.ErrorMessageHandler;
import model.Globals;
import model.ProgressListener;
import model.Setup;
import model.lookup.LookUpDictionary;
import model.sample.SampleModel;

/**
 * The main program's window: the "Sample" and "Setup" side bars over a progress display.
 */
public class MainScreen implements ProgressListener, ErrorMessageHandler, QuestionAsker,
		SetupSideBar.SetupChangeListener {

	/**
	 * Parent of every dialog shown here; it is also passed to both side bars.
	 */
	private final JFrame		frame;
	private final JLabel		progressLabel;
	private final JProgressBar	progressBar;
	private final SampleSideBar	sampleSideBar;
	private final SetupSideBar	setupSideBar;

	/**
	 * Reads the setup folder named by the first argument, else "setup" in the working folder.
	 */
	public static void main(String[] args) {
		final Setup setup	= new Setup();
		try {
			setup.readFromFolder(new File(args.length > 0 ? args[0] : "setup"));
		} catch (IOException e) {
			// Globals still has its default handler at this point, so the message goes to standard
			// error.
			Globals.getInstance().showException("Error occurred loading setup folder.", e);
			return;
		}
		// Swing components are built on the event dispatch thread. The handlers are installed only
		// after the window exists, so anything reported earlier goes to standard output or
		// standard error.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				MainScreen ui	= new MainScreen(setup);
				Globals.getInstance().setProgressHandler(ui);
				Globals.getInstance().setErrorHandler(ui);
			}
		});
	}

	private MainScreen(Setup setup) {
		frame	= new JFrame("Spelling Normalisation");
		sampleSideBar	= new SampleSideBar(new SampleModel(), frame, new ConfidenceWeights(setup),
				new LookUpDictionary(setup), setup, this);
		setupSideBar	= new SetupSideBar(setup, frame, this, this);
		JTabbedPane tabs	= new JTabbedPane();
		tabs.addTab("Sample", sampleSideBar);
		tabs.addTab("Setup", setupSideBar);

		// A single space rather than empty text, so that pack gives the label a line's height
		// before any message arrives.
		progressLabel	= new JLabel(" ");
		progressBar		= new JProgressBar(JProgressBar.HORIZONTAL);
		JPanel progressPanel	= new JPanel(new GridLayout(2, 1));
		progressPanel.setBorder(BorderFactory.createTitledBorder("Progress"));
		progressPanel.add(progressLabel);
		progressPanel.add(progressBar);

		frame.getContentPane().add(tabs, BorderLayout.CENTER);
		frame.getContentPane().add(progressPanel, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// pack comes before setLocationRelativeTo so that centring uses the final size; null
		// centres the window on the screen.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Sets the action's name, icon from /icons/<iconName>.png when iconName is not null, tooltip,
	 * mnemonic unless -1 and accelerator unless null.
	 */
	public static Action fixAction(Action action, String name, String iconName, String tooltip, int mnemonic,
			KeyStroke accelerator) {
		action.putValue(Action.NAME, name);
		if (iconName != null)
			action.putValue(Action.SMALL_ICON, new ImageIcon(MainScreen.class.getResource("/icons/" + iconName + ".png")));
		action.putValue(Action.SHORT_DESCRIPTION, tooltip);
		// -1 is the value that means no mnemonic.
		if (mnemonic != -1)
			action.putValue(Action.MNEMONIC_KEY, mnemonic);
		if (accelerator != null)
			action.putValue(Action.ACCELERATOR_KEY, accelerator);
		return action;
	}

	/**
	 * Hands the new setup to both side bars.
	 */
	@Override
	public boolean changeSetup(final Setup newSetup) {
		// The update is queued, so true is returned before either side bar shows the new setup.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				sampleSideBar.changeSetup(newSetup);
				setupSideBar.changeSetup(newSetup);
			}
		});
		return true;
	}

	/**
	 * Asks on the event dispatch thread, waiting there when asked from another thread.
	 */
	private Answer ask(final Object message, final String title) {
		// The FutureTask wraps the dialog so that its answer can be read the same way whichever
		// thread ran it.
		FutureTask<Answer> question	= new FutureTask<Answer>(new Callable<Answer>(){
			public Answer call() {
				int answer	= JOptionPane.showConfirmDialog(frame, message, title, JOptionPane.OK_CANCEL_OPTION);
				// Closing the dialog without choosing counts as CANCEL, since only OK_OPTION maps
				// to OK.
				return answer == JOptionPane.OK_OPTION ? Answer.OK : Answer.CANCEL;
			}
		});
		try {
			// invokeAndWait throws an Error when called from the event dispatch thread, so the
			// task is run directly there.
			if (SwingUtilities.isEventDispatchThread())
				question.run();
			else
				SwingUtilities.invokeAndWait(question);
			// The task has already run here, so get returns at once.
			return question.get();
		} catch (Exception e) {
			// Interruption, or any failure raised by the dialog, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Answer askFormQuestion(JComponent form, String title) {
		return ask(form, title);
	}

	@Override
	public Answer askOkCancelQuestion(String title, String question) {
		// The title comes first in this method, but second in ask.
		return ask(question, title);
	}

	private void setSideBarsEnabled(boolean enabled) {
		sampleSideBar.setEnabled(enabled);
		setupSideBar.setEnabled(enabled);
	}

	@Override
	public void startIndeterminateProgress() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				progressBar.setIndeterminate(true);
				setSideBarsEnabled(false);
			}
		});
	}

	@Override
	public void startProgress(final int max) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				progressBar.setIndeterminate(false);
				// The bar's value is not reset here; it keeps its previous value until
				// setProgressCurrent is called.
				progressBar.setMaximum(max);
				setSideBarsEnabled(false);
			}
		});
	}

	@Override
	public void setProgressCurrent(final int current) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				progressBar.setValue(current);
			}
		});
	}

	@Override
	public void writeProgressMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				progressLabel.setText(message);
			}
		});
	}

	@Override
	public void finishProgress() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				// The label text and the bar's value are left as they are; only the animation
				// stops and the side bars come back.
				progressBar.setIndeterminate(false);
				setSideBarsEnabled(true);
			}
		});
	}

	/**
	 * The progress display stays in the window, so there is nothing to tear down.
	 */
	@Override
	public void terminateProgressDisplay() {
		// does nothing
	}

	@Override
	public void showError(String message) {
		// The dialog is modal, so this returns only once the user closes it.
		JOptionPane.showMessageDialog(frame, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void showException(String message, Throwable e) {
		// The exception's message follows after a blank line, the same layout Globals' default
		// handler prints.
		JOptionPane.showMessageDialog(frame, message + "\n\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}

}
