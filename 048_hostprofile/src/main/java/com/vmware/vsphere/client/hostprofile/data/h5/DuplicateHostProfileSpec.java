/*
 * Carries the inputs for duplicating a host profile as a serializable data object: the source
 * profile reference, its configuration, a reference host, and the new profile's name and
 * description.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class DuplicateHostProfileSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference profileRef;

   public HostProfile.ConfigInfo configInfo;

   public ManagedObjectReference referenceHost;

   public String profileName;

   public String profileDescription;
}
