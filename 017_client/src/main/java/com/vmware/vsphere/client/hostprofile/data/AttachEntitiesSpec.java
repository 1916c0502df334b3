/*
 * Request carrier listing entities to attach and entities to detach, sent together in one request.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class AttachEntitiesSpec {
   public ManagedObjectReference[] entitiesToAttach;

   public ManagedObjectReference[] entitiesToDetach;
}
