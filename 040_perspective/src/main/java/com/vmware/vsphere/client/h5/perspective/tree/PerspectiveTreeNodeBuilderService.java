package com.vmware.vsphere.client.h5.perspective.tree;

import com.vmware.vise.extensionfw.ExtensionInfo;

/**
 * Interface for a service that builds {@link PerspectiveTreeNode} objects from {@link ExtensionInfo}
 *
 */
public interface PerspectiveTreeNodeBuilderService {
   /**
    * Fills the given payload in place; the caller creates the payload and attaches it to the node.
    */
   void populateNode(final PerspectiveTreeNode.PerspectiveTreeNodePayload payload, final ExtensionInfo extensionInfo);
}
