/*
 * Carries an untyped cost value together with the size and profile id.
 */
package com.vmware.vsphere.client.vsancommon.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VsanCreateCostData {

   public Object cost;

   public long size;

   public String profileId;
}
