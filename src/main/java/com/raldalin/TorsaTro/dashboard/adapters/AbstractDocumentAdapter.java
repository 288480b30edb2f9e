/*
 * Base for RecyclerView adapters over Document lists that adds a multi-select edit mode.
 * switchEdit toggles whether each row's check box is shown and clears the selection. Ticking a box
 * records the row's adapter position in checkedPositions, which checkAll, allChecked and
 * removeChecked read. removeChecked deletes each checked document's folder on disk, drops those
 * rows from items and broadcasts "action_edit_done". Subclasses supply getItem, changeMode and
 * view holders built on BaseViewHolder; context comes from the attached RecyclerView.
 */
package com.raldalin.TorsaTro.dashboard.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.raldalin.TorsaTro.R;
import com.raldalin.utils.Document;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public abstract class AbstractDocumentAdapter<VH extends AbstractDocumentAdapter.BaseViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * At -1 it matches no row, so binding unchecks every box unless a subclass sets a position.
     */
    protected int checkedPosition = -1; // no default selection
    protected boolean _isList = false;
    protected ArrayList<Document> items;
    /**
     * Adapter positions of checked rows, created lazily by addPosition or checkAll, so null means
     * nothing has been checked yet.
     */
    HashSet<Integer> checkedPositions;
    protected Context context;
    /**
     * True outside edit mode; binding then shrinks every check box to zero width.
     */
    boolean checkIsHidden = true;

    public boolean isList() {
        return _isList;
    }

    public void setItems(ArrayList<Document> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @UiThread
    public void switchEdit() {
        checkIsHidden = !checkIsHidden;
        // The selection is cleared on every toggle, so entering or leaving edit mode always starts
        // with nothing checked.
        clearCheck();
    }

    public void clearCheck() {
        if (checkedPositions != null) {
            checkedPositions.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Adds every position from 0 to count-1; with 5 items the set becomes {0,1,2,3,4} and
     * allChecked returns true.
     */
    public void checkAll() {
        if (checkedPositions == null) {
            checkedPositions = new HashSet<>(getItemCount());
        }
        for (int i = 0; i < getItemCount(); i++) {
            checkedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    public void removeChecked() {
        if (checkedPositions == null || checkedPositions.size() == 0) {
            return;
        }
        // The type of the first item is used for every deleted document when lowering the unviewed
        // count.
        DocumentType type = getItem(0).getType();
        for (int position : checkedPositions) {
            Document doc = getItem(position);
            // The folder is the path up to its last '/', e.g. "/a/b/doc.pdf" gives "/a/b"; every
            // file in that folder is deleted, not only the document itself.
            final String folder = doc.getPath().substring(0, doc.getPath().lastIndexOf('/'));
            // Stays null for an empty folder, otherwise true only if every file was deleted. Every
            // file is tried, also after a failure.
            Boolean deleted = null;
            for (File file : new File(folder).listFiles()) {
                if (deleted == null) {
                    deleted = file.delete();
                } else {
                    deleted = file.delete() && deleted;
                }
            }
            // The unviewed count drops only if the folder itself was removed, no file in it
            // failed, and the document has metadata marked as not opened.
            if (new File(folder).delete()) {
                if (deleted == null || deleted) {
                    if (doc.getMetaData() != null && !doc.getMetaData().isOpened()) {
                        Utils.removeUnviewed(type, context);
                    }
                }
            }
        }
        // Removing from the end keeps the indexes still to be checked in place; with {1,3} checked
        // among 5 items, index 3 goes first, then 1.
        for (int i = items.size()-1; i > -1; i--) {
            if (checkedPositions.contains(i)) {
                items.remove(i);
            }
        }
        Intent intent = new Intent("action_edit_done");
        context.sendBroadcast(intent);
    }

    protected abstract Document getItem(int position);

    /**
     * Wraps an optional check box with id checkBox; every method does nothing when the row layout
     * has none.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;

        boolean isChecked() {
            return checkBox != null && checkBox.isChecked();
        }

        void setChecked(boolean checked) {
            if (checkBox != null) {
                checkBox.setChecked(checked);
            }
        }

        void setLayoutParams(RelativeLayout.LayoutParams lp) {
            if (checkBox != null) {
                checkBox.setLayoutParams(lp);
            }
        }

        public void setOnClick(View.OnClickListener listener) {
            if (checkBox != null) {
                checkBox.setOnClickListener(listener);
            }
        }

        BaseViewHolder(View itemView) {
            super(itemView);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        }

    }

    void addPosition(int position) {
        if (checkedPositions == null) {
            checkedPositions = new HashSet<>();
        }
        checkedPositions.add(position);
    }

    void removePosition(int position) {
        if (checkedPositions != null) {
            checkedPositions.remove(position);
        }
    }

    private boolean containsPosition(int position) {
        return checkedPositions != null && checkedPositions.contains(position);
    }

    public boolean isCheckable() {
        return !checkIsHidden;
    }

    public boolean allChecked() {
        return checkedPositions != null && checkedPositions.size() == getItemCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
    }

    @Override
    public void onBindViewHolder(final VH viewHolder, final int position) {

        // The box is first set from checkedPosition; in edit mode the selection set then decides
        // its state.
        viewHolder.setChecked(position == checkedPosition);
        if (checkIsHidden) {
            // Zero width hides the box while keeping it in the layout, so edit mode only has to
            // widen it.
            viewHolder.setLayoutParams(new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            viewHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            viewHolder.setChecked(containsPosition(position));
        }
        viewHolder.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled when its click listener runs, so its new state
                // decides; getAdapterPosition is read at click time because the row may have moved
                // since it was bound.
                if (viewHolder.isChecked()) {
                    addPosition(viewHolder.getAdapterPosition());
                } else {
                    removePosition(viewHolder.getAdapterPosition());
                }
            }
        });
    }

    public abstract void changeMode();

    /**
     * Drops the list and the Context taken in onAttachedToRecyclerView, which removeChecked needs
     * for its broadcast.
     */
    public void clear() {
        items = null;
        context = null;
    }
}
