package com.vmware.vsphere.client.h5.perspective.tree;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

/**
 * Data type to represent a node in the perspective tree
 *
 */
public class PerspectiveTreeNode {

   /**
    * Data holder for the persisted and transfered to the client properties of the tree node.
    */
   public static class PerspectiveTreeNodePayload {

      /**
       * The extension id field identifies the actual nodes in the tree since those are unique and
       * are actual extension ids.
       */
      public String extensionId;

      /**
       * The title for the tree node payload.
       */
      public String name;

      /**
       * The icon for the tree node payload.
       */
      public String icon;
   }

   /**
    * The payload for the current tree node. The payload is meant to be persisted in the database.
    */
   public PerspectiveTreeNodePayload payload;

   /**
    * Starts empty. Use addChild so the child's parent link is kept in sync.
    */
   public List<PerspectiveTreeNode> children = new ArrayList<PerspectiveTreeNode>();

   // Nodes that require additional extensions should have this property set to true.
   // If all their children are removed during the tree prunning, these nodes should be removed as well.
   @JsonIgnore
   public boolean requiresChildren;

   /**
    * Excluded from JSON because serializing the back reference would recurse from child to parent
    * to children.
    */
   @JsonIgnore
   public PerspectiveTreeNode parent;

   @Override
   public boolean equals(Object anotherNode) {
      if (!(anotherNode instanceof PerspectiveTreeNode)) {
         return false;
      }

      PerspectiveTreeNode anotherPerspectiveTreeNode = (PerspectiveTreeNode)anotherNode;

      if (anotherPerspectiveTreeNode.payload == null) {
         return false;
      }

      // Equality is by extension id only, so two distinct instances with the same id compare
      // equal.
      return this.payload.extensionId.equals(anotherPerspectiveTreeNode.payload.extensionId);
   }

   public void addChild(final PerspectiveTreeNode perspectiveTreeNode) {
      if (perspectiveTreeNode == null) {
         return;
      }

      // There is no duplicate check, and the node is not removed from a previous parent's
      // children.
      this.children.add(perspectiveTreeNode);

      //update from the other side of the relationship
      perspectiveTreeNode.parent = this;
   }

   /**
    * This does not clear the removed node's parent link; callers must reset it.
    */
   public void removeChild(final PerspectiveTreeNode perspectiveTreeNode) {
      if (perspectiveTreeNode == null) {
         return;
      }

      Iterator<PerspectiveTreeNode> nodeIterator = children.iterator();

      while(nodeIterator.hasNext()) {
         PerspectiveTreeNode child = nodeIterator.next();
         // Matches by equals, so the first child with the same extension id is removed, which need
         // not be the same instance.
         if (perspectiveTreeNode.equals(child)) {
            nodeIterator.remove();
            break;
         }
      }
   }

   /**
    * Uses an internal BFS algorithm to search for a specific tree node inside the tree.
    * @param predicate
    * @param anotherValue
    * @return the instance of the {@link PerspectiveTreeNode} that satisfies the search parameters, null otherwise.
    */
   public <T> PerspectiveTreeNode find(final PerspectiveTreeNodePredicate<T> predicate, T anotherValue) {
      // Breadth-first order returns the shallowest match; among siblings, child order decides.
      // This node is tested first.
      Queue<PerspectiveTreeNode> queue = new ArrayDeque<PerspectiveTreeNode>();

      queue.add(this);

      while(!queue.isEmpty()) {
         PerspectiveTreeNode currentNode = queue.poll();

         if (predicate.test(currentNode, anotherValue)) {
            return currentNode;
         } else if (currentNode != null && currentNode.children != null && !currentNode.children.isEmpty()) {
            queue.addAll(currentNode.children);
         }
      }

      return null;
   }

   @Override
   public String toString() {
      return payload.extensionId;
   }
}
