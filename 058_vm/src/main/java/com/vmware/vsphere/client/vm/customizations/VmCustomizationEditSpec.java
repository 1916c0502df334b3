/*
 * Edit request adding old and new names and a flag that decides whether content is overwritten.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vise.core.model.data;

@data
public class VmCustomizationEditSpec extends VmCustomizationSpec {
   private static final long serialVersionUID = 1L;
   public boolean isSpecModified;
   public String  oldName;
   public String  newName;
}
