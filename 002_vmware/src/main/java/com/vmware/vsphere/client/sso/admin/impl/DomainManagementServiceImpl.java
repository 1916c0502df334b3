/*
 * Adapts the client's domain (identity source) operations to the SSO admin binding. Most public
 * methods get the session's admin service through getAdminService(SessionUtil.getHttpSession()),
 * call the matching backend operation, and log and rethrow any failure. Converters turn backend
 * ExternalDomain records into DomainSpec objects for reading, and turn ExternalDomainSpec input
 * into ExternalDomainDetails plus password credentials for writing, with blank strings sent as
 * null. Certificate operations reach the SSL certificate manager through a managed object
 * reference obtained from the domain management service. getExternalDomainsCertificateUsage
 * combines these: it selects stored certificates by requested thumbprint and matches them against
 * the certificates that each ldaps domain's server presents.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.CertificateManager;
import com.vmware.vim.binding.sso.admin.Domains;
import com.vmware.vim.binding.sso.admin.ExternalDomain;
import com.vmware.vim.binding.sso.admin.ExternalDomainDetails;
import com.vmware.vim.binding.sso.admin.fault.DirectoryServiceConnectionFault;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;

/**
 * Implementation of the domain management service on top of the SSO admin
 * service.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class DomainManagementServiceImpl extends AdminServiceBase implements
      DomainManagementService {
   private static final Log _logger = LogFactory
         .getLog(DomainManagementServiceImpl.class);

   /****************************
    * Public fields
    ****************************/
   public static final String UNKNOWN_DOMAIN = "?";
   /****************************
    * Private fields
    ****************************/
   private static final String AUTHENTICATION_TYPE_PASSWORD = ExternalDomain.AuthenticationType.password
         .toString();
   // Matches the ldaps scheme in any letter case
   private static final String LDAPS_REGEX = "[lL][dD][aA][pP][sS]";

   /**
    * All three constructors only hand their arguments to AdminServiceBase, which supplies
    * getAdminService to every backend call below.
    */
   public DomainManagementServiceImpl(SsoService ssoService,
         BackendExceptionTransformer exceptionTransformer) {
      super(ssoService, exceptionTransformer);
   }

   public DomainManagementServiceImpl(SsoService ssoService,
         Boolean use6Backend, BackendExceptionTransformer exceptionTransformer) {
      super(ssoService, use6Backend, exceptionTransformer);
   }

   public DomainManagementServiceImpl(SsoAdminService ssoAdminService) {
      super(ssoAdminService);
   }

   /**
    * The domains of this backend are its identity sources, one domain each.
    */
   @Override
   public List<DomainSpec> getDomains() throws Exception {
      // Always lists without a refresh, because the flag is passed as false.
      return getIdentitySources(false);
   }

   /** {@inheritDoc} */
   @Override
   public List<DomainSpec> getIdentitySources(boolean refresh) throws Exception {
      try {
         // Without permission to list domains this holds only the system domain name, so the
         // resulting list then has a single entry.
         Domains domains = getDomainsInternal();

         // Entries are appended in a fixed order: the system domain first, then the local OS
         // domain, then each external domain in backend order.
         List<DomainSpec> domainList = new LinkedList<DomainSpec>();
         if (domains.systemDomainName != null) {
            DomainSpec spec = new DomainSpec();
            spec.domainName = domains.systemDomainName;
            domainList.add(spec);
         }

         if (domains.localOSDomainName != null) {
            LocalOSDomainSpec spec = new LocalOSDomainSpec();
            spec.domainName = domains.localOSDomainName;
            domainList.add(spec);
         }

         if (domains.externalDomains != null) {
            for (ExternalDomain eDomain : domains.externalDomains) {
               // Each external domain becomes an ExternalDomainSpec that carries no password, only
               // the authentication type and username.
               domainList.add(createExternalDomainSpec(eDomain));
            }
         }

         // This makes a second backend call for the default domain names, so a failure there fails
         // the whole listing.
         this.updateDefaultDomainInfo(domainList);
         return domainList;
      } catch (Exception ex) {
         // The log tag names getDomains even when getIdentitySources was called directly.
         _logger.error("DomainManagementServiceImpl.getDomains", ex);
         throw ex;
      }
   }

   /**
    * Get the Domains object. Without permission to list the domains, only the
    * system domain name is returned.
    *
    * @return the domains
    * @throws NotAuthenticated
    * @throws InvalidCredentials
    * @throws SsoServiceException
    */
   private Domains getDomainsInternal() throws NotAuthenticated,
         InvalidCredentials, SsoServiceException {

      Domains domains = null;
      HttpSession httpSession = SessionUtil.getHttpSession();

      try {
         // Only NoPermission is caught; if the fallback call in the handler also fails, that
         // exception propagates to the caller.
         domains = getAdminService(httpSession).getDomainManagementService()
               .getDomains();

      } catch (NoPermission exception) {
         // Fall back to the system domain name only
         String systemDomainName = getAdminService(httpSession)
               .getDomainManagementService().getSystemDomainName();

         // Only systemDomainName is set on this object, and callers check the other fields for
         // null before using them.
         domains = new Domains();
         domains.systemDomainName = systemDomainName;
      }
      return domains;
   }

   /**
    * Updates isDefault property of each of the passed in DomainSpecs
    *
    * @param domainsList
    * @throws Exception
    */
   private void updateDefaultDomainInfo(List<DomainSpec> domainsList)
         throws Exception {
      // The defaults are fetched once and reused for every entry in the loop.
      List<String> defaultDomains = getDefaultDomains();
      for (DomainSpec ds : domainsList) {
         // A domain is marked default only on an exact, case-sensitive name match, and every entry
         // is overwritten, so earlier isDefault values are discarded.
         ds.isDefault = defaultDomains.contains(ds.domainName);
      }
   }

   /** {@inheritDoc} */
   @Override
   public void registerLdapDomain(ExternalDomainSpec domainSpec)
         throws Exception {
      if (domainSpec == null) {
         throw new IllegalArgumentException("domainSpec");
      }
      try {
         // The details are built before any backend call, so a malformed primary or failover URL
         // fails with URISyntaxException and nothing is registered.
         ExternalDomainDetails externalDomainDetails = createExternalDomainDetails(domainSpec);

         com.vmware.vim.binding.sso.admin.DomainManagementService.AuthenticationCredentails authenticationCredentails = null;
         // Without an authentication spec, both the type and the credentials reach the backend as
         // null; with a non-password type, only the credentials are null.
         if (domainSpec.authenticationSpec != null)
            authenticationCredentails = createAuthenticationCredentails(domainSpec.authenticationSpec);

         HttpSession httpSession = SessionUtil.getHttpSession();

         // Only a whitespace-only alias is replaced by null; a null alias stays null, and any
         // other alias is sent untrimmed.
         String originalAlias = domainSpec.domainAlias;
         String modifiedAlias = null;
         if (originalAlias != null && originalAlias.trim().isEmpty()) {
            // A blank alias is sent as null
            modifiedAlias = null;
         } else {
            modifiedAlias = originalAlias;
         }

         getAdminService(httpSession).getDomainManagementService()
               .addExternalDomain(domainSpec.serverType, domainSpec.domainName,
                     modifiedAlias, externalDomainDetails,
                     domainSpec.authenticationSpec == null ? null
                           : domainSpec.authenticationSpec.authenticationType,
                     authenticationCredentails);

      } catch (Exception ex) {
         // The log tag names addExternalDomain, the backend operation, rather than this method.
         _logger.error("DomainManagementServiceImpl.addExternalDomain", ex);
         throw ex;
      }
   }

   /**
    * Resolves the certificate manager in three steps: domain management service, then its SSL
    * certificate manager reference, then the managed object for that reference. Exceptions reach
    * the caller without being logged.
    */
   public String[] getExternalDomainsCertificates() throws InvalidCredentials,
         SsoServiceException {

      SsoAdminService ssoAdminService = getAdminService(SessionUtil
            .getHttpSession());

      com.vmware.vim.binding.sso.admin.DomainManagementService domainManagementService = ssoAdminService
            .getDomainManagementService();

      ManagedObjectReference mor = domainManagementService
            .getSslCertificateManager();

      // The class argument determines the proxy type returned, and the cast relies on it matching
      // CertificateManager.
      CertificateManager certificateManager = (CertificateManager) ssoAdminService
            .getManagedObject(CertificateManager.class, mor);

      String[] certificates = certificateManager.getAllCertificates();

      return certificates;
   }

   /** {@inheritDoc} */
   @Override
   public void probeConnectivity(String primaryUrl,
         AuthenticationSpec authenticationSpec) throws Exception {
      // The URL itself is not checked here. new URI throws URISyntaxException for malformed text
      // and NullPointerException for null, and both are logged and rethrown like backend faults.
      if (authenticationSpec == null) {
         throw new IllegalArgumentException("authSpec");
      }
      try {
         HttpSession httpSession = SessionUtil.getHttpSession();
         // For a non-password authentication type these credentials are null.
         com.vmware.vim.binding.sso.admin.DomainManagementService.AuthenticationCredentails authenticationCredentails = createAuthenticationCredentails(authenticationSpec);

         getAdminService(httpSession).getDomainManagementService()
               .probeConnectivity(new URI(primaryUrl),
                     authenticationSpec.authenticationType,
                     authenticationCredentails);
      } catch (Exception ex) {
         _logger.error("DomainManagementServiceImpl.probeConnectivity", ex);
         throw ex;
      }
   }

   /** {@inheritDoc} */
   @Override
   public void removeDomain(String domainName) throws Exception {
      try {
         // The name is passed unchecked, so null or unknown names are left to the backend to
         // reject.
         getAdminService(SessionUtil.getHttpSession())
               .getDomainManagementService().deleteDomain(domainName);
      } catch (Exception ex) {
         _logger.error("DomainManagementServiceImpl.removeDomain", ex);
         throw ex;
      }
   }

   /** {@inheritDoc} */
   @Override
   public void updateExternalDomain(ExternalDomainSpec domainSpec)
         throws Exception {
      if (domainSpec == null) {
         throw new IllegalArgumentException("domainSpec");
      }
      try {
         SsoAdminService ssoAdminService = getAdminService(SessionUtil
               .getHttpSession());

         com.vmware.vim.binding.sso.admin.DomainManagementService domainManagementService = ssoAdminService
               .getDomainManagementService();

         // The authentication change is sent first and is not reverted here if the later details
         // update throws. Without an authentication spec, only the details change.
         if (domainSpec.authenticationSpec != null) {
            com.vmware.vim.binding.sso.admin.DomainManagementService.AuthenticationCredentails authenticationCredentails = createAuthenticationCredentails(domainSpec.authenticationSpec);

            domainManagementService.updateExternalDomainAuthnType(
                  domainSpec.domainName,
                  domainSpec.authenticationSpec.authenticationType,
                  authenticationCredentails);

         }

         // Blank base DNs and URLs in the spec become null in the details sent, as in
         // registration.
         ExternalDomainDetails externalDomainDetails = createExternalDomainDetails(domainSpec);

         domainManagementService.updateExternalDomainDetails(
               domainSpec.domainName, externalDomainDetails);
      } catch (Exception ex) {
         _logger.error("DomainManagementServiceImpl.updateExternalDomain", ex);
         throw ex;
      }
   }

   /** {@inheritDoc} */
   @Override
   public void addExternalDomainCertificate(String certificateBase64Contents)
         throws Exception {
      // Only null is rejected here; unparsable text fails in the certificate factory with
      // CertificateException, which is logged and rethrown.
      if (certificateBase64Contents == null) {
         throw new IllegalArgumentException("certificate");
      }
      try {
         // The text is converted to bytes with the platform default charset. The X.509 factory
         // accepts a PEM block or raw DER bytes.
         ByteArrayInputStream bais = new ByteArrayInputStream(
               certificateBase64Contents.getBytes());

         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         Certificate certificate = cf.generateCertificate(bais);

         // Re-encodes the DER form as plain Base64 without PEM header lines, and that string is
         // what the certificate manager stores.
         String encodedCert = new String(Base64.encode(certificate
               .getEncoded()));

         SsoAdminService ssoAdminService = getAdminService(SessionUtil
               .getHttpSession());

         com.vmware.vim.binding.sso.admin.DomainManagementService domainManagementService = ssoAdminService
               .getDomainManagementService();

         // Uses the same lookup chain as getExternalDomainsCertificates to reach the certificate
         // manager.
         ManagedObjectReference mor = domainManagementService
               .getSslCertificateManager();

         CertificateManager certificateManager = (CertificateManager) ssoAdminService
               .getManagedObject(CertificateManager.class, mor);

         certificateManager.addCertificate(encodedCert);
      } catch (Exception ex) {
         _logger.error(
               "DomainManagementServiceImpl.addExternalDomainCertificate", ex);
         throw ex;
      }
   }

   /**
    * Not wrapped in the log-and-rethrow pattern: exceptions reach the caller unlogged, and the
    * backend's boolean is returned as is.
    */
   public boolean removeExternalDomainCertificate(String thumbprint)
         throws Exception {
      _logger.debug("removeExternalDomainCertificate: " + thumbprint);

      SsoAdminService ssoAdminService = getAdminService(SessionUtil
            .getHttpSession());

      com.vmware.vim.binding.sso.admin.DomainManagementService domainManagementService = ssoAdminService
            .getDomainManagementService();

      ManagedObjectReference mor = domainManagementService
            .getSslCertificateManager();

      CertificateManager certificateManager = (CertificateManager) ssoAdminService
            .getManagedObject(CertificateManager.class, mor);

      // The thumbprint is passed exactly as given, with no case normalization.
      boolean result = certificateManager.deleteCertificate(thumbprint);

      _logger.debug("removeExternalDomainCertificate result = "
            + (result ? "true" : "false"));

      return result;

   }

   /** {@inheritDoc} */
   @Override
   public List<String> getDefaultDomains() throws Exception {
      try {
         String[] defaultDomains = getAdminService(
               SessionUtil.getHttpSession()).getDomainManagementService()
               .getDefaultDomains();
         // A null array from the backend is treated as no default domains.
         if (defaultDomains != null) {
            // Arrays.asList returns a fixed-size view of the backend array, and the empty case
            // returns the immutable empty list, so callers must not add to either result.
            return Arrays.asList(defaultDomains);
         }
         return Collections.emptyList();
      } catch (Exception ex) {
         _logger.error("DomainManagementServiceImpl.getDefaultDomains", ex);
         throw ex;
      }
   }

   /** {@inheritDoc} */
   @Override
   public void setDefaultDomains(String[] defaultDomainNames) throws Exception {
      try {
         // The array is forwarded as given, including null.
         getAdminService(SessionUtil.getHttpSession())
               .getDomainManagementService().setDefaultDomains(
                     defaultDomainNames);
      } catch (Exception ex) {
         _logger.error("DomainManagementServiceImpl.setDefaultDomains", ex);
         throw ex;
      }
   }

   /** {@inheritDoc} */
   @Override
   public void registerLocalOSDomain(String domainAlias) throws Exception {
      try {
         // The alias is forwarded unchanged, unlike registerLdapDomain, which turns a blank alias
         // into null.
         getAdminService(SessionUtil.getHttpSession())
               .getDomainManagementService().registerLocalOSDomain(domainAlias);
      } catch (Exception ex) {
         _logger.error("DomainManagementServiceImpl.registerLocalOSDomain", ex);
         throw ex;
      }
   }

   /**
    * Maps the thumbprints of the given certificates to the names of the ldaps
    * external domains they validate. If a domain could not be checked, the
    * unmatched thumbprints map to {@link #UNKNOWN_DOMAIN} and the last error
    * message is put under the "error" key.
    */
   public Map<String, String> getExternalDomainsCertificateUsage(
         X509UsageSpec[] x509UsageSpec) throws SsoServiceException {
      // Holds thumbprint-to-domain-name entries and, after any per-domain failure, an extra entry
      // under the key error.
      Map<String, String> domainsCertificateUsage = new HashMap<String, String>();
      // Only the last failure message is kept, because each caught exception overwrites the
      // previous one.
      String error = null;
      SsoAdminService ssoAdminService = getAdminService(SessionUtil
            .getHttpSession());

      com.vmware.vim.binding.sso.admin.DomainManagementService domainManagementService = ssoAdminService
            .getDomainManagementService();

      // There is no NoPermission fallback here, unlike getDomainsInternal.
      Domains domains = domainManagementService.getDomains();
      // With no external domains the map is returned empty and without an error key, even when
      // thumbprints were requested.
      if (ArrayUtil.isNullOrEmpty(domains.externalDomains)) {
         return domainsCertificateUsage;
      }

      // Stored certificates whose thumbprints were requested
      X509Certificate[] omniScopelessCertificates = this
            .getExternalDomainCertificates(x509UsageSpec);

      // The stored certificates were fetched once before this loop and are reused for every
      // domain.
      for (ExternalDomain externalDomain : domains.externalDomains) {
         URI primaryUrl = externalDomain.details.primaryUrl;
         String scheme = primaryUrl == null ? null : primaryUrl.getScheme();
         // Only domains whose primary URL scheme is ldaps, in any letter case, are checked; a null
         // URL or another scheme is skipped without recording an error. getPort returns -1 when
         // the URL has no port, and that value is passed on.
         if (scheme != null && scheme.matches(LDAPS_REGEX)) {
            // Each domain is checked on its own, so a caught failure records its message and the
            // loop moves on to the next domain. Exception types not listed in the handlers leave
            // the method.
            try {
               // Keep only the certificates that validate the ones the
               // domain's server presents
               X509Certificate[] domainCertificates = findValidatingCertificates(
                     omniScopelessCertificates,
                     domainManagementService.getSslIdentity(
                           primaryUrl.getHost(), primaryUrl.getPort()).certificates);

               // put overwrites, so a certificate that validates several domains keeps the name of
               // the last domain checked.
               for (X509Certificate certificate : domainCertificates) {
                  String thumbprint = CertificateUtil
                        .getThumbprint(certificate);
                  domainsCertificateUsage.put(thumbprint, externalDomain.name);
               }
            } catch (NotAuthenticated ex) {
               error = ex.getLocalizedMessage();
               _logger.warn("getExternalDomainsCertificateUsage:" + ex.getMessage());
            } catch (NoPermission ex) {
               error = ex.getLocalizedMessage();
               _logger.warn("getExternalDomainsCertificateUsage:" + ex.getMessage());
            } catch (InvalidCredentials ex) {
               error = ex.getLocalizedMessage();
               _logger.warn("getExternalDomainsCertificateUsage:" + ex.getMessage());
            } catch (DirectoryServiceConnectionFault ex) {
               error = ex.getLocalizedMessage();
               _logger.warn("getExternalDomainsCertificateUsage:" + ex.getMessage());
            } catch (UnsupportedEncodingException ex) {
               error = ex.getLocalizedMessage();
               _logger.warn("getExternalDomainsCertificateUsage:" + ex.getMessage());
            } catch (CertificateException ex) {
               error = ex.getLocalizedMessage();
               _logger.warn("getExternalDomainsCertificateUsage:" + ex.getMessage());
            } catch (NoSuchAlgorithmException ex) {
               error = ex.getLocalizedMessage();
               _logger.warn("getExternalDomainsCertificateUsage:" + ex.getMessage());
            }
         }
      }

      // Runs only if some domain failed. For example, with thumbprints A and B requested and only
      // A matched before a failure, the map becomes A to the domain name, B to UNKNOWN_DOMAIN, and
      // error to the message.
      if (!StringUtil.isNullOrEmpty(error)) {
         for (X509UsageSpec usageSpec : x509UsageSpec) {
            // The usage of thumbprints not matched so far cannot be determined
            if (!domainsCertificateUsage.containsKey(usageSpec.thumbprint)) {
               domainsCertificateUsage.put(usageSpec.thumbprint,
                     DomainManagementServiceImpl.UNKNOWN_DOMAIN);
            }
         }
         // The error entry shares the map with the thumbprint keys, and callers read it back by
         // this key.
         domainsCertificateUsage.put("error", error);
      }
      return domainsCertificateUsage;
   }

   /**
    * Filter the certificates and only pass the ones that can validate the given
    * set of certificates
    *
    * @param filterCertificates
    *           the certificates to filter
    * @param otherCertificates
    *           the encoded certificates presented by an external domain's
    *           server
    * @return the filter certificates that equal or validate any of the other
    *         certificates
    * @throws CertificateException
    * @throws UnsupportedEncodingException
    * @throws NoSuchAlgorithmException
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   private X509Certificate[] findValidatingCertificates(
         X509Certificate[] filterCertificates, String[] otherCertificates)
         throws UnsupportedEncodingException, CertificateException,
         NoSuchAlgorithmException {
      List<X509Certificate> result = new ArrayList<X509Certificate>();
      // Each server certificate is decoded and then compared with every filter certificate.
      for (String certificate : otherCertificates) {
         X509Certificate x509Certificate = (X509Certificate) CertificateUtil
               .generateCertificate(certificate);
         for (X509Certificate filterCert : filterCertificates) {
            // An equal certificate counts as a match directly; continue skips only the signature
            // check for this pair.
            if (x509Certificate.equals(filterCert)) {
               // A filter certificate is added once for every server certificate it matches, so it
               // can appear more than once in the result.
               result.add(filterCert);
               continue;
            }

            try {
               // verify succeeds only if the server certificate was signed with the key of
               // filterCert, so the CA certificate that issued the server's certificate is kept.
               // Any exception here means no match.
               x509Certificate.verify(filterCert.getPublicKey());
               result.add(filterCert);
            } catch (Exception ignore) {
            }
         }
      }

      // If there are no matches, the returned array is empty.
      return (X509Certificate[]) ArrayUtil.toArray(result,
            X509Certificate.class);
   }

   /**
    * Returns the stored external domain certificates whose thumbprints are
    * among the given specs. Errors are logged and thrown as
    * IllegalStateException.
    *
    * @param directoryServicesCertificates
    * @return the matching certificates
    */
   private X509Certificate[] getExternalDomainCertificates(
         X509UsageSpec[] directoryServicesCertificates) {
      List<X509Certificate> certificateList = new ArrayList<X509Certificate>();

      try {
         // This makes its own admin service lookup to fetch every stored certificate.
         String[] certificates = this.getExternalDomainsCertificates();
         for (String omniScopaleCert : certificates) {
            X509Certificate certificate = CertificateUtil
                  .decodeCertificate(omniScopaleCert);
            String thumbprint = CertificateUtil.getThumbprint(certificate);
            // Thumbprints are compared ignoring case, so upper-case and lower-case hex forms of
            // the same thumbprint both match.
            if (hasMatchingCertificate(directoryServicesCertificates,
                  thumbprint)) {
               certificateList.add(certificate);
            }
         }
      } catch (Exception ex) {
         // A failure on one stored certificate stops the lookup and is passed on to the caller.
         _logger.warn("Cannot construct IdS X509Certificate objects:"
               + ex.getMessage());
         // IllegalStateException is unchecked and getExternalDomainsCertificateUsage does not
         // catch it, so it reaches that method's caller.
         throw new IllegalStateException("Cannot construct IdS X509Certificate objects:"
               + ex.getMessage(), ex);
      }
      return (X509Certificate[]) ArrayUtil.toArray(certificateList,
            X509Certificate.class);
   }

   /**
    * Checks whether any of the specs has the given thumbprint, ignoring case.
    *
    * @param certificateSpecs
    * @param domainCertThumbPrint
    * @return hasMatchingCertificate
    */
   private boolean hasMatchingCertificate(X509UsageSpec[] certificateSpecs,
         String domainCertThumbPrint) {
      // Stops at the first match. A spec with a null thumbprint never matches, and an empty spec
      // array gives false.
      for (X509UsageSpec certificate : certificateSpecs) {
         boolean result = domainCertThumbPrint
               .equalsIgnoreCase(certificate.thumbprint);
         if (result) {
            return result;
         }
      }
      return false;
   }

   /* Convert */
   private static ExternalDomainSpec createExternalDomainSpec(
         ExternalDomain externalDomain) {
      // Without details, the spec keeps only type, name and alias. URLs are copied as strings only
      // when present.
      ExternalDomainSpec edSpec = new ExternalDomainSpec();
      edSpec.serverType = externalDomain.type;
      edSpec.domainName = externalDomain.name;
      edSpec.domainAlias = externalDomain.alias;
      if (externalDomain.details != null) {
         edSpec.friendlyName = externalDomain.details.friendlyName;
         edSpec.userBaseDn = externalDomain.details.userBaseDn;
         edSpec.groupBaseDn = externalDomain.details.groupBaseDn;
         edSpec.searchTimeoutSeconds = externalDomain.details.searchTimeoutSeconds;
         if (externalDomain.details.primaryUrl != null) {
            edSpec.primaryUrl = externalDomain.details.primaryUrl.toString();
         }
         if (externalDomain.details.failoverUrl != null) {
            edSpec.failoverUrl = externalDomain.details.failoverUrl.toString();
         }
      }
      if (externalDomain.authenticationDetails != null) {
         edSpec.authenticationSpec = createAuthenticationSpec(externalDomain.authenticationDetails);
      }
      return edSpec;
   }

   private static AuthenticationSpec createAuthenticationSpec(
         ExternalDomain.AuthenticationDetails authenticationDetails) {
      AuthenticationSpec result = new AuthenticationSpec();
      // Only the type and username are copied, so the spec's password stays unset.
      result.authenticationType = authenticationDetails.authenticationType;
      result.username = authenticationDetails.username;
      return result;
   }

   @SuppressWarnings("deprecation")
   private ExternalDomainDetails createExternalDomainDetails(
         ExternalDomainSpec domainSpec) throws URISyntaxException {
      // The locals start as null so that blank or missing input reaches the backend as null.
      String userBaseDn = null;
      String groupBaseDn = null;
      URI primaryUrl = null;
      URI failoverUrl = null;

      // Blank values are sent as null
      if (isNotEmpty(domainSpec.userBaseDn)) {
         userBaseDn = domainSpec.userBaseDn;
      }

      if (isNotEmpty(domainSpec.groupBaseDn)) {
         groupBaseDn = domainSpec.groupBaseDn;
      }

      if (isNotEmpty(domainSpec.primaryUrl)) {
         // This throws URISyntaxException for malformed text, which aborts the caller before any
         // backend call.
         primaryUrl = new URI(domainSpec.primaryUrl);
      }

      if (isNotEmpty(domainSpec.failoverUrl)) {
         failoverUrl = new URI(domainSpec.failoverUrl);
      }

      // friendlyName and searchTimeoutSeconds are passed through unchanged, without the blank
      // check applied to the other fields.
      ExternalDomainDetails externalDomainDetails = new ExternalDomainDetails(
            domainSpec.friendlyName, userBaseDn, groupBaseDn, primaryUrl,
            failoverUrl, domainSpec.searchTimeoutSeconds, null, null);

      return externalDomainDetails;
   }

   private boolean isNotEmpty(String s) {
      // Whitespace-only counts as empty; for example, "  " gives false.
      return (s != null) && !s.trim().isEmpty();
   }

   @SuppressWarnings("deprecation")
   private com.vmware.vim.binding.sso.admin.DomainManagementService.AuthenticationCredentails createAuthenticationCredentails(
         AuthenticationSpec authenticationSpec) {
      // Only the password type yields credentials; any other type, including null, returns null,
      // and the backend receives that null.
      if (!AUTHENTICATION_TYPE_PASSWORD
            .equals(authenticationSpec.authenticationType)) {
         return null;
      }

      String userStr = authenticationSpec.username;
      String password = authenticationSpec.password;

      // Missing credentials are sent as empty strings
      if (userStr == null) {
         userStr = "";
      }

      if (password == null) {
         password = "";
      }

      return new com.vmware.vim.binding.sso.admin.DomainManagementService.AuthenticationCredentails(
            userStr, password, false, null);
   }

   @Override
   public void registerNativeAd(NativeAdDomainSpec domainSpec)
         throws Exception {
      // Native Active Directory registration and update always throw from this class.
      throw new
       Exception("Native Active Directory identity sources are not supported" +
             " by this version of the SSO plugin and backend");
   }

    @Override
    public void updateActiveDirectoryDomain(NativeAdDomainSpec domainSpec) throws Exception {
         throw new Exception("Native Active Directory identity sources are not supported" +
                 " by this version of the SSO plugin and backend");
    }


    @Override
    public void setLogonBannerTitle(String title) throws Exception {
        _logger.info("Unimplemented.");
    }

    @Override
    public String getLogonBannerTitle() throws Exception {
        _logger.info("Unimplemented.");
        return null;
    }

    @Override
    public void setLogonBannerContent(String content) throws Exception {
        _logger.info("Unimplemented.");
    }

    @Override
    public String getLogonBannerContent() throws Exception {
        return null;
    }

    @Override
    public void setLogonBannerCheckboxFlag(boolean state) throws Exception {
        _logger.info("Unimplemented.");
    }

    @Override
    public boolean getLogonBannerCheckboxFlag() throws Exception {
        _logger.info("Unimplemented.");
        return false;
    }

    @Override
    public void disableLogonBanner() throws Exception {
        _logger.info("Unimplemented.");
    }

    @Override
    public boolean getLogonBannerStatus() throws Exception {
        _logger.info("Unimplemented.");
        return false;
    }
}
