/*
 * Data object holding four string settings (domain, camServer, username and password), each marked
 * optional, so any of them may be left null.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class DomainSettingSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   @optional
   public String domain;

   @optional
   public String camServer;
   
   @optional
   public String username;
   
   @optional
   public String password;
}
