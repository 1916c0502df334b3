package com.vmware.vcde.common.services;

import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;

import java.net.URI;

/**
 * Opens the vAPI connections of the vcde libraries, trusting the servers the key store trusts.
 */
public class VapiConfigBase {

   private static final String PROTOCOL = "http";

   /**
    * @return a connection to the vAPI endpoint at the URI
    */
   public static ProtocolConnection getConnection(URI uri, VSphereKeyStore keyStore,
         ProtocolFactory protocolFactory, ClientConfiguration clientConfiguration) {
      return protocolFactory.getConnection(PROTOCOL, uri.toString(), clientConfiguration,
            keyStore.getTrustStore());
   }
}
