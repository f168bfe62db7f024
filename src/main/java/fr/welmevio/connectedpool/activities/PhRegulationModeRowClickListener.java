/*
 * Passes a tap on the pH regulation mode row of the pool settings list to the owning activity's
 * onClickPHRegulationMode handler, together with the tvInfo view of the holder stored at
 * construction.
 */
package fr.welmevio.connectedpool.activities;

import android.view.View;

class PhRegulationModeRowClickListener implements View.OnClickListener {

    final PoolSettingsActivity.CustomSection section;
    final PoolSettingsActivity.CustomSection.CustomViewHolder itemHolder;

    PhRegulationModeRowClickListener(PoolSettingsActivity.CustomSection section, PoolSettingsActivity.CustomSection.CustomViewHolder itemHolder) {
        this.section = section;
        this.itemHolder = itemHolder;
    }

    @Override
    public void onClick(View v) {
        section.activity.onClickPHRegulationMode(itemHolder.tvInfo);
    }

}
