/*
 * Carrier naming a profile type both as a TypeName and as a string.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.TypeName;

public class AddProfileSpec {
   public TypeName profileTypeName;
   public String profileType;
}
