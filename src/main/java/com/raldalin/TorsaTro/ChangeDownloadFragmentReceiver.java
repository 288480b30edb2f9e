/*
 * Reacts to broadcast actions while MainActivity.instance exists. Four actions pick a
 * DocumentsFragment for one DocumentType, reveal the activity's changeMode and edit controls,
 * relabel its back button, and swap the fragment into R.id.replace with animations and a
 * back-stack entry. One action instead refreshes the unviewed badge on the first tab.
 */
package com.raldalin.TorsaTro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.raldalin.TorsaTro.dashboard.fragments.DocumentsFragment;
import com.raldalin.utils.DocumentType;

@SuppressWarnings("ConstantConditions")
public class ChangeDownloadFragmentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Without a live MainActivity there is no fragment manager or tab layout to act on, so the
        // broadcast is ignored.
        if(MainActivity.instance == null) {
            return;
        }

        Fragment f;
        switch (intent.getAction()) {
            case "action_show_audio":
                f = DocumentsFragment.instance(DocumentType.Audio);
                break;
            case "action_show_publications":
                f = DocumentsFragment.instance(DocumentType.Publications);
                break;
            case "action_show_qna":
                f = DocumentsFragment.instance(DocumentType.QuestionsAndAnswers);
                break;
            case "action_show_video":
                f = DocumentsFragment.instance(DocumentType.Video);
                break;
            // Sums App.unviewed over typesForDownload, for example Audio 2 and Video 3 with the
            // rest 0 gives 5 and shows "5". A total of 0 hides the badge. Each type in
            // typesForDownload needs an entry in the map.
            case "action_update_viewed":
                TabLayout.Tab tab = MainActivity.instance.tabLayout.getTabAt(0);
                if(tab != null) {
                    View v = tab.getCustomView();
                    if(v != null) {
                        TextView count = (TextView) v.findViewById(R.id.unviewed);
                        int total = 0;
                        for (DocumentType type: DocumentType.typesForDownload) {
                            total += App.unviewed.get(type);
                        }
                        count.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
                        String totalString = "" + total;
                        count.setText(totalString);
                    }
                }
            // action_update_viewed falls through to here too, so it refreshes the badge and
            // returns without replacing any fragment. Unknown actions also return.
            default:
                return;
        }

        // Only the four show actions reach this point, and each has assigned f.
        MainActivity.instance.changeMode.setVisibility(View.VISIBLE);
        MainActivity.instance.editButton.setVisibility(View.VISIBLE);
        MainActivity.instance.getBackButton().setText("Назад");

        FragmentTransaction ft = MainActivity.instance.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Adding to the back stack lets Back pop to the previous fragment using the pop animations
        // set above.
        ft.replace(R.id.replace, f).addToBackStack(null).commit();
    }
}
