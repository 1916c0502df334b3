// Stands in for the manager server and the maker's other remote services: a client answered by the inventory.
package com.vmware.vim.vmomi.standin;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpProtocolBindingBase;
import com.vmware.vim.vmomi.core.Stub;

/**
 * A {@link Client} whose stubs are dynamic proxies of the binding interfaces, answered by the
 * {@link Inventory} (see there for what a call does). {@link #forServer(String)} gives the shared client
 * of a server guid; {@link Client.Factory} makes one per address.
 */
public class StandInClient implements Client {

   private static final Map<String, StandInClient> SERVERS = new ConcurrentHashMap<>();

   private final String serverGuid;
   private final HttpClientConfiguration configuration;
   private final HttpProtocolBindingBase binding;
   /** The filters this client's session created on the property collector. */
   final PropertyCollectorHandler.Filters filters = new PropertyCollectorHandler.Filters();

   /**
    * @param serverGuid the guid given to references the inventory holds without one (null: a reference
    *        read from an object gets the guid of that object's reference)
    */
   public StandInClient(URI uri, String serverGuid, ClientConfiguration configuration) {
      this.serverGuid = serverGuid;
      this.configuration = configuration instanceof HttpClientConfiguration
            ? (HttpClientConfiguration) configuration : HttpClientConfiguration.Factory.newInstance();
      this.binding = new HttpProtocolBindingBase(uri, this.configuration.getInvocationInterceptor());
   }

   /** The client of the stand-in server with that guid, shared by all its callers. */
   public static Client forServer(String serverGuid) {
      return SERVERS.computeIfAbsent(serverGuid,
            guid -> new StandInClient(URI.create("https://localhost/sdk"), guid, null));
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      StubHandler handler = PropertyCollector.class.isAssignableFrom(type)
            ? new PropertyCollectorHandler(this, ref) : TagManager.class.isAssignableFrom(type)
            ? new TagManagerHandler(this, ref) : new StubHandler(this, ref);
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, Stub.class }, handler));
   }

   @Override
   public HttpProtocolBindingBase getBinding() {
      return binding;
   }

   @Override
   public void shutdown() {
      // nothing is held open
   }

   Inventory inventory() {
      return Inventory.get();
   }

   String getServerGuid() {
      return serverGuid;
   }

   HttpClientConfiguration getConfiguration() {
      return configuration;
   }
}
