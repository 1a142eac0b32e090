package mecury.code;

/**
 * Stand-in for the maker's error code (mecury), which no registry serves: an HTTP status, a code
 * string, a description and an action number for the client.
 */
public class Code {
	protected int status;
	protected String code;
	protected String desc;
	protected int action;

	public Code(int status, String code, String desc, int action) {
		this.status = status;
		this.code = code;
		this.desc = desc;
		this.action = action;
	}

	public int status() {
		return status;
	}

	public String code() {
		return code;
	}

	public String desc() {
		return desc;
	}

	public int action() {
		return action;
	}
}
