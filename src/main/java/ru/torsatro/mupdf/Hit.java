/*
 * Three outcomes for a hit: nothing, a widget, or an annotation.
 */
package ru.torsatro.mupdf;

enum Hit { Nothing, Widget, Annotation };
