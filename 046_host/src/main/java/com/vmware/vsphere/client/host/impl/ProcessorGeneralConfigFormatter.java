/*
 * Turns a host hardware summary and hyperthreading schedule info into display values for the
 * general processor section. Instances come from newInstance, and either argument may be null.
 * Each hardware accessor returns an empty string when the summary is null, and hyperthreading
 * returns null when its info is absent.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.host.CpuSchedulerSystem;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vsphere.client.host.util.Util;

import java.util.HashMap;
import java.util.Map;

public class ProcessorGeneralConfigFormatter {

   private Summary.HardwareSummary _hardware = null;
   private CpuSchedulerSystem.HyperThreadScheduleInfo _hyper = null;

   private ProcessorGeneralConfigFormatter(Summary.HardwareSummary hardware, CpuSchedulerSystem.HyperThreadScheduleInfo hyper) {
      _hardware = hardware;
      _hyper = hyper;
   }

   public static ProcessorGeneralConfigFormatter newInstance(Summary.HardwareSummary hardware,
      CpuSchedulerSystem.HyperThreadScheduleInfo hyper) throws Exception {

      return new ProcessorGeneralConfigFormatter(hardware, hyper);
   }

   public String cpuModel() {
      if (_hardware == null) {
         return "";
      }
      return _hardware.cpuModel;
   }

   public String processorSpeed() {
      if (_hardware == null) {
         return "";
      }

      // Float division keeps the fraction: cpuMhz 2600 gives 2.6, which is formatted for the
      // current locale and put into the localized gigahertz template.
      float gHz = ((float)_hardware.cpuMhz) / 1000;

      // Format the value according to the current locale
      String placeholder = Util.getLocalizedString("processorConfig.GigaherzWithPlaceholder");
      return String.format(placeholder, LocalizationUtil.formatLocalizedFloat(gHz));

   }

   public String processorSockets() {
      if (_hardware == null) {
         return "";
      }
      return Short.toString(_hardware.numCpuPkgs);
   }

   public String processorCoresPerSocket() {
      if (_hardware == null) {
         return "";
      }
      if (_hardware.numCpuPkgs == 0) {
         throw new IllegalArgumentException("HardwareSummary.numCpuPkgs is zero");
      }
      // Integer division truncates: 16 cores over 2 packages gives "8", and 10 cores over 4
      // packages gives "2".
      return Short.toString((short) (_hardware.numCpuCores / _hardware.numCpuPkgs));
   }

   public String logicalProcessors() {
      if (_hardware == null) {
         return "";
      }
      return Short.toString(_hardware.numCpuThreads);
   }

   /**
    * The map's keys are what the client sends back to applyProcessorGeneralConfig, which reads
    * only htOnRestart.
    */
   public Map<String, Object> hyperthreading() {

      Map<String, Object> result = new HashMap<String, Object>(2);

      if (_hyper == null) {
         return null;
      }

      result.put("htAvailable", _hyper.available);
      result.put("ht", _hyper.active);
      result.put("htOnRestart", _hyper.config);

      return result;
   }
}
