// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.device.VirtualDiskId;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public interface IoFilterManager extends ManagedObject {
   ClusterIoFilterInfo[] queryIoFilterInfo(ManagedObjectReference compRes);
   QueryIssueResult queryIssue(String filterId, ManagedObjectReference compRes);
   VirtualDiskId[] queryDisksUsingFilter(String filterId, ManagedObjectReference compRes);
   /**
    * Empty in this stub, unlike the vSphere API, where it adds an operation type and an install
    * bundle URL.
    */
   public static class ClusterIoFilterInfo extends IoFilterInfo {
   }
   public static class HostIoFilterInfo extends IoFilterInfo {
      public boolean available;
   }
   public static class IoFilterInfo extends DataObject {
      public String id;
      public String summary;
      public String type;
      public String version;
      public String vendor;
      public String name;
   }
   public static class QueryIssueResult extends DataObject {
      public HostIssue[] hostIssue;
      public static class HostIssue extends DataObject {
         public ManagedObjectReference host;
         public MethodFault[] issue;
      }
   }
}
