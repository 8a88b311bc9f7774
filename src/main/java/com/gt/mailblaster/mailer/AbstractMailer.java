/*
 * Observable base for mailers; notifyObservers calls setChanged first, because Observable skips
 * notification otherwise.
 */
package com.gt.mailblaster.mailer;

import java.io.File;
import java.util.Observable;

public abstract class AbstractMailer extends Observable {
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
	public abstract void mail(String[] tos, String subject, String body, boolean asHTML, File[] attachments) throws MailerException;
}
