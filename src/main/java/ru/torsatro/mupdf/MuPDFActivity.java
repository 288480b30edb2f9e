package ru.torsatro.mupdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldalin.TorsaTro.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF given as the intent's data, one page at a time, fitted to the screen's width.
 */
public class MuPDFActivity extends AppCompatActivity implements View.OnClickListener {
    private PdfRenderer renderer;
    private int pageIndex = 0;
    private ImageView pageView;
    private TextView pageNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_activity);
        Uri uri = getIntent().getData();
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException | RuntimeException e) {
            // Without a readable PDF there is nothing to show, so the activity closes with a toast.
            finish();
            Toast.makeText(this, "Не могу открыть документ!", Toast.LENGTH_SHORT).show();
            return;
        }
        pageView = (ImageView) findViewById(R.id.page);
        pageNumber = (TextView) findViewById(R.id.page_number);
        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        showPage(0);
    }

    private void showPage(int index) {
        pageIndex = index;
        PdfRenderer.Page page = renderer.openPage(index);
        // Fitted to the width: a 612x792 pt page on a 480 px wide screen becomes 480x621 px.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = Math.round((float) width * page.getHeight() / page.getWidth());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        pageView.setImageBitmap(bitmap);
        String number = (index + 1) + " / " + renderer.getPageCount();
        pageNumber.setText(number);
    }

    @Override
    public void onClick(View v) {
        // Previous and next stop at the first and the last page.
        if (v.getId() == R.id.previous && pageIndex > 0) {
            showPage(pageIndex - 1);
        } else if (v.getId() == R.id.next && pageIndex < renderer.getPageCount() - 1) {
            showPage(pageIndex + 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            renderer.close();
        }
    }
}
