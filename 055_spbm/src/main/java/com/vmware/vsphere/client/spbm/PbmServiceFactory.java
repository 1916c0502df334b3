package com.vmware.vsphere.client.spbm;

import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Factory that will create new instance of {@link PbmService} when necessary.
 */
public interface PbmServiceFactory {

   /**
    * @param vcService
    * @return the {@link PbmService}.
    */
   PbmService getService(VcService vcService) throws LocationLookupException;

}
