package com.vmware.vise.util.collection;

/**
 * A tree of nodes that can be walked, and changed while walked, with a {@link TreeIterator}.
 */
public interface Tree<T> {
   Node<T> getRoot();

   void setRoot(Node<T> root);

   /**
    * @return an iterator over the nodes, parents before their children
    */
   TreeIterator<T> iterator();
}
