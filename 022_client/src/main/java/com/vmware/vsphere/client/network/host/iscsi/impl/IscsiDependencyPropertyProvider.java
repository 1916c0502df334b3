/*
 * Reports the faults that a host's iSCSI manager gives for one virtual NIC, but only when one of
 * those faults says the NIC is in use by iSCSI. The host's iscsiManager reference is read through
 * the data service, resolved to a manager, and asked for the NIC's status. A missing reference, a
 * missing manager, or a null or empty reason list each yields an empty array rather than null.
 */
package com.vmware.vsphere.client.network.host.iscsi.impl;

import com.vmware.vim.binding.vim.fault.IscsiFaultVnicInUse;
import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

public class IscsiDependencyPropertyProvider implements PropertyProviderBean {

   private DataService _dataService;

   public IscsiDependencyPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Example: reasons [A, VnicInUse] return both faults; reasons [A] alone return an array of
    * length zero.
    */
   @type("HostSystem")
   public MethodFault[] getIscsiDependencies(
         ManagedObjectReference hostRef,
         String vnicDevice) throws Exception {
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference)QueryUtil
            .getProperty(_dataService, hostRef, "iscsiManager");

      if (iscsiMangerObjref == null) {
         return new MethodFault[0];
      }

      IscsiManager iscsiManager = (IscsiManager)ManagedObjectUtil
            .getManagedObject(iscsiMangerObjref);

      if (iscsiManager == null) {
         return new MethodFault[0];
      }

      IscsiManager.IscsiStatus iscsiPortInfoObjects
            = iscsiManager.queryVnicStatus(vnicDevice);

      if ((iscsiPortInfoObjects == null)
            || (iscsiPortInfoObjects.reason == null)
            || (iscsiPortInfoObjects.reason.length == 0)) {
         return new MethodFault[0];
      }

      Exception[] temp = iscsiPortInfoObjects.reason;
      MethodFault[] res = new MethodFault[temp.length];
      boolean isVirtualNicPortBound = false;
      // Every reason is copied before the decision is made, so when the in-use fault is found, the
      // other faults come back alongside it.
      for (int i = 0; i < temp.length; i++) {
         res[i] = (MethodFault) temp[i];
         if ((Object) temp[i] instanceof IscsiFaultVnicInUse) {
            isVirtualNicPortBound = true;
         }
      }

      return isVirtualNicPortBound ? res : new MethodFault[0];
   }
}
