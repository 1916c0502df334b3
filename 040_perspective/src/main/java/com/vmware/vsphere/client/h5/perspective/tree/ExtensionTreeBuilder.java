package com.vmware.vsphere.client.h5.perspective.tree;

import com.vmware.vise.extensionfw.ExtensionInfo;

import java.util.List;

/**
 * Takes the root extension entry point and builds a corresponding perspective tree.
 *
 */
public interface ExtensionTreeBuilder {
   /**
    * Takes the root extension entry point and builds a corresponding perspective tree.
    * @param extensionInfo - the HTML ServerObjectView of type RootServerObjectView for which the tree will be built.
    * @return the root of the {@link PerspectiveTreeNode}
    */
   List<PerspectiveTreeNode> build(ExtensionInfo extensionInfo);

   /**
    * Looks up the extension with the given id and builds the perspective tree starting from it.
    * @param extensionId the id of the extension to start building the tree from
    * @return the root of the {@link PerspectiveTreeNode}, or null if the extension could not be retrieved
    */
   List<PerspectiveTreeNode> build(String extensionId);

   /**
    * Provided with a specific {@link PerspectiveTreeNode} removes the unnecessary subtrees
    * @param root - the {@link PerspectiveTreeNode} to prune from
    */
   void prune(PerspectiveTreeNode root);
}
