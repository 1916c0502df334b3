package com.vmware.vsphere.client.spbm;

import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;

/**
 * Service that can be used to lookup PBM service location.
 */
public interface PbmServiceLocationLookup {

   /**
    * Lookup location of PBM service registered with provided Vc Service instance.
    *
    * @param vcService
    *           the vcService for which PBM location is needed.
    * @return {@link URI} location of PBM service.
    * @throws LocationLookupException
    *            if lookup fails.
    */
   URI getPbmServiceLocation(VcService vcService)
         throws LocationLookupException;

}
