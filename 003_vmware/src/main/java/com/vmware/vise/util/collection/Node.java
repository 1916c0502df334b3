package com.vmware.vise.util.collection;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link Tree}: its data and its children.
 */
public class Node<T> {
   private final T _data;
   private final List<Node<T>> _children = new ArrayList<Node<T>>();

   public Node(T data) {
      _data = data;
   }

   public T getData() {
      return _data;
   }

   /**
    * @return the live list of children
    */
   public List<Node<T>> getChildren() {
      return _children;
   }
}
