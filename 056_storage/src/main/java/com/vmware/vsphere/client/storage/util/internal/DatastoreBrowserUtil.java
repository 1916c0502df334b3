package com.vmware.vsphere.client.storage.util.internal;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.storage.FileSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DatastoreBrowser utility class to perform queries over the
 * DatastoreBrowser managed object.
 */
public class DatastoreBrowserUtil {

    private static final Log _logger = LogFactory
            .getLog(DatastoreBrowserUtil.class);

    /**
     * Performs file query using the DatastoreBrowser managed object associated
     * with supplied <code>moRef</code>.
     *
     * @param taskMonitor
     * @param moRef
     *            Managed object reference of DatastoreBrowser, ComputeResource,
     *            VirtualMachine, HostSystem or Datastore.
     * @param spec
     *            File specification object.
     * @return OperationResult
     * @throws Exception
     */
    public static OperationResult queryFiles(TaskMonitor taskMonitor,
            ManagedObjectReference moRef, FileSpec spec) throws Exception {

        // Escape datastore display name
        DatastorePathUtil.escapeDatastoreNameInFileSpec(spec);

        // The spec was already rewritten in place above, so the caller's spec keeps the escaped
        // path after return; passing the same spec in again escapes the name a second time.
        String errorMessage = null;

        ManagedObjectReference dsBrowserRef = null;

        // Initialize result object
        OperationResult opResult = new OperationResult();
        // Set before the browser is resolved so the result always names the object that was asked
        // about.
        opResult.entity = moRef;

        // Lookup and type resolution run outside the try block, so their failures, including the
        // unsupported-type case, reach the caller as exceptions instead of being recorded in
        // opResult.error.
        ManagedObject managedObject = ManagedObjectUtil
                .getManagedObject(moRef);

        // Determine which DatastoreBrowser should be used
        if (managedObject instanceof DatastoreBrowser) {
            // The reference already points at a browser and is used as is.
            dsBrowserRef = moRef;
        } else if (managedObject instanceof HostSystem) {
            dsBrowserRef = ((HostSystem) managedObject).getDatastoreBrowser();
        } else if (managedObject instanceof Datastore) {
            dsBrowserRef = ((Datastore) managedObject).getBrowser();
        } else if (managedObject instanceof ComputeResource) {
            // Compute resources have no direct browser; it is reached through their environment
            // browser, which costs one extra managed object lookup.
            ManagedObjectReference envBrowserRef = ((ComputeResource) managedObject)
                    .getEnvironmentBrowser();
            EnvironmentBrowser envBrowser = (EnvironmentBrowser) ManagedObjectUtil
                    .getManagedObject(envBrowserRef);
            dsBrowserRef = envBrowser.getDatastoreBrowser();

        } else if (managedObject instanceof VirtualMachine) {
            // Same two-step route through the environment browser as for a compute resource.
            ManagedObjectReference envBrowserRef = ((VirtualMachine) managedObject)
                    .getEnvironmentBrowser();
            EnvironmentBrowser envBrowser = (EnvironmentBrowser) ManagedObjectUtil
                    .getManagedObject(envBrowserRef);
            dsBrowserRef = envBrowser.getDatastoreBrowser();
        } else {
            errorMessage = ResourceUtil.getString("StorageService",
                    "error.invalidManagedObject",
                    DatastoreBrowserUtil.class.getClassLoader());
            // unsupported type of MoRef
            throw new IllegalArgumentException(errorMessage);
        }

        DatastoreBrowser dsBrowser = (DatastoreBrowser) ManagedObjectUtil
                .getManagedObject(dsBrowserRef);

        // Only failures of the search task itself are logged and stored in opResult.error;
        // opResult.result stays null in that case, and opResult.task stays null if starting the
        // search threw.
        try {
            // Init search task reference
            ManagedObjectReference taskRef = null;

            // The two calls can return different result shapes, an array or a single
            // SearchResults, and unescapeDatastoreNameInSearchResults accepts either.
            if (spec.subFolders) {
                // Execute search sub folders
                taskRef = dsBrowser
                        .searchSubFolders(spec.datastorePath, spec.searchSpec);
            } else {
                // Execute search
                taskRef = dsBrowser.search(spec.datastorePath, spec.searchSpec);
            }

            // Monitor task execution
            TaskInfo info = taskMonitor.monitorTask(taskRef);

            // Prepare operation result
            opResult.task = taskRef;

            // Unescape the SearchResults datastore names
            DatastorePathUtil.unescapeDatastoreNameInSearchResults(info.result);
            // Assigned only after unescaping, so callers see display names rather than escaped
            // ones.
            opResult.result = info.result;

        } catch (Exception e) {
            // Log
            _logger.error("Failed to query files.", e);

            // Add error data
            opResult.error = MixedUtil.getMethodFault(e);
        }

        return opResult;
    }
}
