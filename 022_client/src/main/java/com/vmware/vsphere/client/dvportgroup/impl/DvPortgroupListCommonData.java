/*
 * Per-request holder mapping each switch to its PVLAN entries keyed by secondary VLAN id, filled
 * once and then read while formatting each port group.
 */
package com.vmware.vsphere.client.dvportgroup.impl;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;

public class DvPortgroupListCommonData {

   public final Map<ManagedObjectReference, Map<Integer, PvlanMapEntry>> dvsPvlanMap =
         new HashMap<ManagedObjectReference, Map<Integer,PvlanMapEntry>>();
}
