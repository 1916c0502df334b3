/*
 * Starting data for the add-session wizard: switch name, session name, config version, and flags
 * for which session features the switch supports.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsAddSpanSessionWizardData {

   public String dvsName;
   public String sessionName;
   public String configVersion;
   public boolean erspanSupported;
   public boolean mirrorNetstackSupported;
   public boolean remoteSourceSupported;
   public boolean remoteDestSupported;
   public boolean dvPortMirrorSupported;

}
