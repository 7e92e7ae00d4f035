/*
 * Click handler for a row's keyless action button: it asks for confirmation in an alert dialog and
 * gives StopServiceListener this listener, through which it reaches the adapter and holder.
 */
package com.garreno.si_comfort;

import android.view.View;

class ShowStopDialogListener implements View.OnClickListener {
    final DeviceListAdapter adapter;
    final DeviceListAdapter.BaseViewHolder holder;

    ShowStopDialogListener(DeviceListAdapter a, DeviceListAdapter.BaseViewHolder t) {
        adapter = a;
        holder = t;
    }

    @Override
    public void onClick(View v) {
        // Cancel only closes the dialog; nothing is stopped unless OK is pressed.
        new androidx.appcompat.app.AlertDialog.Builder(v.getContext(), 2131886093)
                .setTitle(2131820639)
                .setMessage(2131820637)
                .setPositiveButton(android.R.string.ok, new StopServiceListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
