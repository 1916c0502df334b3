/*
 * Groups three security flags and a key provider name into one plain data holder.
 */
package com.vmware.vsphere.client.cluster;

public class ClusterSecurityData {
   public boolean isGreenVc;
   public boolean isAttestationEnabled;
   public boolean isDefaultKeyProvider;
   public String keyProviderName;
}
