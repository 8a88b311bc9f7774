/*
 * Checks that SMTPConfig round-trips every field through saveTo and loadFrom, including XML
 * special characters, a multi-line body and an attachment path with a parent step. It also checks
 * that a password stored wrapped over two lines still loads.
 */
package com.gt.mailblaster.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMTPConfigTest {

	@TempDir
	File m_dir;

	@Test
	void loadFromReadsBackWhatSaveToWrote() throws Exception {
		// The password is long enough that wrapping on save, or failing to unwrap on load, would
		// break the round trip.
		String longPwd = "a password long enough that a line-wrapping Base64 encoder would break it";
		SMTPConfig saved = new SMTPConfig();
		saved.setMailHost("mail.example.org");
		saved.setAcName("me@example.org");
		saved.setAcPwd(longPwd);
		saved.setIsAuthenticate(true);
		saved.setIsEnableTLS(true);
		saved.setIsSendAsHTML(true);
		saved.setSubject("A <subject> & more");
		saved.setBody("<p>Body</p>\nsecond line");
		saved.setTos(new String[] { "a@example.org", "b@example.org" });
		saved.setAttachments(new File[] { new File(m_dir, "sub/../Q&A report.pdf") });
		File file = new File(m_dir, "config.xml");
		saved.saveTo(file);
		// Pins the root element and its first child, in that order and with no whitespace between
		// them.
		assertTrue(Files.readString(file.toPath()).startsWith("<smtp><mailhost>mail.example.org</mailhost>"));

		SMTPConfig loaded = new SMTPConfig();
		loaded.loadFrom(file);
		assertEquals("mail.example.org", loaded.getMailHost());
		assertEquals("me@example.org", loaded.getAcName());
		assertEquals(longPwd, loaded.getAcPwd());
		assertTrue(loaded.isAuthenticate() && loaded.isEnableTLS() && loaded.isSendAsHTML());
		assertEquals("A <subject> & more", loaded.getSubject());
		assertEquals("<p>Body</p>\nsecond line", loaded.getBody());
		assertArrayEquals(new String[] { "a@example.org", "b@example.org" }, loaded.getTos());
		// The sub/.. step is resolved away, so the loaded file is the canonical path, and the & in
		// the name survives.
		assertArrayEquals(new File[] { new File(m_dir.getCanonicalFile(), "Q&A report.pdf") }, loaded.getAttachments());
	}

	@Test
	void aPasswordWrappedOverLinesIsDecoded() throws Exception {
		File file = new File(m_dir, "wrapped.xml");
		// This is a CDATA value split by a newline, and the assertion expects loadFrom to join it
		// before decoding.
		Files.writeString(file.toPath(), "<smtp><acpwd><![CDATA[c2Vj\ncmV0]]></acpwd></smtp>");
		SMTPConfig loaded = new SMTPConfig();
		loaded.loadFrom(file);
		assertEquals("secret", loaded.getAcPwd());
	}
}
