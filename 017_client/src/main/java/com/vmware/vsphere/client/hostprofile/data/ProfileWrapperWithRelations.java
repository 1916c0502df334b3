/*
 * Bundles a profile wrapper tree with its property path relations, without failure data.
 */
package com.vmware.vsphere.client.hostprofile.data;

import java.util.List;

public class ProfileWrapperWithRelations {
   public ProfileWrapper profileWrapper;
   public List<ProfilePropertyPathRelation> relations;
}
