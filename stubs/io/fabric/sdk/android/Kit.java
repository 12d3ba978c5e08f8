// Plain stand-in for Fabric's Kit (io.fabric.sdk.android): what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
