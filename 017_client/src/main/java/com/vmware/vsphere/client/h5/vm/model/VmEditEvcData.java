package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Contains data used to edit GPU and CPU EVC options.
 */
@Dto
public class VmEditEvcData {

   /**
    * Both start null, and the GPU and CPU parts are filled independently.
    */
   public VmEditEvcGpuData gpuData;
   public VmEditEvcCpuData cpuData;
}
