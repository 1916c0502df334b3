/*
 * Binds a virtual NIC to an iSCSI adapter as one asynchronous step of a composite command. The
 * host reference in the spec is used to read the host's iscsiManager property through the data
 * service. That reference is resolved to a manager, and bindVnic is started with a future that
 * launch hands back to the command framework. The constructor sets the spec, so it is in place
 * before launch reads it.
 */
package com.vmware.vsphere.client.network.host.iscsi.commands;

import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.iscsi.specs.BindVnicCommandSpec;
import com.vmware.vsphere.client.networking.util.Util;

public class BindVnicCommand extends FutureCommand {

   private final DataService _dataService;

   public BindVnicCommand(final BindVnicCommandSpec commandSpec,
         final DataService dataService) {
      setCommandSpec(commandSpec);
      _dataService = dataService;
   }

   @Override
   protected ClientFutureImpl<Void> launch() throws Exception {
      BindVnicCommandSpec spec = (BindVnicCommandSpec)getCommandSpec();
      ManagedObjectReference iscsiManagerMor = (ManagedObjectReference)QueryUtil
            .getProperty(_dataService, spec.mor, "iscsiManager");
      IscsiManager iscsiManager = (IscsiManager)ManagedObjectUtil
            .getManagedObject(iscsiManagerMor);
      // A missing manager becomes an exception carrying a localized message, so no future is
      // created and no host call is made.
      if (iscsiManager == null) {
         String errorMessage = Util.getLocalizedString(
               "iscsi.iscsiManagerNotFoundError");
         throw new Exception(errorMessage);
      }

      // The future is passed to bindVnic and returned unfinished; completion or failure of the
      // bind arrives through it.
      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();
      iscsiManager.bindVnic(spec.iscsiHbaName,
            spec.vnicDevice, future);

      return future;
   }
}
