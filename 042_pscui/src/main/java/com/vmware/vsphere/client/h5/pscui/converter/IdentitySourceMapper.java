/*
 * Translates identity source data between the SSO admin domain models (DomainSpec and its
 * subtypes) and the UI models LdapIdentitySourceSpec, IdentitySourceSpec and
 * ActiveDirectoryInfoSpec. Outbound mappers rename server types to store type strings and fold the
 * primary and failover URLs into one connection string list. Inbound mappers reverse this, parse
 * raw certificates into X509Spec and fill in a default ldap or ldaps URL when none is given. The
 * list overload sends each domain, by its runtime subtype, to the single-domain mappers.
 */
package com.vmware.vsphere.client.h5.pscui.converter;

import com.vmware.vim.binding.sso.admin.ActiveDirectoryJoinInfo;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vsphere.client.h5.pscui.model.ActiveDirectoryDomainSpec;
import com.vmware.vsphere.client.h5.pscui.model.ActiveDirectoryInfoSpec;
import com.vmware.vsphere.client.h5.pscui.model.DefaultProviderSpec;
import com.vmware.vsphere.client.h5.pscui.model.IdentitySourceSpec;
import com.vmware.vsphere.client.h5.pscui.model.LdapIdentitySourceSpec;
import com.vmware.vsphere.client.h5.pscui.model.TenantConfigSpec;
import com.vmware.vsphere.client.sso.admin.model.AuthenticationSpec;
import com.vmware.vsphere.client.sso.admin.model.DomainSpec;
import com.vmware.vsphere.client.sso.admin.model.ExternalDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.LocalOSDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.NativeAdDomainSpec;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdentitySourceMapper {
   /**
    * Domain type tags: the list mapper uses LOCAL_OS or SYSTEM_DOMAIN for domains that are neither
    * external nor native AD, and both external kinds get EXTERNAL_DOMAIN.
    */
   private final static String LOCAL_OS = "LOCAL_OS_DOMAIN";
   private final static String SYSTEM_DOMAIN = "SYSTEM_DOMAIN";
   private final static String EXTERNAL_DOMAIN = "EXTERNAL_DOMAIN";

   /**
    * Store type strings for the identity source type. AD_OVER_LDAP pairs with ActiveDirectory and
    * OPEN_STORE with OpenLdap in both directions, while NATIVE_AD is set only when a native AD
    * domain is mapped.
    */
   private final static String AD_OVER_LDAP = "IDENTITY_STORE_TYPE_LDAP_WITH_AD_MAPPING";
   private final static String NATIVE_AD = "IDENTITY_STORE_NATIVE_ACTIVE_DIRECTORY";

   /**
    * Server type names as held in ExternalDomainSpec.serverType.
    */
   private final static String ACTIVE_DIRECOTRY = "ActiveDirectory";
   private final static String OPEN_LDAP = "OpenLdap";

   private final static String OPEN_STORE = "IDENTITY_STORE_TYPE_LDAP";

   private final static String LDAP = "ldap://%s";
   private final static String LDAPS = "ldaps://%s";

   private final static Log _logger = LogFactory.getLog(IdentitySourceMapper.class);

   /*
    *  Mapper to map external domain to ldap Identity source
    */
   public static LdapIdentitySourceSpec map(ExternalDomainSpec externalDomain) {
      // The type first takes the raw server type and is replaced only for the two known names, so
      // any other value passes through unchanged; e.g. OpenLdap becomes IDENTITY_STORE_TYPE_LDAP.
      // No password is copied outward.
      LdapIdentitySourceSpec ldapIdentitySource = new LdapIdentitySourceSpec();
      ldapIdentitySource.setDomainType(EXTERNAL_DOMAIN);
      ldapIdentitySource.setType(externalDomain.serverType);
      if (ACTIVE_DIRECOTRY.equals(externalDomain.serverType)) {
         ldapIdentitySource.setType(AD_OVER_LDAP);
      } else if (OPEN_LDAP.equals(externalDomain.serverType)) {
         ldapIdentitySource.setType(OPEN_STORE);
      }
      ldapIdentitySource.setName(externalDomain.domainName);
      ldapIdentitySource.setAlias(externalDomain.domainAlias);
      if (externalDomain.authenticationSpec != null) {
         ldapIdentitySource.setAuthenticationType(
               externalDomain.authenticationSpec.authenticationType);
         ldapIdentitySource.setUsername(externalDomain.authenticationSpec.username);
      }
      ldapIdentitySource.setFriendlyName(externalDomain.friendlyName);
      ldapIdentitySource.setSearchTimeOutInSeconds(externalDomain.searchTimeoutSeconds);
      ldapIdentitySource.setUserBaseDN(externalDomain.userBaseDn);
      ldapIdentitySource.setGroupBaseDN(externalDomain.groupBaseDn);
      // Primary goes before failover and null URLs are skipped, so with only a failover URL the
      // list is [failover], and mapping it back makes that URL the primary.
      List<String> urls = new ArrayList<>();
      if (externalDomain.primaryUrl != null) {
         urls.add(externalDomain.primaryUrl);
      }
      if (externalDomain.failoverUrl != null) {
         urls.add(externalDomain.failoverUrl);
      }
      ldapIdentitySource.setConnectionStrings(urls);
      ldapIdentitySource.setSiteAffinityEnabled(externalDomain.siteAffinityEnabled);
      return ldapIdentitySource;
   }

   /*
    *  Mapper to map list of domain spec to list of Identity source
    */
   public static List<IdentitySourceSpec> map(List<DomainSpec> domains) {
      // Keeps input order with one entry per domain. Checks run local OS, then external, then
      // native AD; any other DomainSpec becomes a SYSTEM_DOMAIN source carrying only its name. A
      // null element passes no check and fails in map(DomainSpec, String) when its name is read.
      ListIterator<DomainSpec> domainListIterator = domains.listIterator();
      List<IdentitySourceSpec> providers = new LinkedList<>();
      while (domainListIterator.hasNext()) {
         DomainSpec currentObject = domainListIterator.next();
         if (LocalOSDomainSpec.class.isInstance(currentObject)) {
            providers.add(IdentitySourceMapper.map(currentObject,LOCAL_OS));
         } else if (ExternalDomainSpec.class.isInstance(currentObject)) {
            ExternalDomainSpec externalDomain = (ExternalDomainSpec) currentObject;
            providers.add(IdentitySourceMapper.map(externalDomain));
         } else if (NativeAdDomainSpec.class.isInstance(currentObject)) {
            NativeAdDomainSpec nativeAdDomain = (NativeAdDomainSpec) currentObject;
            providers.add(IdentitySourceMapper.map(nativeAdDomain));
         } else {
            providers.add(IdentitySourceMapper.map(currentObject,SYSTEM_DOMAIN));
         }
      }
      return providers;
   }
   /*
    *  Mapper to map native AD domain to ldap Identity source
    */
   public static LdapIdentitySourceSpec map(NativeAdDomainSpec nativeAdDomainSpec) {
      // Native AD sources carry the EXTERNAL_DOMAIN tag but no connection strings or
      // authentication type; only the user name is taken, when an authentication spec exists.
      LdapIdentitySourceSpec ldapIdentitySource = new LdapIdentitySourceSpec();
      ldapIdentitySource.setDomainType(EXTERNAL_DOMAIN);
      ldapIdentitySource.setType(NATIVE_AD);
      ldapIdentitySource.setName(nativeAdDomainSpec.domainName);
      ldapIdentitySource.setAlias(nativeAdDomainSpec.domainAlias);
      ldapIdentitySource.setFriendlyName(nativeAdDomainSpec.friendlyName);
      if (nativeAdDomainSpec.authenticationSpec != null) {
         ldapIdentitySource.setUsername(nativeAdDomainSpec.authenticationSpec.username);
      }
      ldapIdentitySource.setServicePrincipalName(nativeAdDomainSpec.servicePrincipalName);
      ldapIdentitySource.setMachineAccount(nativeAdDomainSpec.useMachineAccount);
      return ldapIdentitySource;
   }

   /*
    *  Mapper to map ldap Identity source to external domain
    */
   public static ExternalDomainSpec map(LdapIdentitySourceSpec ldapIdentitySourceSpec)
         throws Exception {
      // serverType is set only for the two known store types and stays at its default otherwise. A
      // new AuthenticationSpec is always made and the authentication type is lower-cased, so
      // getAuthenticationType must not return null.
      ExternalDomainSpec externalDomainSpec = new ExternalDomainSpec();
      if (AD_OVER_LDAP.equals(ldapIdentitySourceSpec.getType())) {
         externalDomainSpec.serverType = ACTIVE_DIRECOTRY;
      } else if (OPEN_STORE.equals(ldapIdentitySourceSpec.getType())) {
         externalDomainSpec.serverType = OPEN_LDAP;
      }
      externalDomainSpec.authenticationSpec = new AuthenticationSpec();
      externalDomainSpec.domainAlias = ldapIdentitySourceSpec.getAlias();
      externalDomainSpec.authenticationSpec.authenticationType =
         ldapIdentitySourceSpec.getAuthenticationType().toLowerCase();
      externalDomainSpec.authenticationSpec.username = ldapIdentitySourceSpec.getUsername();
      externalDomainSpec.authenticationSpec.password = ldapIdentitySourceSpec.getPassword();
      externalDomainSpec.domainName = ldapIdentitySourceSpec.getName();
      // Index 0 becomes primary and index 1 failover; null entries are skipped and entries past
      // index 1 are ignored.
      if (ldapIdentitySourceSpec.getConnectionStrings() != null) {
         if (ldapIdentitySourceSpec.getConnectionStrings().size() > 0
               && ldapIdentitySourceSpec.getConnectionStrings().get(0) != null) {
            externalDomainSpec.primaryUrl = ldapIdentitySourceSpec.getConnectionStrings().get(0);
         }
         if (ldapIdentitySourceSpec.getConnectionStrings().size() > 1
               && ldapIdentitySourceSpec.getConnectionStrings().get(1) != null) {
            externalDomainSpec.failoverUrl = ldapIdentitySourceSpec.getConnectionStrings().get(1);
         }
      }
      externalDomainSpec.siteAffinityEnabled = ldapIdentitySourceSpec.isSiteAffinityEnabled();
      externalDomainSpec.searchTimeoutSeconds =
         ldapIdentitySourceSpec.getSearchTimeOutInSeconds();
      externalDomainSpec.groupBaseDn = ldapIdentitySourceSpec.getGroupBaseDN();
      externalDomainSpec.userBaseDn = ldapIdentitySourceSpec.getUserBaseDN();
      externalDomainSpec.friendlyName = ldapIdentitySourceSpec.getFriendlyName();
      String[] rawCertificates = ldapIdentitySourceSpec.getCertificates();
      // Certificates are converted only when present; a parse failure propagates and no domain is
      // returned.
      if (rawCertificates != null && rawCertificates.length != 0) {
         externalDomainSpec.certificates = convertCertificates(rawCertificates);
      }
      if (externalDomainSpec.primaryUrl == null) {
         if (externalDomainSpec.certificates != null
               && !externalDomainSpec.certificates.isEmpty()) {
            externalDomainSpec.primaryUrl = String
                  .format(LDAPS, externalDomainSpec.domainName);
         } else {
            externalDomainSpec.primaryUrl = String
                  .format(LDAP, externalDomainSpec.domainName);
         }
      }
      return externalDomainSpec;
   }

   /*
    *  Mapper to map domain Spec to identity Source
    */
   public static IdentitySourceSpec map(DomainSpec domainSpec,String type) {
      // Builds a minimal source with only the given type tag and the domain name.
      IdentitySourceSpec identitySourceSpec = new IdentitySourceSpec();
      identitySourceSpec.setDomainType(type);
      identitySourceSpec.setName(domainSpec.domainName);
      return identitySourceSpec;
   }

   /*
    * Mapper to map Default Provider Spec to Tenant config Spec
    */
   public static TenantConfigSpec defaultIdentityMap(List<String> defaultProviders) {
      // Only the first provider is used, e.g. [a, b] gives default provider a. A null or empty
      // list leaves it unset, yet a TenantConfigSpec holding that provider policy is still
      // returned.
      DefaultProviderSpec defaultProvider = new DefaultProviderSpec();
      if (defaultProviders != null && defaultProviders.size() > 0) {
         defaultProvider.setDefaultProvider(defaultProviders.get(0));
      }
      TenantConfigSpec tenantConfigSpec = new TenantConfigSpec();
      tenantConfigSpec.setProviderPolicy(defaultProvider);
      return tenantConfigSpec;
   }

   /*
    *  Mapper to map ldap Identity source to native AD domain
    */
   public static NativeAdDomainSpec mapNativeAd(LdapIdentitySourceSpec ldapIdentitySourceSpec){
      // Always attaches a new AuthenticationSpec with user name and password; the authentication
      // type, URLs and certificates are not mapped.
      NativeAdDomainSpec nativeAdDomainSpec = new NativeAdDomainSpec();
      nativeAdDomainSpec.domainName = ldapIdentitySourceSpec.getName();
      nativeAdDomainSpec.domainAlias = ldapIdentitySourceSpec.getAlias();
      nativeAdDomainSpec.friendlyName = ldapIdentitySourceSpec.getFriendlyName();
      nativeAdDomainSpec.servicePrincipalName = ldapIdentitySourceSpec.getServicePrincipalName();
      nativeAdDomainSpec.useMachineAccount = ldapIdentitySourceSpec.isMachineAccount();
      nativeAdDomainSpec.authenticationSpec = new AuthenticationSpec();
      nativeAdDomainSpec.authenticationSpec.username = ldapIdentitySourceSpec.getUsername();
      nativeAdDomainSpec.authenticationSpec.password = ldapIdentitySourceSpec.getPassword();
      return nativeAdDomainSpec;
   }

   /*
    * Mapper to map the Active Directory join Info
    */
   public static ActiveDirectoryInfoSpec map(ActiveDirectoryJoinInfo activeDirectoryJoinInfo) {
      ActiveDirectoryInfoSpec activeDirectoryInfoSpec = new ActiveDirectoryInfoSpec();
      activeDirectoryInfoSpec.setJoinStatus(activeDirectoryJoinInfo.getJoinStatus());
      activeDirectoryInfoSpec.setName(activeDirectoryJoinInfo.getName());
      activeDirectoryInfoSpec.setAlias(activeDirectoryJoinInfo.getAlias());
      activeDirectoryInfoSpec.setDn(activeDirectoryJoinInfo.getDn());
      return activeDirectoryInfoSpec;
   }

   /*
    * Mapper to map the Active Directory Domain Spec
    */
   public static ActiveDirectoryInfoSpec map(ActiveDirectoryDomainSpec activeDirectoryDomainSpec) {
      // adDomain becomes the name and ouUnit the DN, while the status is fixed to the string form
      // of the domain join constant; the alias stays unset.
      ActiveDirectoryInfoSpec activeDirectoryInfoSpec = new ActiveDirectoryInfoSpec();
      activeDirectoryInfoSpec.setName(activeDirectoryDomainSpec.getAdDomain());
      activeDirectoryInfoSpec.setDn(activeDirectoryDomainSpec.getOuUnit());
      activeDirectoryInfoSpec.setJoinStatus(
         ActiveDirectoryJoinInfo.JoinStatus.ACTIVE_DIRECTORY_JOIN_STATUS_DOMAIN.toString());
      return activeDirectoryInfoSpec;
   }

   private static List<X509Spec> convertCertificates(String[] certificates)
            throws Exception {
      // Parses each raw string in order; an UnsupportedEncodingException is logged and rethrown,
      // and a non-X.509 certificate fails the cast.
      List<X509Spec> results = new ArrayList<>();
      for (String rawCertificate : certificates) {
         try {
            X509Certificate certificate = (X509Certificate) CertificateUtil
                  .generateCertificate(rawCertificate);
            X509Spec spec = new X509Spec(certificate);
            results.add(spec);
         } catch (UnsupportedEncodingException ex) {
            _logger.error("Unable to encode certificates");
            throw ex;
         }
      }
      return results;
   }


}
