// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML file read with SnakeYAML; paths are top-level keys, as this project uses them. */
public class FileConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public FileConfiguration(File file) {
        if (!file.exists()) return;
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            Map<String, Object> read = new Yaml().load(in);
            if (read != null) values.putAll(read);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Paths are looked up as whole keys, so a dotted path never reaches a nested section, unlike
     * Bukkit, which walks one section per dot.
     */
    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (values.get(path) instanceof List<?> list) {
            for (Object o : list) out.add(String.valueOf(o));
        }
        return out;
    }

    public void set(String path, Object value) {
        values.put(path, value);
    }
}
