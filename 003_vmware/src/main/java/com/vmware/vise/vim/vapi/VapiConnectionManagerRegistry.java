package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vise.vim.lookup.UriBasedEndpointRetriever;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vAPI connections of the endpoints (nodes, servers) that have the
 * services of some kind, by the endpoint's key; an endpoint without a
 * connection does not have them. Given the endpoints the lookup service
 * registers for the services, an endpoint (its key being the host name of its
 * URL) is connected when it is first asked for.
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
   private final UriBasedEndpointRetriever _endpoints;
   private final Map<K, VapiConnectionManager> _connections =
         new ConcurrentHashMap<K, VapiConnectionManager>();

   /**
    * @param controlFactory gives the control of each endpoint's connection; null
    *       for the default one
    */
   public VapiConnectionManagerRegistry(StaticEndpointVapiConnectionManagerFactory connectionFactory,
         ControlFactory<K> controlFactory) {
      this(connectionFactory, controlFactory, null);
   }

   /**
    * @param endpoints the registered endpoints of the services; null for none
    */
   public VapiConnectionManagerRegistry(StaticEndpointVapiConnectionManagerFactory connectionFactory,
         ControlFactory<K> controlFactory, UriBasedEndpointRetriever endpoints) {
      _connectionFactory = connectionFactory;
      _controlFactory = controlFactory;
      _endpoints = endpoints;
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
      if (endpoint == null) {
         return null;
      }
      VapiConnectionManager connection = _connections.get(endpoint);
      if (connection == null && _endpoints != null) {
         synchronized (_connections) {
            connection = _connections.get(endpoint);
            if (connection != null) {
               return connection;
            }
            for (URI url : _endpoints.getEndpoints().keySet()) {
               if (endpoint.toString().equalsIgnoreCase(url.getHost())) {
                  return register(endpoint, url, null);
               }
            }
         }
      }
      return connection;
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
