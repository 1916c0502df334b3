package com.vmware.vsphere.client.h5.vm;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.VirtualMachine.ConnectionState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.security.AuthorizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This property provider retrieves VM related properties, such as the
 * datastore objects which contain the VM home.
 *
 */
public class VmPropertyProvider {

    private static final String CONNECTION_STATE_PROP = "runtime/connectionState";
    private static final String TEMPLATE_PROP = "config/template";
    private static final String DISABLED_METHODS_PROP = "disabledMethod";
    private static final String RELOCATE_TASK = "RelocateVM_Task";

    private static final String VM_PATH_NAME_PROP = "vmPathName";
    private static final String VM_DATASTORE_PROP = "datastore";
    private static final String NAME_PROP = "name";

    /**
     * The pattern captures everything between a leading '[' and the last ']' on the line.
     * "[datastore1] vm/vm.vmx" gives "datastore1". A path with no leading '[' gives no match.
     */
    private static Pattern DATASTORE_NAME_PATTERN =
            Pattern.compile("^\\[(.*)\\]");

    private QueryService _queryService;

    public VmPropertyProvider(QueryServiceFactory queryServiceFactory) {
        _queryService = queryServiceFactory.getQueryService();
    }

    @PropertyProvider("VirtualMachine/isMoveFromDragAndDropAvailable")
    public Collection<Boolean> getIsMoveFromDragAndDropAvailable(
            Collection<ManagedObjectReference> vmRefs) {
        // The returned values follow the order of vmRefs, with one value per entry, including
        // duplicates. A VM that the query does not return gets null rather than false.
        List<Boolean> result = new ArrayList<>(vmRefs.size());

        // Retrieve VM properties from system
        ResultSet resultSet =
                _queryService
                        .select("@modelKey", CONNECTION_STATE_PROP, TEMPLATE_PROP,
                                DISABLED_METHODS_PROP)
                        .from(VirtualMachine.class.getSimpleName())
                        .where("@modelKey",
                                PropertyPredicate.ComparisonOperator.IN, vmRefs)
                        .fetch();
        // Maps the VMs to the computed property value
        Map<ManagedObjectReference, Boolean> propValueMap =
                new HashMap<>(resultSet.getItems().size());

        for (ResourceItem resourceItem : resultSet.getItems()) {

            ConnectionState connectionState =
                    (ConnectionState) resourceItem
                            .get(CONNECTION_STATE_PROP);
            // A null or any non-connected state makes the value false, whatever the template and
            // authorization results are.
            boolean isConnected = ConnectionState.connected
                    .equals(connectionState);

            // Default value indicating if operation for the VM is
            // allowed or disabled is true
            boolean isOperationAllowed = true;
            if (isConnected) {

                // For a template, or when the template flag is null, no disabled-method check is
                // done. Such a VM is allowed as long as it is connected.
                Boolean isTemplate =
                        (Boolean) resourceItem.get(TEMPLATE_PROP);
                // When not a template, we check for authorization
                if (Boolean.FALSE.equals(isTemplate)) {
                    // Get the disabled methods for a VM from its property
                    // resource item to decide if the operation should be
                    // allowed or not
                    String[] disabledMethods =
                            (String[]) resourceItem
                                    .get(DISABLED_METHODS_PROP);
                    isOperationAllowed =
                            AuthorizationUtil.isOperationAllowed(
                                    new String[] { RELOCATE_TASK },
                                    disabledMethods);
                }
            }

            // The value is true only when the VM is connected and RelocateVM_Task is not disabled
            // for it.
            propValueMap
                    .put((ManagedObjectReference) resourceItem.getKey(), isConnected && isOperationAllowed);
        }

        // For every VM on which the getProperty is called, return the
        // previous calculated value
        for (ManagedObjectReference vmRef : vmRefs) {
            result.add(propValueMap.get(vmRef));
        }

        return result;
    }

    /**
     * There is one entry per entry of vmRefs, in the order of vmRefs. An entry is
     * null when the home datastore cannot be found.
     */
    @PropertyProvider("VirtualMachine/vmHomeDatastore")
    public Collection<ManagedObjectReference> getVmHomeDatastore(
            Collection<ManagedObjectReference> vmRefs) {

        // vmPathName will have the following format:
        // [datastore name] config_file_path
        // e.g. [datastore1] vm/vm.vmx
        ResultSet vmPropsResultSet =
                _queryService
                    .select(VM_PATH_NAME_PROP, VM_DATASTORE_PROP)
                    .from(VirtualMachine.class.getSimpleName())
                    .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, vmRefs)
                    .fetch();

        // All referenced datastores are collected first so that their names can be fetched in one
        // query instead of one query per VM.
        Set<ManagedObjectReference> allDatastores = new HashSet<>();
        for (ResourceItem resourceItem : vmPropsResultSet.getItems()) {
            ManagedObjectReference[] dsRefs =
                    (ManagedObjectReference[]) resourceItem.get(VM_DATASTORE_PROP);

            if(dsRefs != null) {
                allDatastores.addAll(Arrays.asList(dsRefs));
            }
        }

        HashMap<ManagedObjectReference, String> dsNames = new HashMap<>();
        // The datastore query is skipped when no VM references a datastore, so an IN query with an
        // empty set is never sent.
        if (!allDatastores.isEmpty()) {
            // Get the names of the datastores. These will be matched
            // against the name of the VM home datastore included in vmPathName
            ResultSet dsPropsResultSet =
                    _queryService
                            .select(NAME_PROP)
                            .from(Datastore.class.getSimpleName())
                            .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, allDatastores)
                            .fetch();

            for (ResourceItem resourceItem : dsPropsResultSet.getItems()) {
                dsNames.put((ManagedObjectReference) resourceItem.getKey(),
                        (String) resourceItem.get(NAME_PROP));
            }
        }

        ArrayList<ManagedObjectReference> result = new ArrayList<>(vmRefs.size());
        Map<ManagedObjectReference, ManagedObjectReference> homeDsMap = new HashMap<>();
        for (ResourceItem resourceItem : vmPropsResultSet.getItems()) {
            ManagedObjectReference vmHomeDsRef = null;
            String vmPathName =
                    (String) resourceItem.get(VM_PATH_NAME_PROP);

            if (vmPathName != null) {
                Matcher matcher = DATASTORE_NAME_PATTERN.matcher(vmPathName);

                // Because the pattern is anchored with ^, find() only matches a bracketed name at
                // the very start of the path.
                if (matcher.find()) {
                    String vmHomeDsName = matcher.group(1);
                    ManagedObjectReference[] vmDsRefs =
                            (ManagedObjectReference[]) resourceItem
                                    .get(VM_DATASTORE_PROP);

                    if (vmDsRefs != null && vmHomeDsName != null) {
                        for (ManagedObjectReference dsRef : vmDsRefs) {
                            // The home datastore is found by name among the datastores attached to
                            // this VM. If two of them share the name, the first in the VM's array
                            // wins. A datastore whose name was not returned never matches.
                            if (vmHomeDsName.equals(dsNames.get(dsRef))) {
                                vmHomeDsRef = dsRef;
                                break;
                            }
                        }
                    }
                }
            }

            homeDsMap.put((ManagedObjectReference) resourceItem.getKey(), vmHomeDsRef);
        }

        for (ManagedObjectReference vmRef : vmRefs) {
            result.add(homeDsMap.get(vmRef));
        }

        return result;
    }
}
