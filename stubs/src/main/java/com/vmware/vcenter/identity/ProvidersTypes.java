// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.identity;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

public class ProvidersTypes {

   public static final class ConfigType extends ApiEnumeration<ConfigType> {
      private static final long serialVersionUID = 1L;

      public static final ConfigType Oauth2 = new ConfigType("Oauth2");
      public static final ConfigType Oidc = new ConfigType("Oidc");

      private static final ConfigType[] VALUES = { Oauth2, Oidc };

      private ConfigType(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static ConfigType valueOf(String name) {
         for (ConfigType v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new ConfigType(name);
      }
   }

   public static class Summary implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String provider;
      private Boolean isDefault;

      public String getProvider() {
         return provider;
      }

      public void setProvider(String provider) {
         this.provider = provider;
      }

      public Boolean getIsDefault() {
         return isDefault;
      }

      public void setIsDefault(Boolean isDefault) {
         this.isDefault = isDefault;
      }
   }

   /**
    * Two infos with the same values are not equal in this stub, because it compares by identity,
    * unlike the generated vAPI structures, which compare field by field.
    */
   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private ConfigType configTag;
      private Oauth2Info oauth2;
      private OidcInfo oidc;
      private FederationType federationType;
      private Set<String> domainNames;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public ConfigType getConfigTag() {
         return configTag;
      }

      public void setConfigTag(ConfigType configTag) {
         this.configTag = configTag;
      }

      public Oauth2Info getOauth2() {
         return oauth2;
      }

      public void setOauth2(Oauth2Info oauth2) {
         this.oauth2 = oauth2;
      }

      public OidcInfo getOidc() {
         return oidc;
      }

      public void setOidc(OidcInfo oidc) {
         this.oidc = oidc;
      }

      public FederationType getFederationType() {
         return federationType;
      }

      public void setFederationType(FederationType federationType) {
         this.federationType = federationType;
      }

      public Set<String> getDomainNames() {
         return domainNames;
      }

      public void setDomainNames(Set<String> domainNames) {
         this.domainNames = domainNames;
      }
   }

   public static class Oauth2Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private URI authEndpoint;
      private URI tokenEndpoint;
      private String clientId;
      private String clientSecret;
      private Map<String, List<String>> authQueryParams;

      public URI getAuthEndpoint() {
         return authEndpoint;
      }

      public void setAuthEndpoint(URI authEndpoint) {
         this.authEndpoint = authEndpoint;
      }

      public URI getTokenEndpoint() {
         return tokenEndpoint;
      }

      public void setTokenEndpoint(URI tokenEndpoint) {
         this.tokenEndpoint = tokenEndpoint;
      }

      public String getClientId() {
         return clientId;
      }

      public void setClientId(String clientId) {
         this.clientId = clientId;
      }

      public String getClientSecret() {
         return clientSecret;
      }

      public void setClientSecret(String clientSecret) {
         this.clientSecret = clientSecret;
      }

      public Map<String, List<String>> getAuthQueryParams() {
         return authQueryParams;
      }

      public void setAuthQueryParams(Map<String, List<String>> authQueryParams) {
         this.authQueryParams = authQueryParams;
      }
   }

   public static class OidcInfo implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private URI authEndpoint;
      private URI tokenEndpoint;
      private URI logoutEndpoint;
      private String clientId;
      private String clientSecret;
      private Map<String, List<String>> authQueryParams;

      public URI getAuthEndpoint() {
         return authEndpoint;
      }

      public void setAuthEndpoint(URI authEndpoint) {
         this.authEndpoint = authEndpoint;
      }

      public URI getTokenEndpoint() {
         return tokenEndpoint;
      }

      public void setTokenEndpoint(URI tokenEndpoint) {
         this.tokenEndpoint = tokenEndpoint;
      }

      public URI getLogoutEndpoint() {
         return logoutEndpoint;
      }

      public void setLogoutEndpoint(URI logoutEndpoint) {
         this.logoutEndpoint = logoutEndpoint;
      }

      public String getClientId() {
         return clientId;
      }

      public void setClientId(String clientId) {
         this.clientId = clientId;
      }

      public String getClientSecret() {
         return clientSecret;
      }

      public void setClientSecret(String clientSecret) {
         this.clientSecret = clientSecret;
      }

      public Map<String, List<String>> getAuthQueryParams() {
         return authQueryParams;
      }

      public void setAuthQueryParams(Map<String, List<String>> authQueryParams) {
         this.authQueryParams = authQueryParams;
      }
   }
}
