/*
 * Unbinds an iSCSI adapter from a VMkernel adapter device on a host. The steps match the bind
 * command: read the iscsiManager property through the data service, resolve it to a managed
 * object, then issue the call, which completes through the returned future.
 */
package com.vmware.vsphere.client.network.host.iscsi.commands;

import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.iscsi.specs.UnbindVnicCommandSpec;
import com.vmware.vsphere.client.networking.util.Util;

/**
 * Command class which defines the execution of unbinding a specific iSCSI
 * virtual adapter from a specific VMkernel network adapter (VNIC).
 * 
 */
public class UnbindVnicCommand extends FutureCommand {
   private final DataService _dataService;

   public UnbindVnicCommand(UnbindVnicCommandSpec commandSpec, DataService dataService) {
      setCommandSpec(commandSpec);
      _dataService = dataService;
   }

   @Override
   protected ClientFutureImpl<Void> launch() throws Exception {
      UnbindVnicCommandSpec spec = (UnbindVnicCommandSpec) getCommandSpec();
      // Reads the iscsiManager property of spec.mor and casts the value straight to a managed
      // object reference.
      ManagedObjectReference iscsiManagerMor =
            (ManagedObjectReference) QueryUtil.getProperty(_dataService, spec.mor,
                  "iscsiManager");

      IscsiManager iscsiManager =
            (IscsiManager) ManagedObjectUtil.getManagedObject(iscsiManagerMor);

      // A missing manager stops launch with a localized error before any unbind call is sent.
      if (iscsiManager == null) {
         String errorMessage =
               Util.getLocalizedString("iscsi.iscsiManagerNotFoundError");
         throw new Exception(errorMessage);
      }

      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();
      // forceRemoval from the spec is passed to unbindVnic as it stands.
      iscsiManager.unbindVnic(spec.iscsiHbaName, spec.vnicDevice, spec.forceRemoval,
            future);

      return future;
   }
}
