/*
 * Exposes two sso:DomainManager operations to the data mutation framework, and both delegate to an
 * IdentitySourceDomainManagementService. remove deletes a stored external domain certificate by
 * thumbprint and reports any failure inside the returned OperationResult. validateMultiSpec turns
 * the service's thumbprint-to-domain usage map into one ValidationResult per requested
 * certificate.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.fault.ADIDSAlreadyExistFault;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vim.binding.sso.fault.NoPermission;
import com.vmware.vim.binding.sso.fault.NotAuthenticated;
import com.vmware.vim.binding.sso.fault.ServiceFault;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.model.X509RemovalSpec;
import com.vmware.vsphere.client.sso.admin.model.X509UsageInfo;
import com.vmware.vsphere.client.sso.admin.model.X509UsageSpec;
import com.vmware.vsphere.client.sso.admin.util.SsoAdminUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider for domain managers.
 */
public class DomainManagerMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(DomainManagerMutationProvider.class);

   /**
    * This is the only state the provider keeps; every operation goes through it.
    */
   private final IdentitySourceDomainManagementService _domainManagementService;

   public DomainManagerMutationProvider(
         SsoService ssoService,
         IdentitySourceDomainManagementService domainManagementService) {
      _domainManagementService = domainManagementService;
   }

   /**
    * Removes an external domain certificate by its thumbprint.
    *
    * @param domain
    * @param x509RemovalSpec
    * @return the removal result, or the error
    */
   @type("sso:DomainManager")
   public OperationResult remove(URI domain, X509RemovalSpec x509RemovalSpec) {
      OperationResult opResult = new OperationResult();

      // The domain URI is not used. x509RemovalSpec is dereferenced inside the try, so a null spec
      // is reported as an error result rather than thrown.
      try {
         opResult.result = _domainManagementService
               .removeExternalDomainCertificate(x509RemovalSpec.thumbprint);
      } catch (Exception e) {
         _logger.error("remove(URI, X509RemovalSpec)", e);
         // On failure, result stays unset and only error carries the converted exception.
         opResult.error = SsoAdminUtil.getOperationResultError(e);
      }

      return opResult;
   }

   /**
    * Determines which external domain uses each of the given certificates.
    * Certificates whose usage could not be determined get the lookup error.
    *
    * @param domain
    * @param x509UsageSpecs
    * @return one validation result per spec
    *
    * @throws NoPermission
    * @throws InvalidCredentials
    * @throws NotAuthenticated
    * @throws SsoServiceException
    * @throws ADIDSAlreadyExistFault
    */
   @type("sso:DomainManager")
   public ValidationResult[] validateMultiSpec(URI domain, X509UsageSpec[] x509UsageSpecs)
         throws SsoServiceException, NotAuthenticated, NoPermission,
         InvalidCredentials, ADIDSAlreadyExistFault {
      // A null or empty request returns an empty array without calling the service.
      if (ArrayUtil.isNullOrEmpty(x509UsageSpecs)) {
         return new ValidationResult[0];
      }
      Map<String, String> certificatesUsageMap = _domainManagementService
            .getExternalDomainsCertificateUsage(x509UsageSpecs);

      // The error key is present only when some domain lookup failed, and one ServiceFault is
      // shared by every affected result.
      String error = certificatesUsageMap.get("error");
      ServiceFault serviceFault = null;
      if (error != null) {
         serviceFault = new ServiceFault();
         serviceFault.setMessage(error);
      }

      // Results keep the order of the requested specs, one entry for each spec.
      List<ValidationResult> result = new ArrayList<ValidationResult>(
            x509UsageSpecs.length);
      for (X509UsageSpec spec : x509UsageSpecs) {
         // There are three outcomes per thumbprint: a domain name, UNKNOWN_DOMAIN, or null when no
         // checked domain uses the certificate.
         String domainName = certificatesUsageMap.get(spec.thumbprint);
         X509UsageInfo usageInfo = new X509UsageInfo();
         usageInfo.thumbprint = spec.thumbprint;
         usageInfo.usedByDomain = domainName;

         ValidationResult validation = new ValidationResult();
         // Only UNKNOWN_DOMAIN becomes an error. A null name is returned as a result whose
         // usedByDomain is null.
         if (DomainManagementServiceImpl.UNKNOWN_DOMAIN
               .equals(usageInfo.usedByDomain)) {
            validation.error = serviceFault;
         } else {
            validation.result = usageInfo;
         }

         result.add(validation);
      }

      return (ValidationResult[]) ArrayUtil.toArray(result,
            ValidationResult.class);
   }

}
