package com.bridevel;

/**
 * Container for constant values found in the AndroidManifest.xml file.
 */
public final class Manifest {
	/**
	 * Permission name strings matching those declared in AndroidManifest.xml, for code that needs
	 * them as constants.
	 */
	public static final class permission {
		/**
		 * <p>
		 * Allows an application to mount and unmount file systems for removable
		 * storage.
		 */
		public static final String MOUNT_UNMOUNT_FILESYSTEMS = "android.permission.MOUNT_UNMOUNT_FILESYSTEMS";

		public static final String BIND_INPUT_METHOD = "android.permission.BIND_INPUT_METHOD";
	}
}
