/*
 * Writes a host's IPMI power-management settings: apply copies the login, password, BMC IP and BMC
 * MAC address from the spec into an IpmiInfo and passes it to updateIpmi on the host's managed
 * object. Any exception, including one caused by a null spec, becomes a method fault in the
 * returned OperationResult rather than escaping.
 */
package com.vmware.vsphere.client.h5.host.config;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.IpmiInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.config.spec.PowerConfigSoftwareSpec;

public class PowerManagementSoftwareMutationProvider implements
        MutationProvider {
    public OperationResult apply(ManagedObjectReference hostRef,
            PowerConfigSoftwareSpec updateSpec) {
        OperationResult result = new OperationResult();
        // Set before the try so that a failed result still names the host.
        result.entity = hostRef;

        try {
            IpmiInfo ipmiInfo = new IpmiInfo();
            
            ipmiInfo.login = updateSpec.login;
            ipmiInfo.password = updateSpec.password;
            ipmiInfo.bmcIpAddress = updateSpec.bmcIpAddress;
            ipmiInfo.bmcMacAddress = updateSpec.bmcMacAddress;

            HostSystem hostMagedObject = (HostSystem) ManagedObjectUtil
                    .getManagedObject(hostRef);
            // All four values are sent together, so a value left null in the spec is sent as null.
            hostMagedObject.updateIpmi(ipmiInfo);
        } catch (Exception e) {
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    };
}
