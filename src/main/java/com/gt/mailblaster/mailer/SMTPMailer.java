/*
 * Sends one message over SMTP with JavaMail and reports each stage to observers as a String. mail
 * checks the host, account name and password, then builds a Session whose authenticator returns
 * the stored account, connects, and assembles a multipart message from the body and each
 * attachment file it can read. The account address is both sender and visible TO recipient, and
 * every address in tos goes in BCC, so all recipients share one message. Blank inputs and JavaMail
 * errors raise MailerException, while a failing attachment is reported and skipped.
 */
package com.gt.mailblaster.mailer;

import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMTPMailer extends AbstractMailer {
	private String m_mailHost;
	/**
	 * The account name is used as the From and TO address, so it must parse as an internet
	 * address.
	 */
	String m_acName, m_acPwd;
	private boolean m_authenticate, m_enableTLS;
	
	public SMTPMailer(String mailHost, boolean authenticate, boolean enableTLS, String acName, String acPwd) {
		m_mailHost = mailHost;
		m_authenticate = authenticate;
		m_enableTLS = enableTLS;
		m_acName = acName;
		m_acPwd = acPwd;
	}

	public void mail(String[] tos, String subject, String body, boolean asHTML, File[] attachments) throws MailerException {
		SMTPTransport smtpTransport = null;
		
		notifyObservers("Connecting to SMTP Server...");
		
		Properties props = new Properties();
		// A blank host is rejected before any network work; mail.host gives the session its
		// default server.
		if ( m_mailHost != null && m_mailHost.trim().length() != 0 ) props.setProperty("mail.host", m_mailHost);
		else throw new MailerException("mail.host is null or empty.");
		props.setProperty("mail.smtp.auth", String.valueOf(m_authenticate));
		props.setProperty("mail.smtp.starttls.enable", String.valueOf(m_enableTLS));
		
		if ( m_acName == null || m_acName.trim().length() == 0 ) throw new MailerException("Mail Account Name is null or empty.");
		if ( m_acPwd == null || m_acPwd.trim().length() == 0 ) throw new MailerException("Mail Account Password is null or empty.");
		Session session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(m_acName, m_acPwd);
				}
			});
		
		MimeMessage msg;
		Multipart mp;
		try {
			smtpTransport = (SMTPTransport) session.getTransport("smtp");
			// Explicit credentials here mean a wrong host or login fails as MessagingException
			// before the message is built.
			smtpTransport.connect(m_mailHost, m_acName, m_acPwd);
			
			notifyObservers(new StringBuffer().append("Connected to ").append(m_mailHost).toString());

			msg = new MimeMessage(session);
			if ( subject == null || subject.trim().length() == 0 ) throw new MailerException("Mail Subject is null or empty.");
			msg.setSubject(subject);
			msg.setFrom(new InternetAddress(m_acName));
			
			mp = new MimeMultipart();
			
			MimeBodyPart mbp = new MimeBodyPart();
			if ( body == null || body.trim().length() == 0 ) throw new MailerException("Mail body is null or empty.");
			// The body is the first part, ahead of any attachments.
			if ( asHTML ) mbp.setContent(body, "text/html");
			else mbp.setText(body);
			mp.addBodyPart(mbp);
			
		} catch (AddressException e) {
			throw new MailerException(e);
		} catch (NoSuchProviderException e) {
			throw new MailerException(e);
		} catch (MessagingException e) {
			throw new MailerException(e);
		}
		
		// A missing file becomes FileNotFoundException so that it takes the same report-and-skip
		// path as other I/O or messaging errors, and the message is still sent without it.
		if ( attachments != null ) {
			for (int i = 0; i < attachments.length; i++) {
				try {
					if ( !attachments[i].exists() ) throw new FileNotFoundException(new StringBuffer().append("cannot find file ").append(attachments[i].getCanonicalPath()).toString());
					String fileName = attachments[i].getName();
					String filePath = attachments[i].getCanonicalPath();
					
					MimeBodyPart mbp = new MimeBodyPart();
					mbp.setDataHandler(new DataHandler(new FileDataSource(filePath)));
					// Recipients see the last path segment, e.g. report.pdf for /tmp/report.pdf.
					mbp.setFileName(fileName);
					mp.addBodyPart(mbp);
				} catch (IOException e)  {
					notifyObservers(new StringBuffer().append("Skipping attachment '").append(attachments[i].getName()).append("' because of error: ").append(e.getMessage()).toString());
				} catch (MessagingException e) {
					notifyObservers(new StringBuffer().append("Skipping attachment '").append(attachments[i].getName()).append("' because of error: ").append(e.getMessage()).toString());
				}
			}
		}
		
		try {
			msg.setContent(mp);
			
			// The sender gets the visible copy; the real recipients stay hidden in BCC
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(m_acName));
			if ( tos == null || tos.length == 0 ) throw new MailerException("List of recipients is null or empty.");
			for (int i = 0; i < tos.length; i++) {
				// Each address is parsed by InternetAddress; a malformed one throws
				// AddressException and nothing is sent.
				msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(tos[i]));
			}
		
			notifyObservers("Sending mail(s)...");
			// Transport.send delivers the message through the session; the transport connected
			// earlier is closed afterwards.
			Transport.send(msg);
			notifyObservers("Mail(s) sent successfully.");
			
			notifyObservers("Closing Connection to SMTP Server...");
			smtpTransport.close();
			notifyObservers("Mail(s) sent. Connection to SMTP Server closed.");
			
		} catch (AddressException e) {
			throw new MailerException(e);
		} catch (MessagingException e) {
			throw new MailerException(e);
		}
	}
}
