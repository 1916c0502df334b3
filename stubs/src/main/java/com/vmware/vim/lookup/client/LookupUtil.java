// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.lookup.client;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.Stub;

/** Helpers of clients of the lookup service. */
public final class LookupUtil {
   private LookupUtil() {
   }

   public static Client createVmomiClient(URI uri, KeyStore trustStore, ThumbprintVerifier verifier) {
      return Client.Factory.createClient(uri, null, null);
   }

   /** The stub of a managed object of the lookup service, by its id. */
   public static <T extends ManagedObject> T createStub(Client client, Class<T> type, String moId) {
      return client.createStub(type, new ManagedObjectReference(type.getSimpleName(), moId, null));
   }

   public static ServiceRegistration.Filter typeFilter(ServiceRegistration.ServiceType type) {
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setServiceType(type);
      return filter;
   }

   /**
    * Authenticates the stub's calls with a token.
    *
    * @throws com.vmware.vim.sso.client.exception.InvalidTokenException when the token is not valid
    */
   public static void setAuthContext(Stub stub, SamlToken token, PrivateKey privateKey) {
      StandInSts.parse(token.toXml());
   }
}
