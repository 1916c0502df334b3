/*
 * Serializable data object carrying a host reference, the host's name and an array of
 * compatibility error strings as public fields.
 */
package com.vmware.vsphere.client.dvs.info;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class DvsHostCompatibilityInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   public ManagedObjectReference hostRef;

   public String hostName;

   public String[] compatibilityError;
}
