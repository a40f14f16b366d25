/*
 * Keeps the row's name TextView, looked up once by R.id.tv_name so that binding can set text
 * without another search.
 */
package com.garvelia.kscat_a.addsettings.frimwareupdate.recyclerview;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvelia.kscat_a.R;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    public TextView tv_DeviceName;

    public RecyclerViewHolder(View itemView) {
        super(itemView);

        tv_DeviceName = itemView.findViewById(R.id.tv_name);
    }
}
