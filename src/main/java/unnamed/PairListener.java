/*
 * Callback whose single method receives two integer ids, id and pairId.
 */
package unnamed;

public interface PairListener {
	public void onPair(int id,int pairId);
}
