/*
 * Chooses between an edition's draft template and its published template when fetching.
 */
package com.cybetec;

/**
 * Which template of an edition is fetched: the published one or the editor's draft.
 */
public enum TemplateMode
{
	DRAFT,
	PUBLISHED
}
