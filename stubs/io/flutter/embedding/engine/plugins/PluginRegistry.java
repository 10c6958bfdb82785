// Stand-in for the Flutter engine's plugin registry.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    public final List<FlutterPlugin> plugins = new ArrayList<>();

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
    }
}
