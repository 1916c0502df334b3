/*
 * Runs the plug-in manifest converter's main from start to finish over legacy projects built in
 * JUnit temporary folders, then checks what it wrote to the output folder: plugin.json read back
 * with Jackson, sprite-image.png read with ImageIO, and report.txt. Each test writes its project
 * files first and then calls main with -p for the project and -o for the output. The checks read
 * the files as soon as main returns, so main has to finish all its writing before it returns. The
 * last test swaps System.err to capture the message for a missing plugin.xml.
 */
package com.vmware.h5.sdk.plugin.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts a small legacy plug-in project (a global view, a VM summary view, an unsupported VM
 * extension, two locales, a PNG and an SVG icon) through the tool's main.
 */
class PluginManifestConverterTest {

   /**
    * The global view's title and icon use keys of the default bundle. The summary view's icon puts
    * a bundle name before a colon, and its metadata names the object type. The relatedViews
    * extension is the one the first test expects the report to quote back as unsupported. The
    * single-quoted attributes come back double-quoted in that report.
    */
   private static final String PLUGIN_XML = "<plugin id='com.acme.sample' defaultBundle='com_acme_sample'>"
         + "<resources baseUrl='locales'><resource>com_acme_sample</resource></resources>"
         + "<dependencies><dependency type='css' uri='sample/assets/css/icons.css'/></dependencies>"
         + "<extension id='com.acme.sample.main'><extendedPoint>vise.global.views</extendedPoint>"
         + "<object><title>#{app.title}</title><icon>#{appIcon}</icon>"
         + "<componentClass><object><root><url>/vsphere-client/sample/main.html</url></root></object></componentClass>"
         + "</object></extension>"
         + "<extension id='com.acme.sample.summary'><extendedPoint>vsphere.core.vm.summarySectionViews</extendedPoint>"
         + "<object><name>#{summary.title}</name><icon>#{com_acme_sample:vmIcon}</icon>"
         + "<size><height>2</height><width>1</width></size>"
         + "<componentClass><object><root><url>/vsphere-client/sample/vm.html</url></root></object></componentClass>"
         + "</object><metadata><objectType>VirtualMachine</objectType></metadata></extension>"
         + "<extension id='com.acme.sample.related'><extendedPoint>vsphere.core.vm.relatedViews</extendedPoint>"
         + "<object><name>#{related.title}</name></object></extension>"
         + "</plugin>";

   /**
    * The selectors match the icon keys: appIcon, and the bundle-prefixed vmIcon with a hyphen in
    * place of the colon. The urls are relative to assets/css, so ../images leads to assets/images,
    * where the test puts both files. One url is unquoted and the other single-quoted, and both
    * icons must still appear in the sprite.
    */
   private static final String CSS = ".appIcon {\n background: url(../images/app.png) no-repeat;\n}\n"
         + ".com_acme_sample-vmIcon {\n background: url('../images/vm.svg') no-repeat;\n}\n";

   /**
    * A solid blue 8 by 8 square, so any pixel rendered from it reads back as opaque blue.
    */
   private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='8' height='8'>"
         + "<rect width='8' height='8' fill='#0000ff'/></svg>";

