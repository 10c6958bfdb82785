// Stand-in for Flutter's plugin type, which an engine's PluginRegistry holds.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
}
