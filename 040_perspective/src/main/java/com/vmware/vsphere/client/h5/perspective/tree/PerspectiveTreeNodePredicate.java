package com.vmware.vsphere.client.h5.perspective.tree;

/**
 * Predicate over a {@link PerspectiveTreeNode}
 *
 */
public interface PerspectiveTreeNodePredicate<T> {
   /**
    * anotherValue is passed through unchanged from PerspectiveTreeNode.find.
    */
   boolean test(final PerspectiveTreeNode perspectiveTreeNode, final T anotherValue);
}
