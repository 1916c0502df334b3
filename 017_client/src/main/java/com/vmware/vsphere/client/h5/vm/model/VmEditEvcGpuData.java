package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

/**
 * Contains GPU EVC data for editing EVC.
 */
@Dto
public class VmEditEvcGpuData {

   /**
    * Current gpu EVC mode key.
    */
   public String key;

   /**
    * Lists all supported GPU EVC modes.
    */
   public List<SupportedEvcMode> gpuModes;
}
