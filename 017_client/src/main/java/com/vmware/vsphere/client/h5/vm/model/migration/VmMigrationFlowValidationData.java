/*
 * Result carrier for migration flow validation whose arrays start empty, so reading the defaults
 * needs no null checks.
 */
package com.vmware.vsphere.client.h5.vm.model.migration;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.Collections;
import java.util.Map;

@Dto
public class VmMigrationFlowValidationData {
   public String[] availableVms = new String[0];
   public String[] errors = new String[0];
   public String[] warnings = new String[0];
   /**
    * Collections.emptyMap() is immutable, so assign a new map rather than calling put on the
    * default.
    */
   public Map<String, Map<String, Object>> vmProperties = Collections.emptyMap();
   public Boolean hasNetworkAdapter;
}
