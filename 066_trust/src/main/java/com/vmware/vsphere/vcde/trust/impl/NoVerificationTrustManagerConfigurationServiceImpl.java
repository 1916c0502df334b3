package com.vmware.vsphere.vcde.trust.impl;

import com.vmware.vsphere.vcde.trust.NoVerificationTrustManager;
import com.vmware.vsphere.vcde.trust.TrustManagerConfigurationService;

import javax.net.ssl.X509TrustManager;

/**
 Dummy implementation that does NOT verify whether to explicitly trust the local application certificate.<br>
 You are quite likely to inherit this or smth similar to realize real certificate verification in your application.<br> 
 This class does NOT do SSL trust verification.<br>
 You are discouraged to use this implementation in any non-dev (e.g. production) environment.<br> Doing so may result in lack of solid trust protection allowing
 malicious over-SSL traffic intercepting performed on your communication channels.<br> 
 */
public class NoVerificationTrustManagerConfigurationServiceImpl implements TrustManagerConfigurationService {

   /** {@inheritDoc} */
   @Override
   public X509TrustManager getTrustManager() {
      return new NoVerificationTrustManager();
   }

   /** {@inheritDoc} */
   @Override
   public boolean isStrictTrust() {
      return false;
   }

   
}
