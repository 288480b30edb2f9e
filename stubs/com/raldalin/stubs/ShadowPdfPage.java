/*
 * Stand-in for the host's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfRenderer.Page
 * that draws the page with Apache PDFBox (see ShadowPdfRenderer). Only the members that
 * MuPDFActivity calls: the size in points and render() into the given bitmap, both turned by the
 * page's /Rotate as on the platform.
 */
package com.raldalin.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = Shadow.extract(renderer);
        this.index = index;
    }

    private PDRectangle box() {
        return document.document.getPage(index).getCropBox();
    }

    /** Whether the page's /Rotate turns it on its side (90 or 270 degrees), as the platform honours. */
    private boolean turned() {
        return document.document.getPage(index).getRotation() % 180 != 0;
    }

    /** The width in points as the page is shown, turned as it says. */
    private float width() {
        return turned() ? box().getHeight() : box().getWidth();
    }

    @Implementation
    protected int getWidth() {
        return Math.round(width());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(turned() ? box().getWidth() : box().getHeight());
    }

    /** Draws the whole page, turned as it says, scaled to the bitmap's width; the clip and transform are not used. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        try {
            BufferedImage image = document.renderer.renderImage(index, destination.getWidth() / width());
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void close() {
    }
}
