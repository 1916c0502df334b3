// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.vecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.sso.client.StandInSts;

/**
 * Opens the certificate stores of the endpoint certificate service (kept in this process's memory).
 * Access by domain authentication checks the user name and password with the sign-in stand-in.
 */
public final class VecsStoreFactory {
   private static final Map<String, VMwareEndpointCertificateStore> STORES = new ConcurrentHashMap<>();

   private VecsStoreFactory() {
   }

   /** The factory of the local service, for this process. */
   public static VecsStoreFactory getVecsStoreFactoryViaIPC() {
      return new VecsStoreFactory();
   }

   /**
    * The factory of a server's service, for a user.
    *
    * @throws com.vmware.vim.sso.client.exception.TokenRequestRejectedException for wrong credentials
    */
   public static VecsStoreFactory getVecsStoreFactoryViaDomainAuth(String server, String userName, String password) {
      StandInSts.authenticate(userName, password, 60, false, false);
      return new VecsStoreFactory();
   }

   public List<String> enumCertStores() {
      return new ArrayList<>(STORES.keySet());
   }

   public VMwareEndpointCertificateStore createCertStore(String name) {
      return STORES.computeIfAbsent(name, VMwareEndpointCertificateStore::new);
   }

   /** @throws IllegalArgumentException when there is no store of that name */
   public VMwareEndpointCertificateStore getVecsStore(String name) {
      VMwareEndpointCertificateStore store = STORES.get(name);
      if (store == null) {
         throw new IllegalArgumentException("No certificate store " + name);
      }
      return store;
   }

   public void deleteCertStore(String name) {
      STORES.remove(name);
   }
}
