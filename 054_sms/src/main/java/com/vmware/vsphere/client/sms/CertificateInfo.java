/*
 * Carries an untrusted provider certificate and its SSL thumbprint back as a registration
 * operation result.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Data structure containing certificate info
 */
@data
public class CertificateInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String sslThumbprint;
   /**
    * Base64-decoded certificate bytes, not the encoded text.
    */
   public byte[] certificate;
}
