package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;

/**
 *
 * A persistent SvcConnection. Calling disconnect does nothing.
 *
 */
public class PersistSvcConnection extends SvcConnection {

   /**
    * Wraps a persistent vCenter client from VlsiClientFactory.
    */
   public PersistSvcConnection(ServiceLocator serviceLocator) {
      super(VlsiClientFactory.createPersistVcenterClient(serviceLocator));
   }

   /**
    * The accessor is never cleared, so the getters keep working after disconnect().
    */
   @Override
   public void disconnect() {
      // Refuse to disconnect as we want persistent SvcConnection
   }
}
