/*
 * Holds SMTP connection settings and one message (subject, body, HTML flag, recipients, attachment
 * files), and converts them to and from a small XML file. loadFrom parses the file with DTDs
 * refused and walks the tree from the root, setting fields by element name; saveTo writes the same
 * element layout as a string. loadFrom appends to the recipient and attachment lists without
 * clearing them, so loading twice into one instance repeats their entries. The password is Base64
 * in the file and plain in memory.
 */
package com.gt.mailblaster.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SMTPConfig extends AbstractConfig {
	private String m_mailHost, m_acName, m_acPwd;
	private String m_subject, m_body;
	/**
	 * Each flag stays false when its element is absent from the file.
	 */
	private boolean m_authenticate, m_enableTLS, m_sendAsHTML;
	/**
	 * Raw lists: m_to holds String addresses and m_attachments holds File objects; getTos and
	 * getAttachments cast on that assumption.
	 */
	private ArrayList m_to = new ArrayList(); private ArrayList m_attachments = new ArrayList();
	
	/**
	 * Recursive walk. The containers smtp, tofields and attachments recurse into their children.
	 * Each leaf element sets one field from its first child's text, so it must not be empty;
	 * subject and body take all of their text.
	 * Unrecognised nodes, such as whitespace text, are ignored.
	 */
	private void load(Node node) throws DOMException {
		if ( node.getNodeName().equals("smtp") ||
				node.getNodeName().equals("tofields") ||
				node.getNodeName().equals("attachments") ) {
			NodeList childNodeList = node.getChildNodes();
			for(int i = 0; i < childNodeList.getLength(); i++) {
				load(childNodeList.item(i));
			}
		}
		else if ( node.getNodeName().equals("mailhost") ) {
			m_mailHost = node.getFirstChild().getNodeValue();
		}
		else if ( node.getNodeName().equals("acname") ) {
			m_acName = node.getFirstChild().getNodeValue();
		}
		else if ( node.getNodeName().equals("acpwd") ) {
			// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks
			// in a wrapped value; the decoded bytes use the platform default charset, as saveTo's
			// getBytes() does.
			m_acPwd = new String(Base64.getMimeDecoder().decode(node.getFirstChild().getNodeValue()));
		}
		else if ( node.getNodeName().equals("subject") ) {
			// All of the text, as saveTo may split it over several CDATA sections
			m_subject = node.getTextContent();
		}
		else if ( node.getNodeName().equals("body") ) {
			m_body = node.getTextContent();
		}
		else if ( node.getNodeName().equals("authenticate") ) {
			// Boolean.valueOf accepts "true" in any case; any other text, e.g. "yes", gives false
			// rather than an error.
			m_authenticate = Boolean.valueOf(node.getFirstChild().getNodeValue()).booleanValue();
		}
		else if ( node.getNodeName().equals("enabletls") ) {
			m_enableTLS = Boolean.valueOf(node.getFirstChild().getNodeValue()).booleanValue();
		}
		else if ( node.getNodeName().equals("sendashtml") ) {
			m_sendAsHTML = Boolean.valueOf(node.getFirstChild().getNodeValue()).booleanValue();
		}
		else if ( node.getNodeName().equals("to") ) {
			m_to.add(node.getFirstChild().getNodeValue());
		}
		else if ( node.getNodeName().equals("attachment") ) {
			// File existence is not checked here; the mailer reports and skips files that are
			// missing.
			m_attachments.add(new File(node.getFirstChild().getNodeValue()));
		}
	}
	
	public void loadFrom(File fConfig) throws ConfigException {
		Document doc = null;
		// Parse errors, unreadable files and parser setup failures all become ConfigException.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The config format needs no DTD; refusing one blocks external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(fConfig);
		} catch (SAXException e) {
			throw new ConfigException(e);
		} catch (IOException e) {
			throw new ConfigException(e);
		} catch (ParserConfigurationException e) {
			throw new ConfigException(e);
		}
		
		try {
			// The walk starts at the document's first child, which must be the smtp root for any
			// field to be set.
			load(doc.getFirstChild());
		} catch (DOMException e) {
			throw new ConfigException(e);
		}
	}

	/**
	 * Writes the same layout that load() reads. Subject, body and password go inside CDATA, where a
	 * "]]>" in the text is split over two sections; the other values have &, < and > escaped. The
	 * password must be non-null.
	 */
	public void saveTo(File fConfig) throws ConfigException {
		String sConfig = new StringBuffer().append("<smtp>")
		.append("<mailhost>").append(escape(m_mailHost)).append("</mailhost>")
		.append("<acname>").append(escape(m_acName)).append("</acname>")
		.append("<acpwd><![CDATA[").append(Base64.getEncoder().encodeToString(m_acPwd.getBytes())).append("]]></acpwd>")
		.append("<authenticate>").append(m_authenticate).append("</authenticate>")
		.append("<enabletls>").append(m_enableTLS).append("</enabletls>")
		.append("<sendashtml>").append(m_sendAsHTML).append("</sendashtml>")
		.append("<subject><![CDATA[").append(cdata(m_subject)).append("]]></subject>")
		.append("<body><![CDATA[").append(cdata(m_body)).append("]]></body>")
		.append("<tofields>").toString();
		// One to element per address in list order, escaped so that, e.g., a&b is written as
		// a&amp;b and read back as a&b.
		for(int i = 0; i < m_to.size(); i++) {
			sConfig = new StringBuffer().append(sConfig).append("<to>").append(escape(m_to.get(i))).append("</to>").toString();
		}
		sConfig = new StringBuffer().append(sConfig).append("</tofields>")
		.append("<attachments>").toString();
		for (int i = 0; i < m_attachments.size(); i++) {
			try {
				// Canonical paths make a later load find the same file from any working directory;
				// a failure to resolve one aborts the whole save.
				sConfig = new StringBuffer().append(sConfig)
				.append("<attachment>").append(escape(((File) m_attachments.get(i)).getCanonicalPath())).append("</attachment>").toString();
			} catch (IOException e) {
				throw new ConfigException(e);
			}
		}
		sConfig = new StringBuffer().append(sConfig).append("</attachments>")
		.append("</smtp>").toString();
		
		try (FileOutputStream out = new FileOutputStream(fConfig)) {
			out.write(sConfig.getBytes());
		} catch (FileNotFoundException e) {
			throw new ConfigException(e);
		} catch (IOException e) {
			throw new ConfigException(e);
		}
	}
	
	/**
	 * A plain value with the characters that XML markup reserves replaced by their entities.
	 */
	private static String escape(Object value) {
		// & is replaced first, so "a<b" becomes "a&lt;b" rather than "a&amp;lt;b"; null becomes
		// the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A CDATA value with each "]]>" split over two sections, so the section ends only where saveTo
	 * ends it.
	 */
	private static String cdata(String value) {
		// e.g. x]]>y becomes x]]]]><![CDATA[>y: the first section ends after x]], the next starts
		// with >, and getTextContent in load joins them back into x]]>y.
		return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
	}

	public String getMailHost() {
		return m_mailHost;
	}
	public void setMailHost(String mailHost) {
		m_mailHost = mailHost;
	}
	public String getAcName() {
		return m_acName;
	}
	public void setAcName(String acName) {
		m_acName = acName;
	}
	public String getAcPwd() {
		return m_acPwd;
	}
	public void setAcPwd(String acPwd) {
		m_acPwd = acPwd;
	}
	public String getSubject() {
		return m_subject;
	}
	public void setSubject(String subject) {
		m_subject = subject;
	}
	public String getBody() {
		return m_body;
	}
	public void setBody(String body) {
		m_body = body;
	}
	public boolean isAuthenticate() {
		return m_authenticate;
	}
	public void setIsAuthenticate(boolean isAuthenticate) {
		m_authenticate = isAuthenticate;
	}
	public boolean isEnableTLS() {
		return m_enableTLS;
	}
	public void setIsEnableTLS(boolean isEnableTLS) {
		m_enableTLS = isEnableTLS;
	}
	public boolean isSendAsHTML() {
		return m_sendAsHTML;
	}
	public void setIsSendAsHTML(boolean isSendAsHTML) {
		m_sendAsHTML = isSendAsHTML;
	}
	/**
	 * Returns a fresh array, so changing it leaves the config unchanged.
	 */
	public String[] getTos() {
		String[] tos = new String[m_to.size()];
		for (int i = 0; i < tos.length; i++) {
			tos[i] = (String) m_to.get(i);
		}
		return tos;
	}
	/**
	 * Replaces rather than appends; null leaves the list empty, as does the same call in
	 * setAttachments.
	 */
	public void setTos(String[] tos) {
		m_to.clear();
		if ( tos != null ) {
			for (int i = 0; i < tos.length; i++) {
				m_to.add(tos[i]);
			}
		}
	}
	public File[] getAttachments() {
		File[] attachments = new File[m_attachments.size()];
		for (int i = 0; i < attachments.length; i++) {
			attachments[i] = (File) m_attachments.get(i);
		}
		return attachments;
	}
	public void setAttachments(File[] attachments) {
		m_attachments.clear();
		if ( attachments != null ) {
			for (int i = 0; i < attachments.length; i++) {
				m_attachments.add(attachments[i]);
			} 
		}
	}
}
