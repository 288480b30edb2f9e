/*
 * Callbacks a text walk can invoke at line start, for each word, and at line end.
 */
package ru.torsatro.mupdf;

interface TextProcessor {
	void onStartLine();
	void onWord(TextWord word);
	void onEndLine();
}
