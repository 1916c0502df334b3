package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vAPI connections of the endpoints (nodes, servers) that have the
 * services of some kind, by the endpoint's key; an endpoint without a
 * connection does not have them.
 */
public class VapiConnectionManagerRegistry<K> {
   /**
    * Gives the connection control of an endpoint.
    */
   public interface ControlFactory<K> {
      VapiConnectionControl getControlForEndpoint(K endpoint);
   }

   private final StaticEndpointVapiConnectionManagerFactory _connectionFactory;
   private final ControlFactory<K> _controlFactory;
   private final Map<K, VapiConnectionManager> _connections =
         new ConcurrentHashMap<K, VapiConnectionManager>();

   /**
    * @param controlFactory gives the control of each endpoint's connection; null
    *       for the default one
    */
   public VapiConnectionManagerRegistry(StaticEndpointVapiConnectionManagerFactory connectionFactory,
         ControlFactory<K> controlFactory) {
      _connectionFactory = connectionFactory;
      _controlFactory = controlFactory;
   }

   /**
    * Connects to the services of the endpoint at the URL (replacing an earlier
    * connection of the endpoint).
    *
    * @return the connection
    */
   public VapiConnectionManager register(K endpoint, URI url, KeyStore trustStore) {
      VapiConnectionControl control = _controlFactory != null
            ? _controlFactory.getControlForEndpoint(endpoint) : new DefaultVapiConnectionControl();
      VapiConnectionManager connection =
            _connectionFactory.newVapiConnectionManager(url, trustStore, null, control);
      VapiConnectionManager old = _connections.put(endpoint, connection);
      if (old != null) {
         old.close();
      }
      return connection;
   }

   /**
    * @return the connection of the endpoint, null when it has none
    */
   public VapiConnectionManager getConnectionManager(K endpoint) {
      return endpoint == null ? null : _connections.get(endpoint);
   }

   /**
    * @return the stub of the endpoint's service, null when the endpoint has no
    *       connection
    */
   public <T extends Service> T getService(Class<T> serviceClass, K endpoint) {
      VapiConnectionManager connection = getConnectionManager(endpoint);
      return connection != null ? connection.createServiceStub(serviceClass) : null;
   }
}
