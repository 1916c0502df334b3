/*
 * Carries a host profile name to validate and a flag, false by default, marking the profile as
 * new.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class HostProfileNameValidationSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String profileName;

   public boolean isNewHostProfile = false;
}
