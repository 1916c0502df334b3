package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts can use lags (link aggregation) to increase bandwidth. Each Lag can be a combination of
 * multiple channels, meaning that LAG groups two or more physical adapters together to form a
 * single interface.
 */
@Dto
public class PortChannelModel extends BaseSwitchDiagramComponent {

   public String title;
   /**
    * Physical adapters joined in this channel, typed as AdapterModel so that SR-IOV subclasses
    * also fit.
    */
   public List<AdapterModel> adapters = new ArrayList<AdapterModel>();
}
