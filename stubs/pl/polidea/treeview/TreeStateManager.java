// Stands in for the tree view library's tree state (not served by any registry): only what
// TreeBuilder needs to keep a tree of nodes.
package pl.polidea.treeview;

import java.util.List;

/**
 * Keeps a tree of distinct nodes. A null parent stands for the top of the tree.
 */
public interface TreeStateManager<T> {

	/**
	 * Adds newChild under parent, after afterChild, or at the end when afterChild is null.
	 */
	void addAfterChild(T parent, T newChild, T afterChild);

	/**
	 * Children in order; the top-level nodes for a null parent.
	 */
	List<T> getChildren(T parent);

	/**
	 * Null for a top-level node.
	 */
	T getParent(T node);

	/**
	 * 0 for a top-level node.
	 */
	int getLevel(T node);

	boolean isInTree(T node);
}
