/*
 * Checks that a file-backed configuration reads an integer setting from its properties file, and
 * that changing the setting both updates the value read back and writes the new value into that
 * file.
 */
package com.vmware.vsphere.vcde.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScmCloudConfigurationServiceImplTest {

   @Test
   void aChangedValueIsReadBackAndSavedToTheFile(@TempDir File dir) throws Exception {
      File file = new File(dir, "settings.properties");
      // The file starts at 1800, so reading 900 afterwards shows the new value, not the file's
      // first one.
      Files.write(file.toPath(), "diagnostics.jmxDump.interval=1800\n".getBytes(StandardCharsets.UTF_8));
      ScmCloudConfigurationServiceImpl configuration = new ScmCloudConfigurationServiceImpl();
      configuration.setDefaultPropertiesFile(file.getPath());

      configuration.setProperty("diagnostics.jmxDump.interval", 900);

      assertEquals(900, configuration.getInt("diagnostics.jmxDump.interval"));
      assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
            .contains("diagnostics.jmxDump.interval=900"));
   }
}
