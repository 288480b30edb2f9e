/*
 * Visitor declaring one callback per click-result kind: text, choice and signature.
 */
package ru.torsatro.mupdf;

abstract class PassClickResultVisitor {
	public abstract void visitText(PassClickResultText result);
	public abstract void visitChoice(PassClickResultChoice result);
	public abstract void visitSignature(PassClickResultSignature result);
}
