// Stand-in for Fabric's Kit (the library is not served): the common type of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
