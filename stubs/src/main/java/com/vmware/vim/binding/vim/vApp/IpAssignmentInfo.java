// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public class IpAssignmentInfo extends DataObject {
   public String[] supportedAllocationScheme;
   public String ipAllocationPolicy;
   public String[] supportedIpProtocol;
   public String ipProtocol;
}
