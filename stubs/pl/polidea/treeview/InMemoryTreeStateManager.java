// Stands in for the tree view library's in-memory tree state (not served by any registry).
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree kept in maps from each node to its parent and to its children.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private final Map<T, T> parents = new HashMap<T, T>();
	private final Map<T, List<T>> children = new HashMap<T, List<T>>();
	private final List<T> topNodes = new ArrayList<T>();

	@Override
	public synchronized void addAfterChild(T parent, T newChild, T afterChild) {
		// A node already in the tree, or a parent missing from it, throws IllegalArgumentException
		// here, where the library throws NodeAlreadyInTreeException or NodeNotInTreeException.
		if (isInTree(newChild)) {
			throw new IllegalArgumentException("The node is already in the tree: " + newChild);
		}
		if (parent != null && !isInTree(parent)) {
			throw new IllegalArgumentException("The parent is not in the tree: " + parent);
		}
		List<T> siblings = parent == null ? topNodes : children.get(parent);
		int index = afterChild == null ? siblings.size() : siblings.indexOf(afterChild) + 1;
		if (afterChild != null && index == 0) {
			throw new IllegalArgumentException("Not a child of the parent: " + afterChild);
		}
		siblings.add(index, newChild);
		parents.put(newChild, parent);
		children.put(newChild, new ArrayList<T>());
	}

	@Override
	public synchronized List<T> getChildren(T parent) {
		return new ArrayList<T>(parent == null ? topNodes : children.get(parent));
	}

	@Override
	public synchronized T getParent(T node) {
		return parents.get(node);
	}

	@Override
	public synchronized int getLevel(T node) {
		int level = 0;
		for (T parent = parents.get(node); parent != null; parent = parents.get(parent)) {
			level++;
		}
		return level;
	}

	@Override
	public synchronized boolean isInTree(T node) {
		return children.containsKey(node);
	}
}
