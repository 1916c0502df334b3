// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public class VmConfigSpec extends DataObject {
   public ProductSpec[] product;
   public PropertySpec[] property;
   public IpAssignmentInfo ipAssignment;
   public String[] eula;
   public String[] ovfEnvironmentTransport;
   public Boolean installBootRequired;
   public Integer installBootStopDelay;
}
