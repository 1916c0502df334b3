/*
 * Query binding that reads a cluster's total memory and CPU together with its HA admission control
 * settings and renders the failover resource figures as text. Every getter goes through getPolicy,
 * which yields a policy only when admission control is not switched off and the policy is the
 * failover-resources percentage type; otherwise the text getters return empty strings and
 * getAutoComputeStatus returns null. Reserved amounts are computed as total times percent over 100
 * and formatted through FormatUtil.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.DasAdmissionControlPolicy;
import com.vmware.vim.binding.vim.cluster.FailoverResourcesAdmissionControlPolicy;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.cluster.util.Util;

@QueryBinding("ClusterComputeResource")
public class HaFailoverResourceRuntimeInfoData extends IdentifiableQueryBinding {
   @Property("ClusterComputeResource/summary/totalMemory")
   transient public Long totalMemory;

   @Property("ClusterComputeResource/summary/totalCpu")
   transient public Integer totalCpu;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlEnabled")
   transient public Boolean admissionControlEnabled;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy")
   transient public DasAdmissionControlPolicy admissionControlPolicy;

   /**
    * Empty when no percentage policy applies or the total is missing.
    */
   public String getTotalMemoryText() {
      if (getPolicy() == null || totalMemory == null) {
         return "";
      }
      return formatBytes(totalMemory);
   }

   public String getTotalCpuText() {
      if (getPolicy() == null || totalCpu == null) {
         return "";
      }
      return formatMhz(totalCpu);
   }

   /**
    * Fills the capacity message with the percent and the formatted reserved amount; if either
    * cannot be derived the whole text is empty.
    */
   public String getReservedMemoryPercentText() {
      Integer reservedMemoryPercent = getReservedMemoryPercent();
      String reservedMemoryText = getReservedMemoryText();

      if ((reservedMemoryPercent == null) || (reservedMemoryText == null)) {
         return "";
      }

      return Util.getLocalizedString(
         "ha.config.admission.control.failoverLevelPolicy.capacity",
         String.format("%d", reservedMemoryPercent), reservedMemoryText);
   }

   public String getReservedCpuPercentText() {
      Integer reservedCpuPercent = getReservedCpuPercent();
      String reservedCpuText = getReservedCpuText();

      if ((reservedCpuPercent == null) || (reservedCpuText == null)) {
         return "";
      }

      return Util.getLocalizedString(
         "ha.config.admission.control.failoverLevelPolicy.capacity",
         String.format("%d", reservedCpuPercent), reservedCpuText);
   }

   /**
    * Null when no percentage policy applies, otherwise the policy's autoComputePercentages flag.
    */
   public Boolean getAutoComputeStatus() {
      FailoverResourcesAdmissionControlPolicy policy = getPolicy();
      if (policy == null) {
         return null;
      }

      return policy.autoComputePercentages;
   }

   private String getReservedMemoryText() {
      FailoverResourcesAdmissionControlPolicy policy = getPolicy();
      if (policy == null || totalMemory == null || getReservedMemoryPercent() == null) {
         return null;
      }

      // Integer division in long arithmetic truncates, e.g. a total of 1000 with 25 percent gives
      // 250, and 999 with 25 percent gives 249.
      long reservedMemory = totalMemory * getReservedMemoryPercent() / 100;
      return formatBytes(reservedMemory);
   }

   private String getReservedCpuText() {
      FailoverResourcesAdmissionControlPolicy policy = getPolicy();
      if (policy == null || totalCpu == null || getReservedCpuPercent() == null) {
         return null;
      }

      // Same rule in int arithmetic, e.g. 12345 with 10 percent gives 1234.
      int reservedCpu = totalCpu * getReservedCpuPercent() / 100;
      return formatMhz(reservedCpu);
   }

   private String formatBytes(Number bytes) {
      return FormatUtil.getDataSizeFormatted(bytes, 2, 1L, -1L, true);
   }

   private String formatMhz(Number mhz) {
      return FormatUtil.getFrequencyFormatted(mhz, 2, 1000000L, -1L, true);
   }

   private Integer getReservedMemoryPercent() {
      FailoverResourcesAdmissionControlPolicy policy = getPolicy();
      if (policy == null) {
         return null;
      }

      return policy.getMemoryFailoverResourcesPercent();
   }

   private Integer getReservedCpuPercent() {
      FailoverResourcesAdmissionControlPolicy policy = getPolicy();
      if (policy == null) {
         return null;
      }

      return policy.getCpuFailoverResourcesPercent();
   }

   /**
    * A null admissionControlEnabled is treated as enabled; only an explicit false, or a policy of
    * any other type, yields null.
    */
   private FailoverResourcesAdmissionControlPolicy getPolicy() {
      if (Boolean.FALSE.equals(admissionControlEnabled)) {
         return null;
      }

      if (admissionControlPolicy instanceof FailoverResourcesAdmissionControlPolicy) {
         return (FailoverResourcesAdmissionControlPolicy) admissionControlPolicy;
      }

      return null;
   }
}
