/*
 * Plain data for one storage volume. source and deviceId start empty, and path starts null.
 */
package com.veltanor.utils.storage;

public class StorageVolume {
	public String path;
	public String source = "";
	public String deviceId = "";
	public long totalSize;
	public long freeSize;
	public boolean removable;
	public boolean mounted;
}
