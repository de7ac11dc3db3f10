/*
 * Removes the list's selected files from the set it was given, then shows the list again from what
 * is left.
 */
package gui.sidebar;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JList;

/**
 * Removes the files selected in the list from the set it shows.
 */
public class RemoveSelectedFromListAction extends AbstractAction {

	private static final long	serialVersionUID	= -1265270851880573624L;

	private final JList			list;
	private final TreeSet<File>	files;

	public RemoveSelectedFromListAction(JList list, TreeSet<File> files) {
		this.list	= list;
		this.files	= files;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// With nothing selected, nothing is removed.
		for (Object file : list.getSelectedValues())
			files.remove(file);
		// The list is rebuilt from the set, so it shows the files in the set's sorted order.
		list.setListData(files.toArray());
	}

}
