/*
 * Connects to a remote metadata service at the given URI over the "http" transport and exposes it
 * as one ApiMetadata for both metamodel and privilege queries. CommonServicesManagerImpl.init
 * creates one from the lookup service's metadata URI when no manager is injected, and its close
 * reaches close here.
 */
package com.vmware.vsphere.common.authz.impl;

import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.metadata.ConnectionManagerFactory;
import com.vmware.vapi.metadata.impl.ApiMetadataFactory;
import com.vmware.vapi.metadata.metamodel.Component;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vsphere.common.authz.MetadataConnectionManager;

import java.net.URI;

public class MetadataConnectionManagerImpl implements MetadataConnectionManager {
   private static final String transportProtocol = "http";

   private final ApiMetadata apiMetadata;
   private final ProtocolConnection connection;

   public MetadataConnectionManagerImpl(URI metadataServiceURI) {
      ProtocolFactory protocolFactory = new ProtocolFactory();

      connection = protocolFactory.getInsecureConnection(
         transportProtocol, metadataServiceURI.toString());

      ConnectionManagerFactory connManagerFactory = new ConnectionManagerFactory();
      // The same connection's API provider is registered for both Component types, so one
      // connection serves both.
      connManagerFactory.registerMetadataProvider(Component.class, connection.getApiProvider());
      connManagerFactory.registerMetadataProvider(com.vmware.vapi.metadata.privilege.Component.class,
         connection.getApiProvider());

      apiMetadata = new ApiMetadataFactory().getApiMetadata(connManagerFactory
         .createConnectionManager());
   }

   @Override
   public ApiMetadata getMetadataProvider() {
      return apiMetadata;
   }

   @Override
   public void close() {
      // Releases the one connection opened by the constructor, which carries every query made
      // through apiMetadata.
      connection.disconnect();
   }
}
