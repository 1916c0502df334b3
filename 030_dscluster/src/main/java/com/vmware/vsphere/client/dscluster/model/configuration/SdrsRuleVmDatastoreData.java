/*
 * Datastore query model holding only the name, nested into SdrsRuleVmData for its datastore text.
 */
package com.vmware.vsphere.client.dscluster.model.configuration;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("Datastore")
public class SdrsRuleVmDatastoreData {
   @Property("Datastore/name")
   public String name;
}
