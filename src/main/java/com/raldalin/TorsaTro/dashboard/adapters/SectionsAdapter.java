package com.raldalin.TorsaTro.dashboard.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The section filter's spinner entries: "Все ..." first, then each section found in the metadata.
 */
public class SectionsAdapter extends ArrayAdapter<String> {

    public SectionsAdapter(ArrayList<String> sections, Context context) {
        super(context, android.R.layout.simple_spinner_item, sections);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
