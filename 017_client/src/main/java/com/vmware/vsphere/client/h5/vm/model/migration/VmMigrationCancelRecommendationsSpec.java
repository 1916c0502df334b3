/*
 * Request carrier holding only the keys of the recommendations to cancel.
 */
package com.vmware.vsphere.client.h5.vm.model.migration;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmMigrationCancelRecommendationsSpec {
   public String[] keys;
}
