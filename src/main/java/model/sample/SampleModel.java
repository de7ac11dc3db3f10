/*
 * Tracks a sample's partitions as they move from queued to started, or from done back to started.
 * Every mutator is synchronized on the model and ends in fireChanged. Readers get copies of the
 * lists, their sizes or summed word counts, so callers never hold the live lists. addPartitions
 * must fill queued before nextQueuedPartition has anything to draw.
 */
package model.sample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

/**
 * The partitions of a sample in three lists, queued, started and done, and the current one.
 * Listeners are told on the event dispatch thread after every change.
 */
public class SampleModel {

	public interface ChangeListener {

		void partitionDistributionChanged();

		void currentPartitionChanged(Partition partition);

	}

	private final List<ChangeListener>	listeners	= new ArrayList<ChangeListener>();
	private final List<Partition>		queued		= new ArrayList<Partition>();
	private final List<Partition>		started		= new ArrayList<Partition>();
	private final List<Partition>		done		= new ArrayList<Partition>();
	private final Random				random		= new Random();
	private Partition					current;

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	private void fireChanged() {
		// Captures current while the lock is still held, so a run queued with invokeLater reports
		// the partition of this change even if current moves on first.
		final Partition partition	= current;
		Runnable tell	= new Runnable(){
			public void run() {
				for (ChangeListener listener : listeners) {
					listener.partitionDistributionChanged();
					listener.currentPartitionChanged(partition);
				}
			}
		};
		// Runs at once on the event dispatch thread; from any other thread it queues the run, so
		// listeners are only called on that thread.
		if (SwingUtilities.isEventDispatchThread())
			tell.run();
		else
			SwingUtilities.invokeLater(tell);
	}

	public synchronized void clear() {
		queued.clear();
		started.clear();
		done.clear();
		current	= null;
		fireChanged();
	}

	/**
	 * Each partition goes to the list of its state.
	 */
	public synchronized void addPartitions(Collection<Partition> partitions) {
		for (Partition partition : partitions) {
			// Any other state, including null from a milestone without a state attribute, lands in
			// queued.
			if ("started".equals(partition.getState()))
				started.add(partition);
			else if ("done".equals(partition.getState()))
				done.add(partition);
			else
				queued.add(partition);
		}
		fireChanged();
	}

	/**
	 * Only sets current; no list changes, so the partition stays in whatever list it is in.
	 */
	public synchronized void processStartedPartition(Partition partition) {
		current	= partition;
		fireChanged();
	}

	/**
	 * Moves the partition back to started and makes it current.
	 */
	public synchronized void processDonePartition(Partition partition) {
		done.remove(partition);
		started.add(partition);
		current	= partition;
		fireChanged();
	}

	/**
	 * Moves a random queued partition to started and makes it current.
	 */
	public synchronized void nextQueuedPartition() {
		// With nothing queued, current stays as it was and no listener is told.
		if (queued.isEmpty())
			return;
		// Picks uniformly among the queued partitions, e.g. with three queued the index is 0, 1 or
		// 2.
		current	= queued.remove(random.nextInt(queued.size()));
		started.add(current);
		fireChanged();
	}

	public synchronized List<Partition> getStartedPartitions() {
		// A copy, so callers can iterate it while other threads move partitions.
		return new ArrayList<Partition>(started);
	}

	public synchronized List<Partition> getDonePartitions() {
		return new ArrayList<Partition>(done);
	}

	public synchronized int getQueuedPartitionsSize() {
		return queued.size();
	}

	public synchronized int getStartedPartitionsSize() {
		return started.size();
	}

	public synchronized int getDonePartitionsSize() {
		return done.size();
	}

	private static int countWords(List<Partition> partitions) {
		int words	= 0;
		for (Partition partition : partitions)
			words	+= partition.getWords();
		return words;
	}

	public synchronized int getStartedWords() {
		return countWords(started);
	}

	public synchronized int getDoneWords() {
		return countWords(done);
	}

	public synchronized int getTotalWords() {
		// Sums all three lists, e.g. 120 queued, 40 started and 40 done words give 200.
		return countWords(queued) + countWords(started) + countWords(done);
	}

}
