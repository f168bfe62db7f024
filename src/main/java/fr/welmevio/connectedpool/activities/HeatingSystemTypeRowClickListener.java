/*
 * Routes a tap on the heating system type row of the pool settings list to the owning activity's
 * onClickHeatingSystemType handler, handing it the tvInfo view of the holder given at
 * construction.
 */
package fr.welmevio.connectedpool.activities;

import android.view.View;

class HeatingSystemTypeRowClickListener implements View.OnClickListener {

    final PoolSettingsActivity.CustomSection section;
    final PoolSettingsActivity.CustomSection.CustomViewHolder itemHolder;

    HeatingSystemTypeRowClickListener(PoolSettingsActivity.CustomSection section, PoolSettingsActivity.CustomSection.CustomViewHolder itemHolder) {
        this.section = section;
        this.itemHolder = itemHolder;
    }

    @Override
    public void onClick(View v) {
        section.activity.onClickHeatingSystemType(itemHolder.tvInfo);
    }

}
