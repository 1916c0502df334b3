/*
 * Names a service by key and the action to run on it, limited by the nested enum to start, stop or
 * restart.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Service action spec
 */
@data
public class ServiceActionSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public static enum Action {
      start, stop, restart
   };

   public Action action;
   public String serviceKey;
}
