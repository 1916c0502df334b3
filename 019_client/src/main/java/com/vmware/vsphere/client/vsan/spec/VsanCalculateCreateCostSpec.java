/*
 * Describes one create-cost query by profile, policy and sizes.
 */
package com.vmware.vsphere.client.vsan.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VsanCalculateCreateCostSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String profileId;
   public String policy;
   /**
    * The brackets after the name still make this a long[] field.
    */
   public long size[];

}
