package com.pelnobex.campusm.listener;

/**
 * Receives the answer to a permission request made through PermissionsHelper; FragmentHolder hands
 * each result to the listener that asked.
 */
public abstract class OnPermissionRequestListener {
	/**
	 * permissions and grantResults are parallel, one result for each permission.
	 */
	public abstract void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