   @Test
   void convertsProjectToPluginJsonSpriteAndReport(@TempDir Path project, @TempDir Path out) throws Exception {
      write(project.resolve("plugin.xml"), PLUGIN_XML);
      // The context path ends in sample, the first segment of the dependency uri
      // sample/assets/css/icons.css. The file itself sits at assets/css/icons.css in the project.
      write(project.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nWeb-ContextPath: vsphere-client/sample\n");
      // The base bundle gives the en-US values, and the _de_DE file gives the de-DE ones read
      // below.
      write(project.resolve("locales/com_acme_sample.properties"), "app.title=Sample\nsummary.title=VM info\n");
      write(project.resolve("locales/com_acme_sample_de_DE.properties"), "app.title=Beispiel\nsummary.title=VM-Info\n");
      write(project.resolve("assets/css/icons.css"), CSS);
      write(project.resolve("assets/images/vm.svg"), SVG);
      // A 16 by 16 PNG filled with Color.RED, which reads back as 0xFFFF0000.
      BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics graphics = red.getGraphics();
      graphics.setColor(Color.RED);
      graphics.fillRect(0, 0, 16, 16);
      ImageIO.write(red, "png", project.resolve("assets/images/app.png").toFile());

      PluginManifestConverter.main(new String[] {"-p", project.toString(), "-o", out.toString()});

      JsonNode json = new ObjectMapper().readTree(out.resolve("plugin.json").toFile());
      assertEquals("1.0.0", json.path("manifestVersion").asText());
      // nameKey keeps the key app.title, the one in the global view's #{app.title}, not its text.
      assertEquals("app.title", json.path("configuration").path("nameKey").asText());
      // The view uris drop the context-path prefix and keep only main.html and vm.html.
      assertEquals("main.html", json.path("homeScope").path("view").path("uri").asText());
      // The VirtualMachine type from the extension's metadata becomes the VIRTUAL_MACHINE scope.
      // The summary section view becomes its summary portlet and keeps height 2.
      JsonNode portlet = json.path("objectScopes").path("VIRTUAL_MACHINE").path("summary").path("portlet");
      assertEquals("vm.html", portlet.path("uri").asText());
      assertEquals(2, portlet.path("size").path("height").asInt());
      // Localized values are keyed first by message key, then by a hyphenated locale, so de_DE in
      // the file name becomes de-DE.
      assertEquals("VM-Info", json.path("definitions").path("localizationData").path("definitions")
            .path("summary.title").path("de-DE").asText());

      JsonNode icons = json.path("definitions").path("iconSpriteSheet");
      // The uri points under assets/images inside the plugin, but the file is written at the top
      // of the output folder.
      assertEquals("assets/images/sprite-image.png", icons.path("uri").asText());
      BufferedImage sprite = ImageIO.read(out.resolve("sprite-image.png").toFile());
      // 32 by 64 is the size the converter chose for these two icons. A change in layout changes
      // these numbers and the probe points below.
      assertEquals(32, sprite.getWidth());
      assertEquals(64, sprite.getHeight());
      // each icon sits where its definition says: the PNG red, the SVG blue
      assertEquals(0xFFFF0000, sprite.getRGB(16, icons.path("definitions").path("appIcon").path("y").asInt() + 16));
      assertEquals(0xFF0000FF, sprite.getRGB(16, icons.path("definitions").path("vmIcon").path("y").asInt() + 16));

      String report = new String(Files.readAllBytes(out.resolve("report.txt")));
      // The warning names the object type, and the extension it covers is quoted on its own line
      // after it.
      assertTrue(report.contains("[WARN] The following extensions are not supported for the object type VirtualMachine"));
      assertTrue(report.contains("<extension id=\"com.acme.sample.related\">"));
   }

   @Test
   void skipsOtherBundlesPropertiesAndFindsTheCssBesideAnotherFolderOfItsName(@TempDir Path project,
         @TempDir Path out) throws Exception {
      write(project.resolve("plugin.xml"), PLUGIN_XML);
      // This manifest has only the context path line, with no Manifest-Version.
      write(project.resolve("META-INF/MANIFEST.MF"), "Web-ContextPath: vsphere-client/sample\n");
      write(project.resolve("locales/com_acme_sample.properties"), "app.title=Sample\n");
      // another bundle's file, its name shorter than the base name
      write(project.resolve("locales/app.properties"), "app.title=Other\n");
      write(project.resolve("assets/css/icons.css"), CSS);
      write(project.resolve("assets/images/vm.svg"), SVG);
      // a second folder named like the first segment of the CSS path
      write(project.resolve("docs/assets/notes.txt"), "notes\n");

      PluginManifestConverter.main(new String[] {"-p", project.toString(), "-o", out.toString()});

      JsonNode definitions = new ObjectMapper().readTree(out.resolve("plugin.json").toFile()).path("definitions");
      // The third argument is the whole definitions node, used as the failure message so that a
      // mismatch shows what was written.
      assertEquals("Sample", definitions.path("localizationData").path("definitions").path("app.title")
            .path("en-US").asText(), definitions.toString());
      assertTrue(definitions.path("iconSpriteSheet").path("definitions").has("vmIcon"), definitions.toString());
   }

   @Test
   void projectWithoutPluginXmlWritesNothing(@TempDir Path project, @TempDir Path out) throws Exception {
      // Only the manifest exists, so the converter has no plugin.xml to read.
      write(project.resolve("META-INF/MANIFEST.MF"), "Web-ContextPath: vsphere-client/sample\n");
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      // System.err is saved here and restored in finally, so a failing main cannot leave later
      // tests printing into the buffer.
      PrintStream systemErr = System.err;
      // With autoflush on, each println reaches the buffer before it is read.
      System.setErr(new PrintStream(err, true));
      try {
         PluginManifestConverter.main(new String[] {"-p", project.toString(), "-o", out.toString()});
      } finally {
         System.setErr(systemErr);
      }
      assertTrue(err.toString().contains("Not able to find file - plugin.xml"));
      // With plugin.xml missing, the output folder stays empty: no plugin.json, sprite or report.
      assertFalse(Files.list(out).findAny().isPresent());
   }

   /**
    * Creates the parent folders first, because the fixture paths are nested below the project
    * folder, and writes the text as UTF-8.
    */
   private static void write(Path file, String text) throws Exception {
      Files.createDirectories(file.getParent());
      Files.write(file, text.getBytes("UTF-8"));
   }
}
