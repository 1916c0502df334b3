package com.vmware.vsphere.client.pbm;

import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * The PbmServiceFactory interface. Generic interface that defines how PBM
 * service should be obtained.
 */
public interface PbmServiceFactory
{
   /**
    * Returns PBM service based on the vcService of the PBM service
    * 
    * @param vcService
    *           VC service based on which the PBM service is identified
    * @return The PBM service based on the vendor specification
    * @throws LocationLookupException
    *            If a specified PBM service cannot be found
    */
   public PbmService getService (VcService vcService) throws LocationLookupException;
}
