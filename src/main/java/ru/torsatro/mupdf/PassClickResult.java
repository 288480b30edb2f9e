/*
 * Result holding one immutable changed flag; acceptVisitor does nothing in this base class.
 */
package ru.torsatro.mupdf;

class PassClickResult {
	public final boolean changed;

	public PassClickResult(boolean _changed) {
		changed = _changed;
	}

	public void acceptVisitor(PassClickResultVisitor visitor) {
	}
}
