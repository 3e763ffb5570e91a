/* Stand-in for the Paper server API's FileConfiguration: values at dotted paths of a YAML file. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Object root;

    private FileConfiguration(Object root) {
        this.root = root;
    }

    /** A missing file gives an empty configuration, so every getter returns its default. */
    public static FileConfiguration load(File file) {
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            return new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            return new FileConfiguration(null);
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }
}
