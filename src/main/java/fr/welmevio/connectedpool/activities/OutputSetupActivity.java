/*
 * Lets the user edit one output of a device, either a pool programming program or a lighting relay
 * line, picked by programIndex, and then send the changes. onCreate finds the device from saved
 * state or the launching intent and clones its cache, so renames and resets change only
 * localDeviceCacheCopy until onValidate succeeds. onValidate sends that copy through Networking
 * and, in its success callbacks, copies it into the shared DataManager cache and calls setupWrite
 * on the device. onProductEvent then reacts on the main thread: type 1 refreshes the list, and
 * type 6 saves the product, reports the sent data and closes the screen. The list has an
 * information section with type and name rows, and a removal section whose visibility update()
 * decides.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OutputSetupActivity extends WFBLActivity {
  /**
   * Device being edited. It hides the base class field of the same name, which onCreate reads only
   * as a fallback when no serial number was passed.
   */
  Product           device;

  private String             deviceSerialNumber;
  /**
   * Working copy of the device cache. Edits land here and reach the shared DataManager cache only
   * in onValidate's success callbacks.
   */
  private Product            localDeviceCacheCopy;

  private CurvesView         curvesView;
  private RecyclerView       recyclerView;
  private TextView           mOptionTextView;
  /**
   * Also used as the array index into mPrograms or mLines, and as the bit position in the lighting
   * output masks cleared by onRemoveClick.
   */
  private int                programIndex;                                        // Index of the edited output

  private OutputSetupRecyclerViewAdapter recyclerViewAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.controller_setup_activity);

    // Toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    //curves
    curvesView = findViewById(R.id.blueCurves);
    curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

    // Saved state takes priority over the intent, so a recreated activity keeps editing the same
    // output. programIndex defaults to 0 in both cases.
    if (savedInstanceState != null) {
      deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
      programIndex = savedInstanceState.getInt("programIndex", 0);
    }
    else if (getIntent() != null) {
      deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
      programIndex = getIntent().getIntExtra("programIndex", 0);
    }

    // A missing or empty serial number falls back to the device already held by the base class.
    if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
      device = DataManager.getInstance().getDevice(deviceSerialNumber);
    } else {
      device = super.device;
    }

    // Without a device there is nothing to edit, so the screen closes before any view that reads
    // device is set up.
    if (device == null) {
      finish();
      return;
    } else {
      localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
    }

    // Title
    mEnteteTextView = findViewById(R.id.enteteTextView);
    mEnteteTextView.setText(getString(R.string.equipment));

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }});

    // The adapter constructor reads device and programIndex, so it must be created after both are
    // resolved above.
    recyclerView = findViewById(R.id.recyclerView);
    recyclerViewAdapter = new OutputSetupRecyclerViewAdapter(this);
    recyclerView.setAdapter(recyclerViewAdapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
    recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

    // Right menu option
    mOptionTextView = findViewById(R.id.optionTextView);
    mOptionTextView.setText(R.string.done);
    mOptionTextView.setVisibility(View.VISIBLE);
    // Done sends the working copy through onValidate.
    mOptionTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {onValidate();}
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("programIndex", programIndex);
    outState.putString("deviceSerialNumber", deviceSerialNumber);
  }


  @Override
  protected void onResume() {
    super.onResume();
    // Runs on each resume so the sections match the current state of the shared cache.
    updateUI();
  }

  @Override
  protected void updateUI() {
    super.updateUI();
    // The adapter is assigned late in onCreate, so a call made before that point has to be
    // skipped.
    if (recyclerViewAdapter != null) {
      recyclerViewAdapter.update();
    }
  }

  /**
   * Shows a dialog prefilled with the current name of the edited program or relay line, or its
   * default name when that name is empty. OK stores the entry in the working copy only, and
   * updateUI redraws the list.
   */
  private void onClickName(View v) {
    LayoutInflater inflater = getLayoutInflater();
    View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
    final EditText nomEditText = (EditText)dialogLayout.findViewById(R.id.editText);

    nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    nomEditText.setFocusable(true);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.changeName);
    builder.setMessage(R.string.pleaseEnterANewName);

    if (device.isPoolProgrammingProduct()) {
      PoolProgramming.PoolProgram program = localDeviceCacheCopy.poolProgramming.mPrograms[programIndex];
      nomEditText.setText(program.mName.isEmpty() ? program.getDefaultName() : program.mName);
    }
    else if (device.isLightingProduct()) {
      RelayLine line = localDeviceCacheCopy.lightingData.mLines[programIndex];
      nomEditText.setText(line.getName().isEmpty() ? line.poolAuxiliaryType.getDefaultName() : line.getName());
    }

    // Puts the cursor at the end of the prefilled text.
    nomEditText.setSelection(nomEditText.length());

    builder.setView(dialogLayout);

    mMaxLenghtInputFilter = 31; // Limit name length
    nomEditText.setFilters(new InputFilter[] {mNameInputFilter});

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

        // Hide the keyboard
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
      }
    });

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

        String str = nomEditText.getText().toString();
        // An empty entry is ignored and the old name is kept. updateUI and the keyboard hiding
        // still run.
        if (str.length() > 0) {
          if (device.isPoolProgrammingProduct()) {
            localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].mName = str;
          }
          else if (device.isLightingProduct()) {
            localDeviceCacheCopy.lightingData.mLines[programIndex].setName(str);
          }
        }

        updateUI();

        // Hide the keyboard
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
      }
    });
    // Soft input mode and button colours are applied after show(), because AlertDialog only
    // creates its buttons once the dialog is shown.
    final AlertDialog dial = builder.show();

    if (dial.getWindow() != null) {
      dial.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    dial.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(OutputSetupActivity.this, R.color.primary_dark));
    dial.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(OutputSetupActivity.this, R.color.primary_dark));
  }

  /**
   * Asks for confirmation, then resets the edited output in the working copy and sends it right
   * away through onValidate. It is public because CenteredSection's click listener calls it.
   */
  public void onRemoveClick(View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
    builder.setTitle(getString(R.string.removeThisEquipment));
    builder.setMessage(getString(R.string.removeThisEquipmentDescription));

    builder.setPositiveButton(R.string.validate,
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

        if (device.isPoolProgrammingProduct()) {
          // After the program is reset, the micro filtering values are set up again on the working
          // copy.
          localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].doReset();
          localDeviceCacheCopy.poolProgramming.setupMicroFilteringValues();
        }
        else if (device.isLightingProduct()) {
          localDeviceCacheCopy.lightingData.mLines[programIndex].doReset();

          // Make sure the input's settings are reset too
          localDeviceCacheCopy.inputsData.mInputs[0].inputOutputsActions[0].outputs &= ~(1 << programIndex);
          localDeviceCacheCopy.inputsData.mInputs[0].inputOutputsActions[1].outputs &= ~(1 << programIndex);
          localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(programIndex).resetAll();
        }

        // Confirming therefore both resets the output and sends the change, with no separate Done
        // tap.
        onValidate();
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) { }
    });

    AlertDialog dial = builder.show();
    dial.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.redcolor));
    dial.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
  }

  /**
   * Shows the busy state and sends the working copy. The busy state ends either in a failure
   * callback here, together with an error popup, or when a type 1 product event arrives.
   */
  private void onValidate() {
    showBusy(true);
    if (device.isPoolProgrammingProduct()) {
      // On success, only the programming timestamp and the edited program are copied into the
      // shared cache, so the other programs there are left as they were. setupWrite then writes
      // the settings to the device.
      Runnable jobToRunIfGoodTranmission = new Runnable() {
        @Override
        public void run() {
          // Update succeeded
          DataManager.getInstance().getDeviceCache(device).generalData.setProgrammingUpdatedAt(
              localDeviceCacheCopy.generalData.getProgrammingUpdatedAt());
          localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].copyFieldsTo(
              DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex]);

          // Write the settings in the device
          device.setupWrite();
        }
      };

      Runnable jobToRunIfBadTransmission = new Runnable() {
        @Override
        public void run() {
          // Update asked, but failed
          showBusy(false);
          App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
        }
      }; // END jobToRunIfBadTransmission

      // The request is started at once on the calling thread through run(). The two callbacks
      // decide what happens next.
      new Runnable() {
      @Override
        public void run() {
          Networking.updateIJCPrograms(localDeviceCacheCopy, jobToRunIfGoodTranmission, jobToRunIfBadTransmission);
        }
      }.run();
    } else if (device.isLRPoolExtender()) {
        Runnable jobToRunIfGoodProgramTranmission = new Runnable() {
          @Override
          public void run() {
            // Update succeeded
            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

            // Write the settings in the device
            device.setupWrite();
          }
        };

        Runnable jobToRunIfBadProgramTranmission = new Runnable() {
          @Override
          public void run() {
            // Update asked, but failed
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
          }
        };

        Runnable jobToRunIfGoodModuleTranmission = new Runnable() {
          @Override
          public void run() {
            Networking.updateIJCPrograms(localDeviceCacheCopy, jobToRunIfGoodProgramTranmission, jobToRunIfBadProgramTranmission);
          }
        };

        // A module failure stops the chain before the program request is sent.
        Runnable jobToRunIMBadModuleTransmission = new Runnable() {
          @Override
          public void run() {
            // Update asked, but failed
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
          }
        };

        Networking.updateIJCModule(localDeviceCacheCopy, jobToRunIfGoodModuleTranmission, jobToRunIMBadModuleTransmission);
    }
  }

  /**
   * Handles only events for the edited device, and only while the screen is resumed. Type 1 means
   * the device cache has new data: the busy state ends and the list redraws. Type 6 saves the
   * product, reports module and program data as sent, and closes the screen. Any other type falls
   * through the switch without effect.
   */
  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
  public void onProductEvent(ProductEvent event) {
    // If View is active and event of the good device, do something
    if (isResumed && event.product != null && event.product.equals(device)) {
      switch (event.type) {
        case 1:
          // deviceCache has new data
          showBusy(false);
          updateUI();
          break;

        case 6:
          // Save the product
          DataManager.getInstance().saveProduct(device);
          Networking.IJCReportModuleDatasSent(device);
          Networking.IJCReportProgramsDatasSent(device);

          // Close this screen
          finish();
          break;
      }
    }
  }

  /**
   * Section with a header and a single centered row. Only the instance with index 0 binds that
   * row, as a red removal entry that calls onRemoveClick.
   */
  static class CenteredSection extends Section {
    OutputSetupActivity activity;
    String              title;
    int                 index;  // Section number

    class HeaderViewHolder extends RecyclerView.ViewHolder {
      private final TextView tvTitle;

      public HeaderViewHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.tvTitle);
      }
    }

    class CenteredViewHolder extends RecyclerView.ViewHolder {
      private final ImageView ivProduct;
      private final ImageView ivAlert;
      private final TextView  tvTitle;

      public CenteredViewHolder(View view) {
        super(view);
        ivProduct = view.findViewById(R.id.productImageView);
        ivAlert = view.findViewById(R.id.alertImageView);
        tvTitle = view.findViewById(R.id.titleTextView);
        // The alert icon is never used in this row, so it is hidden once, when the holder is
        // created.
        ivAlert.setVisibility(View.GONE);
      }
    }

    public CenteredSection(OutputSetupActivity act, String title, int index) {
      // Passes only header and item layouts, with no footer layout, unlike OutputsSetupSection.
      super(R.layout.custom_header, R.layout.home_listitem);
      this.activity = act;
      this.title = title;
      this.index = index;
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
      return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
      final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
      headerHolder.tvTitle.setText(this.title);
    }

    @Override
    public int getContentItemsTotal() {
      // Only one centered item
      return 1;
    }

    @Override
    public int getItemViewTypeForPosition(int position) {
      return 0;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
      return new CenteredViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
      final CenteredViewHolder centeredViewHolder = (CenteredViewHolder) holder;

      // Only section index 0 at position 0 is set up. Any other combination leaves the recycled
      // view as it was.
      if (index == 0 && position == 0) {
        centeredViewHolder.ivProduct.setVisibility(View.GONE);
        centeredViewHolder.tvTitle.setText(activity.getString(R.string.removeThisEquipment));
        centeredViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            activity.onRemoveClick(view);
          }
        });
        centeredViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
        centeredViewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
      }
    }
  }

  /**
   * Builds two sections keyed "0" and "1": the information section and the removal section. The
   * removal section starts hidden until update() decides whether to show it.
   */
  private class OutputSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
    private OutputSetupActivity activity;

    public OutputSetupRecyclerViewAdapter(OutputSetupActivity act) {

      activity = act;

      String footer = "";
      // The warning footer text is set when the edited program offers more than one program type,
      // or when the device offers more than one auxiliary type. Otherwise the footer text stays
      // empty.
      if ((device.isPoolProgrammingProduct() && device.poolProgramming.mPrograms[programIndex].getAvailableProgramTypes().size() > 1) ||
          device.getAvailablePoolAuxiliaryTypes().size() > 1) {
        footer = activity.getString(R.string.outputTypeChangeWarning);
      }

      addSection(String.valueOf(0), new OutputsSetupSection(act, getString(R.string.information), footer, 0));
      addSection(String.valueOf(1), new CenteredSection(act, "", 0));
      getSection(String.valueOf(1)).setVisible(false);
    }

    /**
     * Lighting outputs hide the footer and show the removal row. A pool program that is not reset
     * hides the footer and shows removal for every index except 0. Any other case, such as a reset
     * program, shows the footer and hides removal. The reset check reads the shared cache, not the
     * working copy, so a reset shows up here only after it has been stored.
     */
    public void update() {

      if (device.isLightingProduct()) {
        // Lighting
        getSection(String.valueOf(0)).setHasFooter(false);
        getSection(String.valueOf(1)).setVisible(true);
      }
      else if (activity.device != null && activity.device.isPoolProgrammingProduct() &&
              !DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].isReset()) {
        // Pool Programming
        getSection(String.valueOf(0)).setHasFooter(false);
        getSection(String.valueOf(1)).setVisible(programIndex != 0); // The first output cannot be removed
      }
      else {
        // Reset
        getSection(String.valueOf(0)).setHasFooter(true);
        getSection(String.valueOf(1)).setVisible(false);
      }

      // A full redraw is used because changes to section visibility and footers move item
      // positions.
      activity.recyclerViewAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Information section that lists the type and name rows of the edited output from the working
   * copy, with an optional footer.
   */
  static class OutputsSetupSection extends Section {
    OutputSetupActivity activity;
    String title;
    String footer;
    int index; // Section number

    class HeaderViewHolder extends RecyclerView.ViewHolder {
      private final TextView tvTitle;

      public HeaderViewHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.tvTitle);
      }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder
    {
      private final TextView tvTitle;

      public FooterViewHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.tvTitle);
      }
    }

    class OutputsSetupViewHolder extends RecyclerView.ViewHolder {
      private final ImageView ivProduct;
      private final ImageView ivAlert;
      private final TextView tvTitle;
      private final TextView tvInfo;
      private final View container;

      public OutputsSetupViewHolder(View view) {
        super(view);
        ivProduct = view.findViewById(R.id.productImageView);
        ivAlert = view.findViewById(R.id.alertImageView);
        tvTitle = view.findViewById(R.id.titleTextView);
        tvInfo = view.findViewById(R.id.infoTextView);
        container = view.getRootView();
        ivProduct.setVisibility(View.GONE);
        ivAlert.setVisibility(View.GONE);
      }
    }

    public OutputsSetupSection(OutputSetupActivity act, String title, String footer, int index) {
      super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);

      this.activity = act;
      this.title = title;
      this.footer = footer;
      this.index = index;
    }

    /**
     * Pool programming shows two rows, type and name, and lighting shows one row, type. A null
     * device or any other product gives an empty section.
     */
    @Override
    public int getContentItemsTotal() {
      int items = 0;
      if (activity.device != null) {
        if (activity.device.isPoolProgrammingProduct()) {
          // name & type
          items = 2;
        }
        else if (activity.device.isLightingProduct()) {
          // type
          items = 1;
        }
      }
      return items;
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
      return new OutputsSetupSection.HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
      final OutputsSetupSection.HeaderViewHolder headerHolder = (OutputsSetupSection.HeaderViewHolder) holder;
      headerHolder.tvTitle.setText(this.title);
      headerHolder.tvTitle.setAllCaps(true);
    }

    @Override
    public int getItemViewTypeForPosition(int position) {
      return 0;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
      return new OutputsSetupSection.OutputsSetupViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
      final OutputsSetupSection.OutputsSetupViewHolder outputViewHolder = (OutputsSetupSection.OutputsSetupViewHolder) holder;

      // Rows read the working copy, so a rename shows right after updateUI, before it is
      // validated. Position 0 is the read-only type. Position 1 is the name, and tapping it opens
      // onClickName. An empty name shows the type's default name.
      if (activity.device.isPoolProgrammingProduct()) {
        PoolProgramming.PoolProgram program = activity.localDeviceCacheCopy.poolProgramming.mPrograms[activity.programIndex];
        if (index == 0) {
          switch (position) {
            case 0:
              outputViewHolder.tvTitle.setText(activity.getString(R.string.type));
              outputViewHolder.tvInfo.setText(program.programType.getDefaultName());
              break;
            case 1:
              outputViewHolder.tvTitle.setText(activity.getString(R.string.name));
              outputViewHolder.tvInfo.setText(program.mName.isEmpty() ? program.programType.getDefaultName() : program.mName);
              outputViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  activity.onClickName(view);
                }
              });
              break;
          }
        }
      }
      else if (activity.device.isLightingProduct()) {
        // With a count of 1 for lighting, only position 0, the type row, is bound in this branch.
        RelayLine line = activity.localDeviceCacheCopy.lightingData.mLines[activity.programIndex];
        if (index == 0) {
          switch (position) {
            case 0:
              outputViewHolder.tvTitle.setText(activity.getString(R.string.type));
              outputViewHolder.tvInfo.setText(line.poolAuxiliaryType.getDefaultName());
              break;
            case 1:
              outputViewHolder.tvTitle.setText(activity.getString(R.string.name));
              outputViewHolder.tvInfo.setText(line.getName().isEmpty() ? line.poolAuxiliaryType.getDefaultName() : line.getName());
              outputViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  activity.onClickName(view);
                }
              });
              break;
          }
        }
      }
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
      return new OutputsSetupSection.FooterViewHolder(view);
    }

    /**
     * An empty footer string, which is the adapter constructor's default, hides the text view. Any
     * other text makes it visible again, since the holder may be recycled.
     */
    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
      final OutputsSetupSection.FooterViewHolder footerHolder = (OutputsSetupSection.FooterViewHolder) holder;

      footerHolder.tvTitle.setText(footer);
      if (footer.isEmpty()) {
        footerHolder.tvTitle.setVisibility(View.GONE);
      } else {
        footerHolder.tvTitle.setVisibility(View.VISIBLE);
      }
    }
  }
}
