/*
 * Settings model for a Folder that returns a fixed list of label rows grouped into sections:
 * runtime, Active Directory, mail, SNMP, ports, timeout, log, database and SSL settings. Each
 * label is localized by text from the VCenterServerSettings resource bundle, and every value is
 * the same literal string shown in each row.
 */
package com.vmware.vsphere.client.folder.model;

import com.vmware.vise.data.query.type;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.common.model.BaseSettingsData;

/**
 * Model used to contains general settings for a VC Server.
 */
@type("Folder")
public class VcGeneralSettingsData extends BaseSettingsData {

   /**
    * Builds a new array on each call and resolves every label from the resource bundle again each
    * time, so the rows always follow the order written below.
    */
   @Override
   public LabelValue[] getData() {
      // Section heading rows use the two-argument LabelValue, and the rows under a heading pass a
      // third argument of 1. The SNMP section repeats the same four keys, name, enabled, port and
      // community, for receivers numbered 1 to 4, giving sixteen rows.
      return new LabelValue[] {
            // Runtime Settings
            new LabelValue(text("vcServerSettings.runtimeSettings"), "TODO"),
            new LabelValue(text("instance.id"), "TODO", 1),
            new LabelValue(text("VirtualCenter.ManagedIP"), "TODO", 1),
            new LabelValue(text("VirtualCenter.InstanceName"), "TODO", 1),

            // Active Directory Settings
            new LabelValue(text("vcServerSettings.activeDirectorySettings"), "TODO"),
            new LabelValue(text("ads.timeout"), "TODO", 1),
            new LabelValue(text("ads.maxFetchEnabled"), "TODO", 1),
            new LabelValue(text("ads.maxFetch"), "TODO", 1),

            // Mail Settings
            new LabelValue(text("vcServerSettings.mailSettings"), "TODO"),
            new LabelValue(text("mail.smtp.server"), "TODO", 1),
            new LabelValue(text("mail.sender"), "TODO", 1),

            // SNMP Settings
            new LabelValue(text("vcServerSettings.snmpSettings"), "TODO"),

            new LabelValue(text("snmp.receiver.1.name"), "TODO", 1),
            new LabelValue(text("snmp.receiver.1.enabled"), "TODO", 1),
            new LabelValue(text("snmp.receiver.1.port"), "TODO", 1),
            new LabelValue(text("snmp.receiver.1.community"), "TODO", 1),

            new LabelValue(text("snmp.receiver.2.name"), "TODO", 1),
            new LabelValue(text("snmp.receiver.2.enabled"), "TODO", 1),
            new LabelValue(text("snmp.receiver.2.port"), "TODO", 1),
            new LabelValue(text("snmp.receiver.2.community"), "TODO", 1),

            new LabelValue(text("snmp.receiver.3.name"), "TODO", 1),
            new LabelValue(text("snmp.receiver.3.enabled"), "TODO", 1),
            new LabelValue(text("snmp.receiver.3.port"), "TODO", 1),
            new LabelValue(text("snmp.receiver.3.community"), "TODO", 1),

            new LabelValue(text("snmp.receiver.4.name"), "TODO", 1),
            new LabelValue(text("snmp.receiver.4.enabled"), "TODO", 1),
            new LabelValue(text("snmp.receiver.4.port"), "TODO", 1),
            new LabelValue(text("snmp.receiver.4.community"), "TODO", 1),

            // Ports Settings
            new LabelValue(text("vcServerSettings.portsSettings"), "TODO"),

            // Timeout Settings
            new LabelValue(text("vcServerSettings.timeoutSettings"), "TODO"),

            // Log Settings
            new LabelValue(text("vcServerSettings.logSettings"), "TODO"),

            // Database Settings
            new LabelValue(text("vcServerSettings.databaseSettings"), "TODO"),
            new LabelValue(text("VirtualCenter.MaxDBConnection"), "TODO", 1),
            new LabelValue(text("task.maxAgeEnabled"), "TODO", 1),
            new LabelValue(text("task.maxAge"), "TODO", 1),
            new LabelValue(text("event.maxAgeEnabled"), "TODO", 1),
            new LabelValue(text("event.maxAge"), "TODO", 1),

            // SSL Settings
            new LabelValue(text("vcServerSettings.sslSettings"), "TODO"), };
   }

   /**
    * Looks up key in the VCenterServerSettings bundle through ResourceUtil.getString; the keys are
    * setting names such as mail.sender or task.maxAge, and section headings use
    * vcServerSettings-prefixed keys.
    */
   private String text(String key) {
      return ResourceUtil.getString("VCenterServerSettings", key);
   }
}
