/*
 * Answers a per-host property query with the iSCSI status faults of one virtual nic. The host's
 * iscsiManager reference is read through the data service, resolved to an IscsiManager and asked
 * for the nic's status. An empty array comes back whenever any of these steps yields nothing.
 */
package com.vmware.vsphere.client.dependecychecker.impl;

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
 * Provides the iSCSI status reasons of a virtual nic on the server side,
 * if the virtual nic is bound to an iSCSI port.
 */
public class IscsiDependencyPropertyProvider implements PropertyProviderBean {
   private DataService _dataService;

   public IscsiDependencyPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   @type("HostSystem")
   public MethodFault[] getIscsiDependencies(ManagedObjectReference hostRef, String vnicDevice) throws Exception {
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference)QueryUtil
         .getProperty(_dataService, hostRef, "iscsiManager");

      if (iscsiMangerObjref == null) {
         return new MethodFault[0];
      }

      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil.getManagedObject(iscsiMangerObjref);

      if (iscsiManager == null) {
         return new MethodFault[0];
      }

      IscsiManager.IscsiStatus iscsiPortInfoObjects = iscsiManager.queryVnicStatus(vnicDevice);
      // A null status, null reasons or zero reasons all end here with the empty array.
      if (iscsiPortInfoObjects == null || iscsiPortInfoObjects.reason == null || iscsiPortInfoObjects.reason.length == 0) {
         return new MethodFault[0];
      }

      Exception[] temp = iscsiPortInfoObjects.reason;
      MethodFault[] res = new MethodFault[temp.length];
      boolean isVirtualNicPortBound = false;
      for (int i = 0; i < temp.length; i++) {
         // Each reason is cast to MethodFault, so a reason of any other Exception type throws
         // ClassCastException here.
         res[i] = (MethodFault)temp[i];
         if (temp[i] instanceof IscsiFaultVnicInUse) {
            isVirtualNicPortBound = true;
         }
      }
      // The faults are returned only if at least one is IscsiFaultVnicInUse; for example, two
      // reasons with neither of that type yield an empty array.
      return isVirtualNicPortBound ? res : new MethodFault[0];
   }
}
