/*
 * Builds and parses messages split on '|': the int constructor starts with the command number, the
 * add methods append fields, and each getter splits the text again. The limit -1 keeps trailing
 * empty fields, so "0|0|" has three fields. An index past the end throws
 * ArrayIndexOutOfBoundsException, and a field that is not a number throws NumberFormatException.
 */
package LocalServer;

/** Text fields joined by '|': the command number, then the parameters. */
public class SocketMessage {

	private String message;

	public SocketMessage(int command) {
		message = String.valueOf(command);
	}

	public SocketMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public int getCommand() {
		return getIntParameter(0);
	}

	public String getStringParameter(int index) {
		return message.split("\\|", -1)[index];
	}

	public int getIntParameter(int index) {
		return Integer.parseInt(getStringParameter(index));
	}

	public long getLongParameter(int index) {
		return Long.parseLong(getStringParameter(index));
	}

	public boolean getBooleanParameter(int index) {
		return Boolean.parseBoolean(getStringParameter(index));
	}

	public void addIntParameter(int value) {
		addStringParameter(String.valueOf(value));
	}

	public void addStringParameter(String value) {
		message += "|" + value;
	}
}
