package com.lanveria.config;

import com.lanveria.Tote;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.util.Map;

/**
 * Loads a HOCON configuration from a file at the given path, else from the classpath resource of
 * that name; where there is neither, the Tote is empty.
 */
public class LoadConfig {
    private String name;

    public LoadConfig config(String name) {
        this.name = name;
        return this;
    }

    // Each value is held under its dotted path, such as "application.secret".
    public Tote load() {
        File file = new File(name);
        Config config = file.isFile() ? ConfigFactory.parseFile(file) : ConfigFactory.parseResources(name);
        Tote tote = new Tote();
        for (Map.Entry<String, ConfigValue> entry : config.resolve().entrySet())
            tote.put(entry.getKey(), entry.getValue().unwrapped());
        return tote;
    }
}
