// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client;

import java.net.URI;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.standin.StandInClient;

/**
 * A connection to a server: hands out stubs of its managed objects. Here every client is answered by the
 * inventory stand-in ({@link StandInClient}), whatever its address.
 */
public interface Client {

   <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref);

   ProtocolBinding getBinding();

   void shutdown();

   /** Creates clients. */
   final class Factory {

      private Factory() {
      }

      public static Client createClient(URI uri, Class<?> version, ClientConfiguration configuration) {
         return new StandInClient(uri, null, configuration);
      }
   }
}
