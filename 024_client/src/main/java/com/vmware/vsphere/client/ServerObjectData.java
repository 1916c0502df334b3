/*
 * Models a ManagedEntity for the data query layer. The name field is mapped to the entity's "name"
 * property by its annotation. The uid and icon are worked out on each call from the inherited
 * provider reference, so they need no stored state.
 */
package com.vmware.vsphere.client;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;

@type("ManagedEntity")
public class ServerObjectData extends DataModel {
   
   @Property(name="name")
   public String name;
   
   public String getUid() {
      return QueryUtil.getReferenceUid(provider);
   }
   
   public String getIcon() {
      // The provider must be a ManagedObjectReference here; otherwise this cast throws
      // ClassCastException.
      String type = ((ManagedObjectReference)provider).getType();
      
      // Types are matched by exact simple class name, so "ClusterComputeResource" never matches
      // the ComputeResource test and the order of the tests does not matter; for example, type
      // "HostSystem" yields "hostsystem".
      if (HostSystem.class.getSimpleName().equals(type)) {
         return "hostsystem";
      } else if (ResourcePool.class.getSimpleName().equals(type)) {
         return "resourcepool";
      }else if (DistributedVirtualPortgroup.class.getSimpleName().equals(type)) {
         return "distributedvirtualportgroup";
      } else if (Network.class.getSimpleName().equals(type)) {
         return "network";
      } else if (StoragePod.class.getSimpleName().equals(type)) {
         return "storagepod";
      } else if (Datastore.class.getSimpleName().equals(type)) {
         return "datastore";
      } else if (ComputeResource.class.getSimpleName().equals(type)) {
         return "computeresource";
      } else if (ClusterComputeResource.class.getSimpleName().equals(type)) {
         return "clustercomputeresource";
      }
      
      // Any other type, such as "Folder", gets no icon, so callers must handle null.
      return null;
   }
}
