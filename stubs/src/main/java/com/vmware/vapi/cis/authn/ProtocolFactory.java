// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.internal.standin.StandInApiProvider;
import com.vmware.vapi.protocol.ProtocolConnection;

/** Opens connections to vAPI endpoints; the stand-in's connections are answered by its inventory. */
public class ProtocolFactory {

   /**
    * A connection over that protocol to that URL whose server is checked against the trust store;
    * the stand-in's connections are answered by its inventory like the insecure ones.
    */
   public ProtocolConnection getConnection(String protocol, String url,
         com.vmware.vapi.protocol.ClientConfiguration clientConfiguration, java.security.KeyStore trustStore) {
      return getInsecureConnection(protocol, url);
   }

   /** A connection over that protocol to that URL, without checking the server's certificate. */
   public ProtocolConnection getInsecureConnection(String protocol, String url) {
      ApiProvider provider = new StandInApiProvider(url);
      return new ProtocolConnection() {
         @Override
         public ApiProvider getApiProvider() {
            return provider;
         }

         @Override
         public void disconnect() {
            // nothing is held open
         }
      };
   }
}
