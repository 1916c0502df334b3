/*
 * Extends the iSCSI targets advanced settings retrieval spec with one extra string field,
 * addapterKey.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vise.core.model.data;

@data
public class LocalizedInternetScsiTargetsAdvancedSettingsRetrievalSpec extends
      InternetScsiTargetsAdvancedSettingsRetrievalSpec {
   private static final long serialVersionUID = 1L;

   public String addapterKey;

}
