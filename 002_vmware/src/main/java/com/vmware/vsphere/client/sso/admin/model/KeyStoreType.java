/*
 * Keystore formats, used as the type field of DecodeKeyStoreSpec and StsCertificateSpec.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;

@data
public enum KeyStoreType {

   PKCS12, PEM, JKS

}
