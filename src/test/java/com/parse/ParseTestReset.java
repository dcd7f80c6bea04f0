package com.parse;

/**
 * Lets each Robolectric test start Parse again on its new Application.
 */
public class ParseTestReset {
    public static void reset() {
        try {
            Parse.destroy();
        } catch (RuntimeException ignored) {
            // destroy also stops services that never started in a test
        }
        // Runs even when destroy threw, so the plugins are cleared before every test.
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
