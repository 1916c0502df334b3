/*
 * Adapts the SSO identity-source management API to the client's domain model. It reads identity
 * sources into DomainSpec objects and turns client specs back into backend register, update and
 * delete calls. Every backend operation gets its service from the current HTTP session through
 * getAdminService, so all calls need a session to be available. The identity-source methods log
 * failures and rethrow them through transformBackendException, while the logon-banner methods wrap
 * them in SsoServiceException. For certificates, it reads the SSL certificate manager's stored
 * entries and, for each LDAPS source, matches them against the chain that server presents, to
 * report which domain uses which certificate.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.AuthenticationAccountInfo;
import com.vmware.vim.binding.sso.admin.CertificateManager;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.Domain;
import com.vmware.vim.binding.sso.admin.ExternalDomainSchemaDetails;
import com.vmware.vim.binding.sso.admin.IdentitySource;
import com.vmware.vim.binding.sso.admin.IdentitySourceManagementService;
import com.vmware.vim.binding.sso.admin.IdentitySourceManagementService.AuthenticationCredentials;
import com.vmware.vim.binding.sso.admin.IdentitySources;
import com.vmware.vim.binding.sso.admin.LdapIdentitySource;
import com.vmware.vim.binding.sso.admin.LdapIdentitySource.AuthenticationDetails;
import com.vmware.vim.binding.sso.admin.LdapIdentitySource.AuthenticationType;
import com.vmware.vim.binding.sso.admin.LdapIdentitySourceDetails;
import com.vmware.vim.binding.sso.admin.fault.ADIDSAlreadyExistFault;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vim.binding.sso.fault.NoPermission;
import com.vmware.vim.binding.sso.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.DomainManagementService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;
import com.vmware.vsphere.client.sso.admin.model.AuthenticationSpec;
import com.vmware.vsphere.client.sso.admin.model.DomainSpec;
import com.vmware.vsphere.client.sso.admin.model.ExternalDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.LocalOSDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.NativeAdDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.X509UsageSpec;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;

/**
 * Declares no instance fields of its own; each method looks up its backend services through the
 * session on every call.
 */
