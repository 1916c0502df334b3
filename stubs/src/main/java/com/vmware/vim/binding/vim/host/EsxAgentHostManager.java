// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface EsxAgentHostManager extends ManagedObject {
   EsxAgentHostManager.ConfigInfo getConfigInfo();
   void updateConfig(EsxAgentHostManager.ConfigInfo configInfo);

   public static class ConfigInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference agentVmDatastore;
      public ManagedObjectReference agentVmNetwork;
   }
}
