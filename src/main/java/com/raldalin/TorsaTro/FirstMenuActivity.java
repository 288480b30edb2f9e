/*
 * Builds the menu screen in code rather than from a layout file. A single RecyclerView is created,
 * given a grid layout manager and a FirstMenuAdapter, and then becomes the whole content view.
 */
package com.raldalin.TorsaTro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.raldalin.TorsaTro.adapters.FirstMenuAdapter;

/**
 * The launcher: the main menu's buttons in a grid, two columns in portrait and three otherwise.
 */
public class FirstMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        // The orientation is read once, at creation. Any value other than portrait, including an
        // undefined orientation, gives three columns.
        int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        recyclerView.setAdapter(new FirstMenuAdapter(this));
        setContentView(recyclerView);
    }
}
