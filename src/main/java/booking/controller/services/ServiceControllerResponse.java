package booking.controller.services;

/**
 * Answer of the services: action ok or ko, and an error key
 */
public class ServiceControllerResponse {

	/**
	 * Clients read action as the literal "ok" or "ko"; error holds a message key and stays null
	 * until set.
	 */
	private String action;
	private String error;

	public ServiceControllerResponse() {
	}

	public ServiceControllerResponse(final String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public String getError() {
		return error;
	}

	public void setError(final String error) {
		this.error = error;
	}
}
