/*
 * Plain holder pairing Storage DRS fault list items with recommendation list items for
 * maintenance-mode handling.
 */
package com.vmware.vsphere.client.dscluster;

import com.vmware.vsphere.client.dscluster.model.SdrsFaultListItem;
import com.vmware.vsphere.client.dscluster.model.SdrsRecommendationListItemData;

import java.util.Collection;

public class MaintenanceModeData {
   public Collection<SdrsFaultListItem> faults;
   public Collection<SdrsRecommendationListItemData> recommendations;
}
