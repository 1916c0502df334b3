/*
 * Changes the certificate authority of the local server through the VmcaService given to the
 * constructor. Every call targets "localhost". apply revokes the certificate in a
 * RevokeCertificateSpec, and add installs a root certificate with its private key from an
 * AddCertificateSpec. Neither method throws; each returns an OperationResult whose error is set
 * only on failure.
 */
package com.vmware.vsphere.client.vecs;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.certificates.AddCertificateSpec;
import com.vmware.vise.vim.security.certificates.RevokeCertificateSpec;
import com.vmware.vise.vim.vmca.VmcaService;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmcaMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(VmcaMutationProvider.class);
   private final VmcaService _vmcaService;
   private static final String LOCALHOST = "localhost";
   
   public VmcaMutationProvider(VmcaService vmcaService) {
      super();
      this._vmcaService = vmcaService;
   }

   /**
    * Revoke X509 certificate.
    * @param spec - holds the certificate to revoke. 
    *
    * @return OperationResult
    */
   public OperationResult apply(URI adapterInstanceUri, RevokeCertificateSpec spec) {
      OperationResult result = new OperationResult();
      try{
         _vmcaService.revokeCertificate(LOCALHOST, spec.certificate);
      }
      catch(Exception ex){
         _logger.error(ex.getMessage());
         // Unlike the VECS mutation provider, the caught exception is not unwrapped here. It is
         // passed to MixedUtil.getMethodFault, and whatever that returns becomes result.error.
         result.error=MixedUtil.getMethodFault(ex);        
      }
      return result;  
   }

   public OperationResult add(AddCertificateSpec spec) {
      OperationResult result = new OperationResult();
      
      try{
         _vmcaService.addRootCertificate(LOCALHOST, spec.certificate, spec.privateKey);
      }
      catch(Exception ex){
         _logger.error(ex.getMessage());
         result.error=MixedUtil.getMethodFault(ex);
      }
      return result;
   }
}
