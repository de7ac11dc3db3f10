/*
 * Empties the set it was given, not a copy of it, and then shows the list refilled from that empty
 * set.
 */
package gui.sidebar;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JList;

/**
 * Empties the set of files and the list that shows it.
 */
public class ClearListAction extends AbstractAction {

	private static final long	serialVersionUID	= 3911287419786311380L;

	private final JList			list;
	private final TreeSet<File>	files;

	public ClearListAction(JList list, TreeSet<File> files) {
		this.list	= list;
		this.files	= files;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		files.clear();
		// setListData takes a fresh array, so the list has to be reset after each change to the
		// set.
		list.setListData(files.toArray());
	}

}
