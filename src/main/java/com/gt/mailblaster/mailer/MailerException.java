/*
 * Checked failure for sending mail, built from a message or a wrapped JavaMail cause.
 */
package com.gt.mailblaster.mailer;

public class MailerException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public MailerException(Throwable cause) {
		super(cause);
	}

	public MailerException(String message) {
		super(message);
	}
}
