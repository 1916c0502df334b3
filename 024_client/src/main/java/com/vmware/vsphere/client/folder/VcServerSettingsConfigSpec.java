package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vise.core.model.data;

import java.util.Map;

/**
 * The changes to the manager server's settings: statistics intervals, setting values by key and
 * hosts to reconnect after a manual certificate check.
 */
@data
public class VcServerSettingsConfigSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public HistoricalInterval[] historicalIntervals;

   public Map<String, Object> vcServerSettingsChangeset;

   public HostVerificationData[] hostVerificationData;
}
