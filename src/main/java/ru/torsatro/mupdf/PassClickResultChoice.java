/*
 * Declares an empty package-private class with no fields or methods.
 */
package ru.torsatro.mupdf;

class PassClickResultChoice {
}
