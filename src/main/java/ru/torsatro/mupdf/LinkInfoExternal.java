/*
 * Declares an empty public class with no fields or methods.
 */
package ru.torsatro.mupdf;

public class LinkInfoExternal {
}
