/*
 * Selects the host, dvpg and VM values a diagram should include. Each list starts empty rather
 * than null, and empty port groups are kept unless the flag is set.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

@Dto
public class SwitchDiagramFilter {
   public List<String> hostValues = new ArrayList<String>();
   public List<String> dvpgValues = new ArrayList<String>();
   public List<String> vmValues = new ArrayList<String>();
   public boolean includeOnlyNonEmptyPortgroups = false;
}
