package com.gt.mailblaster.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gt.mailblaster.config.SMTPConfig;
import com.gt.mailblaster.mailer.MailerException;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The send job against GreenMail on 127.0.0.1:25, and the command line in its own JVM.
 */
class CLIMailBlasterTest {

	/**
	 * withUser creates the account that config() logs in with, so only the wrong-password case is
	 * rejected by the server.
	 */
	@RegisterExtension
	static GreenMailExtension s_greenMail = new GreenMailExtension(new ServerSetup(ServerSetup.PORT_SMTP, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
		.withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@localhost", "secret"));

	/**
	 * JUnit supplies a fresh directory for each test, so the fixed names notes.txt and config.xml
	 * never meet a file from another test.
	 */
	@TempDir
	File m_dir;

	/**
	 * Saves a config that sends to two recipients with one attachment, changed by edit first.
	 */
	private String config(Consumer<SMTPConfig> edit) throws Exception {
		// The attachment that exists is written on every call, while missing.pdf is never created,
		// so each send meets one absent attachment.
		File notes = new File(m_dir, "notes.txt");
		Files.writeString(notes.toPath(), "attached text");
		SMTPConfig smtpConfig = new SMTPConfig();
		smtpConfig.setMailHost("127.0.0.1");
		smtpConfig.setAcName("sender@localhost");
		smtpConfig.setAcPwd("secret");
		smtpConfig.setIsAuthenticate(true);
		smtpConfig.setSubject("Hello");
		smtpConfig.setBody("<b>Hi</b>");
		smtpConfig.setTos(new String[] { "bob@localhost", "carol@localhost" });
		smtpConfig.setAttachments(new File[] { notes, new File(m_dir, "missing.pdf") });
		// The edit runs after the defaults and before saving, so each case overrides exactly the
		// field it names.
		edit.accept(smtpConfig);
		File file = new File(m_dir, "config.xml");
		smtpConfig.saveTo(file);
		return file.getPath();
	}

	@Test
	void sendsToEveryRecipientWithTheAttachmentAndSkipsTheMissingOne() throws Exception {
		// HTML is turned on so that the first body part can be checked as text/html.
		String configFilePath = config(c -> c.setIsSendAsHTML(true));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture the progress lines sendMail prints, and the finally
		// block restores it even if the send throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new CLIMailBlaster().sendMail(configFilePath);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Skipping attachment 'missing.pdf'"), printed.toString());
		// The close message must be the very last line printed.
		assertTrue(printed.toString().endsWith("Connection to SMTP Server closed." + System.lineSeparator()));
		// The sender address is listed because the test expects exactly one copy to reach it as
		// well as each recipient.
		String[] addresses = { "sender@localhost", "bob@localhost", "carol@localhost" };
		for (int i = 0; i < addresses.length; i++) {
			String address = addresses[i];
			// Selects the stored messages by the receiving user's address and accepts every
			// message for that user.
			MimeMessage[] received = s_greenMail.findReceivedMessages(u -> u.getEmail().equals(address), m -> true).toArray(MimeMessage[]::new);
			assertEquals(1, received.length, address);
			assertEquals("Hello", received[0].getSubject());
			MimeMultipart parts = (MimeMultipart) received[0].getContent();
			// There are two parts, the body and then notes.txt only, because missing.pdf was
			// skipped.
			assertEquals(2, parts.getCount());
			assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
			assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
		}
	}

	@Test
	void eachCheckStopsTheSendWithItsMessage() throws Exception {
		// Each pair holds an edit and the start of the MailerException message it must cause;
		// startsWith lets trailing detail vary.
		Object[][] cases = {
			{ (Consumer<SMTPConfig>) c -> c.setMailHost(" "), "mail.host is null or empty." },
			{ (Consumer<SMTPConfig>) c -> c.setAcName(" "), "Mail Account Name is null or empty." },
			{ (Consumer<SMTPConfig>) c -> c.setAcPwd(""), "Mail Account Password is null or empty." },
			{ (Consumer<SMTPConfig>) c -> c.setAcPwd("wrong"), "javax.mail.AuthenticationFailedException: 535 5.7.8  Authentication credentials invalid" },
			{ (Consumer<SMTPConfig>) c -> c.setSubject(""), "Mail Subject is null or empty." },
			{ (Consumer<SMTPConfig>) c -> c.setBody(" "), "Mail body is null or empty." },
			{ (Consumer<SMTPConfig>) c -> c.setTos(null), "List of recipients is null or empty." },
		};
		for (int i = 0; i < cases.length; i++) {
			String configFilePath = config((Consumer<SMTPConfig>) cases[i][0]);
			MailerException e = assertThrows(MailerException.class, () -> new CLIMailBlaster().sendMail(configFilePath));
			assertTrue(e.getMessage().startsWith((String) cases[i][1]), e.getMessage());
		}
		// No case may deliver anything, including the wrong-password case, which does reach the
		// server.
		assertEquals(0, s_greenMail.getReceivedMessages().length);
	}

	/**
	 * Starts the main class in a child JVM with this test's class path, so exit codes and both
	 * output streams can be checked. waitFor blocks until the child ends.
	 */
	private static Process run(String... args) throws Exception {
		// The first four slots hold the java binary, -cp, the class path and the class name, and
		// the arguments follow them.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = CLIMailBlaster.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).start();
		process.waitFor();
		return process;
	}

	@Test
	void commandLinePrintsUsageAndExitsWithStatusOneOnFailure() throws Exception {
		String usage = "Usage: java -jar mailblaster.jar [-help] [config file path]";
		Process help = run("-help");
		assertEquals(0, help.exitValue());
		assertTrue(new String(help.getInputStream().readAllBytes()).startsWith(usage));
		Process tooMany = run("a.xml", "b.xml");
		// More than one argument prints the usage to standard error and still exits with status 0.
		assertEquals(0, tooMany.exitValue());
		assertTrue(new String(tooMany.getErrorStream().readAllBytes()).startsWith(usage));
		File notXml = new File(m_dir, "notes.txt");
		Files.writeString(notXml.toPath(), "not xml");
		// A file that is not XML makes loading fail. The parser's message goes to standard error,
		// the process exits with 1, and standard output starts with the closing line.
		Process failed = run(notXml.getPath());
		assertEquals(1, failed.exitValue());
		assertTrue(new String(failed.getErrorStream().readAllBytes()).contains("Content is not allowed in prolog."));
		assertTrue(new String(failed.getInputStream().readAllBytes()).startsWith("Application Closed."));
	}
}
