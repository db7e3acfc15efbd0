/*
 * Loads and dumps YAML through SnakeYAML and keeps one configured Yaml per thread, because a Yaml
 * instance is not safe to share between threads. SafeConstructor limits loading to standard YAML
 * types, and StubRepresenter writes output in block style.
 */
package com.rensatec.arch.qe.vbank.stub.yml;

import io.netty.buffer.ByteBufInputStream;
import io.netty.util.concurrent.FastThreadLocal;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlMapper {

    private final FastThreadLocal<Yaml> yaml = new FastThreadLocal<Yaml>() {

        @Override
        protected Yaml initialValue() throws Exception {
            final DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            // Strings with control characters are written escaped, so they load back as strings.
            options.setNonPrintableStyle(DumperOptions.NonPrintableStyle.ESCAPE);
            return new Yaml(new SafeConstructor(), new StubRepresenter(options), options);
        }
    };

    public Iterable<Object> loadAll(ByteBufInputStream input) {
        // Bytes are read as UTF-8, and the returned iterable parses each document lazily as it is
        // walked.
        return yaml.get().loadAll(new InputStreamReader(input, StandardCharsets.UTF_8));
    }

    public void dump(Object object, OutputStreamWriter writer) {
        yaml.get().dump(object, writer);
    }
}
