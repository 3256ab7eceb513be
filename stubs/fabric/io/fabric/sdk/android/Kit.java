// Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit), which no registry serves. It only gives
// the kits passed to Fabric.with a common type.
package io.fabric.sdk.android;

public abstract class Kit {
}
