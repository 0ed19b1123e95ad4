// Part of the stand-in for the Paper server API: what a plugin.yml says of its plug-in.
package io.papermc.paper.plugin.configuration;

public class PluginMeta {
    private final String name;
    private final String version;
    private final String mainClass;

    public PluginMeta(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.mainClass = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMainClass() {
        return mainClass;
    }
}
