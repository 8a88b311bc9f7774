/*
 * Builds a modal Swing dialog whose inputs mirror the fields of SMTPConfig, and on Save copies
 * them into a new SMTPConfig and writes it with saveTo. The constructor lays out three panels: a
 * grid of single-line fields and checkboxes, titled scrolling text areas, and the config path with
 * the Save button. It then shows the dialog, so it blocks until the window is disposed. save() is
 * the only writer of the stored path, and it writes it only after saveTo succeeds.
 */
package com.gt.mailblaster.cli;

import com.gt.mailblaster.config.ConfigException;
import com.gt.mailblaster.config.SMTPConfig;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Window that fills an SMTPConfig and saves it to a file. It is modal, so the constructor returns
 * only once the window is closed; getConfigFilePath() then gives the saved file's path, or null
 * when nothing was saved.
 */
public class ConfigBuilderFrame extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * These are package-private rather than private, so code in this package, such as
	 * ConfigBuilderFrameTest, can fill them and press Save directly.
	 */
	JTextField m_mailHost = new JTextField(25), m_acName = new JTextField(), m_subject = new JTextField();
	JPasswordField m_acPwd = new JPasswordField();
	JCheckBox m_authenticate = new JCheckBox("Authenticate"), m_enableTLS = new JCheckBox("Enable TLS");
	JCheckBox m_sendAsHTML = new JCheckBox("Send as HTML");
	JTextArea m_body = new JTextArea(6, 40), m_tos = new JTextArea(4, 40), m_attachments = new JTextArea(4, 40);
	JTextField m_configFile = new JTextField();
	JButton m_save = new JButton("Save");
	/**
	 * This stays null until a save succeeds, and only save() sets it, just before the dialog is
	 * disposed.
	 */
	private String m_configFilePath;

	public ConfigBuilderFrame() {
		// A null owner with modal set to true gives an ownerless dialog that can open before any
		// other window exists.
		super((Frame) null, "Config Builder", true);
		// Closing the window disposes it without calling save(), which leaves m_configFilePath
		// null and lets setVisible(true) return.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Zero rows with two columns makes the grid add a row for each pair of components, so
		// every add must come in pairs or later labels shift into the field column.
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		addRow(fields, "Mail host", m_mailHost);
		addRow(fields, "Account name", m_acName);
		addRow(fields, "Password", m_acPwd);
		fields.add(m_authenticate);
		fields.add(m_enableTLS);
		fields.add(m_sendAsHTML);
		// This is an empty filler, so the three checkboxes and this label fill two full rows and
		// Subject starts in the left column again.
		fields.add(new JLabel());
		addRow(fields, "Subject", m_subject);

		JPanel areas = new JPanel(new GridLayout(0, 1));
		addArea(areas, "Body", m_body);
		addArea(areas, "Recipients (one a line)", m_tos);
		addArea(areas, "Attachment paths (one a line)", m_attachments);

		JPanel bottom = new JPanel(new BorderLayout(4, 4));
		bottom.add(new JLabel("Config file path"), BorderLayout.WEST);
		bottom.add(m_configFile, BorderLayout.CENTER);
		bottom.add(m_save, BorderLayout.EAST);
		m_save.addActionListener(e -> save());

		getContentPane().add(fields, BorderLayout.NORTH);
		getContentPane().add(areas, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		getRootPane().setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		// pack sizes the dialog from the 25-column host field and the 40-column areas.
		// setVisible(true) comes last because on a modal dialog it blocks until dispose.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Adds a label and then its field, which together fill one row of a two-column grid.
	 */
	private static void addRow(JPanel panel, String label, JComponent field) {
		panel.add(new JLabel(label));
		panel.add(field);
	}

	/**
	 * Wraps the area in a titled scroll pane so that long text scrolls instead of stretching the
	 * grid cell.
	 */
	private static void addArea(JPanel panel, String title, JTextArea area) {
		JScrollPane scrollPane = new JScrollPane(area);
		scrollPane.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(scrollPane);
	}

	/**
	 * The non-empty lines of a text area, trimmed.
	 */
	private static String[] lines(JTextArea area) {
		ArrayList lines = new ArrayList();
		// Splitting on \n alone leaves a trailing \r on CRLF text, which trim removes. For "a\n\n
		// b \n" the split gives "a", "", " b ", and the result is {"a", "b"}.
		String[] all = area.getText().split("\n");
		for (int i = 0; i < all.length; i++) {
			if ( all[i].trim().length() != 0 ) lines.add(all[i].trim());
		}
		return (String[]) lines.toArray(new String[lines.size()]);
	}

	/**
	 * Writes the config and closes the window; a failure is shown and the window stays open.
	 */
	private void save() {
		// Only the path is checked here; an empty host, account or recipient list is saved as it
		// is.
		String configFilePath = m_configFile.getText().trim();
		if ( configFilePath.length() == 0 ) {
			JOptionPane.showMessageDialog(this, "Config file path is empty.", "Save failed", JOptionPane.ERROR_MESSAGE);
			return;
		}
		SMTPConfig smtpConfig = new SMTPConfig();
		smtpConfig.setMailHost(m_mailHost.getText().trim());
		smtpConfig.setAcName(m_acName.getText().trim());
		// getPassword returns a char array, which is turned into a String for the config.
		smtpConfig.setAcPwd(new String(m_acPwd.getPassword()));
		smtpConfig.setIsAuthenticate(m_authenticate.isSelected());
		smtpConfig.setIsEnableTLS(m_enableTLS.isSelected());
		smtpConfig.setIsSendAsHTML(m_sendAsHTML.isSelected());
		// Subject and body are stored untrimmed, unlike the host and account name.
		smtpConfig.setSubject(m_subject.getText());
		smtpConfig.setBody(m_body.getText());
		smtpConfig.setTos(lines(m_tos));
		String[] attachmentPaths = lines(m_attachments);
		// Each remaining line becomes a File, and whether that file exists is not checked here.
		File[] attachments = new File[attachmentPaths.length];
		for (int i = 0; i < attachments.length; i++) {
			attachments[i] = new File(attachmentPaths[i]);
		}
		smtpConfig.setAttachments(attachments);
		try {
			smtpConfig.saveTo(new File(configFilePath));
			// The path is recorded only after saveTo returns, so a ConfigException leaves
			// getConfigFilePath() null and the dialog open for another try.
			m_configFilePath = configFilePath;
			dispose();
		} catch (ConfigException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
		}
	}

	public String getConfigFilePath() {
		return m_configFilePath;
	}
}
