/*
 * Edits the time slots of one lighting line of a product, chosen by the index passed as an extra.
 * The line is read from the device cache in DataManager and reloaded in updateUI on every resume.
 * Changes made in SlotActivity therefore show up when the user comes back. Tapping a slot opens
 * SlotActivity for that slot. A long press offers removal, which rewrites the slot's time and days
 * and re-sorts the line. The random-mode switch writes straight into the cached line.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.WireListAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.RelayLine;

public class WireActivity extends WFBLActivity {

    // context menu
    static final int CONTEXT_MENU_REMOVE_ITEM = 101;
    static final int CONTEXT_MENU_CANCEL = 102;

    /**
     * The list's adapter is rebuilt in each updateUI call, so mListAdapter always wraps the
     * current line's mSlots array.
     */
    private ListView mSlotListView;
    private WireListAdapter mListAdapter;
    /**
     * Index into lightingData.mLines taken from the launch extras. It is also passed on to
     * SlotActivity, so both screens edit the same line.
     */
    private int mNumWire;
    /**
     * The line as last read from the device cache. The slot list, the random switch and
     * removeStartTime all read or change this object.
     */
    private RelayLine mCpyLine;
    private TextView mInfoRandom;
    private Switch mRandomToggleButton;
    private LinearLayout randomModeWrapper, randomModeDescriptionWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wire_activity);

        // Add back button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.ligne);

        // num relay
        mNumWire = getIntent().getExtras().getInt("fr.welmevio.connectedpool.numWire");
        // Read here so the adapter can be built in onCreate. updateUI reads the line again from
        // the cache on resume.
        mCpyLine = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire];

        mInfoRandom = (TextView) findViewById(R.id.infoAleatoireTextView);
        mRandomToggleButton = (Switch) findViewById(R.id.aleatoireToggleButton);
        randomModeWrapper = (LinearLayout) findViewById(R.id.randomModeWrapper);
        randomModeDescriptionWrapper = (LinearLayout) findViewById(R.id.randomModeDescriptionWrapper);

        mSlotListView = (ListView) findViewById(R.id.slotListView);
        mListAdapter = new WireListAdapter(this, R.layout.wire_listitem, mCpyLine.mSlots);
        mSlotListView.setAdapter(mListAdapter);
        mSlotListView.setLongClickable(true);
        mSlotListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Long-press rows get the menu from onCreateContextMenu, and onContextItemSelected handles
        // the choice.
        registerForContextMenu(mSlotListView);

        ((TextView) findViewById(R.id.enteteTextView)).setText(mCpyLine.getName());

        mSlotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int which, long id) {
                handleListClick(which);
            }
        });
    }

    private void handleListClick(int position) {
        int[] mStartTime = new int[1], mEndTime = new int[1];
        mCpyLine.mSlots[position].getTime(mStartTime, mEndTime);

        // Passes the slot and line indexes so SlotActivity can work on the same entry of the
        // device cache.
        Intent startProgramIntent = new Intent(this, SlotActivity.class);
        startProgramIntent.putExtra("fr.welmevio.connectedpool.numSlot", position);
        startProgramIntent.putExtra("fr.welmevio.connectedpool.numWire", mNumWire);
        startActivity(startProgramIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // context menu for list items
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.slotListView) {
            menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.remove);
            menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
        }
    }

    // context menu for list items
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row that was long-pressed. Removal uses it as an index into
        // mCpyLine.mSlots, which matches the list because the adapter wraps that array.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int id = item.getItemId();

        // program list
        if (id == CONTEXT_MENU_REMOVE_ITEM) {
            removeStartTime(info.position);
            return true;
        } else if (id == CONTEXT_MENU_CANCEL) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*-------------------------------- LIFECYCLE -------------------------------------------------*/

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onBackPressed() {
        // Return an empty OK result
        Intent retIntent = new Intent();
        // The result is RESULT_OK with no extras whenever the user leaves by the back button or
        // the toolbar arrow.
        setResult(RESULT_OK, retIntent);
        super.onBackPressed();
    }

    /*-------------------------------- GESTION DES ÉVÉNEMENTS --------------------------------------*/

    @Override
    protected void updateUI() {
        super.updateUI();

        // force refresh regarding cache and not only view
        mCpyLine = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire];
        mCpyLine.sortSlots();
        mListAdapter = new WireListAdapter(this, R.layout.wire_listitem, mCpyLine.mSlots);
        mSlotListView.setAdapter(mListAdapter);

        // The listener is removed before setChecked, so setting the switch to the cached value
        // does not call setRandom and write back the same value.
        mRandomToggleButton.setOnCheckedChangeListener(null);
        mRandomToggleButton.setChecked(mCpyLine.isRandom());
        mInfoRandom.setTextColor(mCpyLine.isRandom() ? ContextCompat.getColor(mThisActivity,R.color.blackcolor) : Color.GRAY);

        // Notify only in this activity
        mRandomToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCpyLine.setRandom(mRandomToggleButton.isChecked());
                mInfoRandom.setTextColor(mRandomToggleButton.isChecked() ? ContextCompat.getColor(mThisActivity, R.color.blackcolor) : (Color.GRAY));
            }
        });

        mSlotListView.invalidateViews();
    }

    public void removeStartTime(int indexToRemove) {
        // Writes 1440 as both start and end and 0 as the days. sortSlots then reorders the array,
        // and invalidateViews redraws the rows so the list follows the new order.
        mCpyLine.mSlots[indexToRemove].setTime(1440, 1440);
        mCpyLine.mSlots[indexToRemove].setDays(0);
        mCpyLine.sortSlots();
        mSlotListView.invalidateViews();
    }
}
