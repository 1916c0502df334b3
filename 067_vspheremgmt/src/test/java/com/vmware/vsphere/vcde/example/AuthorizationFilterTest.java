/*
 * Exercises the authorization filter that VcdeExample builds from the example properties, first
 * against the authorization service and then against local metadata files. The first test sends
 * calls through the filter as different signed-in users and checks which calls pass and which are
 * refused. It then checks what the authorization service was asked, using the text the journal
 * gained during the test. The second test builds privilege lookups from local files alone.
 */
package com.vmware.vsphere.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.data.StructValue;
import com.vmware.vsphere.common.authz.ConfigurationException;
import com.vmware.vsphere.common.authz.impl.AuthorizationFilter;
import com.vmware.vsphere.common.authz.impl.LocalMetadataConnectionManager;
import com.vmware.vsphere.common.authz.impl.PrivilegeProviderImpl;
import com.vmware.vsphere.vcde.scm.ScmCloudConfigurationServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The authorization filter (060) in front of the example's sample service, with the privileges of
 * its operations from the vAPI metadata service or from local metadata files.
 */
class AuthorizationFilterTest {

   @Test
   void aCallPassesWhenItNeedsNoPrivilegeOrOneTheAuthorizationServiceGrantsTheCaller() throws Exception {
      ScmCloudConfigurationServiceImpl settings = new ScmCloudConfigurationServiceImpl();
      settings.setDefaultPropertiesFile("vcde-example.properties");
      AuthorizationFilter filter = VcdeExample.authorizationFilter(settings);
      Path journal = Paths.get(System.getProperty("vmomi.standin.journal", "target/journal.log"));
      // Records the journal's length before any call, or zero when no journal exists yet, so that
      // only entries written by this test are checked later.
      long before = Files.exists(journal) ? Files.size(journal) : 0;

      assertTrue(VcdeExample.invoke(filter, "list", new StructValue(VcdeExample.INPUT),
            VcdeExample.signedIn("administrator@vsphere.local", "Admin!23")).success());
      assertTrue(VcdeExample.invoke(filter, "delete", VcdeExample.item("item-7"),
            VcdeExample.signedIn("content-editor@vsphere.local", "Editor!234")).success());
      // The same delete on the same item is refused as unauthorized for another user, so the grant
      // depends on the caller and not on the operation alone.
      assertEquals("com.vmware.vapi.std.errors.unauthorized", VcdeExample.invoke(filter, "delete",
            VcdeExample.item("item-7"), VcdeExample.signedIn("administrator@vsphere.local", "Admin!23"))
            .getError().getName());
      // Keeps only the text appended after the recorded length, so queries logged by earlier runs
      // or tests cannot satisfy the check below.
      String asked = new String(Files.readAllBytes(journal)).substring((int) before);
      // The batch query must name the item by type and id and carry the user as domain, backslash,
      // name, the reverse of the sign-in form; on failure the appended text is shown.
      assertTrue(asked.contains("batchQuery [{\"resourceId\":[{\"type\":\"com.vmware.content.library.Item\","
            + "\"id\":\"item-7\"}],\"userName\":\"vsphere.local\\\\content-editor\""), asked);
   }

   @Test
   void localMetadataFilesGiveThePrivilegesOfAnOperationAndAMissingFileIsRefused() throws Exception {
      LocalMetadataConnectionManager metadata = new LocalMetadataConnectionManager(
            Collections.singletonList(VcdeExample.resource(VcdeExample.LOCAL_METAMODEL)),
            Collections.singletonList(VcdeExample.resource(VcdeExample.LOCAL_PRIVILEGES)));

      // The expected result maps the item's URN to its single delete privilege; the provider gets
      // only the metadata provider, with null and zero for its other arguments.
      assertEquals(Collections.singletonMap("urn:vapi:com.vmware.content.library.Item:item-3",
            Collections.singleton("ContentLibrary.DeleteLibraryItem")),
            new PrivilegeProviderImpl(metadata.getMetadataProvider(), null, 0, null)
                  .getPrivilegeInfo(VcdeExample.LIBRARY_ITEM + ".delete", VcdeExample.item("item-3")));
      // Construction fails at once when the metamodel file cannot be found, even with an empty
      // list of privilege files.
      assertThrows(ConfigurationException.class, () -> new LocalMetadataConnectionManager(
            Collections.singletonList("no-such-metamodel.json"), Collections.<String> emptyList()));
   }
}
