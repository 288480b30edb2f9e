/*
 * Widget kinds: none, text, list box, combo box, or signature.
 */
package ru.torsatro.mupdf;

public enum WidgetType {
	NONE,
	TEXT,
	LISTBOX,
	COMBOBOX,
	SIGNATURE
}
