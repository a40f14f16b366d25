/*
 * Callback given the clicked row view and its adapter position.
 */
package com.garvelia.kscat_a.addsettings.frimwareupdate.recyclerview;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
