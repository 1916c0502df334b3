/*
 * Query binding on HostSystem that reads vMotion, fault tolerance, HA, EVC and connection-state
 * properties. It also exposes getters that shape them for display. Some getters return message
 * keys for the caller to resolve, while getEvcModeText resolves strings itself through
 * HostStringUtil. The EVC getters agree with each other: getIsEVCAvailable is true exactly when
 * getEvcModeText returns the raw current label.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.cluster.DasFdmHostState;
import com.vmware.vsphere.client.h5.host.util.HostFormatUtil;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@QueryBinding("HostSystem")
public final class HostConfigurationData extends IdentifiableQueryBinding {

   @Property("HostSystem/summary/config/vmotionEnabled")
   public boolean vmotionEnabled;

   @Property("HostSystem/capability/ftSupported")
   public boolean ftSupported;

   @Property("HostSystem/capability/smpFtSupported")
   public boolean cptFtSupported;

   @Property("HostSystem/runtime/dasHostState")
   public DasFdmHostState dasHostState;

   @Property("HostSystem/capability/ftCompatibilityIssues")
   public String[] ftUnsupportedReason;

   @Property("HostSystem/capability/smpFtCompatibilityIssues")
   public String[] cptFtUnsupportedReason;

   @Property("HostSystem/currentEVCModeLabel")
   public String currentEVCModeLabel;

   @Property("HostSystem/supportedEVCModeLabel")
   public Object[] supportedEVCModeLabels;

   @Property("HostSystem/currentEVCGraphicsModeLabel")
   public String currentEVCGraphicsModeLabel;

   @Property("HostSystem/supportedEVCGraphicsModeLabel")
   public Object[] supportedEVCGraphicsModeLabels;

   @Property("HostSystem/connectionState")
   public HostSystem.ConnectionState connectionState;

   /**
    * Returns a message key, not display text.
    */
   public String getVmotion() {
      return vmotionEnabled
         ? "config.vmotion.yes"
         : "config.vmotion.no";
   }

   public String getUpFtSupported() {
      return ftSupported
         ? "config.ftSupported"
         : "config.ftUnsupported";
   }

   /**
    * Reports from cptFtSupported, which is bound to the smpFtSupported capability, and reuses the
    * same keys as getUpFtSupported.
    */
   public String getSmpFtSupported() {
      return cptFtSupported
         ? "config.ftSupported"
         : "config.ftUnsupported";
   }

   /**
    * Both HA getters delegate to HostFormatUtil with the bound dasHostState.
    */
   public String getHaStateImage() {
      return HostFormatUtil.getHaStateImage(dasHostState);
   }

   public String getHaStateString() {
      return HostFormatUtil.formatHaState(dasHostState);
   }

   public String[][] getFtUnsupportedReasonRows() {
      return getReasonRows(ftUnsupportedReason);
   }

   public String[][] getCptUnsupportedReasonRows() {
      return getReasonRows(cptFtUnsupportedReason);
   }

   /**
    * Builds one row per reason code, holding a label key and a value key. A null input returns
    * null, and an empty array returns an empty array. Example: the code C yields
    * {"config.ft.unsupportedReason.C.label", "config.ft.unsupportedReason.C.value"}.
    */
   private String[][] getReasonRows(String[] reasons) {
      if (reasons == null) {
         return null;
      }
      String result[][] = new String[reasons.length][2];
      for (int i = 0; i < reasons.length; i++) {
         String reasonCode = reasons[i];
         result[i][0] = String.format("config.ft.unsupportedReason.%s.label", reasonCode);
         result[i][1] = String.format("config.ft.unsupportedReason.%s.value", reasonCode);
      }
      return result;
   }

   public String getEvcModeText() {
      // Any state other than connected or disconnected, including null, falls through to the
      // not-responding text.
      if (connectionState != HostSystem.ConnectionState.connected) {
         return connectionState == HostSystem.ConnectionState.disconnected
               ? HostStringUtil.getString("config.evc.na.disconnected")
               : HostStringUtil.getString("config.evc.na.notresponding");
      } else if (StringUtils.isEmpty(currentEVCModeLabel)) {
         return HostStringUtil.getString("config.evc.disabled");
      }
      return currentEVCModeLabel;
   }

   /**
    * True only for a connected host with a non-empty current EVC label.
    */
   public boolean getIsEVCAvailable() {
      return connectionState == HostSystem.ConnectionState.connected
            && StringUtils.isNotEmpty(currentEVCModeLabel);
   }

   /**
    * Does not return null, if no EVC modes available returns empty array.
    * Filters out empty EVC mode labels.
    */
   public String[] getSupportedEVCGraphicsModeLabelsFiltered() {
      List<String> filtered = new ArrayList<String>();
      if (supportedEVCGraphicsModeLabels != null) {
         for(Object o : supportedEVCGraphicsModeLabels) {
            // Labels are bound as Object, so toString gives the text. Labels whose text is empty
            // are dropped, and the remaining order is kept.
            String s = o.toString();
            if (StringUtils.isNotEmpty(s)) {
               filtered.add(s);
            }
         }
      }

      return filtered.toArray(new String[0]);
   }
}
