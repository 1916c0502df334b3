package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Represents a tree of nodes that can be identified by {@link ManagedObjectReference}. 
 * Each tree object can be associated with a metadata and each tree node can be 
 * associated with an info. This class provides ways to manipulate the tree (add or remove)
 * parent-child relationships, traverse the tree and modify the info of each node or the metadata
 * of the tree. Additionally serializing and deserializing capabilities are supplied.
 * </p>
 * 
 * @param <M> - the type of the metadata associated with an object of this class
 * @param <I> - the type of the node specific info
 */ 
public class MorTree<M extends Serializable, I extends Serializable> implements
      Externalizable {
   
   private static final long serialVersionUID = 1L;

   private static final Log _logger = LogFactory.getLog(MorTree.class);

   /**
    * Metadata associated with this tree.
    */
   private M metadata;
   
   /**
    * The mor of the node that will be considered the root of the tree. The rootMor acts as an id of the tree
    */
   private ManagedObjectReference rootMor;

   /**
    * Map of children associated with each parent
    */
   private Map<ManagedObjectReference, List<ManagedObjectReference>> parentChildMap = new HashMap<ManagedObjectReference, List<ManagedObjectReference>>();

   /**
    * Set of all nodes in the tree. This is "ease of access wrapper" for all the keys in
    * {@link #parentChildMap} and all values of each List in {@link #parentChildMap} along with the root mor of the tree.
    */
   private Set<ManagedObjectReference> morSet = new HashSet<ManagedObjectReference>();
   
   /**
    * Map that holds info for each node in the tree
    */
   private Map<ManagedObjectReference, I> morToInfoMap = new HashMap<ManagedObjectReference, I>();
   
   /**
    * MorSerDes has no fields, so one instance can serve every call on this tree.
    */
   private MorSerDes morSerDes = new MorSerDes();

   public M getMetadata() {
      return metadata;
   }

   public void setMetadata(M metadata) {
      this.metadata = metadata;
   }

   public ManagedObjectReference getRootMor() {
      return rootMor;
   }

   /**
    * Sets the tree's root node
    * @param rootMor
    */
   public void setRootMor(ManagedObjectReference rootMor) {
      // The root can be set only once. readExternal relies on this, so it must run on a freshly
      // built tree.
      Validate.notNull(rootMor);
      if (this.rootMor != null) {
         throw new IllegalStateException("Root node already set");
      }
      this.rootMor = rootMor;
      // also add the root to the morSet, because
      // the root is not a child of any node
      morSet.add(rootMor);
   }

   /**
    * @return the number of the nodes in the tree
    */
   public int getNodesCount() {
      return morSet.size();
   }

   /**
    * Adds a child node to a parent node
    * @param parent
    * @param child
    */
   public void addChild(ManagedObjectReference parent,
         ManagedObjectReference child) {
      Validate.notNull(parent);
      Validate.notNull(child);

      // The parent must already be in the tree, so nodes are added top-down. readExternal depends
      // on each parent being created before its children.
      if (!morSet.contains(parent)) {
         throw new IllegalArgumentException(
               "The parent node is not contained in the tree");
      }
      // A node may appear only once in the whole tree. This rules out cycles and nodes with two
      // parents, and it also rejects adding the root as a child.
      if (morSet.contains(child)) {
         throw new IllegalArgumentException(
               "The child node is contained in the tree. "
                     + "Adding this node will transform the tree into graph");
      }

      morSet.add(child);

      List<ManagedObjectReference> childList = parentChildMap.get(parent);
      if (childList == null) {
         childList = new LinkedList<ManagedObjectReference>();
         parentChildMap.put(parent, childList);
      }
      // Children keep insertion order, which is also the order used by traversal and
      // serialization.
      childList.add(child);
   }

   /**
    * Removes a child node from its parent node
    * @param parent
    * @param child
    * @return true if the child node was successfully removed
    */
   public boolean removeChild(ManagedObjectReference parent,
         ManagedObjectReference child) {
      Validate.notNull(parent);
      Validate.notNull(child);

      List<ManagedObjectReference> childList = parentChildMap.get(parent);
      // A parent with no children returns false without touching morSet.
      if (childList == null) {
         return false;
      }
      boolean childContained = childList.remove(child);
      // only the child node itself is removed from the set of nodes
      if (childContained) {
         morSet.remove(child);
      }

      // Empty lists are removed so that parentChildMap holds only parents that have at least one
      // child.
      if (childList.isEmpty()) {
         // do not leave empty children lists
         parentChildMap.remove(parent);
      }

      return childContained;
   }

   /**
    * 
    * @param parent
    * @return all the children for this parent node
    */
   public List<ManagedObjectReference> getChildren(
         ManagedObjectReference parent) {
      Validate.notNull(parent);

      List<ManagedObjectReference> childList = parentChildMap.get(parent);
      if (childList == null) {
         return Collections.emptyList();
      }

      // Callers get a copy and cannot change the tree through it. The empty list returned above is
      // immutable.
      return new ArrayList<ManagedObjectReference>(childList);
   }

   /**
    * Returns the info for a mor.
    * 
    * @param mor
    * @return the info
    */
   public I getInfo(ManagedObjectReference mor) {
      Validate.notNull(mor);
      // Returns null both when the node has no info and when the mor is not in the tree.
      return morToInfoMap.get(mor);
   }
   
   /**
    * Adds info for a mor. Note that this mor is required to be part of the tree.
    * @param mor
    * @param info
    * @return the old value
    */
   public I putInfo(ManagedObjectReference mor, I info) {
      Validate.notNull(mor);
      if (!morSet.contains(mor)) {
         throw new IllegalArgumentException("mor is not contained in the tree");
      }
      // info may be null. A stored null reads back the same as a missing entry.
      return morToInfoMap.put(mor, info);
   }

   /**
    * Removes info for a mor. Note that this mor does not need to be part of the tree.
    * @param mor
    * @return the removed info
    */
   public I removeInfo(ManagedObjectReference mor) {
      Validate.notNull(mor);
      // There is no membership check here, so info of a node no longer in the tree can still be
      // removed.
      return morToInfoMap.remove(mor);
   }

   /**
    * <p>Traverses the tree calling the visit method of the visitor
    * for each node in the tree. If the visit method returns <code>false</code>
    * the traversal is immediately stopped.</p>
    * 
    * <p>The breadth search algorithm is used to do the traversal.</p>
    * 
    * @param visitor
    * @throws Exception 
    */
   public void traverse(Visitor<? super I> visitor) throws Exception {
      // With no root set, the visitor is still called once, with a null mor, null info and no
      // children.
      Validate.notNull(visitor);

      Queue<ParentChildPair> refQueue = new LinkedList<ParentChildPair>();
      // parentInfo is null for the root, and also for any child whose parent has no info.
      refQueue.add(new ParentChildPair(null, rootMor));
      ParentChildPair parentChildPair;
      while ((parentChildPair = refQueue.poll()) != null) {
         ManagedObjectReference mor = parentChildPair.child;
         // do not care if the mor is null
         List<ManagedObjectReference> children = parentChildMap.get(mor);
         if (children == null) {
            children = Collections.emptyList();
         }
         
         I info = morToInfoMap.get(mor);
         boolean shouldContinue = visitor.visit(mor, info,
               parentChildPair.parentInfo, children);
         // Returning false stops the traversal at once, and nodes still in the queue are never
         // visited.
         if (!shouldContinue) {
            return;
         }

         for (ManagedObjectReference child : children) {
            refQueue.add(new ParentChildPair(info, child));
         }
      }
   }

   /**
    * The visitor interface used to do a traversal of the tree.
    * 
    * @param <I>
    */
   public interface Visitor<I> {
      /**
       * children is the tree's own list, not a copy, so changing it changes the tree.
       */
      boolean visit(ManagedObjectReference mor, I info, I parentInfo,
            List<ManagedObjectReference> children) throws Exception;
   }

   /**
    * A non-static inner class, so it uses the tree's own type parameter I.
    */
   @SuppressWarnings("hiding")
   private class ParentChildPair {
      public I parentInfo;
      public ManagedObjectReference child;

      public ParentChildPair(I parentInfo, ManagedObjectReference child) {
         super();
         this.parentInfo = parentInfo;
         this.child = child;
      }
   }

   private int countReachableNodes() {
      int count = 0;
      Queue<ManagedObjectReference> queue = new LinkedList<ManagedObjectReference>();
      queue.add(rootMor);
      ManagedObjectReference mor;
      while ((mor = queue.poll()) != null) {
         ++count;
         List<ManagedObjectReference> children = parentChildMap.get(mor);
         if (children != null) {
            queue.addAll(children);
         }
      }
      return count;
   }

	/**
	 * Layout: metadata, root mor, node count, then for each node in breadth-first order its mor,
	 * info, child count and child mors. readExternal reads exactly this sequence.
	 */
	@Override
   public void writeExternal(final ObjectOutput out) throws IOException {
      out.writeObject(getMetadata());
      
      morSerDes.serialize(getRootMor(), out);
      
      // write the number of nodes reachable from the root
      out.writeInt(countReachableNodes());

      try {
         // in breadth algorithm each node is visited only when
         // all its parents have been visited
         // this affects the process of deserialization
         traverse(new Visitor<Serializable>() {

            @Override
            public boolean visit(
                  ManagedObjectReference mor,
                  Serializable info,
                  Serializable parentInfo,
                  List<ManagedObjectReference> children) throws Exception {
               morSerDes.serialize(mor, out);
               out.writeObject(info);

               out.writeInt(children.size());
               for (ManagedObjectReference child : children) {
                  morSerDes.serialize(child, out);
               }

               return true;
            }

         });
      } catch (Exception e) {
         // The visitor may throw any Exception, but writeExternal can only declare IOException, so
         // the error is wrapped.
         _logger.error("Error occurred during mor tree traversal ", e);
         throw new IOException(e);
      }
   }

	/**
	 * The tree must be freshly constructed, since setRootMor throws if a root exists and addChild
	 * rejects nodes already present. Example: root R with children A and B writes a count of 3.
	 * R's record adds A and B, so putInfo on A succeeds when A's record arrives.
	 */
	@Override
   public void readExternal(final ObjectInput in) throws IOException,
         ClassNotFoundException {
      // Because of erasure the cast is not checked here. Metadata of another type fails only where
      // M is later used.
      setMetadata((M) in.readObject());
      
      ManagedObjectReference rootMor = morSerDes.deserialize(in);
      // A null root in the stream makes setRootMor fail through Validate.notNull.
      setRootMor(rootMor);

      int nodesCount = in.readInt();
      for (int i = 0; i < nodesCount; ++i) {
         ManagedObjectReference mor = morSerDes.deserialize(in);
         Serializable info = (Serializable) in.readObject();
         // A null info is not stored, which matches getInfo returning null for nodes without info.
         if (info != null) {
            putInfo(mor, (I) info);
         }
         int childListSize = in.readInt();
         for (int j = 0; j < childListSize; ++j) {
            ManagedObjectReference child = morSerDes.deserialize(in);
            // Breadth-first write order guarantees that each node was listed as a child before its
            // own record, so it is already in morSet here.
            addChild(mor, child);
         }
      }

   }
}
