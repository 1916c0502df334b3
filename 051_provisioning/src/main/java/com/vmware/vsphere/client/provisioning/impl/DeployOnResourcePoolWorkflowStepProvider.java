/*
 * Decides which wizard steps a deploy-on-resource-pool workflow shows, by reading the Workflow and
 * any OVF parameter objects placed in the shared context list. Only the three resource-pool deploy
 * workflow ids get steps. For them, five steps are always listed, and template selection and six
 * optional steps are appended only when the context calls for them. The returned order is
 * therefore fixed: the mandatory steps first, then the conditional ones in code order. Any other
 * workflow id yields an empty list.
 */
package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vcenter.ovf.DeploymentOptionParams;
import com.vmware.vcenter.ovf.EulaParams;
import com.vmware.vcenter.ovf.IpAllocationParams;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.PropertyParams;
import com.vmware.vcenter.ovf.ScaleOutParams;
import com.vmware.vcenter.ovf.VServiceParams;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.provisioning.workflow.DeployOnResourcePoolStepId;
import com.vmware.vsphere.client.provisioning.workflow.Workflow;
import com.vmware.vsphere.client.provisioning.workflow.WorkflowId;
import com.vmware.vsphere.client.provisioning.workflow.WorkflowStepProvider;
import com.vmware.vsphere.client.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class DeployOnResourcePoolWorkflowStepProvider implements
        WorkflowStepProvider {

    @Override
    public List<String> getWorkflowStepId(List<Object> commonContext) {
        // The context must carry a Workflow, since no decision is possible without one, so the
        // caller gets an IllegalArgumentException rather than an empty list.
        Workflow workflow = (Workflow) CollectionUtil.getObjectByType(commonContext, Workflow.class);
        if (workflow == null) {
            throw new IllegalArgumentException("Workflow not found in context.");
        }

        List<String> ids = new ArrayList<String>();

        // For any workflow id other than these three, the list stays empty and is returned as is.
        if (WorkflowId.deployOvfOnResourcePool.equals(workflow.id)
                || WorkflowId.deployVmOnResourcePool.equals(workflow.id)
                || WorkflowId.deployVAppOnResourcePool.equals(workflow.id)) {

            ids.add(DeployOnResourcePoolStepId.nameAndLocation.toString());
            ids.add(DeployOnResourcePoolStepId.selectResource.toString());
            ids.add(DeployOnResourcePoolStepId.productDetails.toString());
            ids.add(DeployOnResourcePoolStepId.selectStorage.toString());
            ids.add(DeployOnResourcePoolStepId.readyToComplete.toString());

            // A library item context already names the template, so the
            // template selection step is only needed otherwise
            String contextObjectType = workflow.contextObject != null
                    ? QueryUtil.getReferenceType(workflow.contextObject)
                    : null;
            // A null contextObject gives a null type, which fails this equals check, so template
            // selection is added.
            if (!"com.vmware.content.library.Item".equals(contextObjectType)) {
                ids.add(DeployOnResourcePoolStepId.selectTemplate.toString());
            }

            // Each optional step depends only on whether a parameter object of that type is
            // present in the context, not on its contents. For example, a context holding the
            // Workflow, a library item reference and only EulaParams gives the five fixed ids
            // followed by acceptEula.
            if (CollectionUtil.getObjectByType(commonContext, EulaParams.class) != null) {
                ids.add(DeployOnResourcePoolStepId.acceptEula.toString());
            }

            if (CollectionUtil.getObjectByType(commonContext, DeploymentOptionParams.class) != null) {
                ids.add(DeployOnResourcePoolStepId.deploymentOption.toString());
            }

            if (CollectionUtil.getObjectByType(commonContext, ScaleOutParams.class) != null) {
                ids.add(DeployOnResourcePoolStepId.scaleout.toString());
            }

            // Network mapping and IP allocation share one step, which is added once when either
            // parameter object is present.
            if (CollectionUtil.getObjectByType(commonContext, NetworkMappingParams.class) != null
                    || CollectionUtil.getObjectByType(commonContext, IpAllocationParams.class) != null) {
                ids.add(DeployOnResourcePoolStepId.selectNetworks.toString());
            }

            if (CollectionUtil.getObjectByType(commonContext, PropertyParams.class) != null) {
                ids.add(DeployOnResourcePoolStepId.userDefinedProperties.toString());
            }

            if (CollectionUtil.getObjectByType(commonContext, VServiceParams.class) != null) {
                ids.add(DeployOnResourcePoolStepId.vServiceDependencies.toString());
            }
        }

        return ids;
    }

}
