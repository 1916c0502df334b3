package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains information about a host and its compatibility errors.
 */
@Dto
public class HostCompatibilityListItem {
   public String hostName;
   public String hostIcon;
   /**
    * Starts empty rather than null, so callers can append errors without a null check.
    */
   public List<String> compatibilityErrors = new ArrayList<String>();
}
