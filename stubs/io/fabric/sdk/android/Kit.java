// Stand-in for Fabric's Kit (crash reporting is not served here): what Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit
{
}
