package com.vmware.vsphere.client.dscluster.model.monitor.history;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.model.MonitorTargetData;

public class SdrsActionHistoryListItem {
   public long time;
   public String text;
   public String image;

   /**
    * The raw references are kept out of the JSON. Clients receive the resolved targetObjects
    * instead.
    */
   @JsonIgnore
   public ManagedObjectReference[] targets;

   public MonitorTargetData[] targetObjects; // initialized with the resolved
                                             // data, as derived from the targets object ids.

}
