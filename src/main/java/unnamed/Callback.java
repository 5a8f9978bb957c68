/*
 * Single-method hook that hands a CachedTile to whoever implements it.
 */
package unnamed;

public interface Callback{
	public void accept(CachedTile t);
	
}
