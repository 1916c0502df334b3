package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.host.ActiveDirectoryAuthentication;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vsphere.client.host.DecodePemFileSpec;
import com.vmware.vsphere.client.host.DomainSettingSpec;
import com.vmware.vsphere.client.host.ImportCertificateInfo;
import com.vmware.vsphere.client.host.SmartCardAuthSettingsSpec;
import com.vmware.vsphere.client.host.util.Util;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the mutations performed on the authentication services configuration
 * page.
 */
public class AuthServicesMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(AuthServicesMutationProvider.class);

   /**
    * The backend takes only "SHA1" for SHA-1 based algorithms, so "SHA1withRSA" is sent as "SHA1".
    * Other names such as "SHA256withRSA" are sent as they are.
    */
   private static final String SHA1 = "SHA1";

   private static final String SHA1_PREFIX = "SHA1with";

   private final QueryExecutor _queryExecutor;

   public AuthServicesMutationProvider(final QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   /**
    * Used for validating the smart card certificate when importing it.
    */
   public ValidationResult validate(ManagedObjectReference ref,
         DecodePemFileSpec spec) {
      // Decodes the uploaded PEM content. The result always holds exactly one X509Spec, built from
      // that single certificate, for the import dialog to show.
      ValidationResult result = new ValidationResult();
      X509Certificate cert = CertificateUtil.decodeCertificate(spec.file);
      List<X509Spec> resultList = new LinkedList<>();
      X509Spec certSpec = new X509Spec(cert);
      resultList.add(certSpec);
      result.result = resultList;
      return result;
   }

   /**
    * Handle the mutations performed on the smart card authentication settings
    * page.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         SmartCardAuthSettingsSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      // If the lookup fails or finds nothing, the method returns one error before any smart card
      // setting is touched.
      ActiveDirectoryAuthentication ada = null;
      try {
         ada = Util.getActiveDirectoryAuthentication(hostRef, _queryExecutor);
         if (ada == null) {
            _logger.warn("Unable to retrieve ActiveDirectoryAuthentication instace.");
            String error = Util.getLocalizedString("error.objectNotFound");
            result.error = MixedUtil.getRuntimeFault(error);
            _logger.error(error);
            return result;
         }
      } catch (Exception e) {
         _logger.error(e);
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }

      // If multiple operations are enabled, multiple errors are possible.
      List<MethodFault> errors = new LinkedList<>();

      // enable/ disable smart card authentication
      try {
         // A null enable flag leaves smart card authentication as it is, so only the certificate
         // lists are applied.
         if (spec.enable != null) {
            if (spec.enable) {
               ada.enableSmartCardAuthentication();
            } else {
               ada.disableSmartCardAuthentication();
            }
         }
      } catch (Exception e) {
         _logger.error(e);
         errors.add(MixedUtil.getMethodFault(e));
      }

      // remove smart card certificates
      if (!ArrayUtil.isNullOrEmpty(spec.removeCertificates)) {
         for (X509Spec cert : spec.removeCertificates) {
            try {
               // A null or empty algorithm throws here. It is caught below and recorded like any
               // backend fault.
               String algorithm = parseCertificateAlgorithm(cert.algorithm);
               ada.removeSmartCardTrustAnchorByFingerprint(cert.thumbprint,
                     algorithm);
            } catch (Exception e) {
               _logger.error(e);
               errors.add(MixedUtil.getMethodFault(e));
            }
         }
      }

      // add smart card certificates
      if (!ArrayUtil.isNullOrEmpty(spec.addCertificates)) {
         for (String cert : spec.addCertificates) {
            try {
               ada.installSmartCardTrustAnchor(cert);
            } catch (Exception e) {
               _logger.error(e);
               errors.add(MixedUtil.getMethodFault(e));
            }
         }
      }

      // An empty list leaves result.error null, which means success. One fault is returned as it
      // is. Two or more become one localized message, so the single faults can only be read in the
      // log.
      if (errors.size() > 0) {
         // in case of more than one error create a multiple-errors message
         if (errors.size() != 1) {
            String error = Util
                  .getLocalizedString("authServiceMutationProvider.multipleErrors");
            result.error = MixedUtil.getRuntimeFault(error);
         } else {
            // otherwise set the result to that single error
            result.error = errors.get(0);
         }
      }

      return result;
   }

   /**
    * Import certificate for CAM server in the directory settings.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         ImportCertificateInfo spec) {
      // On success the backend task is placed in or.task. On any failure or.task stays null and
      // or.error is set.
      OperationResult or = new OperationResult();
      or.entity = hostRef;

      try {
         ActiveDirectoryAuthentication ada = Util
               .getActiveDirectoryAuthentication(hostRef, _queryExecutor);
         if (ada == null) {
            _logger.warn("Unable to retrieve ActiveDirectoryAuthentication instace.");
            String error = Util.getLocalizedString("error.objectNotFound");
            or.error = MixedUtil.getRuntimeFault(error);
            _logger.error(error);
            return or;
         }
         or.task = ada.importCertificateForCAM(spec.certPath, spec.serverIp);
      } catch (Exception e) {
         or.error = MixedUtil.getMethodFault(e);
         _logger.error(e);
      }
      return or;
   }

   /**
    * Joins the domain given in the spec, or leaves the current domain if no
    * domain is given.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         DomainSettingSpec spec) {
      OperationResult or = new OperationResult();
      or.entity = hostRef;
      ActiveDirectoryAuthentication activeDirAuth = null;

      try {
         activeDirAuth = Util
               .getActiveDirectoryAuthentication(hostRef, _queryExecutor);
      } catch (Exception e) {
         or.error = MixedUtil.getMethodFault(e);
         _logger.error(e);
         return or;
      }

      if (activeDirAuth == null) {
         _logger.warn("Unable to retrieve ActiveDirectoryAuthentication instace.");
         String error = Util.getLocalizedString("error.objectNotFound");
         or.error = MixedUtil.getRuntimeFault(error);
         _logger.error(error);
         return or;
      }

      try {
         // Either domain or CAM server should be available.
         if (!StringUtil.isNullOrEmpty(spec.domain)) {
            if (StringUtil.isNullOrEmpty(spec.camServer)
                  && StringUtil.isNullOrEmpty(spec.username)) {
               // Neither user crediental nor CAM server has valid value,
               // user can only attach host to domain by one of these
               // two ways.
               String error = Util
                     .getLocalizedString("error.authenticationInfoMissing");
               or.error = MixedUtil.getRuntimeFault(error);
               _logger.error(error);
               return or;
            }

            if (!StringUtil.isNullOrEmpty(spec.camServer)) {
               // If CAM server is provided, the required params do
               // not include user credential.
               or.task = activeDirAuth.joinDomainWithCAM(spec.domain,
                     spec.camServer);

            } else {
               or.task = activeDirAuth.joinDomain(spec.domain, spec.username,
                     spec.password);
            }
         } else {
            // In Domain setting, if domain is removed,
            // leaveCurrentDomain should be called.
            or.task = activeDirAuth.leaveCurrentDomain(true);
         }
      } catch (Exception e) {
         or.error = MixedUtil.getMethodFault(e);
         _logger.error(e);
      }
      return or;
   }

   /**
    * Maps the certificate algorithm to the format expected by the backend:
    * algorithms starting with "SHA1with" are passed as SHA1, all others are
    * passed unchanged.
    */
   private String parseCertificateAlgorithm(String algorithm) {
      // Rejects null and empty values. Any non-empty value is returned as is, or mapped to SHA1.
      if (StringUtil.isNullOrEmpty(algorithm)) {
         throw new IllegalArgumentException("algorithm must have value.");
      }

      String result = algorithm;
      if (algorithm.startsWith(SHA1_PREFIX)) {
         result = SHA1;
      }

      return result;
   }

}
