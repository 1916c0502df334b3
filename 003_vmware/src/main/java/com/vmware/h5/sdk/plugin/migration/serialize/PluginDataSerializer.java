/*
 * Writes a PluginData model as pretty-printed JSON to a plugin.json file in the configured output
 * directory. Each serialize call builds a fresh Jackson mapper. The only state is the
 * Configuration passed to the constructor, which supplies the directory for the target path and
 * for both the success and the failure message.
 */
package com.vmware.h5.sdk.plugin.migration.serialize;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.vise.plugin.manifest.model.PluginData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PluginDataSerializer {

    private Configuration configuration;

    public PluginDataSerializer(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Serialize the pluginData and write it to a plugin.json file which would be placed in the output directory
     *
     * @param pluginData plugin data
     */

    public void serialize(PluginData pluginData) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Uses a three-space indent with a bare LF line separator, so the file's line endings
            // do not depend on the platform.
            DefaultPrettyPrinter.Indenter indenter = new DefaultIndenter("   ", DefaultIndenter.SYS_LF);
            DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
            printer.indentObjectsWith(indenter);
            // By default the printer keeps array elements on one line; giving arrays the same
            // indenter breaks them across lines the way objects are.
            printer.indentArraysWith(indenter);

            mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // The later inclusion setting is the one in force. NON_EMPTY drops null values as well
            // as empty strings, collections and maps, so such properties are left out of
            // plugin.json.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
            Path pluginJsonFilePath = Paths.get(this.configuration.getOutputDir(), "plugin.json");
            File jsonFile = pluginJsonFilePath.toFile();
            // Writing to the File replaces any existing plugin.json, and a missing output
            // directory surfaces as an IOException.
            mapper.writer(printer).writeValue(jsonFile, pluginData);
            System.out.println(String.format("plugin.json is generated in the directory %s", this.configuration.getOutputDir()));
        } catch(IOException ioe) {
            String err = String.format("Unable to serialize plugin data to JSON to the output directory <%s>. Reason: %s", this.configuration.getOutputDir(), ioe.getMessage());
            // The unchecked wrapper keeps the IOException as its cause and names the directory in
            // its message.
            throw new RuntimeException(err, ioe);
        }
    }
}
