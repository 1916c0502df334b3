package com.vmware.vsphere.client.pbm;

import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;

/**
 * Used for obtaining PBM service based on the VC service
 */
public interface PbmServiceLocationLookup
{
   /**
    * Returns the PBM service URI, based on the vcservice.
    * 
    * @param vcService
    *           VC Service based on which the PBM service URI is identified
    * @return the PBM service URI
    * @throws LocationLookupException
    *            If PBM Service URI cannot be generated
    */
   public URI getPbmServiceLocation (VcService vcService) throws LocationLookupException;
}
