package com.vmware.vsphere.vcde.example;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.AuthenticationHandler;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.common.services.lookup.CloudLookupManager;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vsphere.common.authz.SolutionIdentity;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The part of the service that uses the vcde libraries and that is not in the code: the services
 * it hands to them by injection, here over the stand-ins (the manager server and lookup of
 * stubs/inventory, the sign-in stand-in StandInSts with stubs/users.properties). Each holds only
 * what the example's jobs need.
 */
final class CallerServices {

   private static final long TOKEN_LIFETIME_SECS = 3600;

   private CallerServices() {
   }

   /** The lookup service: one manager server (vpxd), at the address of the settings. */
   static final class Lookup implements LookupManager {
      private final ServiceRegistration.Info vpxd;

      Lookup(ConfigurationService settings) {
         ServiceRegistration.Endpoint endpoint = new ServiceRegistration.Endpoint();
         endpoint.url = URI.create(settings.getString("vc.url"));
         endpoint.endpointType = new ServiceRegistration.EndpointType("vmomi", "com.vmware.vim");
         vpxd = new ServiceRegistration.Info();
         vpxd.serviceId = settings.getString("vc.guid");
         vpxd.serviceEndpoints = new ServiceRegistration.Endpoint[] { endpoint };
      }

      @Override
      public ServiceRegistration.Info getLocalVpxdService(boolean useLocalUri) {
         return vpxd;
      }

      @Override
      public ServiceRegistration.Info[] getVpxdServices(boolean useLocalUri, boolean searchLocal) {
         return new ServiceRegistration.Info[] { vpxd };
      }

      @Override
      public ServiceRegistration.Info getSpbmServiceInfo(boolean useLocalUri) {
         return null;
      }

      @Override
      public ServiceRegistration.Endpoint getSpbmEndPoint(ServiceRegistration.Info spbmServiceInfo,
            boolean useLocalUri) {
         return null;
      }

      @Override
      public ServiceRegistration.Info getVsmServiceInfo(boolean useLocalUri) {
         return null;
      }

      @Override
      public ServiceRegistration.Endpoint getVsmEndPoint(ServiceRegistration.Info vsmServiceInfo,
            boolean useLocalUri) {
         return null;
      }

      @Override
      public URI getScaUri() {
         return null;
      }
   }

   /** No manager server is linked to this one. */
   static final class NoLinkedServers implements CloudLookupManager {
      @Override
      public boolean isLinkedVc(String serverGuid) {
         return false;
      }

      @Override
      public ServiceRegistration.Info getService(String serverGuid, String serviceType) {
         return null;
      }
   }

   /**
    * The solution user's tokens from the sign-in stand-in, and its key that signs requests; as its
    * identity, that key (the stand-ins ask no certificate).
    */
   static final class Tokens implements SecurityTokenManager, SolutionIdentity {
      private final String solutionUser;
      private final PrivateKey key;

      Tokens(ConfigurationService settings) throws GeneralSecurityException {
         this.solutionUser = settings.getString("solution_user.name");
         this.key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
      }

      @Override
      public SamlToken getToken() {
         return StandInSts.serviceToken(solutionUser, TOKEN_LIFETIME_SECS);
      }

      @Override
      public SamlToken getDelegatedToken(String userName) {
         return StandInSts.serviceToken(userName, TOKEN_LIFETIME_SECS);
      }

      @Override
      public SignInfo getSignInfo() {
         return new SignInfoImpl(key, getToken());
      }

      @Override
      public SignInfo getSignInfo(SamlToken token) {
         return new SignInfoImpl(key, token);
      }

      @Override
      public X509Certificate getCertificate() {
         return null;
      }

      @Override
      public PrivateKey getPrivateKey() {
         return key;
      }
   }

   /** Trusts no certificate of its own: the stand-ins are not reached over the network. */
   static final class TrustStore implements VSphereKeyStore {
      private final KeyStore trustStore;

      TrustStore() throws GeneralSecurityException, java.io.IOException {
         trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
         trustStore.load(null, null);
      }

      @Override
      public KeyStore getTrustStore() {
         return trustStore;
      }

      @Override
      public ThumbprintVerifier getThumbprintVerifier() {
         return null;
      }
   }

   /** The caller's tokens towards a manager server: delegated to the signed-in user (of the local domain). */
   static final class Authentication implements AuthenticationUtil {
      private final SecurityTokenManager tokens;

      Authentication(SecurityTokenManager tokens) {
         this.tokens = tokens;
      }

      @Override
      public SamlToken getActAsToken(ExecutionContext executionContext, String vcServerGuid) {
         return tokens.getDelegatedToken(((AuthenticationHandler.AuthenticationResult) executionContext
               .retrieveSecurityContext().getProperty("authn_data_id")).getUser().getName());
      }

      @Override
      public ExecutionContext.SecurityContext getSamlSecurityContext(ExecutionContext executionContext,
            String vcServerGuid) {
         return executionContext.retrieveSecurityContext();
      }
   }
}
