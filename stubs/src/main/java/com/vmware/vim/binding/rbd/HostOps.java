// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface HostOps extends ManagedObject {
   HostOps.DiscoveredHost[] retrieveDiscoveredHosts();
   HostOps.HostAssociation[] retrieveHostAssociations(ManagedObjectReference host);
   void deleteDiscoveredHosts(String[] hostIds);
   public static class DiscoveredHost extends DataObject {
      public String uuid;
      public String hostName;
   }
   public static class HostAssociation extends DataObject {
      public ManagedObjectReference hostMoref;
      public ManagedObjectReference[] associations;
   }
}
