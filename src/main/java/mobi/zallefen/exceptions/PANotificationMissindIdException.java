/*
 * Checked exception whose message names a view id expected in a notification layout.
 */
package mobi.zallefen.exceptions;

public class PANotificationMissindIdException extends Exception {

	private static final long serialVersionUID = -3601207858929620728L;

	public PANotificationMissindIdException(String id) {
		super("Did you removed object id: " + id + " from the xml layout?");
	}
}
