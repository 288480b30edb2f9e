/*
 * Base for the document list fragments. Subclasses own the adapter and the edit bar view, plus a
 * ChangeModeReceiver that maps four broadcast actions onto changeMode, showEdit, hideEdit and
 * orientationChanged. Registering and unregistering that receiver is left to subclasses.
 */
package com.raldalin.TorsaTro.dashboard.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.raldalin.TorsaTro.R;
import com.raldalin.TorsaTro.dashboard.adapters.AbstractDocumentAdapter;

public abstract class AbstractDocumentFragment extends Fragment {
  public ChangeModeReceiver receiver;
  public AbstractDocumentAdapter adapter;
  public View editView;

  protected abstract void changeMode();

  protected abstract void orientationChanged();

  /**
   * Toggles the adapter's edit state rather than setting it, then shows the edit bar only when the
   * adapter reports it is checkable. hideEdit runs exactly the same steps.
   */
  public void showEdit() {
    if (adapter != null) {
      adapter.switchEdit();
      if (editView != null) {
        editView.setVisibility(adapter.isCheckable() ? View.VISIBLE : View.GONE);
      }
    }
  }

  public void hideEdit() {
    if (adapter != null) {
      adapter.switchEdit();
      if (editView != null) {
        editView.setVisibility(adapter.isCheckable() ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * Works as a toggle: when everything is checked it clears all checks and relabels the button to
   * check all, otherwise it checks all and offers uncheck all. Requires adapter to be non-null.
   */
  protected void switchCheck(Button checkButton) {
    if (adapter.allChecked()) {
      adapter.clearCheck();
      checkButton.setText(R.string.check_all);
    } else {
      adapter.checkAll();
      checkButton.setText(R.string.uncheck_all);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  class ChangeModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Intents with any other action fall through the switch and are ignored.
      switch (intent.getAction()) {
        case "action_change_mode":
          changeMode();
          break;
        case "action_edit":
          showEdit();
          break;
        case "action_edit_done":
          hideEdit();
          break;
        case "orientation_changed":
          orientationChanged();
          break;
      }
    }
  }
}
