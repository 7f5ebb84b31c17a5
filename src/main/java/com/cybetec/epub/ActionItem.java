/*
 * Menu entries for epub text selection and highlights; each constant names the data record it is
 * shown for.
 */
package com.cybetec.epub;

import com.cybetec.AppMessage;

/**
 * Entries of the epub selection and highlight menus. Each is shown only when the template has the
 * data record with base id dataId (title, tag 5 icon); its tag 16 command is stored in command
 * when the menu is built.
 */
enum ActionItem
{
	HIGHLIGHT(AppMessage.EPUB_HIGHLIGHT.msgId),
	NOTE(AppMessage.EPUB_NOTE.msgId),
	SEARCH(AppMessage.EPUB_SEARCH.msgId),
	HIGHLIGHT_NOTE("!MS014"),
	HIGHLIGHT_DELETE("!MS015"),
	HIGHLIGHT_SHARE("!MS016"),
	COLOR_YELLOW("!MS017"),
	COLOR_GREEN("!MS018"),
	COLOR_BLUE("!MS019"),
	COLOR_RED("!MS020"),
	COLOR_PURPLE("!MS021"),
	UNDERLINE("!MS022");
	
	final String dataId;
	/**
	 * Set when the menu is built. Enum constants are single shared instances, so every menu sees
	 * the last command stored.
	 */
	String command;
	
	ActionItem(String dataId)
	{
		this.dataId = dataId;
	}
}
