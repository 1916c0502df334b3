/*
 * Binds a virtual nic to, and unbinds it from, an iSCSI HBA on a host, using the host and names
 * carried in an IsciPortInfoSpec. Both operations read the host's iscsiManager reference through
 * the data service, resolve it to an IscsiManager, call the binding method and turn the outcome
 * into an OperationResult. On success the host is reported as a delayed effect. On failure the
 * exception becomes the result's error instead of propagating.
 */
package com.vmware.vsphere.client.network.impl;

import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.network.IsciPortInfoSpec;

/**
 * This MutationProvider contains the two methods: add and remove:
 * add() is for binding an uplink to iscsi initiator.
 * remove() is for unbinding an bound uplink from iscsi initiator (iscsiHba).
 */
public class IscsiPortInfoMutationProvider implements MutationProvider {
   private final DataService _dataService;

   public IscsiPortInfoMutationProvider(DataService dataService) {
      _dataService = dataService;
   }

   public OperationResult add(IsciPortInfoSpec spec) throws Exception {
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference)QueryUtil
         .getProperty(_dataService, spec.hostRef, "iscsiManager");
      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil.getManagedObject(iscsiMangerObjref);

      // With no manager, null is returned rather than an OperationResult carrying an error.
      if (iscsiManager == null) {
         return null;
      }

      OperationResult result = new OperationResult();
      try {
         iscsiManager.bindVnic(spec.iscsiHbaName, spec.vnicDevice);
         // The effect is attached only after bindVnic returns, so a failed bind yields an error
         // and no effect.
         result = setAffectedEntity(result, spec.hostRef);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   public OperationResult remove(ManagedObjectReference dvsRef, IsciPortInfoSpec spec) throws Exception {
      ManagedObjectReference iscsiMangerObjref = (ManagedObjectReference)QueryUtil
         .getProperty(_dataService, spec.hostRef, "iscsiManager");
      IscsiManager iscsiManager = (IscsiManager) ManagedObjectUtil.getManagedObject(iscsiMangerObjref);

      if (iscsiManager == null) {
         return null;
      }

      OperationResult result = new OperationResult();
      try {
         // Unlike bindVnic, the unbind also takes the spec's forceRemoval flag as its third
         // argument.
         iscsiManager.unbindVnic(spec.iscsiHbaName, spec.vnicDevice, spec.forceRemoval);
         result = setAffectedEntity(result, spec.hostRef);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   private static final OperationResult setAffectedEntity(OperationResult result,
         ManagedObjectReference affectedEntity) {
      // The effect lists only the host reference as the affected entity.
      OperationEffect effect = OperationEffect.newDelayedEffect();
      effect.affectedEntites = new Object[] { affectedEntity };
      result.effect = effect;
      return result;
   }
}
