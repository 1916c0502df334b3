/*
 * Adds a required addapterKey string to the advanced settings retrieval spec; it is also marked as
 * a Dto.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class LocalizedInternetScsiTargetsAdvancedSettingsRetrievalSpec
      extends InternetScsiTargetsAdvancedSettingsRetrievalSpec {
   /* Required */ public String addapterKey;
}
