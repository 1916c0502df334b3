/*
 * Runs a node transformer over every node that the tree's iterator returns. When the node
 * transformer reports a change, the new node replaces the old one in place through iterator.set.
 * The result holds the same tree object, an OR of all change flags and the errors of all nodes
 * merged into one.
 */
package com.vmware.vise.data.query.transform;

import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;
import com.vmware.vise.util.collection.TreeIterator;

public class TreeTransformer<T> implements Transformer<Tree<T>, Tree<T>> {
   private final Transformer<Node<T>, Node<T>> _transformer;

   public TreeTransformer(Transformer<Node<T>, Node<T>> transformer) {
      if (transformer == null) {
         throw new IllegalArgumentException("Invalid transformer.");
      }
      _transformer = transformer;
   }

   @Override
   public Result<Tree<T>> transform(Tree<T> tree) {
      // Both values accumulate across all nodes; getCompositeError keeps error null while every
      // node reports none.
      boolean transformationMade = false;
      TransformationException error = null;

      TreeIterator<T> iterator = tree.iterator();
      while (iterator.hasNext()) {
         Node<T> currentNode = iterator.next();
         Result<Node<T>> modifiedCurrentNodeResult = transformNode(iterator, currentNode);

         transformationMade |= modifiedCurrentNodeResult.isTransformed();
         error = TransformUtil.getCompositeError(error, modifiedCurrentNodeResult.getError());
      }
      return new Result<Tree<T>>(tree, transformationMade, error);
   }

   /**
    * Data from an unchanged result is never written back. Exceptions thrown by the node
    * transformer are not caught here and end the whole tree walk.
    */
   private Result<Node<T>> transformNode(TreeIterator<T> iterator, Node<T> node) {
      Result<Node<T>> result = _transformer.transform(node);

      Node<T> modifiedNode = result.getData();
      if (result.isTransformed()) {
         iterator.set(modifiedNode);
      }

      return result;
   }


}
