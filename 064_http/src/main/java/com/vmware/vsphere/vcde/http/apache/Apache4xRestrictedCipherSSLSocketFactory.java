/*
 * Restricts each SSL socket made by the Apache 4.x socket factory to cipher suites that are both
 * supported by the socket and listed in ProductSSLConstants.APPROVED_CIPHER_SUITES. prepareSocket,
 * the hook this factory overrides for new sockets, computes that intersection, enables only it,
 * and fails if nothing is left.
 */
package com.vmware.vsphere.vcde.http.apache;

import com.vmware.vsphere.vcde.trust.ProductSSLConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class Apache4xRestrictedCipherSSLSocketFactory extends SSLSocketFactory {

   public Apache4xRestrictedCipherSSLSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
      super(sslContext, hostnameVerifier);
   }

   /**
    * Keeps the order of allowed and drops names the socket does not support. Duplicates in allowed
    * stay. For example, supported {A,B} and allowed {B,C,A} give {B,A}.
    */
   private String[] intersectionOf(String[] supported, String[] allowed) {
      Set<String> supportedSet = new HashSet<String>(Arrays.asList(supported));
      List<String> result = new ArrayList<String>();
      for (String anAllowed : allowed) {
         if (supportedSet.contains(anAllowed)) {
            result.add(anAllowed);
         }
      }
      return result.toArray(new String[result.size()]);
   }

   @Override
   protected void prepareSocket(SSLSocket socket) throws IOException {
      String[] permittedCipherSuites = intersectionOf(socket.getSupportedCipherSuites(), ProductSSLConstants.APPROVED_CIPHER_SUITES);
      // An empty result raises AssertionError, which is an Error, so handlers that catch
      // IOException will not catch it.
      if (permittedCipherSuites.length == 0) {
         throw new AssertionError("No available cipher suites");
      }
      socket.setEnabledCipherSuites(permittedCipherSuites);
   }

}
