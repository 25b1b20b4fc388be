// Stand-in for the Fabric SDK's Kit: the base type of whatever Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
