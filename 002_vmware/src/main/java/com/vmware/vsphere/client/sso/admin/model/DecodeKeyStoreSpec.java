/*
 * Request carrying a keystore file's raw bytes, its format and its password, plus the inherited
 * principal id.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;

@data
public class DecodeKeyStoreSpec extends PrincipalSpec {

   private static final long serialVersionUID = 1L;

   public byte[] file;

   public KeyStoreType type;

   public String password;

}
