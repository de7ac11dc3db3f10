package model.doc;

/**
 * Thrown when the normalisation markup of a file is broken: an instance without the original
 * spelling attribute, a closing tag with no opening one, or an opening tag never closed.
 */
public class InvalidInstanceChangeException extends Exception {

	private static final long	serialVersionUID	= 4471902361526310871L;

	public InvalidInstanceChangeException(String message) {
		super(message);
	}

}
