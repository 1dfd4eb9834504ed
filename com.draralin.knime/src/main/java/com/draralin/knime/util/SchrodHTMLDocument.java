package com.draralin.knime.util;

import java.io.File;
import java.io.IOException;

import javax.swing.text.html.HTML;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Builds an HTML page with jsoup. Every append goes to the end of the body, in call order.
 */
public class SchrodHTMLDocument {

	private Document m_document = null;
	private Element m_body = null;
	
	/**
	 * Create an empty HTML document.
	 */
	public SchrodHTMLDocument() {
		// jsoup adds head and body while parsing, so m_body is never null here.
		this.m_document = Jsoup.parse("<html></html>");
		this.m_body = m_document.body();
	}
	
	/**
	 * Creates a new tag element, with the provided tag name and text.
	 * 
	 * @param tag Tag of the element.
	 * @param text Text of the element.
	 * @return Appended element.
	 */
	public Element appendElement(HTML.Tag tag, String text) {
		// text() escapes markup, so the text is shown literally.
		return m_body.appendElement(tag.toString()).text(text);
	}
	
	/**
	 * Creates a new simple text node and appends it to the html document.
	 * 
	 * @param text Text of the element.
	 * @return Appended text element.
	 */
	public Element appendText(String text) {
		// jsoup's appendText returns the body itself, not a new node, so attributes set on the
		// result apply to the whole body.
		return m_body.appendText(text);
	}
	
	/**
	 * Creates a new simple text node and appends it to the html document.<br/>
	 * Adds a line break at the end of the element.
	 * 
	 * @param text Text of the element.
	 * @return Appended text element.
	 */
	public Element appendLine(String text) {
		Element ele = m_body.appendText(text);
		appendLineBreak();
		return ele;
	}
	
	/**
	 * Creates multiple simple text nodes and appends them to the html document.<br/>
	 * Adds a line break at the end of each line.
	 * 
	 * @param multilineText Multiline text to be added. Lines are separated by newline characters.
	 */
	public void appendMultilineText(String multilineText) {
		// Trailing empty lines are dropped by split. "\r" stays in the text, and "a\n\nb" keeps
		// one empty line between.
		for (String line: multilineText.split("\n")) {
			m_body.appendText(line);
			appendLineBreak();
		}
	}
	
	/**
	 * Creates a new bold text node and appends it to the html document.
	 * 
	 * @param text Text of the element.
	 * @return Appended text element.
	 */
	public Element appendBoldText(String text) {
		return m_body.appendElement(HTML.Tag.B.toString()).text(text);
	}
	
	/**
	 * Creates a new error text node and appends it to the html document.
	 * 
	 * @param errorMsg Error message.
	 * @return Appended error element.
	 */
	public Element appendErrorText(String errorMsg) {
		return m_body.appendElement(HTML.Tag.FONT.toString()).attr("color", "red").text(errorMsg);
	}
	
	/**
	 * Creates a new error text node and appends it to the html document.<br/>
	 * Adds a line break at the end of the element.
	 * 
	 * @param errorMsg Error message.
	 * @return Appended error element.
	 */
	public Element appendErrorLine(String errorMsg) {
		Element ele = m_body.appendElement(HTML.Tag.FONT.toString()).attr("color", "red").text(errorMsg);
		appendLineBreak();
		return ele;
	}
	
	/**
	 * Adds a custom HTML code to the HTML file.
	 * 
	 * @param htmlText HTML text.
	 */
	public void appendHtml(String htmlText) {
		// Parsed as markup and not escaped, unlike the other append methods.
		m_body.append(htmlText);
	}
	
	/**
	 * Adds a line break to the HTML document.
	 */
	public void appendLineBreak() {
		m_body.appendElement(HTML.Tag.BR.toString());
	}
	
	/**
	 * Set the attributes of the HTML Element.
	 * 
	 * @param element HTML element.
	 * @param name Attribute name.
	 * @param value Attribute value.
	 */
	public void setElementAttr(Element element, String name, String value) {
		element.attr(name, value);
	}
	
	/**
	 * Write the HTML document to the file.
	 * 
	 * @param htmlFile HTML file to write to.
	 * @throws IOException When writing to the file fails
	 */
	public void writeToFile(File htmlFile) throws IOException {
		// Writes the whole document, head included.
		MAEFileUtils.writeStringToFile(htmlFile, m_document.toString());
	}
	
	/**
	 * Get the HTML text.
	 * 
	 * @return HTML text.
	 */
	@Override
	public String toString() {
		return m_document.toString();
	}
}
