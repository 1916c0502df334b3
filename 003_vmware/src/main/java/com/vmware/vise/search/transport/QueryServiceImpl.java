package com.vmware.vise.search.transport;

import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * The query service of a linked group of manager servers: the tag service of a
 * server of the group works through that server's tag manager.
 */
public class QueryServiceImpl implements QueryService {
   /** The tag manager of a manager server (with the server's guid). */
   private static final String TAG_MANAGER = "TagManager";

   private final LinkedVcGroup _group;

   public QueryServiceImpl(LinkedVcGroup group) {
      _group = group;
   }

   @Override
   public TagService getTagService(VcService vcService) throws QueryServiceException {
      if (vcService == null || _group.getVcService(vcService.getServiceGuid()) != vcService) {
         throw new QueryServiceException("The manager server is not one of the linked group "
               + "of this query service", null);
      }
      TagManager tagManager = vcService.getManagedObject(new ManagedObjectReference(TAG_MANAGER,
            TAG_MANAGER, vcService.getServiceGuid()));
      return new TagServiceImpl(tagManager);
   }
}
