/*
 * Plain data object that carries one ExtensionInfo value to the client; the property provider
 * leaves it unset when nothing was loaded.
 */
package com.vmware.vsphere.client.h5.autodeploy;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.rbd.ExtensionInfo;
import com.vmware.vise.core.model.data;

@data
public class ConfigData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ExtensionInfo extensionInfo;

   public ConfigData() {
      super();
   }

}
