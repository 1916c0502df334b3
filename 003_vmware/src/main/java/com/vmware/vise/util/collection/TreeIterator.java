package com.vmware.vise.util.collection;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a tree parents first. {@link #set(Node)} replaces the node last returned; the walk then
 * goes on with the children of the new node.
 */
public class TreeIterator<T> implements Iterator<Node<T>> {
   private final Tree<T> _tree;
   /** Nodes still to visit, each with its parent (null for the root) and its index there. */
   private final Deque<Position<T>> _pending = new ArrayDeque<Position<T>>();
   private Position<T> _current;

   public TreeIterator(Tree<T> tree) {
      _tree = tree;
      if (tree.getRoot() != null) {
         _pending.push(new Position<T>(null, 0, tree.getRoot()));
      }
   }

   @Override
   public boolean hasNext() {
      pushChildrenOfCurrent();
      return !_pending.isEmpty();
   }

   @Override
   public Node<T> next() {
      pushChildrenOfCurrent();
      if (_pending.isEmpty()) {
         throw new NoSuchElementException();
      }
      _current = _pending.pop();
      return _current.node;
   }

   /**
    * Replaces the node last returned by {@link #next()} in the tree.
    */
   public void set(Node<T> node) {
      if (_current == null) {
         throw new IllegalStateException("next() was not called");
      }
      if (_current.parent == null) {
         _tree.setRoot(node);
      } else {
         _current.parent.getChildren().set(_current.index, node);
      }
      _current = new Position<T>(_current.parent, _current.index, node);
   }

   private void pushChildrenOfCurrent() {
      if (_current == null) {
         return;
      }
      Node<T> node = _current.node;
      _current = null;
      for (int i = node.getChildren().size() - 1; i >= 0; i--) {
         _pending.push(new Position<T>(node, i, node.getChildren().get(i)));
      }
   }

   private static final class Position<T> {
      final Node<T> parent;
      final int index;
      final Node<T> node;

      Position(Node<T> parent, int index, Node<T> node) {
         this.parent = parent;
         this.index = index;
         this.node = node;
      }
   }
}
