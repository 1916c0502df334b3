package com.vmware.vsphere.client;

import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;

import java.security.PrivateKey;

/**
 * Creates authenticated instances of {@link VimServiceAdapter} with provided
 * private key and saml token. A client is created using the VlsiClientFactory,
 * then a VimServiceInstanceContentAccessor is produced for that client and then
 * VimServiceAdapter is instantiated and logged in so that the API consumer can
 * do VIM calls.
 */
public class VimServiceAdapterFactory {

   private VlsiClientFactory vlsiClientFactory;

   private VimServiceInstanceContentAccessorFactory vimAccessorFactory;

   public VimServiceAdapterFactory(VlsiClientFactory vlsiClientFactory,
           VimServiceInstanceContentAccessorFactory vimAccessorFactory) {

      this.vlsiClientFactory = vlsiClientFactory;
      this.vimAccessorFactory = vimAccessorFactory;
   }

   /**
    * Takes the key and token from the solution user and applies the same login as the overload
    * below.
    */
   public VimServiceAdapter createAuthenticated(SolutionUser solutionUser) throws InvalidLogin {
      return createAuthenticated(solutionUser.getPrivateKey(), solutionUser.getSamlToken());
   }

   /**
    * Construct an instance of {@link VimServiceAdapter} and do the actual
    * signing.
    *
    * @param pk private key used to sign the login
    * @param samlToken SAML token used to log in
    * @return An instance of {@link VimServiceAdapter}
    * @throws InvalidLogin if the login is rejected
    */
   public VimServiceAdapter createAuthenticated(PrivateKey pk, SamlToken samlToken)
           throws InvalidLogin {

      // Every call builds a fresh client and session; nothing is shared between adapters.
      final Client client = vlsiClientFactory.createClient();
      boolean loggedIn = false;
      try {
         // Building the accessor already makes a remote call for the service instance content, before
         // any login.
         final VimServiceInstanceContentAccessor vimAccessor = vimAccessorFactory.create(client);

         final VimServiceAdapter vimServiceAdapter = new VimServiceAdapter(client, vimAccessor);
         // An adapter is returned only after a successful login; InvalidLogin propagates to the
         // caller.
         vimServiceAdapter.login(pk, samlToken);
         loggedIn = true;
         return vimServiceAdapter;
      } finally {
         if (!loggedIn) {
            client.shutdown();
         }
      }
   }

   /**
    * Replacing a factory affects only adapters created afterwards.
    */
   public void setVlsiClientFactory(VlsiClientFactory vlsiClientFactory) {
      this.vlsiClientFactory = vlsiClientFactory;
   }

   public void setVimAccessorFactory(VimServiceInstanceContentAccessorFactory vimAccessorFactory) {
      this.vimAccessorFactory = vimAccessorFactory;
   }

}
