/*
 * Kinds of client certificate input, read from KmipUpdateClientCertificateSpec.type.
 */
package com.vmware.vsphere.client.folder.keyServers;

public enum KmipCertificateType {
   ROOT_CA,
   SELF_SIGNED,
   SIGNED_CSR,
   CERT_PRIVATE_KEY
}
