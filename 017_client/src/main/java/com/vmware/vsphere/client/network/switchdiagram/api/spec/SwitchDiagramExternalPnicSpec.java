/*
 * Groups a host's name and reference with a list of its physical NICs; the list starts empty, so
 * callers can add to it at once.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

public class SwitchDiagramExternalPnicSpec {
   public String hostName;
   public ManagedObjectReference hostRef;
   public List<PhysicalNic> physicalNics = new ArrayList<>();
}
