/*
 * Confluence action whose input method returns the "input" result, so the mapped view renders.
 */
package com.galdalin.confluence.rest;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class SimpleDisplayAction extends ConfluenceActionSupport {
	private static final long serialVersionUID = 1L;

	public String input() {
		return "input";
	}
}
