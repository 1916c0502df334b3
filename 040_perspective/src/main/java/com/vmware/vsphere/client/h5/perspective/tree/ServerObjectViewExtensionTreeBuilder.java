package com.vmware.vsphere.client.h5.perspective.tree;

import com.google.common.collect.Sets;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes {@link PerspectiveTreeNode} from one extension point and builds the
 * rest of the tree.
 *
 */
public class ServerObjectViewExtensionTreeBuilder implements ExtensionTreeBuilder {

   private static final Log logger = LogFactory.getLog(ServerObjectViewExtensionTreeBuilder.class);

   private static final String PERSPECTIVE_AVAILABILITY_TAG_NAME = "perspectivesAvailable";
   private static final String PERSPECTIVE_REQUIRES_HOSTED_EXTENSIONS_TAG_NAME = "requiresHostedExtensions";

   /**
    * Extensions with these ids are skipped together with everything they host, even when tagged as
    * available.
    */
   private static final Set<String> BLACKLISTED_EXTENSION_IDS = Sets.newHashSet(
         "vsphere.core.dvs.nrp.view",
         "vsphere.core.folder.HostFolder.summaryView",
         "vsphere.core.folder.DatacenterFolder.summaryView",
         "vsphere.core.folder.VirtualMachineFolder.summaryView",
         "vsphere.core.folder.DatastoreFolder.summaryView",
         "vsphere.core.folder.NetworkFolder.summaryView",
         "vsphere.core.folder.datacenter.relatedDatacentersTab",
         "vsphere.core.folder.host.relatedHostsTab",
         "vsphere.core.folder.vm.relatedVMsTab",
         "vsphere.core.folder.network.relatedNetworksTab",
         "vsphere.core.folder.storage.datastoresTab"
   );

   private final ExtensionService extensionService;
   private final PerspectiveTreeNodeBuilderService perspectiveTreeNodeBuilderService;

   /**
    * A queue entry holds the extension to visit, whether its host was whitelisted, and the
    * included node to attach under.
    */
   private static class TreeNodeInfo {
      private ExtensionInfo extensionInfo;
      private boolean isTransitivelyWhitelisted;
      private PerspectiveTreeNode parent;

      private TreeNodeInfo(final ExtensionInfo extensionInfo, final boolean isTransitivelyWhiteListed, 
            final PerspectiveTreeNode parent) {
         this.extensionInfo = extensionInfo;
         this.isTransitivelyWhitelisted = isTransitivelyWhiteListed;
         this.parent = parent;
      }
   }

   public ServerObjectViewExtensionTreeBuilder(
         final ExtensionService extensionService,
         final PerspectiveTreeNodeBuilderService perspectiveTreeNodeBuilderService) {
      this.extensionService = extensionService;
      this.perspectiveTreeNodeBuilderService = perspectiveTreeNodeBuilderService;
   }

   @Override
   public List<PerspectiveTreeNode> build(final ExtensionInfo extensionInfo) {

      if (extensionInfo == null) {
         throw new IllegalArgumentException("ExtensionInfo is mandatory.");
      }

      //the root BFS algorithm queue
      Queue<TreeNodeInfo> queue = new ArrayDeque<TreeNodeInfo>();

      List<PerspectiveTreeNode> rootTreeNodes = new ArrayList<PerspectiveTreeNode>();

      logger.info(String.format("Extension tree build process for '%s' started.", extensionInfo.getId()));

      // The start extension has no parent and is not transitively whitelisted, so it gets a node
      // only if tagged itself. The result may be empty.
      queue.add(new TreeNodeInfo(extensionInfo, false, null));

      while (!queue.isEmpty()) {

         TreeNodeInfo currentTreeNodeInfo = queue.poll();

         // this should never happen
         if (currentTreeNodeInfo == null) {
            continue;
         }

         ExtensionInfo currentExtensionInfo = currentTreeNodeInfo.extensionInfo;
         PerspectiveTreeNode currentParentNode = currentTreeNodeInfo.parent;

         PerspectiveTreeNode currentNode;

         // Transitively whitelisted marker passed to the hosted extensions. Set only for whitelisted extensions.
         boolean isTransitivelyWhitelisted = false;

         // Future parent node initially should correspond to the current parent node. The new parent node
         // is set only for whitelisted or transitively whitelisted extensions
         PerspectiveTreeNode futureParentNode = currentParentNode;

         // The new node is added to the tree only when the current extension is whitelisted
         // or transitively whitelisted.
         currentNode = new PerspectiveTreeNode();

         // Marker to define if the current node should be added to the current parent node. True when
         // the current node is neither blacklisted, nor unprivileged(not whitelisted and not transitively whitelisted)
         boolean shouldPopulatePayload = false;

         // Current extension info blacklisted. No need to go further.
         if (isExtensionBlacklisted(currentExtensionInfo)) {
            // Skipped before the hosted points are read, so the blacklisted extension's whole
            // subtree is dropped.
            continue;
         }

         // Current extension info whitelisted.
         if (isExtensionWhitelisted(currentExtensionInfo)) {

            // If there is no parent node then the current node is a starting extension
            // point for the current tree and should be added to the root of the array list of nodes list.
            if (currentParentNode == null) {
               // Several roots are possible: each whitelisted extension without an included
               // ancestor starts its own tree.
               rootTreeNodes.add(currentNode);
            } else {
               // If there is a parent node then the current node becomes a child node for it.
               currentParentNode.addChild(currentNode);
            }

            // Since the extension is whitelisted this is the starting transitively whitelisted marker.
            isTransitivelyWhitelisted = true;

            // In this case as far as the new updated parent node is the whitelisted node as well.
            futureParentNode = currentNode;
            shouldPopulatePayload = true;
         }
         // Current extension info transitively whitelisted. This means that its parent is whitelisted.
         else if (currentTreeNodeInfo.isTransitivelyWhitelisted) {

            // Current node must be added to the current parent
            currentParentNode.addChild(currentNode);

            // Keep the parent node
            futureParentNode = currentNode;
            shouldPopulatePayload = true;
         }

         if (shouldPopulatePayload) {
            currentNode.payload = new PerspectiveTreeNode.PerspectiveTreeNodePayload();
            perspectiveTreeNodeBuilderService.populateNode(currentNode.payload, currentExtensionInfo);

            // Read only for included nodes; prune removes such nodes once they end up childless.
            currentNode.requiresChildren = areChildExtensionsRequired(currentExtensionInfo);
         }

         // Continue transiting the extension points hierarchy.
         String[] hostedExtensionPointIds = currentExtensionInfo.getHostedPointsIds();
         if (hostedExtensionPointIds == null || hostedExtensionPointIds.length == 0) {
            continue;
         }

         // A failing hosted point is logged and skipped; the remaining points and queue entries
         // are still processed.
         for(String hostedExtensionPointId : hostedExtensionPointIds) {
            try {
               ExtensionInfo[] extensionPointChildren =
                     extensionService.getExtensionInfos(hostedExtensionPointId);

               for(ExtensionInfo childExtensionPoint : extensionPointChildren) {
                  // Excluded extensions hand on their own parent, so tagged descendants attach to
                  // the nearest included ancestor. For example, in W(tagged) → X → Y → Z(tagged),
                  // X is included under W, Y is dropped, and Z attaches under X.
                  queue.add(new TreeNodeInfo(childExtensionPoint, isTransitivelyWhitelisted, futureParentNode));
               }
            } catch (Exception e) {
               logger.error(String.format("Error while retrieving extension with id '%s'.", hostedExtensionPointId), e);
            }
         }
      }

      logger.info(String.format("Extension tree build process for '%s' ended.", extensionInfo.getId()));

      return rootTreeNodes;
   }

