/*
 * Shows per-type document counts in a RecyclerView grid. setupView counts the stored documents,
 * hides the empty-state text when any downloadable type has files, and binds a DashboardAdapter.
 * updateAdapter later rebuilds that adapter for the current orientation from the previous
 * adapter's counts, so setupView must have run first.
 */
package com.raldalin.TorsaTro.dashboard.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldalin.TorsaTro.R;
import com.raldalin.TorsaTro.adapters.DashboardAdapter;
import com.raldalin.utils.DataManager;
import com.raldalin.utils.DocumentType;

import java.util.HashMap;

public class DashboardFragment extends Fragment {
  private RecyclerView recyclerView;
  private DashboardAdapter adapter;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dashboard, container, false);
    setupView(v);

    return v;
  }

  public void updateAdapter() {
    if (isAdded()) {
      // One column in portrait and two in any other orientation, the same rule setupView applies.
      int count = 1;

      if (getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
        count = 2;

      // Reads countFiles from the adapter being replaced, so the counts are carried over instead
      // of enumerated again.
      adapter = new DashboardAdapter(getActivity(), count, adapter.countFiles);

      GridLayoutManager manager = new GridLayoutManager(getContext(), count);
      recyclerView.setLayoutManager(manager);
      recyclerView.setAdapter(adapter);
    }
  }

  private void setupView(View v) {
    recyclerView = v.findViewById(R.id.recyclerView);
    int count = 1;

    if (getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
      count = 2;

    GridLayoutManager manager = new GridLayoutManager(getContext(), count);
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

    assert recyclerView != null;
    recyclerView.setItemAnimator(itemAnimator);
    recyclerView.setLayoutManager(manager);
    recyclerView.setHasFixedSize(true);

    // The sum below unboxes each count, so the map is expected to hold an entry for every type in
    // typesForDownload. Types outside that list never affect the empty-state check.
    HashMap<DocumentType, Integer> countFiles = DataManager.enumerateDocuments(getContext());

    int total = 0;

    for (DocumentType documentType : DocumentType.typesForDownload)
      total += countFiles.get(documentType);

    // If every downloadable count is 0, the no-files text keeps the visibility it was inflated
    // with.
    if (total > 0)
      v.findViewById(R.id.no_files_text).setVisibility(View.GONE);

    adapter = new DashboardAdapter(getActivity(), count,
        countFiles);
    recyclerView.setAdapter(adapter);
    // Every item takes one span, so with a count of 2 the items fill two columns per row.
    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        return 1;
      }
    });
  }
}
