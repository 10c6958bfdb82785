/*
 * A class that takes the FlutterPlugin type and declares no members of its own.
 */
package plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin

class AppPlugin : FlutterPlugin
