package com.draralin.knime.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Plain text of an HTML document: the text of its body, with a line break after each block
 * element (paragraphs, headings, list items, table rows, div) and at each br.
 */
public class Html2Text {

    private final String m_text;

    public Html2Text(final String html) {
        final StringBuilder text = new StringBuilder();
        Element body = Jsoup.parse(html).body();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(final Node node, final int depth) {
                if (node instanceof TextNode) {
                    text.append(((TextNode) node).text());
                } else if (node instanceof Element && ((Element) node).normalName().equals("br")) {
                    text.append('\n');
                }
            }

            @Override
            public void tail(final Node node, final int depth) {
                if (node instanceof Element && node != body && ((Element) node).isBlock()
                        && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                    text.append('\n');
                }
            }
        }, body);
        m_text = text.toString();
    }

    public String getText() {
        return m_text;
    }
}
