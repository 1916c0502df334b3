package com.vmware.vsphere.client.vecs;

import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vise.vim.vmca.VmcaService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every property is read from the local VMCA only. A service failure is logged and surfaces as a
 * null property value rather than an exception. The context argument is never consulted.
 */
public class CertificateAuthorityPropertyProvider implements PropertyProviderBean {

   private static final Log _logger =
      LogFactory.getLog(CertificateAuthorityPropertyProvider.class);

   private final VmcaService _vmcaService;
   /**
    * Host name passed to every VmcaService call in this class.
    */
   private static final String LOCALHOST = "localhost";
      
   public CertificateAuthorityPropertyProvider(VmcaService vmcaService) {
      super();
      this._vmcaService = vmcaService;
   }

   /**
    * Get trusted root certificates of the local server
    * @param context
    * 
    * @return X509Spec[] containing trusted root certificates.
    * 
    */
   @ModelMetadata(type = "sso:CertificateAuthorityManager", property = "rootCertificate")
   public X509Spec[] getRootCertificate(Object context) {
      try {
         // Returns null if the call throws, and also if the service itself returns null.
         return _vmcaService.getRootCertificates(LOCALHOST);
      } catch (Exception ex) {
         _logger.error("Error while fetching root certificate" + ex);
         return null;
      }
   }

   /**
    * Get active certificates of the local server
    * @param context
    * 
    * @return X509Spec array for all active certificates.
    * 
    */
   @ModelMetadata(type = "sso:CertificateAuthorityManager", property = "activeCertificates")
   public X509Spec[] getActiveCertificates(Object context) {
      try {
         // Returns null on failure, so null cannot be told apart from a null service result.
         return _vmcaService.getActiveCertificates(LOCALHOST);
      } catch (Exception ex) {
         _logger.error("Error while fetching vmca active certificates", ex);
         return null;
      }

   }

   /**
    * Get revoked certificates of the local server
    * @param context
    * 
    * @return X509Spec array for all revoked certificates.
    * 
    */
   @ModelMetadata(type="sso:CertificateAuthorityManager", property="revokedCertificates")
   public X509Spec[] getRevokedCertificates(Object context) {
      try {
         // Returns null on failure, the same as the other getters.
         return _vmcaService.getRevokedCertificates(LOCALHOST);
      } catch (Exception e) {
         _logger.error("Error while finding revoked certificates", e);
         return null;
      }
   }

   /**
    * Checks with VmcaService for expired certificates 
    * @param context
    * 
    * @return X509Spec array for all expired certificates.
    * 
    */
   @ModelMetadata(type = "sso:CertificateAuthorityManager", property = "expiredCertificates")
   public X509Spec[] getExpiredCertificates(Object context) {
      try {
         // Returns null on failure; the expiry check itself is done by VmcaService.
         return _vmcaService.getExpiredCertificates(LOCALHOST);
      } catch (Exception e) {
         _logger.error("Error while finding expired certificates", e);
         return null;
      }
   }

}
