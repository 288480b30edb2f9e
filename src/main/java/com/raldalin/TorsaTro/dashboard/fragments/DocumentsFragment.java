/*
 * Lists the stored documents of one DocumentType in a RecyclerView grid, filtered by a section
 * spinner, with an edit bar for checking and removing items and a PlayerView handed to the
 * adapter. onCreateView restores the type from saved state, loads the documents, builds the
 * section list and computes the column count. Broadcasts delivered through the inherited receiver
 * switch between list and grid, toggle edit mode and recompute columns. The receiver is registered
 * in onCreateView and unregistered in onDestroyView.
 */
package com.raldalin.TorsaTro.dashboard.fragments;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.raldalin.TorsaTro.R;
import com.raldalin.TorsaTro.dashboard.PlayerView;
import com.raldalin.TorsaTro.dashboard.adapters.DocumentsAdapter;
import com.raldalin.TorsaTro.dashboard.adapters.SectionsAdapter;
import com.raldalin.utils.DataManager;
import com.raldalin.utils.Document;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class DocumentsFragment extends AbstractDocumentFragment {
  private RecyclerView recyclerView;
  private Button checkAll;
  private Spinner spinner;
  private ArrayList<Document> partOfDocuments;
  private DocumentType type;
  /**
   * Grid column count, where -1 means not yet computed; it is set to 1 for Publications on a
   * narrow portrait screen.
   */
  private int itemNumber = -1;

  private DocumentsFragment setType(DocumentType type) {
    this.type = type;
    return this;
  }

  /**
   * The type is set on the instance, not put into arguments, so after recreation it returns only
   * through onSaveInstanceState.
   */
  public static DocumentsFragment instance(DocumentType type) {
    return new DocumentsFragment().setType(type);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dashboard_audio, container, false);

    if (receiver == null)
      receiver = new ChangeModeReceiver();

    // Each action gets its own registration of the same receiver; the single unregisterReceiver
    // call in onDestroyView removes them all.
    getContext().registerReceiver(receiver, new IntentFilter("action_change_mode"));
    getContext().registerReceiver(receiver, new IntentFilter("action_edit"));
    getContext().registerReceiver(receiver, new IntentFilter("action_edit_done"));
    getContext().registerReceiver(receiver, new IntentFilter("orientation_changed"));

    PlayerView playerView = setupView(v);
    ArrayList<Document> documents;
    ArrayList<String> sections;

    if (getActivity() != null) {
      if (savedInstanceState != null) {
        // The type is saved by title and looked up by that name; onSaveInstanceState writes
        // Audio's title when type is null, so the key is always present.
        String typeName = savedInstanceState.getString("type");
        type = DocumentType.getDocumentTypeFromName(typeName);
      }

      if (type == null)
        Toast.makeText(getContext(), "type is null!", Toast.LENGTH_SHORT).show();
      else {
        itemNumber = -1;
        documents = DataManager.loadDocuments(type, getContext());
        sections = new ArrayList<>();
        // Sections are collected in first-seen order, each only once. Documents without metadata
        // or a section appear only under the all-documents entry.
        HashSet<String> seenSections = new HashSet<>();

        for (Document doc : documents)
          if (doc.getMetaData() != null && doc.getMetaData().getSection() != null && !seenSections.contains(doc.getMetaData().getSection())) {
            sections.add(doc.getMetaData().getSection());
            seenSections.add(doc.getMetaData().getSection());
          }

        switch (type) {
          case Audio: {
            adapter = new DocumentsAdapter(documents, playerView);
            sections.add(0, "Все аудиолекции");
            // Columns are (screen width minus a 30dp margin) divided by a 280dp card, truncated.
            // If dpToPx gives 60 and 560 pixels, a 1080-pixel width yields 1020 / 560 = 1.82, so 1
            // column.
            itemNumber = (int) ((getResources().getDisplayMetrics().widthPixels - Utils.dpToPx(30, getContext())) / Utils.dpToPx(280, getContext()));
            break;
          }
          case Video: {
            adapter = new DocumentsAdapter(documents, playerView);
            sections.add(0, "Все видеолекции");
            itemNumber = (int) ((getResources().getDisplayMetrics().widthPixels - Utils.dpToPx(30, getContext())) / Utils.dpToPx(280, getContext()));
            break;
          }
          case QuestionsAndAnswers: {
            adapter = new DocumentsAdapter(documents, playerView);
            itemNumber = (int) ((getResources().getDisplayMetrics().widthPixels - Utils.dpToPx(30, getContext())) / Utils.dpToPx(280, getContext()));
            sections.add(0, "Все вопросы и ответы");
            break;
          }
          // Publications leaves itemNumber at -1, so the column count is computed below with the
          // narrower card width.
          case Publications: {
            sections.add(0, "Все публикации");
            adapter = new DocumentsAdapter(documents, playerView);
            break;
          }
          // Any other type returns the inflated view with no adapter and an empty spinner.
          default:
            Toast.makeText(getContext(), "Проблема с типом документов", Toast.LENGTH_SHORT).show();
            return v;
        }

        // The all-documents label was inserted at index 0, so spinner position 0 selects it.
        SectionsAdapter sectionsAdapter = new SectionsAdapter(sections, getContext());
        spinner.setAdapter(sectionsAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String section = sections.get(position);
            // Documents removed from a section's list are gone from every section.
            for (Iterator<Document> it = documents.iterator(); it.hasNext(); )
              if (!new File(it.next().getPath()).getParentFile().exists()) it.remove();

            // The first entry ("Все ...") shows every document
            if (section.startsWith("Все ")) {
              adapter.setItems(documents);
            } else {
              // One list instance is reused across selections: it is cleared rather than
              // reallocated, and the adapter receives the same list each time.
              if (partOfDocuments == null)
                partOfDocuments = new ArrayList<>();
              else
                partOfDocuments.clear();

              for (Document doc : documents)
                if (doc.getMetaData() != null && doc.getMetaData().getSection() != null && doc.getMetaData().getSection().equals(section))
                  partOfDocuments.add(doc);

              adapter.setItems(partOfDocuments);
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {

          }
        });

        // Replaces the adapter created in the switch. The spinner listener reads the adapter field
        // when it fires, so it drives this instance.
        adapter = new DocumentsAdapter(documents, playerView);
        playerView.setVisible(false);
        int width = 280;
        if(type==DocumentType.Publications) width=166;

        float widthDPI = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        // In portrait on a screen narrower than 380dp, Publications gets one column. Otherwise a
        // count already set in the switch is kept, and only -1 is computed from the card width.
        if (type == DocumentType.Publications && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && widthDPI < 380)
          itemNumber = 1;
        else
          itemNumber = (itemNumber == -1 ? (int) ((getResources().getDisplayMetrics().widthPixels - Utils.dpToPx(30, getContext())) / Utils.dpToPx(width, getContext())) : itemNumber);

        GridLayoutManager manager = new GridLayoutManager(getContext(), itemNumber);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
      }
    }

    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Falls back to Audio so that a title is always written.
    if (type != null)
      outState.putString("type", type.getTitle());
    else
      outState.putString("type", DocumentType.Audio.getTitle());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroyView() {
    // Stops playback before the views go away. The cast holds because this fragment only ever
    // assigns a DocumentsAdapter.
    if (adapter != null) {
      ((DocumentsAdapter) adapter).stopMediaPlayer();
      adapter.clear();
    }

    // Pairs with the registrations in onCreateView, so a recreated view registers afresh.
    getContext().unregisterReceiver(receiver);
    receiver = null;
    adapter = null;
    recyclerView = null;
    super.onDestroyView();

  }

  /**
   * List mode uses one column, and grid mode recomputes the column count. Setting the adapter again
   * makes RecyclerView drop its item views, the recycled ones too, and bind fresh ones for the new
   * mode; when the grid already has one column, it is detached first.
   */
  @Override
  protected void changeMode() {
    adapter.changeMode();

    if(itemNumber!=1){
      if (adapter.isList()) {
        GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(manager);
      } else {
        int width = 280;
        if(type==DocumentType.Publications) width=165;

        float widthDPI = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        if (type == DocumentType.Publications && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && widthDPI < 380)
          itemNumber = 1;
        else
          itemNumber = (itemNumber == -1 ? (int) ((getResources().getDisplayMetrics().widthPixels - Utils.dpToPx(30, getContext())) / Utils.dpToPx(width, getContext())) : itemNumber);

        GridLayoutManager manager = new GridLayoutManager(getContext(), itemNumber);
        recyclerView.setLayoutManager(manager);
      }
      recyclerView.setAdapter(adapter);
    }else{
      recyclerView.setAdapter(null);
      GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
      recyclerView.setLayoutManager(manager);
      recyclerView.setAdapter(adapter);
    }
  }

  @Override
  protected void orientationChanged() {
    // Always recomputes from the current width, even when itemNumber is already set. List rows
    // keep their one column; changeMode uses itemNumber when covers come back.
    if (isAdded()) {
      int width = 280;
      if(type == DocumentType.Publications) width=166;


      // widthDPI is the width in dp. For example, 720 pixels at density 2 gives 360, which is
      // under 380, so Publications in portrait drops to one column.
      float widthDPI = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
      if (type == DocumentType.Publications && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && widthDPI < 380)
        itemNumber = 1;
      else
        itemNumber = (int) ((getResources().getDisplayMetrics().widthPixels - Utils.dpToPx(30, getContext())) / Utils.dpToPx(width, getContext()));

      GridLayoutManager manager = new GridLayoutManager(getContext(), adapter.isList() ? 1 : itemNumber);
      recyclerView.setLayoutManager(manager);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // The adapter is null here once onDestroyView has run, so in that case the cleanup is skipped.
    if (adapter != null) {
      ((DocumentsAdapter) adapter).stopMediaPlayer();
      adapter.clear();
    }

    // Exceptions are swallowed because onDestroyView may already have unregistered the receiver
    // and set it to null.
    try {
      getContext().unregisterReceiver(receiver);
    } catch (IllegalArgumentException ignored) {
    } catch (Exception e) {
    }

    receiver = null;
    adapter = null;
    recyclerView = null;
  }

  /**
   * Same teardown as onDestroy. The null check and the caught exceptions mean that repeating it
   * after the other callbacks does nothing further.
   */
  @Override
  public void onDetach() {
    super.onDetach();

    if (adapter != null) {
      ((DocumentsAdapter) adapter).stopMediaPlayer();
      adapter.clear();
    }

    try {
      getContext().unregisterReceiver(receiver);
    } catch (IllegalArgumentException ignored) {
    } catch (Exception e) {
    }

    receiver = null;
    adapter = null;
    recyclerView = null;
  }

  /**
   * Wires the edit bar: done hides the bar and toggles edit mode, check-all calls switchCheck, and
   * remove asks the adapter to drop the checked items. The listeners read the adapter field when
   * clicked, so they act on the adapter that onCreateView sets later.
   */
  private PlayerView setupView(View v) {
    spinner = v.findViewById(R.id.spinner);
    editView = v.findViewById(R.id.editView);
    Button remove = v.findViewById(R.id.remove);
    checkAll = v.findViewById(R.id.check_all);
    Button done = v.findViewById(R.id.done);

    recyclerView = v.findViewById(R.id.recyclerView);

    done.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editView.setVisibility(View.GONE);
        adapter.switchEdit();
      }
    });

    checkAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switchCheck(checkAll);
      }
    });

    remove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        adapter.removeChecked();
      }
    });

    // The PlayerView is parsed from the same inflated layout and handed to each DocumentsAdapter
    // that onCreateView creates.
    return PlayerView.parseView(v);
  }
}
