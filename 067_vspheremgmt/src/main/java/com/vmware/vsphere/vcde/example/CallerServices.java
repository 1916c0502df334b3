package com.vmware.vsphere.vcde.example;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.metadata.ComponentInfo;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.FingerprintResult;
import com.vmware.vapi.metadata.MetadataClientException;
import com.vmware.vapi.metadata.MetadataType;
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
import com.vmware.vsphere.common.authz.CommonServicesManager;
import com.vmware.vsphere.common.authz.HealthStatus;
import com.vmware.vsphere.common.authz.PermissionValidator;
import com.vmware.vsphere.common.authz.PrivilegeProvider;
import com.vmware.vsphere.common.authz.impl.AuthzMessages;
import com.vmware.vsphere.common.authz.impl.PermissionValidatorImpl;
import com.vmware.vsphere.common.authz.impl.PrivilegeProviderImpl;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

   /** The solution user's tokens from the sign-in stand-in, and its key that signs requests. */
   static final class Tokens implements SecurityTokenManager {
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

   /**
    * The common services the authorization filter asks: the privileges of the operations from the
    * given metadata, validated by the authorization service's client (its stand-in grants none).
    */
   static final class CommonServices implements CommonServicesManager {
      private final PrivilegeProvider privilegeProvider;
      private final PermissionValidator permissionValidator;

      CommonServices(ApiMetadata metadata, String solutionUser) {
         privilegeProvider = new PrivilegeProviderImpl(metadata, null, 0, null);
         AuthorizationServiceClient client = new AuthorizationServiceClient(
               () -> StandInSts.serviceToken(solutionUser, TOKEN_LIFETIME_SECS));
         client.init();
         permissionValidator = new PermissionValidatorImpl(client);
      }

      @Override
      public PrivilegeProvider getPrivilegeProvider() {
         return privilegeProvider;
      }

      @Override
      public PermissionValidator getPermissionValidator() {
         return permissionValidator;
      }

      @Override
      public HealthStatus getHealthStatus() {
         return privilegeProvider.isInitialized()
               ? new HealthStatus(HealthStatus.StatusCode.GREEN,
                     AuthzMessages.msgFactory.buildMessage("com.vmware.vdcs.vsphere-auth-lib.health.green"))
               : new HealthStatus(HealthStatus.StatusCode.RED,
                     AuthzMessages.msgFactory.buildMessage("com.vmware.vdcs.vsphere-auth-lib.health.red"));
      }
   }

   /** The vAPI metadata of one component, with its authorization metadata. */
   static final class Metadata implements ApiMetadata {
      private final String component;
      private final ComponentInfo info;

      Metadata(String component, ComponentInfo info) {
         this.component = component;
         this.info = info;
      }

      @Override
      public Map<String, FingerprintResult> getFingerprint(Set<String> componentIdFilter) {
         Map<String, FingerprintResult> result = new HashMap<String, FingerprintResult>();
         if (componentIdFilter == null || componentIdFilter.contains(component)) {
            result.put(component, new FingerprintResult(info.getFingerprint(), null));
         }
         return result;
      }

      @Override
      public Map<String, ComponentInfoResult> getComponentInfo(Set<String> componentIdFilter) {
         Map<String, ComponentInfoResult> result = new HashMap<String, ComponentInfoResult>();
         if (componentIdFilter == null || componentIdFilter.contains(component)) {
            result.put(component, new ComponentInfoResult() {
               @Override
               public List<MetadataClientException> getErrors() {
                  return Collections.emptyList();
               }

               @Override
               public ComponentInfo getComponentInfo() {
                  return info;
               }

               @Override
               public EnumSet<MetadataType> getMetadataTypes() {
                  return EnumSet.of(MetadataType.AUTHORIZATION);
               }
            });
         }
         return result;
      }
   }
}
