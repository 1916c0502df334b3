package com.vmware.vsphere.client.hostprofile.data.h5.model.delete;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Data holder class that holds information for one, associated with host profile host.
 */
@QueryBinding("HostSystem")
public class DeleteHostProfileSingleHostData {

   /**
    * Field names mirror DeleteHostProfileSingleClusterData, so both map into
    * DeleteHostProfileCommonData alike.
    */
   @Property("HostSystem/name")
   public String entityName;

   @Property("HostSystem/primaryIconId")
   public String primaryIconId;
}
