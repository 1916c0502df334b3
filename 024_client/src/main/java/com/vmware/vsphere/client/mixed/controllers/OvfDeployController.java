/*
 * A Spring MVC controller that answers an OVF deployment UI with JSON: localized message maps,
 * datastore listings built from an environment browser's config target, thumbprint lookups and
 * pre-upgrade checks handed to CloudVMUpgradeValidator, and status files read from inside a guest
 * VM. A progress read takes the server GUID from the vmRef string to pick a VcService, builds a
 * VirtualMachine moref from the same string, asks the guest FileManager for a transfer URL, and
 * fetches that URL over HTTPS pinned to the service thumbprint. The only instance state is the
 * reference service and message source, both set once in the constructor. Exceptions thrown by
 * these handlers become a 500 response carrying the exception message.
 */
package com.vmware.vsphere.client.mixed.controllers;

import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vim.vm.guest.FileManager;
import com.vmware.vim.binding.vim.vm.guest.GuestOperationsManager;
import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.i18n.LocalizationMessageSource;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.SslUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class OvfDeployController {
    private static Log _logger = LogFactory.getLog(OvfDeployController.class);
    /**
     * Guest-side paths: getProgressFile chooses between this one and the migration path, while
     * fetchProgressFile maps ids 0 to 3 onto the rpm, firstboot, export and import paths.
     */
    private static final String OLD_FIRSTBOOT_UPDATES_FILE_PATH = "/var/log/firstboot/firstbootStatus.json";
    private static final String RPM_INSTALL_UPDATES_FILE_PATH = "/var/log/firstboot/rpmInstall.json";
    private static final String FIRSTBOOT_UPDATES_FILE_PATH = "/var/log/firstboot/fbInstall.json";
    private static final String MIGRATION_UPDATES_FILE_PATH = "/var/log/vmware/upgrade/upgradeStatus.json";
    private static final String EXPORT_UPDATES_FILE_PATH = "/var/log/vmware/upgrade/export.json";
    private static final String IMPORT_UPDATES_FILE_PATH = "/var/log/vmware/upgrade/import.json";
    /**
     * Charset used to decode downloaded file bytes; if it cannot be used, decoding falls back to
     * the platform default.
     */
    private static final String CHAR_SET = "UTF-8";
    private static final String DATASTORE_NAME_PROPERTY = "name";
    private static final String DATASTORE_TYPE_PROPERTY = "type";
    private static final String DATASTORE_THIN_PROVISION_PROPERTY = "thinProvision";
    private static final String DATASTORE_CAPACITY_PROPERTY = "capacity";
    private static final String DATASTORE_FREE_SPACE_PROPERTY = "freeSpace";
    private static final String DATASTORE_PROVISIONED_PROPERTY = "provisioned";
    private static final String DATASTORE_MOREF_VALUE_PROPERTY = "value";
    private static final String DATASTORE_MOREF_TYPE_PROPERTY = "type";
    private static final String DATASTORE_SERVERGUID_PROPERTY = "serverGuid";
    private static final String DATASTORE_MOREF_PROPERTY = "moRef";
    private static final String DATASTORE_MULTIPLE_HOST_ACCESS_PROPERTY = "multipleHostAccess";
    private static final String DATASTORE_ACCESSIBLE_PROPERTY = "accessible";
    private static final String INSTALLER_PROPRTIES_FILE_NAME = "CloudVMInstaller";
    /**
     * Chunk size for copying the HTTP response; a 2500-byte file is read as 1024, 1024 and 452
     * bytes.
     */
    private static final int BUFFER_SIZE = 1024;
    private final ObjectReferenceService _objectReferenceService;
    private final LocalizationMessageSource _messageSource;

    @Autowired
    public OvfDeployController(@Qualifier("objectReferenceService") ObjectReferenceService objectReferenceService) {
        this._objectReferenceService = objectReferenceService;
        // Messages come from the same bundle name as INSTALLER_PROPRTIES_FILE_NAME, so
        // getLocaleInfo serves those installer strings.
        this._messageSource = new LocalizationMessageSource("CloudVMInstaller");
    }


    @RequestMapping(value = "/getLocaleMap", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, String> getLocaleInfo() throws Exception {
        Map<String, String> messages = new HashMap<String, String>();
        // The locale is read per call, so each request gets the properties for its current locale,
        // copied into a new HashMap before being returned.
        Locale language = ResourceUtil.getLocale();
        messages = new HashMap<>(this._messageSource.getProperties(language));
        return messages;
    }

    @RequestMapping(value = "/getDatastores/{objectId}", method = RequestMethod.GET)
    @ResponseBody
    public JSONObject[] getDatastoresInfo(@PathVariable("objectId") String objectId) throws Exception {
        // objectId must resolve to an EnvironmentBrowser reference; the cast on the next line
        // fails for any other managed object type.
        ManagedObjectReference browserRef = (ManagedObjectReference)this._objectReferenceService.getReference(objectId);

        EnvironmentBrowser eBrowser = (EnvironmentBrowser)ManagedObjectUtil.getManagedObject(browserRef);

        // No host is passed to queryConfigTarget; the datastores come from the config target it
        // returns.
        ConfigTarget configTarget = eBrowser.queryConfigTarget(null);

        DatastoreInfo[] datastoreInfos = configTarget.datastore;
        JSONObject[] dsInfoObj = transformDatastoreInfoIntoJSON(datastoreInfos);

        return dsInfoObj;
    }

    @RequestMapping(value = "/getProgressFile", method = RequestMethod.POST)
    @ResponseBody
    public String getProgressFile(@RequestParam(value = "vmRef", required = true) String vmRef, @RequestParam(value = "vmUsername", required = true) String vmUsername, @RequestParam(value = "vmPassword", required = true) String vmPassword, @RequestParam(value = "vmFile", required = true) String vmFile) throws Exception {
        // The server GUID is parsed before anything else, so a vmRef without exactly three
        // colon-separated parts fails here with IllegalArgumentException.
        VcService vcService = VimSessionUtil.getService(getServerGuid(vmRef));

        if (vcService == null) {
            _logger.error("vcService is null");
            throw new NullPointerException("vcService is null");
        }
        
        // Only the exact value "firstboot" selects the old firstboot file; every other value,
        // including an empty one, reads the migration status file.
        String filePath = vmFile.equals("firstboot") ? OLD_FIRSTBOOT_UPDATES_FILE_PATH: MIGRATION_UPDATES_FILE_PATH;
        
        ManagedObjectReference vmMoref = getMoref(vmRef);
        String fileDownloadUrl = getFileUrlForDownload(vcService, vmMoref, vmUsername, vmPassword, filePath);

        // The thumbprint of the vCenter service is the only certificate the download client is
        // built to accept.
        String thumbPrint = vcService.getThumbprint();
        String statusText = getUrlContentAsString(fileDownloadUrl, thumbPrint);

        return statusText;
    }

    @RequestMapping(value = "/fetchProgressFile", method = RequestMethod.POST)
    @ResponseBody
    public String fetchProgressFile(@RequestParam(value = "vmRef", required = true) String vmRef, @RequestParam(value = "vmUsername", required = true) String vmUsername, @RequestParam(value = "vmPassword", required = true) String vmPassword, @RequestParam(value = "vmFileId", required = true) int vmFileId) throws Exception {
        VcService vcService = VimSessionUtil.getService(getServerGuid(vmRef));

        if (vcService == null) {
            _logger.error("vcService is null");
            throw new NullPointerException("vcService is null");
        }

        String filePath = "";
        // An id outside 0 to 3 throws, and the exception handler turns it into a 500 with the
        // message "Invalid file param".
        switch (vmFileId) {
            case 0:
                // Refers to rpmInstall.json content which corresponds to RPM Stage
                // Progress
                filePath = RPM_INSTALL_UPDATES_FILE_PATH;
                break;

            case 1:
                // Refers to fbInstall.json content which corresponds to Firstboot Stage
                // Progress.
                filePath = FIRSTBOOT_UPDATES_FILE_PATH;
                break;

            case 2:
                // Refers to export.json content which corresponds to Export Stage
                // Progress.
                filePath = EXPORT_UPDATES_FILE_PATH;
                break;

            case 3:
                // Refers to import.json content which corresponds to Import Stage
                // Progress.
                filePath = IMPORT_UPDATES_FILE_PATH;
                break;

            default:
                _logger.error("Invalid file param");
                throw new IllegalArgumentException("Invalid file param");
        }

        ManagedObjectReference vmMoref = getMoref(vmRef);
        String fileDownloadUrl = getFileUrlForDownload(vcService, vmMoref, vmUsername, vmPassword, filePath);

        String thumbPrint = vcService.getThumbprint();
        String statusText = getUrlContentAsString(fileDownloadUrl, thumbPrint);
        
        return statusText;
    }
    
    /**
     * Round-trips through JSON text so the returned object holds only values JSONValue.parse
     * produces, such as maps, lists, strings, Longs, Doubles and Booleans, whatever types the
     * validator stored.
     */
    private static JSONObject _getSerializableJson(JSONObject input) {
        // Re-parses the object's JSON text to get a fresh org.json.simple.JSONObject
        String toString = input.toJSONString();
        JSONObject result = (JSONObject) JSONValue.parse(toString);
        return result;
    }	

    @RequestMapping(value = "/getThumbprints", method = RequestMethod.POST)
    @ResponseBody
    public JSONObject getThumbprints(@RequestParam(value = "hostIP", required = true) String hostIP) {
        // A new validator is created per request, so no validator state carries over between
        // calls.
        CloudVMUpgradeValidator upgradeValidator = new CloudVMUpgradeValidator();
        JSONObject thumbprints = upgradeValidator.getThumbprints(hostIP);
        JSONObject result = _getSerializableJson(thumbprints);
        return result;
    }

    @RequestMapping(value = "/performPreUpgradeCheck", method = RequestMethod.POST)
    @ResponseBody
    public JSONObject performPreUpgradeCheck(@RequestParam(value = "hostIP", required = true) String hostIP, @RequestParam(value = "hostThumbprint", required = true) String hostThumbprint, @RequestParam(value = "hostUsername", required = true) String hostUsername, @RequestParam(value = "hostPassword", required = true) String hostPassword, @RequestParam(value = "sourceVMUsername", required = true) String sourceVMUsername, @RequestParam(value = "sourceVMPassword", required = true) String sourceVMPassword, @RequestParam(value = "sourceIP", required = true) String sourceIP, @RequestParam(value = "sourceVcUsername", required = true) String sourceVcUsername, @RequestParam(value = "sourceVcPassword", required = true) String sourceVcPassword, @RequestParam(value = "ovfOvaPath", required = true) String ovfOvaPath, @RequestParam(value = "upgradeType", required = true) String upgradeType) {
        CloudVMUpgradeValidator upgradeValidator = new CloudVMUpgradeValidator();
        // The controller passes itself to the validator along with every credential and target
        // field, unchanged.
        JSONObject requirements = upgradeValidator.executePreupgradeChecks(this, hostIP, hostThumbprint, hostUsername, hostPassword, sourceVMUsername, sourceVMPassword, sourceIP, sourceVcUsername, sourceVcPassword, ovfOvaPath, upgradeType);
        JSONObject result = _getSerializableJson(requirements);
        return result;
    }

    /**
     * Obtains a guest file download URL through the chain ServiceInstanceContent,
     * GuestOperationsManager, FileManager; each managed object is resolved through the same
     * vcService, so all calls go to that one server.
     */
    public static String getFileUrlForDownload(VcService vcService, ManagedObjectReference vmMoref, String vmUsername, String vmPassword, String filePath) throws Exception {
        ServiceInstanceContent content = vcService.getServiceInstanceContent();
        // Without content there is no guest operations manager to look up, so the method stops
        // here rather than failing later on a null moref.
        if (content == null) {
            _logger.error("ServiceInstanceContent found null");
            throw new IllegalArgumentException("Content is null");
        }

        ManagedObjectReference guestMoref = content.guestOperationsManager;
        GuestOperationsManager guestManager = (GuestOperationsManager)vcService.getManagedObject(guestMoref);
        ManagedObjectReference fileManagerMoref = guestManager.getFileManager();
        FileManager fileManager = (FileManager)vcService.getManagedObject(fileManagerMoref);
        // The guest account credentials authenticate inside the VM, not against vCenter; the
        // session is marked non-interactive.
        NamePasswordAuthentication auth = new NamePasswordAuthentication();
        auth.setUsername(vmUsername);
        auth.setPassword(vmPassword);
        auth.setInteractiveSession(false);
        FileManager.FileTransferInformation url = fileManager.initiateFileTransferFromGuest(vmMoref, auth, filePath);
        // The returned URL may contain "*" in place of the host name
        String hostIp = new URL(vcService.getServiceUrl()).getHost();
        return url.getUrl().replaceAll("\\*", hostIp);
    }

    /**
     * Downloads the whole response into memory and decodes it; failures while opening the stream
     * propagate as exceptions, while failures while reading are logged and yield null.
     */
    public static String getUrlContentAsString(String url, String thumbPrint) throws IOException {
        HttpClient httpClient = SslUtil.getHttpClient(new String[]{ thumbPrint });
        InputStream in = httpClient.executeMethodResponseAsStream(url, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] responseAsBytes;
        try {
            byte[] data = new byte[BUFFER_SIZE];

            int bytesRead;
            // The loop stops when read returns -1 at end of stream, and also if it returns 0.
            for(bytesRead = 0; (bytesRead = in.read(data)) > 0; ) {
                out.write(data, 0, bytesRead);
            }

            responseAsBytes = out.toByteArray();
        } catch (Exception e) {
            _logger.error("Error reading File", e);
            return null;
        } finally {
            StreamUtil.close(in);
            StreamUtil.close(out);
        }

        try {
            return new String(responseAsBytes, CHAR_SET);
        } catch (Exception e) {
            _logger.error("Error due to unsupported system encoding", e);

            // Reached only if decoding with CHAR_SET throws; the same bytes are then decoded with
            // the platform default charset.
            return new String(responseAsBytes);
        }
    }

    /**
     * vmRef must split on ":" into exactly three parts: the first is ignored, the second is the
     * moref value and the third the server GUID, so "a:vm-42:guid1" gives a VirtualMachine moref
     * with value "vm-42" on server "guid1".
     */
    private static ManagedObjectReference getMoref(String vmRef) {
        String virtualMachineName = VirtualMachine.class.getSimpleName();
        String[] partsOfVmRef = vmRef.split(":");
        if(partsOfVmRef.length != 3) {
            throw new IllegalArgumentException("Invalid parameter vmRef");
        } else {
            ManagedObjectReference vmMoref = new ManagedObjectReference(virtualMachineName, partsOfVmRef[1], partsOfVmRef[2]);
            return vmMoref;
        }
    }

    /**
     * Uses the same three-part rule as getMoref and returns the third part, so both agree on which
     * server a vmRef belongs to.
     */
    private static String getServerGuid(String vmRef) {
        String[] partsOfVmRef = vmRef.split(":");
        if(partsOfVmRef.length != 3) {
            throw new IllegalArgumentException("Invalid parameter vmRef");
        } else {
            return partsOfVmRef[2];
        }
    }

    /**
     * Builds one JSON object per DatastoreInfo, in the same order as the input array.
     */
    private static JSONObject[] transformDatastoreInfoIntoJSON(DatastoreInfo[] datastoreInfos) {
        JSONObject[] dsInfoObj = new JSONObject[datastoreInfos.length];
        long provisionedSpace = 0L;
        for(int i = 0; i < datastoreInfos.length; ++i) {
            dsInfoObj[i] = new JSONObject();
            // Provisioned space is used space plus uncommitted space; capacity 100 GB, free 40 GB
            // and uncommitted 30 GB give 100 - 40 + 30 = 90 GB.
            provisionedSpace = datastoreInfos[i].datastore.capacity - datastoreInfos[i].datastore.freeSpace + datastoreInfos[i].datastore.uncommitted;
            dsInfoObj[i].put("name", datastoreInfos[i].name);
            dsInfoObj[i].put("thinProvision", datastoreInfos[i].capability.perFileThinProvisioningSupported);
            dsInfoObj[i].put("type", datastoreInfos[i].datastore.type);
            dsInfoObj[i].put("capacity", datastoreInfos[i].datastore.capacity);
            dsInfoObj[i].put("freeSpace", datastoreInfos[i].datastore.freeSpace);
            dsInfoObj[i].put("provisioned", provisionedSpace);
            // The datastore moref is nested as its own object with value, type and serverGuid, so
            // the client can rebuild the reference.
            JSONObject moRef = new JSONObject();
            moRef.put("value", datastoreInfos[i].datastore.datastore.getValue());
            moRef.put("type", datastoreInfos[i].datastore.datastore.getType());
            moRef.put("serverGuid", datastoreInfos[i].datastore.datastore.getServerGuid());
            dsInfoObj[i].put("moRef", moRef);
            dsInfoObj[i].put("multipleHostAccess", datastoreInfos[i].datastore.multipleHostAccess);
            dsInfoObj[i].put("accessible", datastoreInfos[i].datastore.accessible);
        }

        return dsInfoObj;
    }

    /**
     * Applies to exceptions from this controller's handlers; the body is a single "message" entry
     * holding the exception message, which can be null.
     */
    @ExceptionHandler({Exception.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public Map<String, String> handleDataAccessException(Exception ex) {
        return Collections.singletonMap("message", ex.getMessage());
    }
}
