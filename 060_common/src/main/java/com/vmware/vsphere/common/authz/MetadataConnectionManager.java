package com.vmware.vsphere.common.authz;

import com.vmware.vapi.metadata.ApiMetadata;

/**
 * PropertyGroupComponent that serves as an aggregator of methods
 * responsible for getting connection to the Metadata service.
 */
public interface MetadataConnectionManager {

    /**
     * Get the metadata provider
     * @return Metadata provider
     */
    public ApiMetadata getMetadataProvider();

    /**
     * Close the connection.
     */
    public void close();

}
