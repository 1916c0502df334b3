// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.ServiceLocator;

/** Implementation of {@link ServiceLocator} and its credentials. */
public class ServiceLocatorImpl extends ServiceLocator {

   private static final long serialVersionUID = 1L;

   public ServiceLocatorImpl() {
   }

   public ServiceLocatorImpl(String instanceUuid, String url, Credential credential, String sslThumbprint) {
      super(instanceUuid, url, credential, sslThumbprint);
   }

   public static class NamePasswordImpl extends ServiceLocator.NamePassword {

      private static final long serialVersionUID = 1L;

      public NamePasswordImpl(String username, String password) {
         this.username = username;
         this.password = password;
      }
   }

   public static class SAMLCredentialImpl extends ServiceLocator.SAMLCredential {

      private static final long serialVersionUID = 1L;

      public SAMLCredentialImpl(String token) {
         this.token = token;
      }
   }
}
