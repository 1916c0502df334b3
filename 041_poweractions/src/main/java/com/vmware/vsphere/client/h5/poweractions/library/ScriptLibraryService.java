package com.vmware.vsphere.client.h5.poweractions.library;

import com.vmware.vsphere.client.h5.poweractions.model.ScriptContent;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptLibrary;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptLibraryItem;

import java.util.List;

/**
 * Service for communicating with the content library.
 */
public interface ScriptLibraryService {
   /**
    * Retrieve script libraries for current context.
    *
    * @return The list of script libraries.
    */
   List<ScriptLibrary> getScriptLibraries();

   /**
    * Get library items of type 'script' from provided libraryId.
    *
    * @param libraryId Id of the library.
    * @return list of library items.
    */
   List<ScriptLibraryItem> getScriptLibraryItems(String libraryId);

   /**
    * Get library item content for provided scriptUri.
    *
    * @param scriptUri The URI of the script.
    * @return The script content.
    * @throws Exception when content cannot be fetched.
    */
   ScriptContent getScriptLibraryItemContent(String scriptUri) throws Exception;
}
