// Stands in for the tree view library's tree builder (not served by any registry): builds a tree
// in a TreeStateManager from parent-child relations or from nodes given in order with their level.
package pl.polidea.treeview;

public class TreeBuilder<T> {

	private final TreeStateManager<T> manager;

	/**
	 * The node added last, which sequentiallyAddNextNode places the next one against.
	 */
	private T lastAddedNode;

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	/**
	 * Adds child as the last child of parent; a parent not yet in the tree is added first at the
	 * top level.
	 */
	public synchronized void addRelation(T parent, T child) {
		if (!manager.isInTree(parent)) {
			manager.addAfterChild(null, parent, null);
		}
		manager.addAfterChild(parent, child, null);
		lastAddedNode = child;
	}

	/**
	 * Adds the next node of a depth-first listing at the given level: level 0 at the top, a
	 * deeper level under the last node added at the level above.
	 */
	public synchronized void sequentiallyAddNextNode(T node, int level) {
		T parent = lastAddedNode;
		while (parent != null && manager.getLevel(parent) >= level) {
			parent = manager.getParent(parent);
		}
		if (level > 0 && (parent == null || manager.getLevel(parent) != level - 1)) {
			throw new IllegalArgumentException("No node at level " + (level - 1) + " to add "
					+ node + " under");
		}
		manager.addAfterChild(level == 0 ? null : parent, node, null);
		lastAddedNode = node;
	}
}
