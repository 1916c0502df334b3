package com.vmware.vsphere.client.network.host.iscsi.impl;

import com.vmware.vim.binding.vim.fault.IscsiFaultVnicInUse;
import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

/**
 * Provider for iSCSI faults data of virtual NICs.
 */
public class IscsiDependencyPropertyProvider implements PropertyProviderBean
   {

   private DataService _dataService;

   /**
    * The data service is kept for later property lookups; it is never replaced after construction.
    */
   public IscsiDependencyPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Method that provides IscsiFault data used for unbind of VNic.
    * @param vnicDevice  VNic device name
    * @return Errors, or an empty array if the VNic is not bound to an iSCSI port.
    */
   @type("HostSystem")
   public MethodFault[] getIscsiDependencies(final ManagedObjectReference hostRef, final String vnicDevice) throws Exception
      {
      // Query host ...
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference) QueryUtil.getProperty(_dataService,
            hostRef,
            "iscsiManager");

      if (iscsiMangerObjref == null) {
         return new MethodFault[0];
      }

      // Query iSCSI manager for bound iSCSI port ...
      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil.getManagedObject(iscsiMangerObjref);
      if (iscsiManager == null) {
         return new MethodFault[0];
      }


      IscsiManager.IscsiStatus iscsiPortInfoObjects = iscsiManager.queryVnicStatus(vnicDevice);

      // A missing status, a null reason list and an empty reason list all mean the VNic has no
      // iSCSI dependency.
      if (iscsiPortInfoObjects == null || iscsiPortInfoObjects.reason == null || iscsiPortInfoObjects.reason.length == 0) {
         return new MethodFault[0];
      }

      Exception[] temp = iscsiPortInfoObjects.reason;
      MethodFault[] res = new MethodFault[temp.length];
      boolean isVirtualNicPortBound = false;
      for (int i = 0; i < temp.length; i++) {
         // Each reason entry must be a MethodFault, or this cast throws.
         res[i] = (MethodFault) temp[i];
         if ((Object) temp[i] instanceof IscsiFaultVnicInUse) {
            isVirtualNicPortBound = true;
         }
      }

      // Faults are returned only when one of them is IscsiFaultVnicInUse, and then all of them are
      // returned. Reasons [A, VnicInUse] give both entries, while [A] alone gives an empty array.
      return isVirtualNicPortBound ? res : new MethodFault[0];
   }
}
