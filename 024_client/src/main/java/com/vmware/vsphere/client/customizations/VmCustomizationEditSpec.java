/*
 * Edit request that extends the full create spec with rename fields and a flag gating the
 * overwrite.
 */
package com.vmware.vsphere.client.customizations;

import com.vmware.vise.core.model.data;

@data
public class VmCustomizationEditSpec  extends VmCustomizationSpec{
    private static final long serialVersionUID = 1L;
    
    public boolean isSpecModified;
    public String oldName;
    public String newName;
}
