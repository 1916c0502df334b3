package com.vmware.vsphere.client.h5.vm.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper around the hardware version of the vms.
 * It is modeled as a number. There is a property in the VirtualMachineConfigSummary
 * that outputs a string in the form vmx-<version>, that needs to be parsed.
 */
public class VmHardwareVersion implements Comparable<VmHardwareVersion> {
   /**
    * Anchored and case-sensitive: "vmx-13" matches, while "VMX-13" and "vmx-13a" do not.
    */
   private static final Pattern HW_VERSION = Pattern.compile("^vmx-(\\d+)$");
   private int _versionNumber;

   public static class IncorrectHardwareVersionException extends Exception {
      public IncorrectHardwareVersionException(String version) {
         super(String.format("Unknown hardware version: %s", version));
      }
   }

   public VmHardwareVersion(String version) throws IncorrectHardwareVersionException {
      this._versionNumber = getVersionNumber(version);
      // -1 marks a non-matching string; a matched number never gives it because the pattern allows
      // digits only.
      if (this._versionNumber == -1) {
         throw new IncorrectHardwareVersionException(version);
      }
   }

   @Override
   public int compareTo(VmHardwareVersion o) {
      // Both numbers are non-negative, so the subtraction cannot overflow; vmx-19 against vmx-13
      // gives 6.
      return this._versionNumber - o._versionNumber;
   }

   private int getVersionNumber(String version) {
      // A null version throws NullPointerException. A digit run too large for int throws
      // NumberFormatException instead of the checked exception.
      Matcher matcher = HW_VERSION.matcher(version);
      return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
   }
}
