/*
 * Single-method callback that receives a ListEvent through onResponse.
 */
package unnamed;

public abstract interface ResponseCallback {
	public abstract void onResponse(ListEvent event);
}
