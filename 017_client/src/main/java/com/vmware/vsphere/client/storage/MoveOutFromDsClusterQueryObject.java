package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.commands.Relationship;
import com.vmware.vise.data.query.type;

/**
 * Used for querying the parent DataStoreCluster and its parent Folder.
 *
 */
@type("Datastore")
public class MoveOutFromDsClusterQueryObject extends DataModel {

   /**
    * Parent datastore cluster object.
    */
   @Property(name="parentPod")
   public ManagedObjectReference dsClusterRef;

   /**
    * Datastore cluster's parent.
    */
   @Relationship(name="parentPod")
   @Property(name="parent")
   public ManagedObjectReference dsClusterParentFolder;
   
}
