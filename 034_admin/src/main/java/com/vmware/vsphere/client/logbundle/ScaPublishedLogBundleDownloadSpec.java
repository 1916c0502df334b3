package com.vmware.vsphere.client.logbundle;

/**
 * A log bundle that a node publishes, whose thumbprint names its digest algorithm.
 */
public class ScaPublishedLogBundleDownloadSpec extends LogBundleDownloadSpec {
   public String thumbprintDigestAlgorithm;
}
