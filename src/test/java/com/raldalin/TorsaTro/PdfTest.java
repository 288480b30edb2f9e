/*
 * Checks the PDF reader opened from Кабинет. addPdf writes a real PDF with PDFBox to the path
 * CabinetTest.addDocument returns, and openFromCabinet taps through the cabinet lists until
 * MuPDFActivity starts. darkPixels then tells whether the rendered page holds drawn text. The
 * qualifier fixes a 320 dp wide screen, which sets the bitmap widths asserted below.
 */
package com.raldalin.TorsaTro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.torsatro.mupdf.MuPDFActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1000dp")
public class PdfTest {

    /** A text-only PDF of the given number of pages, laid out as a downloaded publication. */
    private static void addPdf(String name, int pages) throws Exception {
        // addDocument returns the path the file belongs at; the PDF is saved there only after all
        // its pages are built.
        String path = CabinetTest.addDocument("Publications", name, CabinetTest.metadata("Книга", "Книги", true));
        try (PDDocument document = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                // The last page is 400x800 pt, turned on its side by /Rotate 90.
                PDPage page = i < pages ? new PDPage() : new PDPage(new PDRectangle(400, 800));
                page.setRotation(i < pages ? 0 : 90);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    // Bold 72 pt text at (100, 600) gives each page a solid block of dark pixels
                    // for darkPixels to find.
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 72);
                    text.newLineAtOffset(100, 600);
                    text.showText("Page " + i);
                    text.endText();
                }
            }
            document.save(new File(path));
        }
    }

    private static MuPDFActivity openFromCabinet() {
        MainActivity main = CabinetTest.cabinet().get();
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(2).performClick();
        shadowOf(getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), open.getComponent().getClassName());
        // Built from the intent the cabinet started, so the reader opens whatever file the cabinet
        // sent.
        return Robolectric.buildActivity(MuPDFActivity.class, open).setup().get();
    }

    private static int darkPixels(MuPDFActivity activity) {
        Bitmap page = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.page)).getDrawable()).getBitmap();
        int dark = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // A pixel counts as dark when its red channel is below 128, so black text on white
                // passes and blank paper does not.
                if (Color.red(page.getPixel(x, y)) < 128) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void publicationOpensPageByPageAndStopsAtTheEnds() throws Exception {
        addPdf("book.pdf", 3);
        MuPDFActivity activity = openFromCabinet();
        TextView number = (TextView) activity.findViewById(R.id.page_number);
        assertEquals("1 / 3", number.getText().toString());
        // More than 100 dark pixels shows that the text was rendered, not a blank page.
        assertTrue(darkPixels(activity) > 100);
        // A 612x792 pt page fitted to the 320 px wide screen.
        Bitmap page = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.page)).getDrawable()).getBitmap();
        // Fitting 612 pt to 320 px scales by 320/612 ≈ 0.523, and 792 × 0.523 ≈ 414.1, which is
        // kept as 414.
        assertEquals(320, page.getWidth());
        assertEquals(414, page.getHeight());

        // Previous on the first page stays there, and three Next taps from page 1 stop at the last
        // page, 3 / 3.
        activity.findViewById(R.id.previous).performClick();
        assertEquals("1 / 3", number.getText().toString());
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.next).performClick();
        }
        assertEquals("3 / 3", number.getText().toString());
        page = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.page)).getDrawable()).getBitmap();
        // Rotate 90 turns the 400x800 pt page into 800x400, so at 320 px wide it is 400 × 320/800
        // = 160 px high.
        assertEquals(320, page.getWidth());
        assertEquals(160, page.getHeight());
        assertTrue(darkPixels(activity) > 100);
        activity.findViewById(R.id.previous).performClick();
        assertEquals("2 / 3", number.getText().toString());
    }

    @Test
    public void aFileThatIsNotAPdfShowsTheToastAndFinishes() throws Exception {
        // Unlike addPdf, nothing is written to the returned path here, so there is no valid PDF
        // for the reader to parse.
        CabinetTest.addDocument("Publications", "broken.pdf", null);
        MuPDFActivity activity = openFromCabinet();
        assertTrue(activity.isFinishing());
        assertEquals("Не могу открыть документ!", ShadowToast.getTextOfLatestToast());
    }
}
