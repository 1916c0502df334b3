// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vmodl.DataObject;

public class KmipClusterInfo extends DataObject {
   public KmipServerInfo[] servers;
   public KeyProviderId clusterId;
   public String managementType;
   public enum KmsManagementType {
      trustAuthority, vCenter;
   }
}
