package cbsw.lhcb.pdmdb;

/** An Action to be executed for chosen values of a counter or mask.
 *
 */
public
interface ScanAction {
	/** Perform an action to be executed for a given count of a counter.
	 * @param i the current counter value
	 */
	public void exec(int i);
}
