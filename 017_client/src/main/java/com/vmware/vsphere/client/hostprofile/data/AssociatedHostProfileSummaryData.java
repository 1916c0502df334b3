package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.Calendar;

/**
 * This object provides a minimal information about a host profile.
 */
@Dto
public class AssociatedHostProfileSummaryData {
   public ManagedObjectReference profile;
   public String name;
   /**
    * Both timestamps are Calendar objects and stay null if unset.
    */
   public Calendar creationTime;
   public Calendar lastUpdateTime;
}
