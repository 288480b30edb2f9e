/*
 * Declares a public class that declares no fields, so its instances carry no state.
 */
package ru.torsatro.mupdf;

public class LinkInfoInternal {
}
