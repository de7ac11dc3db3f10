package gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the real windows of a GUI test: finds components, clicks buttons and answers file
 * choosers and option panes, waiting on conditions rather than for fixed times.
 */
public class GuiDriver {

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to ten seconds for the condition, checked on the event dispatch thread. */
	public static void waitFor(String what, final Condition condition) throws Exception {
		long end	= System.currentTimeMillis() + 10000;
		while (!onEdt(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return condition.holds();
			}
		})) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task	= new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Sets the field's text on the event dispatch thread. */
	public static void setText(final JTextComponent field, final String text) throws Exception {
		onEdt(new Callable<Void>() {
			public Void call() {
				field.setText(text);
				return null;
			}
		});
	}

	public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> found	= new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(findAll((Container) c, type));
		}
		return found;
	}

	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : findAll(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("No button " + text);
	}

	/** Clicks later on the event dispatch thread, so that a modal dialog it opens does not block. */
	public static void click(Container root, String text) throws Exception {
		final AbstractButton b	= button(root, text);
		waitFor(text + " enabled", new Condition() {
			public boolean holds() {
				return b.isEnabled();
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** The showing modal dialog holding a component of the type, waited for. */
	public static <T extends Component> T dialogWith(final Class<T> type) throws Exception {
		final List<T> found	= new ArrayList<T>();
		waitFor("a dialog with " + type.getSimpleName(), new Condition() {
			public boolean holds() {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && !findAll(w, type).isEmpty()) {
						found.add(findAll(w, type).get(0));
						return true;
					}
				return false;
			}
		});
		return found.get(0);
	}

	/** Answers the showing file chooser with the files. */
	public static void chooseFiles(final File... files) throws Exception {
		final JFileChooser fc	= dialogWith(JFileChooser.class);
		onEdt(new Callable<Void>() {
			public Void call() {
				if (fc.isMultiSelectionEnabled())
					fc.setSelectedFiles(files);
				else
					fc.setSelectedFile(files[0]);
				fc.approveSelection();
				return null;
			}
		});
	}

	/** Answers the showing option pane by pressing the named button and gives its message. */
	public static String answer(String buttonText) throws Exception {
		JOptionPane pane	= dialogWith(JOptionPane.class);
		String message	= String.valueOf(pane.getMessage());
		click(pane, buttonText);
		return message;
	}

	/** Closes every window, so that the next test starts with none. */
	public static void disposeAll() throws Exception {
		onEdt(new Callable<Void>() {
			public Void call() {
				for (Window w : Window.getWindows())
					w.dispose();
				return null;
			}
		});
	}

	/** The showing frame, waited for; each test shows one at a time. */
	public static JFrame frame() throws Exception {
		final List<JFrame> found	= new ArrayList<JFrame>();
		waitFor("a frame", new Condition() {
			public boolean holds() {
				for (Window w : Window.getWindows())
					if (w instanceof JFrame && w.isShowing()) {
						found.add((JFrame) w);
						return true;
					}
				return false;
			}
		});
		return found.get(0);
	}

	/** Drops the files on the component through its drop target, as a drag from a file manager. */
	public static void drop(final Component target, final File... files) throws Exception {
		final Transferable transferable	= new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}
			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(files);
			}
		};
		onEdt(new Callable<Void>() {
			public Void call() {
				// The drag enter gives the drop target's handler its component; neither event has a
				// native peer, so each answers what the handler asks of it.
				DropTarget dropTarget	= target.getDropTarget();
				DropTargetContext context	= dropTarget.getDropTargetContext();
				Point point	= new Point(1, 1);
				int copy	= DnDConstants.ACTION_COPY;
				dropTarget.dragEnter(new DropTargetDragEvent(context, point, copy, copy) {
					private static final long	serialVersionUID	= 1L;
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return transferable.isDataFlavorSupported(flavor);
					}
					public void acceptDrag(int dragOperation) {
					}
				});
				dropTarget.drop(new DropTargetDropEvent(context, point, copy, copy) {
					private static final long	serialVersionUID	= 1L;
					public Transferable getTransferable() {
						return transferable;
					}
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return transferable.isDataFlavorSupported(flavor);
					}
					public void acceptDrop(int dropAction) {
					}
					public void dropComplete(boolean success) {
					}
				});
				return null;
			}
		});
	}

}
