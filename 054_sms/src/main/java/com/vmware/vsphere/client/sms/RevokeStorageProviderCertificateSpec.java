package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.data;

/**
 * Spec for revoking the certificate of the referenced vasa provider.
 */
@data
public class RevokeStorageProviderCertificateSpec extends BaseStorageProviderSpec {
   /**
    * Adds no fields; the provider reference comes from BaseStorageProviderSpec.
    */
   private static final long serialVersionUID = 1L;
}
