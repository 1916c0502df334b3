package com.vmware.vsphere.client.h5.network.host.rdma.model;

/**
 * Adapter data returned by the fetcher. Contains transformed data for the vmk that is bound to RDMA adapter
 */
public class RdmaAdaptersVmkAdaptersList {
   /**
    * Holds the vmk rows bound to an RDMA adapter; the rows are Comparable by vmk name.
    */
   public RdmaAdaptersVmkAdapterData[] rdmaAdaptersVmkAdapters;
}
