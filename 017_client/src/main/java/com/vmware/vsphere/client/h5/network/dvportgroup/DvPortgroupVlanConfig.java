/*
 * Derives display values for a distributed port group's VLAN setting from its VLAN spec and the
 * switch's private VLAN map. The constructor stores both inputs and finds the map entry for a
 * private VLAN spec. It then classifies the spec into a VlanType and records its single ID or its
 * trunk range text. The two public getters return a label key and a localized value from that
 * fixed state.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vsphere.client.h5.network.VlanUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import org.apache.commons.lang3.ArrayUtils;

public class DvPortgroupVlanConfig {
    
    private VmwareDistributedVirtualSwitch.VlanSpec _vlanSpec;
    private PvlanMapEntry[] _pvlanConfigs;
    private PvlanMapEntry _pvlanConfig;
    /**
     * Null when the spec is of an unrecognized class, which makes both getters return null.
     */
    private VlanType _vlanType;
    
    public static enum VlanType {
        None(VlanUtil.VLAN_NONE),
        Vlan(VlanUtil.VLAN_VLAN),
        Trunk(VlanUtil.VLAN_TRUNK),
        Private(VlanUtil.VLAN_PRIVATE);

        private final String _type;
        
        private VlanType(String value) {
           this._type = value;
        }
        
        @Override
        public String toString() {
           return this._type;
        }
    }
   
    private int _vlanId = 0;
    private String _vlanIdRanges;

    public DvPortgroupVlanConfig(VmwareDistributedVirtualSwitch.VlanSpec vlanSpec,
            PvlanMapEntry[] pvlanConfigs) {
        
        _vlanSpec = vlanSpec;
        _pvlanConfigs = pvlanConfigs;
        // Both fields must be set before this call, since the lookup reads them.
        _pvlanConfig = getPrivateVlanConfig();
        setVlanDetails();
    }

    private void setVlanDetails() {

        // These defaults leave the ID at 0 and the range text null for types other than a single
        // VLAN or trunk.
        _vlanId = VlanUtil.VLAN_NUM_NONE;
        _vlanIdRanges = null;
        
        if (_vlanSpec == null) {
            _vlanType = VlanType.None;
        } else if (_vlanSpec instanceof VlanIdSpec) {
            _vlanId = ((VlanIdSpec) _vlanSpec).getVlanId();
            _vlanType = _vlanId == VlanUtil.VLAN_NUM_NONE ? 
                    VlanType.None
                    : VlanType.Vlan;
        } else if (_vlanSpec instanceof TrunkVlanSpec) {
            _vlanType = VlanType.Trunk;
            NumericRange[] ranges = ((TrunkVlanSpec) _vlanSpec).getVlanId();
            _vlanIdRanges = VlanUtil.getNumericRangeAsString(ranges);
        } else if (_vlanSpec instanceof PvlanSpec) {
            _vlanType = VlanType.Private;
        } else {
            
            _vlanType = null;
        }
    }

    private PvlanMapEntry getPrivateVlanConfig() {
        if (ArrayUtils.isEmpty(_pvlanConfigs)) {
            return null;
        }

        // Only a private VLAN spec is matched against the map, by comparing its ID with each
        // entry's secondary VLAN ID; the first match wins, and the result stays null if none
        // matches.
        if (_vlanSpec instanceof PvlanSpec) {
            PvlanSpec pvlanSpec = (PvlanSpec) _vlanSpec;
            int pvlanId = pvlanSpec.pvlanId;

            for (PvlanMapEntry pvlanEntry : _pvlanConfigs) {
                if (pvlanEntry.secondaryVlanId == pvlanId) {
                    _pvlanConfig = pvlanEntry;
                    break;
                }
            }
        }

        return _pvlanConfig;
    }

    public String getVlanTypeNameKey() {
        if (_vlanType == null) {
            return null;
        }
        
        switch (_vlanType) {
            // None and Vlan share one label key and differ only in their value text.
            case None:
            case Vlan:
                return "DvPortgroupSummaryView.vlanId";
            case Trunk:
                return "DvPortgroupSummaryView.vlanTrunk";
            case Private:
                return "DvPortgroupSummaryView.privateVlan";
            default:
                return null;
        }
    }

    public String getVlanTypeValueLocalized() {
        if (_vlanType == null) {
            return null;
        }
        switch (_vlanType) {
            case None:
                return ModulesApiUtil.getString("dvpg.policy.vlan.id.none");
            case Vlan:
                return Integer.toString(_vlanId);
            case Trunk:
                return _vlanIdRanges;
            case Private:
                // A private VLAN without a matching map entry has no value text.
                if (_pvlanConfig == null) {
                    return null;
                }
                String privateVlanTypeText = VlanUtil.getPvlanTypeText(_pvlanConfig.pvlanType);
                // Fills the display format with the type text, the primary ID and the secondary
                // ID, for example isolated, 100 and 101.
                return ModulesApiUtil.getString("dvpg.policy.vlan.displayFormat",
                        privateVlanTypeText, Integer.toString(_pvlanConfig.getPrimaryVlanId()), Integer
                                .toString(_pvlanConfig.getSecondaryVlanId()));
            default:
                return null;
        }
    }
}