   @Override
   public List<PerspectiveTreeNode> build(final String extensionId) {

      try {
         ExtensionInfo extensionInfo = extensionService.getExtensionInfo(extensionId);

         // Any failure, including a null info that makes build throw, is logged and yields null
         // instead of an empty list.
         return build(extensionInfo);
      } catch (Exception e) {
         logger.error(String.format("Error while retrieving extension with id '%s'.", extensionId), e);
      }

      return null;
   }

   @Override
   public void prune(PerspectiveTreeNode root) {

      /*
       * The pruning process walks the tree bottom-up;
       * any nodes that fit the necessary criteria are removed.
       */

      ArrayDeque<PerspectiveTreeNode> result = new ArrayDeque<PerspectiveTreeNode>();
      ArrayDeque<PerspectiveTreeNode> queue = new ArrayDeque<PerspectiveTreeNode>();

      queue.add(root);

      // first traverse the tree using BFS algorithm
      while(!queue.isEmpty()) {
         // pop removes the head like poll, so this is a breadth-first walk; the emptiness check
         // keeps pop from throwing.
         PerspectiveTreeNode node = queue.pop();

         queue.addAll(node.children);

         // Breadth-first order lists every parent before its children. Walking it backwards
         // therefore visits children first, so a parent whose required children were all removed
         // is already empty when checked.
         result.add(node);
      }

      // then walk the queue backwards in order to prune nodes
      while(!result.isEmpty()) {
         PerspectiveTreeNode node = result.removeLast();

         tryToRemoveNode(node);
      }
   }
   //Utility methods
   private Boolean isExtensionBlacklisted(final ExtensionInfo extensionInfo) {
      if(extensionInfo == null || extensionInfo.getId() == null) {
         return false;
      }

      return BLACKLISTED_EXTENSION_IDS.contains(extensionInfo.getId());
   }

   private Boolean isExtensionWhitelisted(final ExtensionInfo extensionInfo) {
      Object metadataTagValue = extensionInfo.getMetadata().get(PERSPECTIVE_AVAILABILITY_TAG_NAME);
      return isMetadataTagValueTrue(metadataTagValue);
   }

   private Boolean areChildExtensionsRequired(final ExtensionInfo extensionInfo) {
      // get the requiresHostedExtensions metadata
      Object metadataTagValue = extensionInfo.getMetadata().get(PERSPECTIVE_REQUIRES_HOSTED_EXTENSIONS_TAG_NAME);
      return isMetadataTagValueTrue(metadataTagValue);
   }

   /**
    * Strings match "true" ignoring case, so "TRUE" is true while "yes" or "1" is false.
    */
   private static Boolean isMetadataTagValueTrue(final Object metadataTagValue) {
      if (metadataTagValue instanceof String) {
         return Boolean.valueOf((String) metadataTagValue);
      } else if (metadataTagValue instanceof Boolean) {
         return (Boolean) metadataTagValue;
      }

      // If the tag is missing or of an unknown type assume that it is NOT set.
      return false;
   }

   /**
    * Only a childless node that requires children and has a parent is removed. A root is never
    * removed, even when empty.
    */
   private static void tryToRemoveNode(final PerspectiveTreeNode node) {
      if (node.children != null && !node.children.isEmpty()) {
         return;
      }

      if (node.requiresChildren && node.parent != null) {
         node.parent.removeChild(node);
         // Cleared after removal so the node is detached on both sides.
         node.parent = null;
      }
   }
}
