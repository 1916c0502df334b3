package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vise.core.model.data;

/**
 * Contains a DnsConfig object with the modified options in the UI for the DNS.
 */
@data
public class DnsSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Null until the caller supplies a DnsConfig; no default is built here.
    */
   public DnsConfig config;
}
