/*
 * Supplies two UI properties on the Folder type: the tree of perspective extensions under a fixed
 * root extension, and the UI restriction for one assignee. The tree comes from
 * ServerObjectViewExtensionTreeBuilder, which first builds the nodes and then prunes each root.
 * Restrictions are read from PerspectiveService. Both getters log failures and return a fallback
 * value instead of throwing.
 */
package com.vmware.vsphere.client.h5.perspective.dataservice;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.h5.perspective.model.UiRestriction;
import com.vmware.vsphere.client.h5.perspective.services.PerspectiveService;
import com.vmware.vsphere.client.h5.perspective.tree.PerspectiveTreeNode;
import com.vmware.vsphere.client.h5.perspective.tree.ServerObjectViewExtensionTreeBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A UI property provider implementation that populates a tree of perspective
 * extensions and fetches the ui restrictions for a particular assignee.
 */
public class PerspectiveUiPropertyProvider implements PropertyProviderBean {

   private static final Log logger = LogFactory
            .getLog(PerspectiveUiPropertyProvider.class);

   /**
    * Extension id handed to the builder as the root from which the tree is built.
    */
   private static final String ROOT_EXTENSION = "vsphere.core.inventory.serverObjectViewsExtension";

   private final ServerObjectViewExtensionTreeBuilder serverObjectViewExtensionTreeBuilder;

   private final PerspectiveService perspectiveService;

   public PerspectiveUiPropertyProvider(
            ServerObjectViewExtensionTreeBuilder serverObjectViewExtensionTreeBuilder,
            PerspectiveService perspectiveService) {
      this.serverObjectViewExtensionTreeBuilder = serverObjectViewExtensionTreeBuilder;
      this.perspectiveService = perspectiveService;
   }

   /**
    * Returns the pruned root nodes of the tree built from the server object
    * views extension.
    */
   @type("Folder")
   public PerspectiveTreeNode[] getPerspectiveExtensionTree(
            ManagedObjectReference vcRootFolder) {
      try {
         // The same array of root nodes is passed to prune and then returned, so whatever prune
         // changes on each node is what the caller receives.
         PerspectiveTreeNode[] perspectiveTreeRootNodes = serverObjectViewExtensionTreeBuilder
                  .build(ROOT_EXTENSION).toArray(new PerspectiveTreeNode[0]);

         for (PerspectiveTreeNode treeNode : perspectiveTreeRootNodes) {
            serverObjectViewExtensionTreeBuilder.prune(treeNode);
         }

         return perspectiveTreeRootNodes;
      } catch (Exception e) {
         logger.error("Failed to retrieve 'perspectiveExtensionTree'.", e);
         return new PerspectiveTreeNode[0];
      }
   }

   /**
    * Returns the ui restriction for a particular assignee, or null if it
    * cannot be loaded.
    */
   @type("Folder")
   public UiRestriction getUiRestrictionForAssignee(
            ManagedObjectReference vcRootFolder, String assignee) {
      try {
         return perspectiveService.loadUiRestrictionForAssignee(assignee);
      } catch (Exception e) {
         logger.error(String.format(
                  "Failed to load UiRestriction for assignee '%s'", assignee), e);
         return null;
      }
   }
}
