// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.fault;

import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("CertificateNotTrusted")
public class CertificateNotTrusted extends ProviderRegistrationFault {
   public String certificate;
   public String getCertificate() {
      return certificate;
   }
}
