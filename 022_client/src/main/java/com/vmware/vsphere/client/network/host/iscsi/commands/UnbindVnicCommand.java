/*
 * Removes the binding between a virtual NIC and an iSCSI adapter as one asynchronous command step,
 * following the same path as the bind command. The spec's host reference yields the iscsiManager
 * reference through the data service. That reference is resolved to a manager, and unbindVnic is
 * started with a future that launch returns to the command framework.
 */
package com.vmware.vsphere.client.network.host.iscsi.commands;

import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.iscsi.specs.UnbindVnicCommandSpec;
import com.vmware.vsphere.client.networking.util.Util;

public class UnbindVnicCommand extends FutureCommand {

   private final DataService _dataService;

   public UnbindVnicCommand(final UnbindVnicCommandSpec commandSpec,
         final DataService dataService) {
      setCommandSpec(commandSpec);
      _dataService = dataService;
   }

   @Override
   protected ClientFutureImpl<Void> launch() throws Exception {
      UnbindVnicCommandSpec spec = (UnbindVnicCommandSpec)getCommandSpec();
      ManagedObjectReference iscsiManagerMor = (ManagedObjectReference)QueryUtil
            .getProperty(_dataService, spec.mor, "iscsiManager");
      IscsiManager iscsiManager = (IscsiManager)ManagedObjectUtil
            .getManagedObject(iscsiManagerMor);
      // Failing here with a localized message stops the step before any unbind call reaches the
      // host.
      if (iscsiManager == null) {
         String errorMessage = Util.getLocalizedString(
               "iscsi.iscsiManagerNotFoundError");
         throw new Exception(errorMessage);
      }

      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();
      // forceRemoval is passed straight from the spec, and the returned future completes only when
      // the host answers.
      iscsiManager.unbindVnic(spec.iscsiHbaName,
            spec.vnicDevice, spec.forceRemoval, future);
      return future;
   }
}
