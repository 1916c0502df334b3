/*
 * Data model for a HostSystem. Its fields are filled from the named server properties, and its
 * getters turn those raw values into localized display text from the "HostUi" resource bundle.
 * Each getter reads only the fields filled from properties, such as the yes/no labels for vMotion
 * and the two FT kinds, rows of FT incompatibility reasons, the HA state and the EVC mode text.
 */
package com.vmware.vsphere.client.host.model;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.cluster.DasFdmHostState;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.host.util.HostFormatUtil;

@type(value = "HostSystem")
public class HostConfigurationData extends DataModel
{
   /**
    * Name of the resource bundle used for every localized lookup in this class.
    */
   private static String RES_BUNDLE = "HostUi";

   @Property(name = "config.product.name")
   public String productName;

   @Property(name = "config.product.version")
   public String productVersion;

   @Property(name = "config.product.build")
   public String productBuild;

   @Property(name = "summary.config.vmotionEnabled")
   public Boolean vmotionEnabled;

   @Property(name = "capability.ftSupported")
   public Boolean ftSupported;

   @Property(name = "capability.checkpointFtSupported")
   public Boolean cptFtSupported;

   @Property(name = "runtime.dasHostState")
   public DasFdmHostState dasHostState;

   /**
    * Reason codes, not text. getReasonRows builds resource keys from them.
    */
   @Property(name = "capability.ftCompatibilityIssues")
   public String[] ftUnsupportedReason;

   @Property(name = "capability.checkpointFtCompatibilityIssues")
   public String[] cptFtUnsupportedReason;

   @Property(name = "currentEVCModeLabel")
   public String currentEVCModeLabel;

   @Property(name = "supportedEVCModeLabel")
   public Object[] supportedEVCModeLabels;

   @Property(name = "connectionState")
   public HostSystem.ConnectionState connectionState;

   @Property(name = "imageProfileName")
   public String imageProfile;

   public String getVersion()
   {
      // Any missing part prints as "null", for example "name, 7.0, null".
      return String.format("%s, %s, %s", this.productName,
            this.productVersion,
            this.productBuild);
   }

   public String getVmotion()
   {
      // Boolean.TRUE.equals treats a null property the same as false.
      return Boolean.TRUE.equals(vmotionEnabled) ? ResourceUtil.getString(RES_BUNDLE, "config.vmotion.yes") :
            ResourceUtil.getString(RES_BUNDLE, "config.vmotion.no");
   }

   public String getUpFtSupported()
   {
      String key = Boolean.TRUE.equals(ftSupported) ? "config.ftSupported" : "config.ftUnsupported";
      return ResourceUtil.getString(RES_BUNDLE, key);
   }

   /**
    * Same labels as getUpFtSupported, but driven by the checkpoint FT capability.
    */
   public String getSmpFtSupported()
   {
      String key = Boolean.TRUE.equals(cptFtSupported) ? "config.ftSupported" : "config.ftUnsupported";
      return ResourceUtil.getString(RES_BUNDLE, key);
   }

   public String getImageProfileString()
   {
      // An empty or null profile name is shown as the localized "not available" text.
      return StringUtil.isNullOrEmpty(imageProfile)
            ? ResourceUtil.getString(RES_BUNDLE, "config.imageProfileNotAvailable")
            : imageProfile;

   }

   public String getHaStateImage()
   {
      return HostFormatUtil.getHaStateImage(dasHostState);
   }

   public String getHaStateString()
   {
      return HostFormatUtil.formatHaState(dasHostState);
   }

   public String[][] getFtUnsupportedReasonRows()
   {
      return getReasonRows(ftUnsupportedReason);
   }

   public String[][] getCptUnsupportedReasonRows()
   {
      return getReasonRows(cptFtUnsupportedReason);
   }

   /**
    * Each row holds a label and a value, looked up as "config.ft.unsupportedReason.<code>.label"
    * and ".value". For example, code "X" gives the keys "config.ft.unsupportedReason.X.label" and
    * "config.ft.unsupportedReason.X.value". A null array gives zero rows.
    */
   private String[][] getReasonRows(String[] reasons)
   {
      if (reasons == null) {
         return new String[0][2];
      }
      String[][] result = new String[reasons.length][2];
      for(int i = 0; i < reasons.length; i++) {
         String reasonCode = reasons[i];
         result[i][0] = ResourceUtil.getString(RES_BUNDLE, "config.ft.unsupportedReason." + reasonCode + ".label");
         result[i][1] = ResourceUtil.getString(RES_BUNDLE, "config.ft.unsupportedReason." + reasonCode + ".value");
      }

      return result;
   }

   public String getEvcModeText()
   {
      // Any state other than connected, including null, lands here. Only disconnected has its own
      // message, and every other state reads as not responding.
      if (connectionState != HostSystem.ConnectionState.connected) {
         return connectionState == HostSystem.ConnectionState.disconnected
               ? ResourceUtil.getString(RES_BUNDLE, "config.evc.na.disconnected")
               : ResourceUtil.getString(RES_BUNDLE, "config.evc.na.notresponding");
      }

      // A connected host with no current EVC mode label is shown as EVC disabled.
      if(StringUtil.isNullOrEmpty(currentEVCModeLabel)) {
         return ResourceUtil.getString(RES_BUNDLE, "config.evc.disabled");
      } else {
         return currentEVCModeLabel;
      }
   }
}
