package com.vmware.vsphere.client.rest.internal;

/**
 * A simple service that tracks the management endpoint server certificate for
 * WCP/Supervisor clusters.
 */
public interface SupervisorClusterCertificateLookup {
   /**
    * Retrieves the server certificate for the Supervisor cluster with specified parameters.
    * @param vcGuid the ID of the vCenter server where the cluster is located.
    * @param clusterId the ID of the Supervisor cluster.
    * @return the X509 encoded certificate, null otherwise.
    */
   String retrieveCertificate(final String vcGuid, final String clusterId);

   /**
    * Invalidates the cached certificate for the Supervisor cluster with specified parameters.
    * @param vcGuid the ID of the vCenter server where the cluster is located.
    * @param clusterId the ID of the Supervisor cluster.
    */
   void invalidateCachedCertificate(final String vcGuid, final String clusterId);
}
