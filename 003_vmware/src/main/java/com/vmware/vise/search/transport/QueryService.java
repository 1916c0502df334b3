package com.vmware.vise.search.transport;

import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * The query service of a linked group of manager servers.
 */
public interface QueryService {

   /**
    * @return the tag service of the manager server
    */
   TagService getTagService(VcService vcService) throws QueryServiceException;
}
