/*
 * Command-line entry point that either builds a config file interactively or sends mail from one.
 * With no arguments it runs the config builder and, if that yields a path, asks whether to send
 * with it; with one argument it prints usage for -help or treats the argument as a config path.
 * Sending loads an SMTPConfig, hands its values to an SMTPMailer and registers this object as
 * observer, so the mailer's String progress messages print to standard output. Any exception
 * reaching main prints its message and exits with status 1; otherwise the exit status is 0.
 */
package com.gt.mailblaster.cli;

import com.gt.mailblaster.config.ConfigException;
import com.gt.mailblaster.config.SMTPConfig;
import com.gt.mailblaster.mailer.MailerException;
import com.gt.mailblaster.mailer.SMTPMailer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Observer;

public class CLIMailBlaster implements Observer {

	/**
	 * The config is parsed before any mailer exists, so a bad file fails with ConfigException
	 * before any connection attempt.
	 */
	public void sendMail(String configFilePath)
		throws MailerException, ConfigException {
		
		SMTPConfig smtpConfig = new SMTPConfig();
		smtpConfig.loadFrom(new File(configFilePath));
		
		SMTPMailer smtpMailer = new SMTPMailer(
				smtpConfig.getMailHost(),
				smtpConfig.isAuthenticate(),
				smtpConfig.isEnableTLS(),
				smtpConfig.getAcName(),
				smtpConfig.getAcPwd());
		
		// Must precede mail(), or the first progress messages reach no observer.
		smtpMailer.addObserver(this);
		
		smtpMailer.mail(
				smtpConfig.getTos(),
				smtpConfig.getSubject(),
				smtpConfig.getBody(),
				smtpConfig.isSendAsHTML(),
				smtpConfig.getAttachments());
		
	}
	
	public static void main(String[] args) {
		
		try {
			if ( args.length == 0 ) {
				System.out.println("Launching Config Builder...");
				ConfigBuilderFrame configBuilderFrame = new ConfigBuilderFrame();
				String configFilePath = configBuilderFrame.getConfigFilePath();
				if ( configFilePath != null ) {
					System.out.print("Do you want to send mail(s) using just created config file (y/n)? ");
					BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
					// Case and surrounding spaces are ignored, so " Y " counts as y.
					String sResponse = br.readLine().toLowerCase().trim();
					if ( sResponse.equals("y") ) { new CLIMailBlaster().sendMail(configFilePath); }
					else if ( !sResponse.equals("n") ) { System.out.println("Invalid choice. Only 'y' or 'n' are allowed."); }
				}
				
			}
			else if ( args.length == 1 ) {
				if ( args[0].equals("-help") ) {
					System.out.println("Usage: java -jar mailblaster.jar [-help] [config file path]");
				}
				else {
					new CLIMailBlaster().sendMail(args[0]);
				}
			}
			else {
				System.err.println("Usage: java -jar mailblaster.jar [-help] [config file path]");
			}
			System.out.println("Application Closed.");
			System.exit(0);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.out.println("Application Closed.");
			System.exit(1);
		}
	}

	public void update(Observable o, Object arg) {
		if ( arg instanceof String ) {
			System.out.println(arg);
		}
	}
}
