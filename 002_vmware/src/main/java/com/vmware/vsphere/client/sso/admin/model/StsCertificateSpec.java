/*
 * Carries a keystore file's bytes and format, the keystore password, an entry alias, and a private
 * key password.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class StsCertificateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public byte[] file;

   public KeyStoreType type;

   public String keyStorePassword;

   public String alias;

   public String privateKeyPass;
}
