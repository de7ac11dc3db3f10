/*
 * Receives error messages for display, with or without the exception behind them.
 */
package model;

public interface ErrorMessageHandler {

	void showError(String message);

	void showException(String message, Throwable e);

}
