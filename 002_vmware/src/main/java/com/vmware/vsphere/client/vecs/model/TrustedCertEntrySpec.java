package com.vmware.vsphere.client.vecs.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * An entry of a certificate store: a trusted certificate, or (with key bytes) a private key entry
 * with its certificate chain, key password and whether it is refreshed automatically.
 */
@data
public class TrustedCertEntrySpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String storeName;

   public String alias;

   /** The encoded certificate, or the chain for a private key entry. */
   public byte[] certificate;

   /** The private key as PEM text; null or empty for a trusted certificate entry. */
   public byte[] key;

   public String keyPassword;

   public boolean autoRefresh;
}
