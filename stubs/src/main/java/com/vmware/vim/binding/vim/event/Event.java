// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import java.util.Calendar;

@wsdlName("Event")
public class Event extends DataObject {
   public int key;
   public int chainId;
   public Calendar createdTime;
   public String userName;
   public DatacenterEventArgument datacenter;
   public ComputeResourceEventArgument computeResource;
   public HostEventArgument host;
   public VmEventArgument vm;
   public DatastoreEventArgument ds;
   public NetworkEventArgument net;
   public DvsEventArgument dvs;
   public String fullFormattedMessage;
   public String changeTag;
   public void setCreatedTime(Calendar createdTime) {
      this.createdTime = createdTime;
   }
   public void setUserName(String userName) {
      this.userName = userName;
   }
}
