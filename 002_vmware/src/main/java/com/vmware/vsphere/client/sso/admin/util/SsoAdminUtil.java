/*
 * Helpers for the SSO admin layer: each static method converts data for callers, and none keeps
 * state apart from the shared logger. toApplicationUser copies a SolutionUser binding into the
 * ApplicationUser model. getOperationResultError turns any exception into the one that should be
 * reported. getString looks up localized text in the "ssoadminservice" resource bundle.
 */
package com.vmware.vsphere.client.sso.admin.util;

import com.vmware.vim.binding.sso.admin.SolutionUser;
import com.vmware.vim.binding.sso.admin.fault.PasswordPolicyViolationFault;
import com.vmware.vim.binding.sso.fault.ServiceFault;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vsphere.client.sso.admin.exception.PasswordRequiredException;
import com.vmware.vsphere.client.sso.admin.model.ApplicationUser;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SsoAdminUtil {
   /**
    * Resource bundle name consts
    */
   private static final String RESOURCE_BUNDLE_NAME = "ssoadminservice";

   private static final Log _logger = LogFactory.getLog(SsoAdminUtil.class);

   /**
    * Copies id, alias and disabled for every user. The description is filled only when details is
    * non-null, and the certificate only when details.certificate is also non-null and parses. A
    * parse failure is logged and leaves certificate unset, but the user is still returned.
    */
   public static ApplicationUser toApplicationUser(SolutionUser solutionUser) {
      ApplicationUser applicationUser = new ApplicationUser();
      applicationUser.id = solutionUser.id;
      applicationUser.alias = solutionUser.alias;
      applicationUser.disabled = solutionUser.disabled;

      if (solutionUser.details == null) {
         return applicationUser;
      }

      applicationUser.description = solutionUser.details.description;

      if (solutionUser.details.certificate == null) {
         return applicationUser;
      } else {
         try {
            Certificate cert = CertificateUtil.generateCertificate(solutionUser.details.certificate);
            applicationUser.certificate = new X509Spec((X509Certificate)cert);
         } catch (UnsupportedEncodingException e) {
            _logger.error("Certificate data encoding is wrong:", e);
         } catch (CertificateException e) {
            _logger.error("Certificate data decoding failed:", e);
         }
      }

      return applicationUser;
   }

   /**
    * Password faults pass through unchanged. Any other error is replaced by a new ServiceFault
    * with the same message and stack trace. For example, IllegalStateException("x") becomes a
    * ServiceFault with message "x" and no fault cause. The error must be non-null, because
    * getMessage is called on it.
    */
   public static Exception getOperationResultError(Exception error) {
      // Password related exceptions are returned as they are.
      if (error instanceof PasswordPolicyViolationFault
            || error instanceof PasswordRequiredException) {
         return error;
      }

      ServiceFault sf = new ServiceFault();

      // copy the message and stack trace of the original error
      sf.setMessage(error.getMessage());
      sf.setStackTrace(error.getStackTrace());

      // When the input is already a ServiceFault, its fault cause and fault message are carried
      // over as well, so nothing service-specific is lost in the copy.
      if (error instanceof ServiceFault) {
         ServiceFault serviceFault = (ServiceFault) error;
         sf.setFaultCause(serviceFault.getFaultCause());
         sf.setFaultMessage(serviceFault.getFaultMessage());
      }

      return sf;
   }

   /**
    * Same as
    * {@link ResourceUtil#getString(String, String, String[], ClassLoader)} but
    * pre-set for ssoadmin resource bundle.
    */
   public static String getString(String name, String... params) {
      // Passing this class's own class loader means the bundle is resolved from the loader that
      // loaded SsoAdminUtil.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, name, params, SsoAdminUtil.class.getClassLoader());
   }
}