public class IdentitySourceDomainManagementService extends AdminServiceBase
      implements DomainManagementService {

   /**
    * Certificate type name passed to CertificateFactory.getInstance when a certificate is added.
    */
   private static final String X_509_CERTIFICATE = "X.509";

   private static final Log _logger =
         LogFactory.getLog(IdentitySourceDomainManagementService.class);

   /**
    * Value given to a requested thumbprint in getExternalDomainsCertificateUsage when a failing
    * source left its owning domain undetermined.
    */
   public static final String UNKNOWN_DOMAIN = "?";

   /**
    * String form of the password authentication type; createAuthenticationCredentails compares a
    * spec's type against it to decide whether credentials are built at all.
    */
   private static final String AUTHENTICATION_TYPE_PASSWORD = AuthenticationType.password
         .toString();

   // The constant below describes LDAP-S:
   // Either LDAPS or ldaps or combined
   private static final String LDAPS_REGEX = "[lL][dD][aA][pP][sS]";

   /**
    * The three constructors differ only in what they hand to AdminServiceBase; this class stores
    * nothing from them itself.
    */
   public IdentitySourceDomainManagementService(SsoService ssoService, BackendExceptionTransformer exceptionTransformer) {
      super(ssoService, exceptionTransformer);
   }

   /**
    * Same as above, with the perfLoggerEnabled flag also forwarded unchanged.
    */
   public IdentitySourceDomainManagementService(SsoService ssoService, Boolean perfLoggerEnabled, BackendExceptionTransformer exceptionTransformer) {
      super(ssoService, perfLoggerEnabled, exceptionTransformer);
   }

   /**
    * Variant taking a ready SsoAdminService instead of an SsoService and an exception transformer.
    */
   public IdentitySourceDomainManagementService(SsoAdminService ssoAdminService) {
      super(ssoAdminService);
   }
   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vsphere.client.sso.admin.DomainManagementService#getIdentitySources(boolean)
    */
   @Override
   public List<DomainSpec> getIdentitySources(boolean addIsDefaultInfo) throws Exception {
      // Builds one spec per identity source, in the order system, local OS, native AD, then each
      // LDAP source; getDomains instead expands the system and native AD sources into their
      // individual domains.
      try {
         IdentitySources identitySources = getIdentitySourcesInternal();

         List<DomainSpec> domainSpecs = new LinkedList<>();
         // create System Domain if it exists
         IdentitySource systemIdSource = identitySources.getSystem();
         // A source that is null or has a null name is left out, so if every source is missing the
         // result is an empty list.
         if (systemIdSource != null && systemIdSource.getName() != null) {
            DomainSpec systemDomainSpec = new DomainSpec();
            systemDomainSpec.domainName = systemIdSource.getName();
            domainSpecs.add(systemDomainSpec);
         }
         // create local OS domain if it exists
         IdentitySource localOsIdSource = identitySources.getLocalOS();
         if (localOsIdSource != null && localOsIdSource.getName() != null) {
            // Only domainName is filled; the subclass type alone marks the entry as local OS.
            DomainSpec localDomainSpec = new LocalOSDomainSpec();
            localDomainSpec.domainName = localOsIdSource.getName();
            domainSpecs.add(localDomainSpec);
         }
         // create native AD domain if it exists
         if (identitySources.getNativeAD() != null) {
            // The native AD entry also carries the account SSO uses towards AD: machine-account
            // flag, service principal name and user name; the password field is not filled.
            NativeAdDomainSpec nativeAdSpec = new NativeAdDomainSpec();
            nativeAdSpec.friendlyName = identitySources.getNativeAD().getName();
            nativeAdSpec.domainName = identitySources.getNativeAD().getName();
            // Takes the alias of the domain whose name equals the source name, or the source name
            // itself when none matches.
            nativeAdSpec.domainAlias  = findAliasFor(identitySources.getNativeAD());
            // This extra backend call is made only when a native AD source exists.
            AuthenticationAccountInfo accountInfo = getManagementService().getActiveDirectoryAuthnAccountInfo();
            nativeAdSpec.useMachineAccount = accountInfo.isUseMachineAccount();
            nativeAdSpec.servicePrincipalName = accountInfo.getSpn();
            nativeAdSpec.authenticationSpec = new AuthenticationSpec();
            nativeAdSpec.authenticationSpec.username = accountInfo.getUserName();
            domainSpecs.add(nativeAdSpec);
         }
         // create LDAPs if they exist
         if (identitySources.getLdaps() != null) {
            LdapIdentitySource[] ldaps = identitySources.getLdaps();
            for (LdapIdentitySource ldap : ldaps) {
               // createLdapSpec maps each LDAP source, including its connection details and
               // authentication type when present.
               domainSpecs.add(createLdapSpec(ldap));
            }
         }
         // Computing isDefault costs another backend call through getDefaultDomains; when the flag
         // is false the specs keep DomainSpec's default isDefault value.
         if (addIsDefaultInfo) {
            updateDefaultDomainInfo(domainSpecs);
         }
         return domainSpecs;
      } catch (Exception e) {
         // Any failure, including one while building specs, is logged and rethrown as transformed
         // by transformBackendException.
         _logger.error("Error retrieving domains : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Example: source "corp.local" with domains [("corp.local", alias "CORP")] yields "CORP"; if no
    * domain carries the source's name, "corp.local" is returned unchanged. Matching uses equals,
    * so it is case-sensitive.
    */
   private String findAliasFor(IdentitySource idSource) {
      String name = idSource.getName();
      for (Domain domain : idSource.domains) {
         if (name.equals(domain.getName())) {
            return domain.getAlias();
         }
      }
      return name;
   }

   /**
    * Lists one spec per domain rather than per source: each named domain of the system source, the
    * local OS source, each domain of the native AD source, and each LDAP source by name. No
    * defaults, aliases or connection details are filled here.
    */
   public List<DomainSpec> getDomains() throws Exception {
      try {
         IdentitySources identitySources = getIdentitySourcesInternal();
         List<DomainSpec> domainSpecs = new LinkedList<DomainSpec>();
         // create System Domains if they exist
         IdentitySource systemIdSource = identitySources.getSystem();
         if (systemIdSource != null && systemIdSource.getName() != null) {
            for (Domain domain : systemIdSource.domains) {
               // Skip domains without a name
               if (!StringUtil.isNullOrEmpty(domain.getName())) {
                  DomainSpec systemDomainSpec = new DomainSpec();
                  systemDomainSpec.domainName = domain.getName();
                  domainSpecs.add(systemDomainSpec);
               }
            }
         }
         // create local OS domain if it exists
         IdentitySource localOsIdSource = identitySources.getLocalOS();
         if (localOsIdSource != null && localOsIdSource.getName() != null) {
            DomainSpec localDomainSpec = new LocalOSDomainSpec();
            localDomainSpec.domainName = localOsIdSource.getName();
            domainSpecs.add(localDomainSpec);
         }
         // create native AD domain if it exists
         if (identitySources.getNativeAD() != null) {
            for (Domain domain : identitySources.getNativeAD().domains) {
               NativeAdDomainSpec nativeAdSpec = new NativeAdDomainSpec();
               nativeAdSpec.domainName = domain.getName();
               domainSpecs.add(nativeAdSpec);
            }
         }
         // create LDAPs if they exist
         if (identitySources.getLdaps() != null) {
            LdapIdentitySource[] ldaps = identitySources.getLdaps();
            for (LdapIdentitySource ldap : ldaps) {
               // Only the source name is copied; getIdentitySources gives the full LDAP details.
               ExternalDomainSpec externalDomainSpec = new ExternalDomainSpec();
               externalDomainSpec.domainName = ldap.getName();
               domainSpecs.add(externalDomainSpec);
            }
         }

         return domainSpecs;
      } catch (Exception e) {
         _logger.error("Error retrieving domains : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Example: defaults ["vsphere.local"] set isDefault true on the spec named "vsphere.local" and
    * false on every other spec; List.contains uses equals, so the match is exact and
    * case-sensitive.
    */
   private void updateDefaultDomainInfo(List<DomainSpec> domainSpecs) throws Exception {
      List<String> defaultDomains = getDefaultDomains();
      for (DomainSpec spec: domainSpecs) {
         spec.isDefault = defaultDomains.contains(spec.domainName);
      }
   }

   /**
    * Returns the full identity-source set or, when the caller may not list it, a set holding only
    * the system source with a single domain built from the system domain name in both arguments,
    * so callers such as getSystemDomains still see that domain.
    */
   private IdentitySources getIdentitySourcesInternal() throws NotAuthenticated,
         InvalidCredentials, SsoServiceException, ADIDSAlreadyExistFault {
      IdentitySources identitySources = null;
      try {
         // Only NoPermission is caught; any other fault from the listing, and any fault from the
         // fallback call itself, goes to the caller.
         identitySources = getManagementService().get();
       // Without permission to list the sources, fall back to the system domain only
      } catch(NoPermission e0) {
         String systemDomainName = getManagementService().getSystemDomainName();
         // ldaps, localOS and nativeAD stay unset in the fallback, so the callers' null checks
         // skip those sources.
         identitySources = new IdentitySources();
         identitySources.system = new IdentitySource(
           systemDomainName,
           new Domain[] { new Domain(systemDomainName,  systemDomainName) });
      }
      return identitySources;
   }

   /**
    * Registers an LDAP identity source. createLdapIdsDetails normalises the URLs and base DNs, and
    * credentials exist only for password authentication; without an authenticationSpec both the
    * type and the credentials are passed as null.
    */
   @Override
   public void registerLdapDomain(ExternalDomainSpec domainSpec) throws Exception {
      // Thrown before the try block, so this exception is neither logged nor passed through
      // transformBackendException.
      if (domainSpec == null) {
         throw new IllegalArgumentException("domainSpec");
      }
      try {
         // A malformed primary or failover URL raises URISyntaxException here, which the catch
         // below logs and transforms.
         LdapIdentitySourceDetails idSourceDetails = createLdapIdsDetails(domainSpec);
         AuthenticationCredentials creds = null;
         if (domainSpec.authenticationSpec != null) {
            // Null when the authentication type is not password.
            creds = createAuthenticationCredentails(domainSpec.authenticationSpec);
         }

         String domainAlias = domainSpec.domainAlias;
         // A whitespace-only alias such as "  " is sent as null, the same as giving no alias.
         if ((domainAlias != null) && (domainAlias.trim().isEmpty())) {
            domainAlias = null;
         }

         getManagementService().registerLdap(
               domainSpec.serverType,
               domainSpec.domainName,
               domainAlias,
               idSourceDetails,
               domainSpec.authenticationSpec != null
                     ? domainSpec.authenticationSpec.authenticationType : null,
               creds);
      } catch (Exception e) {
         _logger.error("Error adding LDAP domains : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Returns every certificate stored by the SSO SSL certificate manager as strings. The manager
    * is reached in two steps: the management service supplies its object reference and the admin
    * service turns that into a CertificateManager. Failures are neither logged nor transformed
    * here.
    */
   public String[] getExternalDomainsCertificates() throws InvalidCredentials,
   SsoServiceException{
      SsoAdminService ssoAdminService =
            getAdminService(SessionUtil.getHttpSession());
      IdentitySourceManagementService manageService = getManagementService();
      // The same reference-to-manager lookup is repeated in addExternalDomainCertificate and
      // removeExternalDomainCertificate.
      ManagedObjectReference sslMgrRef = manageService.getSslCertificateManager();
      CertificateManager sslMrg =
            ssoAdminService.getManagedObject(CertificateManager.class, sslMgrRef);

      return sslMrg.getAllCertificates();
   }

   /**
    * Asks the backend to test reaching the LDAP server at ldapUrl with the given authentication. A
    * malformed URL raises URISyntaxException inside the try and is logged and transformed like a
    * backend fault; a null authSpec fails early instead.
    */
   @Override
   public void probeConnectivity(String ldapUrl, AuthenticationSpec authSpec) throws Exception {
      if (authSpec == null) {
         throw new IllegalArgumentException("authSpec");
      }
      try {
         // Null credentials for non-password types, as in registerLdapDomain.
         AuthenticationCredentials creds = createAuthenticationCredentails(authSpec);
         getManagementService().probeConnectivity(
               new URI(ldapUrl),
               authSpec.authenticationType ,
               creds);
      } catch (Exception e) {
         _logger.error("Error probing connectivity : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Deletes the identity source by name; no local check is made on the name before the backend
    * call.
    */
   @Override
   public void removeDomain(String domainName) throws Exception {
      try {
         getManagementService().delete(domainName);
      } catch (Exception e) {
         _logger.error("Error removing domain:" + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Re-sends the native AD account settings. With useMachineAccount true, user name and password
    * go out as empty strings and the SPN as null, and authenticationSpec is not read; otherwise
    * authenticationSpec must be non-null.
    */
   @Override
   public void updateActiveDirectoryDomain(NativeAdDomainSpec spec) throws Exception {
      if (spec == null) {
         throw new IllegalArgumentException("The provided NativeAdDomainSpec could not be null");
      }

      try {
         IdentitySourceManagementService sourceManagementService = getManagementService();
         String domainName = spec.domainName;
         boolean useMachineAccount = spec.useMachineAccount;
         String userName = "";
         String password = "";
         String servicePrincipalName = null;
         if (useMachineAccount == false) {
            userName = spec.authenticationSpec.username;
            password = spec.authenticationSpec.password;
            servicePrincipalName = spec.servicePrincipalName;
         }

         AuthenticationCredentials credentials = new AuthenticationCredentials(userName, password, useMachineAccount, servicePrincipalName);
         // An empty ExternalDomainSchemaDetails is passed; no schema settings come from the spec.
         sourceManagementService.updateActiveDirectory(domainName, credentials, new ExternalDomainSchemaDetails ());

      } catch (Exception e) {
         _logger.error("Error updating native AD domain: " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Updates an LDAP source in two backend calls: first authentication type and credentials, only
    * when authenticationSpec is present, then the connection details. If the second call fails,
    * the first has already taken effect.
    */
   @Override
   public void updateExternalDomain(ExternalDomainSpec domainSpec) throws Exception {
      if (domainSpec == null) {
         throw new IllegalArgumentException("domainSpec");
      }
      try {
         IdentitySourceManagementService manageService = getManagementService();
         if (domainSpec.authenticationSpec != null) {
            AuthenticationCredentials creds = createAuthenticationCredentails(domainSpec.authenticationSpec);
            manageService.updateLdapAuthnType(domainSpec.domainName, domainSpec.authenticationSpec.authenticationType,creds);
         }
         LdapIdentitySourceDetails idSourceDetails = createLdapIdsDetails(domainSpec);
         manageService.updateLdap(domainSpec.domainName, idSourceDetails);
      } catch (Exception e) {
         _logger.error("Error updating LDAP domain: " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Adds a certificate to the SSO store. The text is parsed as an X.509 certificate, in any form
    * CertificateFactory accepts such as PEM, and re-encoded as plain Base64 DER without header
    * lines, which is what addCertificate receives.
    */
   @Override
   public void addExternalDomainCertificate(String cert) throws Exception {
      if (cert == null) {
         throw new IllegalArgumentException("certificate");
      }
      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(cert.getBytes());
         CertificateFactory cf = CertificateFactory.getInstance(X_509_CERTIFICATE);
         // Throws CertificateException for text that is not a certificate; if the stream holds
         // several, only the first is read.
         Certificate certificate = cf.generateCertificate(bais);
         // The parameter is reassigned, so from here cert holds the normalised Base64 form rather
         // than the caller's text.
         cert = new String(Base64.encode(certificate.getEncoded()));

         SsoAdminService ssoAdminService =
               getAdminService(SessionUtil.getHttpSession());
         IdentitySourceManagementService manageService = getManagementService();
         ManagedObjectReference sslMgrRef = manageService.getSslCertificateManager();
         CertificateManager sslMrg =
               ssoAdminService.getManagedObject(CertificateManager.class, sslMgrRef);

         sslMrg.addCertificate(cert);

      } catch (Exception e) {
         _logger.error("Error adding LDAP certificate : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Deletes the stored certificate with the given thumbprint and returns the manager's result,
    * logging both the request and the outcome at debug level.
    */
   public boolean removeExternalDomainCertificate(String thumbprint) throws Exception {
      _logger.debug("removeExternalDomainCertificate: " + thumbprint);
      try {
         SsoAdminService ssoAdminService =
               getAdminService(SessionUtil.getHttpSession());
         IdentitySourceManagementService manageService = getManagementService();
         ManagedObjectReference sslMgrRef = manageService.getSslCertificateManager();
         CertificateManager sslMrg =
               ssoAdminService.getManagedObject(CertificateManager.class, sslMgrRef);
         sslMrg.findCertificate(thumbprint);
         sslMrg.getAllCertificates();
         // The boolean comes straight from deleteCertificate and is returned unchanged.
         boolean result = sslMrg.deleteCertificate(thumbprint);
         _logger.debug("removeExternalDomainCertificate result = " + (result ? "true" : "false"));
         return result;
      } catch (Exception e) {
         _logger.error("Error removing LDAP certificate : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * A null array from the backend becomes an immutable empty list; otherwise Arrays.asList gives
    * a fixed-size list backed by that array, so neither result can be added to or shrunk.
    */
   @Override
   public List<String> getDefaultDomains() throws Exception {
      try {
         String[] defaultDomains = getManagementService().getDefaultDomains();
         if (defaultDomains != null) {
            return Arrays.asList(defaultDomains);
         }
         else
            return Collections.emptyList();
      } catch (Exception e) {
         _logger.error("Error getting default domains : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * The array is passed through unchanged, with no null or duplicate check here.
    */
   @Override
   public void setDefaultDomains(String[] defaultDomains) throws Exception {
      try {
         getManagementService().setDefaultDomains(defaultDomains);
      } catch (Exception e) {
         _logger.error("Error setting default domain : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Registers the local OS source under the given name, with no local checks.
    */
   @Override
   public void registerLocalOSDomain(String domainName) throws Exception {
      try {
         getManagementService().registerLocalOS(domainName);
      } catch (Exception e) {
         _logger.error("Error registering local domain : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Registers the native AD source. With the machine account, user name, password and SPN all
    * stay empty strings. Credentials are built outside the try block, so only failures of the
    * backend call are logged and transformed.
    */
   @Override
   public void registerNativeAd(NativeAdDomainSpec domainSpec) throws Exception {
      String domainName = domainSpec.domainName;
      boolean useMachineAcc = domainSpec.useMachineAccount;
      String userName = "";
      String password = "";
      String servicePrincipalName = "";

      if (useMachineAcc == false) {
         userName = domainSpec.authenticationSpec.username;
         password = domainSpec.authenticationSpec.password;
         servicePrincipalName = domainSpec.servicePrincipalName;
      }
      AuthenticationCredentials creds = new AuthenticationCredentials(userName, password, useMachineAcc, servicePrincipalName);
      try {
         getManagementService().registerActiveDirectory(domainName, creds, new ExternalDomainSchemaDetails());
      } catch (Exception e) {
         _logger.error("Error registering local domain : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Maps each stored certificate matching a requested thumbprint to the name of the LDAPS source
    * whose server presents it or a certificate it signed. Each LDAPS source's chain is fetched
    * from its primary URL's host and port and compared by findValidatingCertificates. A failing
    * source is skipped; if any failed, unmatched requested thumbprints get UNKNOWN_DOMAIN and the
    * message goes under "error".
    */
   public Map<String, String> getExternalDomainsCertificateUsage(X509UsageSpec[] certificates)
         throws SsoServiceException, NotAuthenticated, NoPermission, InvalidCredentials,
         ADIDSAlreadyExistFault {
      Map<String, String> usageMap = new HashMap<String, String>();
      // Calls get() directly rather than getIdentitySourcesInternal, so NoPermission reaches the
      // caller instead of the system-only fallback.
      IdentitySources sources = getManagementService().get();
      // With no LDAP sources the result is an empty map and the certificate store is never read.
      if (ArrayUtil.isNullOrEmpty(sources.ldaps)) {
         return usageMap;
      }

      // Read once, before the loop; an IllegalStateException from it is not caught here and ends
      // the whole call.
      X509Certificate[] domainCerts = getExternalDomainCertificates(certificates);

      // Holds only the last failure's message when several sources fail.
      String errMsg = null;
      for (LdapIdentitySource ldap : sources.ldaps) {
         LdapIdentitySourceDetails details = ldap.getDetails();
         URI primary = details != null ? details.getPrimaryUrl() : null;
         String scheme = primary != null ? primary.getScheme() : null;
         if (scheme == null || !scheme.matches(LDAPS_REGEX)) {
            // Only examine the LDAP-S instances
            continue;
         }
         try {
            String host = primary.getHost();
            // getPort returns -1 when the URL has no explicit port, and that value is passed on as
            // is.
            int port = primary.getPort();
            X509Certificate[] dupDomainCerts =
                  findValidatingCertificates(domainCerts,
                        getManagementService().getSslIdentity(host, port).certificates);

            for (X509Certificate dup : dupDomainCerts) {
               String thumbprint = CertificateUtil.getThumbprint(dup);
               // put overwrites an earlier entry, so a certificate shared by two sources keeps the
               // name of the one processed later.
               usageMap.put(thumbprint, ldap.getName());
            }
         } catch (Exception e) {
            // A failing source must not stop the processing of the others;
            // the message is passed back to the client
            errMsg = e.getLocalizedMessage();
            _logger.warn("Error getting LDAP domain certificate usage:" + e.getMessage());
         }
      }
      // Taken when no source failed, or every failure had a null or empty message.
      if (StringUtil.isNullOrEmpty(errMsg)) {
         return usageMap;
      }
      // After an error the usage of the remaining certificates cannot be determined
      for (X509UsageSpec spec : certificates) {
         // Example: thumbprints A and B requested, A matched source "ldap1" and a later source
         // failed with message M: result is {A: "ldap1", B: "?", "error": M}.
         if (!usageMap.containsKey(spec.thumbprint)) {
            usageMap.put(spec.thumbprint, UNKNOWN_DOMAIN);
         }
      }
      // The error message is returned under the "error" key
      usageMap.put("error", errMsg);
      return usageMap;
   }

   /**
    * Collects the names and aliases of the system source's domains into one set, skipping null or
    * empty values. Example: domains [("vsphere.local", alias "VSPHERE")] give {"vsphere.local",
    * "VSPHERE"}. Through getIdentitySourcesInternal this also works without listing permission.
    */
   public Set<String> getSystemDomains() throws Exception {
      Set<String> result = new HashSet<String>();
      try {
         IdentitySources identitySources = getIdentitySourcesInternal();
         IdentitySource systemIdSource = identitySources.getSystem();
         for (Domain dom : systemIdSource.getDomains()) {
            String name = dom.getName();
            String altn = dom.getAlias();
            if (!StringUtil.isNullOrEmpty(name)) {
               result.add(name);
            }
            if (!StringUtil.isNullOrEmpty(altn)) {
               result.add(altn);
            }
         }
         return result;
      } catch (Exception e) {
         _logger.error("Error retrieving system domains : " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Returns the stored certificates related to a server's chain: those equal to a chain entry,
    * and those whose public key verifies a chain entry's signature, meaning they issued it.
    * Example: chain [server, intermediate] and a stored root that signed the intermediate returns
    * the root. A stored certificate is added once per chain entry it matches, so it can appear
    * twice.
    */
   private X509Certificate[] findValidatingCertificates(X509Certificate[] domainCerts, String[] chain)
         throws UnsupportedEncodingException, CertificateException, NoSuchAlgorithmException {
      List<X509Certificate> result = new ArrayList<X509Certificate>();
      for (String cert : chain) {
         // A chain entry that cannot be parsed throws out of this method, which the caller's
         // per-source catch turns into a failed source.
         X509Certificate ssoCert = (X509Certificate) CertificateUtil
               .generateCertificate(cert);
         for (X509Certificate domCert : domainCerts) {
            if (ssoCert.equals(domCert)) {
               // A direct match - include into result
               result.add(domCert);
            } else try {
               // verify throws on a signature mismatch or wrong key type; the catch below turns
               // either into no match.
               ssoCert.verify(domCert.getPublicKey());
               result.add(domCert);
            } catch (Exception e) {
               // Not a chain - don't include into result
            }
         }
      }
      // ArrayUtil builds the typed array from the list
      return (X509Certificate[]) ArrayUtil.toArray(result, X509Certificate.class);
   }

   /**
    * Copies an LDAP source into an ExternalDomainSpec: type, name and first domain's alias always;
    * friendly name, base DNs, timeout and URLs only when details exist; authentication type and
    * user name only when authentication details exist. No password is copied into the spec.
    */
   private static ExternalDomainSpec createLdapSpec(LdapIdentitySource ldap) {
      ExternalDomainSpec spec = new ExternalDomainSpec();
      spec.serverType = ldap.getType();
      spec.domainName = ldap.getName();
      // Expects at least one domain entry; the first entry's alias is taken as the source alias.
      spec.domainAlias = ldap.getDomains()[0].getAlias();
      if (ldap.details != null) {
         spec.friendlyName = ldap.getDetails().getFriendlyName();
         spec.userBaseDn = ldap.getDetails().getUserBaseDn();
         spec.groupBaseDn = ldap.getDetails().getGroupBaseDn();
         spec.searchTimeoutSeconds = ldap.getDetails().getSearchTimeoutSeconds();
         // URIs are turned back into strings, the form createLdapIdsDetails parses again on the
         // way in.
         if (ldap.getDetails().getPrimaryUrl() != null) {
            spec.primaryUrl = ldap.getDetails().getPrimaryUrl().toString();
         }
         if (ldap.getDetails().getFailoverUrl() != null) {
            spec.failoverUrl = ldap.getDetails().getFailoverUrl().toString();
         }
      }

      if (ldap.authenticationDetails != null) {
         spec.authenticationSpec = createAuthenticationSpec(ldap
               .getAuthenticationDetails());
      }

      return spec;
   }

   private static AuthenticationSpec createAuthenticationSpec(AuthenticationDetails authDetails) {
      AuthenticationSpec spec = new AuthenticationSpec();
      spec.authenticationType = authDetails.getAuthenticationType();
      spec.username = authDetails.getUsername();
      return spec;
   }

   private LdapIdentitySourceDetails createLdapIdsDetails(ExternalDomainSpec domainSpec)
         throws URISyntaxException {
      String userBaseDn = domainSpec.userBaseDn;
      String groupBaseDn = domainSpec.groupBaseDn;
      // Blank base DNs are treated as unset
      if (userBaseDn != null && userBaseDn.trim().isEmpty()) {
         userBaseDn = null;
      }
      if (groupBaseDn != null && groupBaseDn.trim().isEmpty()) {
         groupBaseDn = null;
      }
      URI primaryUrl = null;
      URI failoverUrl = null;

      if (isNotEmpty(domainSpec.primaryUrl)) {
         primaryUrl = new URI(domainSpec.primaryUrl);
      }
      if (isNotEmpty(domainSpec.failoverUrl)) {
         failoverUrl = new URI(domainSpec.failoverUrl);
      }
      // friendlyName and searchTimeoutSeconds pass through without normalisation.
      return new LdapIdentitySourceDetails(
            domainSpec.friendlyName,
            userBaseDn,
            groupBaseDn,
            primaryUrl,
            failoverUrl,
            domainSpec.searchTimeoutSeconds);
   }

   /**
    * True for any string with a non-whitespace character; null, "" and "  " give false.
    */
   private boolean isNotEmpty(String s) {
      return (s != null) && (!s.trim().isEmpty());
   }

   /**
    * Example: type password, user "admin", password null gives credentials ("admin", "", false,
    * null); any other type, or a null type, gives null.
    */
   private AuthenticationCredentials createAuthenticationCredentails(AuthenticationSpec authSpec) {
      // Only password authentication needs credentials
      if (!AUTHENTICATION_TYPE_PASSWORD.equals(authSpec.authenticationType)) {
         return null;
      }
      String user = authSpec.username;
      String pass = authSpec.password;
      // Missing values are sent as empty strings
      if (user == null) {
         user = "";
      }
      if (pass == null) {
         pass = "";
      }
      return new AuthenticationCredentials(
            user,
            pass,
            false,
            null);
   }

   /**
    * Thumbprints are compared case-insensitively. If decoding or loading fails, an
    * IllegalStateException is thrown, so an empty array means that no certificate matched.
    */
   private X509Certificate[] getExternalDomainCertificates(X509UsageSpec[] certificates) {
      // Only the stored certificates matching one of the given thumbprints are returned
      List<X509Certificate> result = new ArrayList<X509Certificate>();
      // Example: stored certificates X and Y, requested thumbprint of Y written in lower case: the
      // result is [Y].
      try {
         String[] domainCerts = getExternalDomainsCertificates();
         for (String cert : domainCerts) {
            X509Certificate domCert = (X509Certificate) CertificateUtil
                  .decodeCertificate(cert);
            String thumbprint = CertificateUtil.getThumbprint(domCert);
            if (hasMatchingCertificate(certificates, thumbprint)) {
               result.add(domCert);
            }
         }
      } catch (Exception e) {
         // The failure is logged and passed on to the caller
         _logger.warn("Cannot construct IdS X509Certificate objects:" + e.getMessage());
         // The unchecked wrapper lets the failure leave getExternalDomainsCertificateUsage, whose
         // throws clause lists only checked backend faults.
         throw new IllegalStateException(
               "Cannot construct IdS X509Certificate objects:" + e.getMessage(), e);
      }
      return ArrayUtil.toArray(result, X509Certificate.class);
   }

   /**
    * Linear scan; a null requested thumbprint never matches, since equalsIgnoreCase returns false
    * for null.
    */
   private boolean hasMatchingCertificate(X509UsageSpec[] certificates, String thumbprint) {
      for (X509UsageSpec spec : certificates) {
         if (thumbprint.equalsIgnoreCase(spec.thumbprint)) {
            return true;
         }
      }
      return false;
   }

   /**
    * @return the certificate chain that the server at the URL presents
    */
   public ConfigurationManagementService.CertificateChain getSslIdentity(URI url) throws Exception {
      // Only host and port of the URL are used; a URL without an explicit port passes -1.
      try {
         return getManagementService().getSslIdentity(url.getHost(), url.getPort());
      } catch (Exception e) {
         _logger.error("Error getting the SSL identity of " + url + ": " + e.getMessage(), e);
         throw transformBackendException(e);
      }
   }

   /**
    * Every backend call in this class goes through here or getAdminService with the current HTTP
    * session; nothing is cached between calls.
    */
   private IdentitySourceManagementService getManagementService() throws SsoServiceException {
      SsoAdminService ssoAdminService =
            getAdminService(SessionUtil.getHttpSession());
      return ssoAdminService.getIdentitySourceManagementService();
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vsphere.client.sso.admin.DomainManagementService#setLogonBannerTitle(java.lang.String)
    */
   @Override
   public void setLogonBannerTitle(String title) throws Exception {
      // The logon-banner methods wrap every failure in SsoServiceException instead of calling
      // transformBackendException.
      try {
         SsoAdminService ssoAdminService = getAdminService(SessionUtil.getHttpSession());
         ssoAdminService.getDomainManagementService()
                        .setLogonBannerTitle(title);
      } catch (Exception e) {
         _logger.error("Error getting login banner title: " + e.getMessage(), e);
         throw new SsoServiceException(e);
      }
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vsphere.client.sso.admin.DomainManagementService#getLogonBannerTitle()
    */
   @Override
   public String getLogonBannerTitle() throws Exception {
      String title = null;
      try {
         SsoAdminService ssoAdminService = getAdminService(SessionUtil.getHttpSession());
         // The backend's title is returned as is, null included.
         title = ssoAdminService.getDomainManagementService().getLogonBannerTitle();
      } catch (Exception e) {
         _logger.error("Error getting login banner title: " + e.getMessage(), e);
         throw new SsoServiceException(e);
      }

      return title;
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vsphere.client.sso.admin.DomainManagementService#setLogonBannerContent(java.lang.String)
    */
   @Override
   public void setLogonBannerContent(String content) throws Exception {
      try {
         SsoAdminService ssoAdminService = getAdminService(SessionUtil.getHttpSession());
         ssoAdminService.getDomainManagementService().setLogonBannerContent(content);
      } catch (Exception e) {
         _logger.error("Error setting login banner content: " + e.getMessage(), e);
         throw new SsoServiceException(e);
      }
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vsphere.client.sso.admin.DomainManagementService#getLogonBannerContent()
    */
   @Override
   public String getLogonBannerContent() throws Exception {
      String content = null;
      try {
         SsoAdminService ssoAdminService = getAdminService(SessionUtil.getHttpSession());
         // The backend's content is returned as is, null included.
         content = ssoAdminService.getDomainManagementService().getLogonBannerContent();
      } catch (Exception e) {
         _logger.error("Error getting login banner content: " + e.getMessage(), e);
         throw new SsoServiceException(e);
      }

      return content;
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vsphere.client.sso.admin.DomainManagementService#setLogonBannerCheckboxFlag(boolean)
    */
   @Override
   public void setLogonBannerCheckboxFlag(boolean checkboxFlag) throws Exception {
      try {
         SsoAdminService ssoAdminService = getAdminService(SessionUtil.getHttpSession());
         ssoAdminService.getDomainManagementService().setLogonBannerCheckboxFlag(checkboxFlag);
      } catch (Exception e) {
         _logger.error("Error setting login banner content: " + e.getMessage(), e);
         throw new SsoServiceException(e);
      }
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vsphere.client.sso.admin.DomainManagementService#getLogonBannerCheckboxFlag()
    */
   @Override
   public boolean getLogonBannerCheckboxFlag() throws Exception {
      // false is only the initial value; on failure an exception is thrown rather than this value
      // returned.
      boolean status = false;
      try {
         SsoAdminService ssoAdminService = getAdminService(SessionUtil.getHttpSession());
         status = ssoAdminService.getDomainManagementService().getLogonBannerCheckboxFlag();
      } catch (Exception e) {
         _logger.error("Error getting login banner content: " + e.getMessage(), e);
         throw new SsoServiceException(e);
      }

      return status;
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vsphere.client.sso.admin.DomainManagementService#disableLogonBanner()
    */
   @Override
   public void disableLogonBanner() throws Exception {
      try {
         SsoAdminService ssoAdminService = getAdminService(SessionUtil.getHttpSession());
         ssoAdminService.getDomainManagementService().disableLogonBanner();
      } catch (Exception e) {
         _logger.error("Error setting login banner content: " + e.getMessage(), e);
         throw new SsoServiceException(e);
      }
   }

   /**
    * {@inheritDoc}
    *
    * @see com.vmware.vsphere.client.sso.admin.DomainManagementService#getLogonBannerStatus()
    */
   @Override
   public boolean getLogonBannerStatus() throws Exception {
      // As above, false is never returned after a failure; the exception is thrown instead.
      boolean status = false;
      try {
         SsoAdminService ssoAdminService = getAdminService(SessionUtil.getHttpSession());
         // SSO reports whether the banner is disabled; this returns whether it is active
         status = !ssoAdminService.getDomainManagementService().isLogonBannerDisabled();
      } catch (Exception e) {
         _logger.error("Error getting login banner content: " + e.getMessage(), e);
         throw new SsoServiceException(e);
      }

      return status;
   }
}
