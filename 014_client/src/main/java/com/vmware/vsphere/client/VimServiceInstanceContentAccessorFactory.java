package com.vmware.vsphere.client;

import com.vmware.vim.vmomi.client.Client;

/**
 * Makes the accessor of a client's service instance content.
 */
public class VimServiceInstanceContentAccessorFactory {

   /**
    * Reads the service instance content through the client.
    */
   public VimServiceInstanceContentAccessor create(Client client) {
      return new VimServiceInstanceContentAccessor(client);
   }
}
