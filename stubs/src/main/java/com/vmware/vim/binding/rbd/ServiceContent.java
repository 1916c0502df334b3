// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent extends DataObject {
   public ManagedObjectReference ruleManager;
   public ManagedObjectReference pxeManager;
   public ManagedObjectReference configManager;
   public ManagedObjectReference hostOps;
   public ManagedObjectReference scriptManager;
   public ManagedObjectReference proxyServerList;
   public ManagedObjectReference getRuleManager() {
      return ruleManager;
   }
   public ManagedObjectReference getHostOps() {
      return hostOps;
   }
   public ManagedObjectReference getPxeManager() {
      return pxeManager;
   }
   public ManagedObjectReference getScriptManager() {
      return scriptManager;
   }
   public ManagedObjectReference getProxyServerList() {
      return proxyServerList;
   }
}
