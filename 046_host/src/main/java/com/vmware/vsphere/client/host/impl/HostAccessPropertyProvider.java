/*
 * Reports a host's lockdown state through three HostSystem properties: the lockdown mode, the
 * lockdown exception users, and whether a host access manager is available. Each getter looks up
 * the manager again through Util.getHostAccessManager. When no manager is found, the mode falls
 * back to the config.adminDisabled property and the user list is empty.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.host.HostAccessManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.host.util.Util;

public class HostAccessPropertyProvider implements PropertyProviderBean {

   DataService _dataService;

   public HostAccessPropertyProvider(DataService dataService){
      this._dataService = dataService;
   }

   @type("HostSystem")
   public String getLockdownMode(ManagedObjectReference hostRef) throws Exception {
      // The default holds when no manager exists and adminDisabled is null or false.
      HostAccessManager.LockdownMode lockdownMode = HostAccessManager.LockdownMode.lockdownDisabled;

      HostAccessManager hostAccessMgr = Util.getHostAccessManager(hostRef);
      if (hostAccessMgr != null) {
         lockdownMode = hostAccessMgr.getLockdownMode();
      } else {
         // if we cannot access hostAccessManager,
         // use the legacy indication(host.config.adminDisabled) to determine lockdown mode
         Object value = QueryUtil.getProperty(_dataService, hostRef, "config.adminDisabled");
         // Only a true adminDisabled maps to lockdownNormal, because the legacy flag has no way to
         // express strict lockdown.
         if (value != null && (Boolean)value) {
            lockdownMode = HostAccessManager.LockdownMode.lockdownNormal;
         }
      }

      // Returns the enum constant's name, for example "lockdownNormal".
      return lockdownMode.toString();
   }


   @type("HostSystem")
   public String[] getExceptionUsers(ManagedObjectReference hostRef) throws Exception {
      HostAccessManager hostAccessMgr = Util.getHostAccessManager(hostRef);
      if (hostAccessMgr != null) {
         return hostAccessMgr.queryLockdownExceptions();
      } else {
         // An empty array instead of null, so clients can iterate without a null check.
         return new String[0];
      }
   }

   /**
    * @return true if host access manager is available.
    */
   @type("HostSystem")
   public Boolean getIsHostAccessManagerAvailable(ManagedObjectReference hostRef) throws Exception {
      return Util.getHostAccessManager(hostRef) != null;
   }
}
