// Stand-in for a Fabric kit (see Fabric.java): a service the app hands to Fabric.with.
package io.fabric.sdk.android;

public class Kit {
}
