/*
 * Drives the real ConfigBuilderFrame as a user would. open() builds the modal dialog on a pool
 * thread, polls until it is showing, runs the test's actions on the event thread, and then waits
 * for the constructor to return. One test fills every field, presses Save and reads the file back
 * through SMTPConfig.loadFrom. The other test closes the window and expects a null path.
 */
package com.gt.mailblaster.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gt.mailblaster.config.SMTPConfig;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The real window, which needs a display (xvfb-run where there is none).
 */
class ConfigBuilderFrameTest {

	@TempDir
	File m_dir;

	/**
	 * Opens the window as main does, lets user act on it once it shows, and waits for it to close.
	 */
	private static ConfigBuilderFrame open(Consumer<ConfigBuilderFrame> user) throws Exception {
		// supplyAsync runs the constructor on a common-pool thread, where setVisible(true) blocks,
		// so the future completes only once the dialog is disposed.
		CompletableFuture<ConfigBuilderFrame> closed = CompletableFuture.supplyAsync(ConfigBuilderFrame::new);
		ConfigBuilderFrame[] shown = new ConfigBuilderFrame[1];
		// Polls every 100 ms for a showing instance, because the constructor has not returned yet
		// and gives no other handle to the window.
		while ( shown[0] == null ) {
			Thread.sleep(100);
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				if ( windows[i] instanceof ConfigBuilderFrame && windows[i].isShowing() ) shown[0] = (ConfigBuilderFrame) windows[i];
			}
		}
		// invokeAndWait runs the actions on the Swing event thread, where Swing components must be
		// touched.
		SwingUtilities.invokeAndWait(() -> user.accept(shown[0]));
		// Waits at most ten seconds for the dialog to close; a dialog left open fails the test
		// with a timeout.
		return closed.get(10, TimeUnit.SECONDS);
	}

	@Test
	void savesWhatIsFilledInAndGivesNullWhenClosedWithoutSaving() throws Exception {
		File configFile = new File(m_dir, "built.xml");
		ConfigBuilderFrame saved = open(f -> {
			f.m_mailHost.setText("127.0.0.1");
			f.m_acName.setText("sender@localhost");
			f.m_acPwd.setText("secret");
			f.m_enableTLS.setSelected(true);
			f.m_sendAsHTML.setSelected(true);
			f.m_subject.setText("Hello");
			f.m_body.setText("line one\nline two");
			// lines() drops the blank line and the trailing newline, so two recipients come back.
			f.m_tos.setText("bob@localhost\n\ncarol@localhost\n");
			f.m_attachments.setText(new File(m_dir, "notes.txt").getPath());
			f.m_configFile.setText(configFile.getPath());
			f.m_save.doClick();
		});
		assertEquals(configFile.getPath(), saved.getConfigFilePath());
		SMTPConfig smtpConfig = new SMTPConfig();
		smtpConfig.loadFrom(configFile);
		assertEquals("127.0.0.1", smtpConfig.getMailHost());
		assertEquals("sender@localhost", smtpConfig.getAcName());
		assertEquals("secret", smtpConfig.getAcPwd());
		// Authenticate was never ticked, so it must load as false.
		assertTrue(!smtpConfig.isAuthenticate() && smtpConfig.isEnableTLS() && smtpConfig.isSendAsHTML());
		assertEquals("Hello", smtpConfig.getSubject());
		assertEquals("line one\nline two", smtpConfig.getBody());
		assertArrayEquals(new String[] { "bob@localhost", "carol@localhost" }, smtpConfig.getTos());
		// The expected file is canonical, so loading is expected to give canonical paths.
		assertArrayEquals(new File[] { new File(m_dir, "notes.txt").getCanonicalFile() }, smtpConfig.getAttachments());

		// WINDOW_CLOSING triggers DISPOSE_ON_CLOSE, which ends the dialog without calling save().
		ConfigBuilderFrame unsaved = open(f -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
		assertNull(unsaved.getConfigFilePath());
	}
}
