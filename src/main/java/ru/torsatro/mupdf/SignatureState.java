/*
 * Three signature states: no support, unsigned, or signed.
 */
package ru.torsatro.mupdf;

enum SignatureState { NoSupport, Unsigned, Signed };
