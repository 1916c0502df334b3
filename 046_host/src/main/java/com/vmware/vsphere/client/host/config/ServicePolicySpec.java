/*
 * Pairs a service key with the Service.Policy value to set for that service.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vise.core.model.data;

/**
 * Service policy spec
 */
@data
public class ServicePolicySpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String serviceKey;
   public Service.Policy policy;
}
