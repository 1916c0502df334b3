/*
 * One diff result entry: success flag, source and target differences, settings to be added, the
 * target profile reference and its own errors.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class CopyHostProfileSettingsDiffElementData {
   public boolean isSuccessful;
   public ProfileWrapper sourceDiff;
   public ProfileWrapper targetDiff;
   public ProfileWrapper toBeAdded;
   public ManagedObjectReference targetProfileRef;
   public List<String> errorMessages;
}
