package com.vmware.vsphere.client.storage.iofilters.data;

import com.vmware.vim.binding.vim.IoFilterManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The model object, containing information about the IO Filter.
 * This object is returned by {@link IoFilterPropertyProvider}.
 * A {@link IoFilterData} object is related to exactly one IO Filter.
 */
public class IoFilterData {

   /**
    * Reference to the Compute Resource on which the IO Filter is installed
    */
   public ManagedObjectReference computeResource;

   /**
    * The configuration information about the IO Filter
    * See: {@link IoFilterManager.HostIoFilterInfo},
    * {@link IoFilterManager.ClusterIoFilterInfo}
    */
   public IoFilterManager.IoFilterInfo filterInfo;
}
