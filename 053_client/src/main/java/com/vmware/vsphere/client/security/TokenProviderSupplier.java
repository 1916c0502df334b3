package com.vmware.vsphere.client.security;

import com.vmware.vcenter.apigw.api.sso.tokenmgmt.MutableTokenProvider;

/**
 * TokenProviderSupplier is interface used to load token provider instance.
 */
public interface TokenProviderSupplier {
   /**
    * Implementations choose where the provider is kept, for example in the user session.
    */
   MutableTokenProvider getTokenProvider();
}
