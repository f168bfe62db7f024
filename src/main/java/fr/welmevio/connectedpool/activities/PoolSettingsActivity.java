/*
 * Lets the user edit one pool's settings in a sectioned list and then saves them through
 * Networking. onCreate decides which ConnectedPool to edit: one found by identifier, one found
 * again at a saved list position, or a new one registered in DataManager. It then builds an
 * adapter whose section binders read that pool and send row taps to the activity's onClick*
 * editors. Each editor (popup menu, numeric dialog or date picker) writes straight into the pool
 * and calls updateUI, which rebinds every row. onClickDone runs checkErrors, then either updates
 * the pool and finishes, or, during installation, registers it and restarts the task on
 * StartSetupActivity.
 */
package fr.welmevio.connectedpool.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on state inherited from WFBLActivity, such as connectedPool, connectedGarden, device,
 * mThisActivity, mEnteteTextView, showBusy and updateUI. The nested sections reach connectedPool
 * through the activity reference they hold, so every binder sees the same object the editors
 * change.
 */
public class PoolSettingsActivity extends WFBLActivity {
   /**
    * Identifier used to look the pool up in DataManager; it is read from the intent or the saved
    * bundle and written back under the same key in onSaveInstanceState.
    */
   private String poolToConfigure;

   /***** UI references *****/
   private CurvesView curvesView;
   private RecyclerView recyclerView;
   /**
    * The adapter's own update method also goes through this field, so every rebind uses this one
    * instance.
    */
   private ConnectedPoolRecyclerViewAdapter recyclerViewAdapter;
   /**
    * Toolbar text that onCreate turns into the Done button.
    */
   private TextView mOptionTextView;

   /**
    * Forwarded unchanged to MapActivity and StartSetupActivity, and saved with
    * putParcelableArrayList, so its element type has to stay Parcelable.
    */
   private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
   /**
    * True when this screen is part of the installation flow; it chooses the save path in
    * onClickDone, the back behaviour in onBackPressed and whether the up arrow shows.
    */
   private boolean fromInstallation = false;

   /***** Item available lists *****/
   private String[] availablePoolModels;
   /**
    * Each available* array is the ordered choice list for one popup menu. A menu item's id is its
    * index in the array, so reordering an array changes both the menu order and which value a tap
    * writes.
    */
   private ConnectedPool.InstallationType[] availableInstallationTypes;
   private ConnectedPool.FilteringType[] availableFilteringTypes;
   private ConnectedPool.CoverType[] availableCoverTypes;
   private ConnectedPool.WaterTreatmentType[] availableWaterTreatmentTypes;
   private ConnectedPool.PHRegulationMode[] availablePHRegulationModes;
   private ConnectedPool.HeatingSystemType[] availableHeatingSystemTypes;
   private ConnectedPool.PoolCharacteristics.Shape[] availablePoolShape;
   private ConnectedPool.PoolCharacteristics.FloorShape[] availableFloorShape;
   private ConnectedPool.HeatPumpCategory[] availableHeatPumpCategory;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.pool_settings_activity);

      // Initialize Pool candidates
      availableInstallationTypes = new ConnectedPool.InstallationType[]{ConnectedPool.InstallationType.Indoor, ConnectedPool.InstallationType.Outdoor };
      // None of these lists contains an Undefined value, so the user can choose a value but cannot
      // set a field back to Undefined; checkErrors treats Undefined as missing.
      availableFilteringTypes = new ConnectedPool.FilteringType[]{ConnectedPool.FilteringType.Cartridge, ConnectedPool.FilteringType.Sand, ConnectedPool.FilteringType.FilterGlass, ConnectedPool.FilteringType.Zeolite, ConnectedPool.FilteringType.Diatom, ConnectedPool.FilteringType.Other };
      availableCoverTypes = new ConnectedPool.CoverType[]{ConnectedPool.CoverType.None, ConnectedPool.CoverType.RollingCover, ConnectedPool.CoverType.BarCover, ConnectedPool.CoverType.SafetyNet, ConnectedPool.CoverType.Shed };
      availableWaterTreatmentTypes = new ConnectedPool.WaterTreatmentType[]{ConnectedPool.WaterTreatmentType.ChlorineStabilizedTablet, ConnectedPool.WaterTreatmentType.ChlorineUnstabilizedTablet, ConnectedPool.WaterTreatmentType.ChlorineStabilizedLiquid, ConnectedPool.WaterTreatmentType.ChlorineUnstabilizedLiquid, ConnectedPool.WaterTreatmentType.Electrolysis, ConnectedPool.WaterTreatmentType.Brome, ConnectedPool.WaterTreatmentType.Ultraviolet, ConnectedPool.WaterTreatmentType.Other };
      availablePoolModels = new String[]{};
      availableHeatingSystemTypes = new ConnectedPool.HeatingSystemType[]{ConnectedPool.HeatingSystemType.None, ConnectedPool.HeatingSystemType.Heat_Pump, ConnectedPool.HeatingSystemType.Heater, ConnectedPool.HeatingSystemType.Shed, ConnectedPool.HeatingSystemType.Other };
      availablePHRegulationModes = new ConnectedPool.PHRegulationMode[]{ConnectedPool.PHRegulationMode.Manual, ConnectedPool.PHRegulationMode.Automatic };
      availablePoolShape = new ConnectedPool.PoolCharacteristics.Shape[]{ConnectedPool.PoolCharacteristics.Shape.Rectangular, ConnectedPool.PoolCharacteristics.Shape.Circular, ConnectedPool.PoolCharacteristics.Shape.Oval, ConnectedPool.PoolCharacteristics.Shape.Other };
      availableFloorShape = new ConnectedPool.PoolCharacteristics.FloorShape[]{ConnectedPool.PoolCharacteristics.FloorShape.Flat, ConnectedPool.PoolCharacteristics.FloorShape.Sloped, ConnectedPool.PoolCharacteristics.FloorShape.Diamond };

      Toolbar myToolbar = findViewById(R.id.toolbar);
      // Installs the toolbar as the support action bar, so the getSupportActionBar calls further
      // down return it.
      setSupportActionBar(myToolbar);
      curvesView = findViewById(R.id.blueCurves);
      // Draws the curved header in the reversed blue toolbar style.
      curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

      // Saved state takes priority over the intent: after recreation the bundle written by
      // onSaveInstanceState is read, and the intent is read only on first creation.
      if (savedInstanceState != null) {
         fromInstallation = savedInstanceState.getBoolean("fromInstallation");
         poolToConfigure = savedInstanceState.getString("poolToConfigure");
         featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
      }
      else if (getIntent() != null){
         // Missing extras give fromInstallation false and null for the identifier and the feature
         // steps.
         fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
         poolToConfigure = getIntent().getStringExtra("poolToConfigure");
         featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
      }

      // A null identifier, or one that DataManager does not know, both lead to a new pool below,
      // except on recreation: the pool is then found again at the position in DataManager's list
      // that onSaveInstanceState saved.
      if (poolToConfigure != null) {
         // Assigns the inherited connectedPool field. If this lookup yields null, the two checks
         // that follow cover it.
         connectedPool = DataManager.getInstance().getConnectedPool(poolToConfigure);
      }
      if (connectedPool == null && savedInstanceState != null) {
         // -1 is both the default and what indexOf stored when the pool was not in the list. The
         // bounds check rejects it and also rejects any position past the end of a list that has
         // shrunk.
         int poolPosition = savedInstanceState.getInt("poolPosition", -1);
         ArrayList<ConnectedPool> pools = DataManager.getInstance().getConnectedPoolsList();
         if (poolPosition >= 0 && poolPosition < pools.size()) {
            connectedPool = pools.get(poolPosition);
         }
      }
      // Reached on first creation with no matching pool, and on recreation when neither the
      // identifier nor the saved position finds one.
      if (connectedPool == null)
      {
         // create new Pool if needed
         connectedPool = new ConnectedPool();

         // add associated garden relay if needed
         if (connectedGarden != null) {
            // set localization to this pool
            connectedPool.setLocationLabel(connectedGarden.getLocationLabel());
            // Copies the garden's label and coordinates onto the new pool. Otherwise the location
            // is set in MapActivity from the location row.
            connectedPool.setLatitude(connectedGarden.getLatitude());
            connectedPool.setLongitude(connectedGarden.getLongitude());
            if (connectedGarden.getRelayProduct() != null) {
               // The garden's relay product, when it exists, becomes a device of the new pool.
               connectedPool.addDevice(connectedGarden.getRelayProduct());
            }
         }
         // The new pool goes into the shared list at once. onSaveInstanceState can then record its
         // position, so a recreated activity finds the same object and does not create a second
         // one.
         DataManager.getInstance().addConnectedPoolToList(connectedPool);
      }

      /***** TOOLBAR *****/

      mEnteteTextView = findViewById(R.id.enteteTextView);
      mEnteteTextView.setText(getString(R.string.settings));
      // A tap on the navigation icon takes the same path as the system back button, including the
      // logout branch in onBackPressed.
      myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });
      recyclerView = findViewById(R.id.recyclerView);
      // The adapter builds both sections in its constructor. Their binders read the activity's
      // connectedPool, which is already set at this point.
      recyclerViewAdapter = new ConnectedPoolRecyclerViewAdapter(connectedPool);
      recyclerView.setAdapter(recyclerViewAdapter);
      recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
      // Sections are drawn in card style.
      recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

      // The up arrow is hidden during installation without a garden. In that same case,
      // onBackPressed logs the user out when the pool's remote identifier is also empty.
      if (fromInstallation && connectedGarden == null) {
         if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
         }
      } else {
         if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
         }
      }

      // Turns the option text into a visible Done button that runs validation and saving.
      mOptionTextView = findViewById(R.id.optionTextView);
      mOptionTextView.setText(R.string.done);
      mOptionTextView.setVisibility(View.VISIBLE);
      mOptionTextView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onClickDone(v);
         }
      });
   }

   /**
    * Tells the user that required fields are missing; its single button only closes the dialog.
    */
   private void showErrorFieldsRequiredPopup() {
      AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
      builder.setTitle(getString(R.string.incompletePoolSetupTitle));
      builder.setMessage(getString(R.string.incompletePoolSetupDescription));

      builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      AlertDialog dialog = builder.show();
      if (dialog.getWindow() != null) {
         // Keeps the keyboard hidden while this dialog is up.
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      }
      // The colour is set after show() because AlertDialog creates its buttons when it is shown,
      // and getButton returns null before that.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary));
   }


   @Override
   protected void onSaveInstanceState(Bundle stateBundle) {
      super.onSaveInstanceState(stateBundle);
      stateBundle.putBoolean("fromInstallation",fromInstallation);
      stateBundle.putString("poolToConfigure",poolToConfigure);
      // indexOf gives -1 when the pool is not in DataManager's list, and onCreate ignores negative
      // positions. The position is the fallback for a new pool, whose poolToConfigure is null.
      stateBundle.putInt("poolPosition",DataManager.getInstance().getConnectedPoolsList().indexOf(connectedPool));
      stateBundle.putParcelableArrayList("featureSteps",featureSteps);
   }

   /**
    * Handler for the Done button: validate first, then save. When a required value is missing,
    * error markers are turned on in both sections, a popup explains, and no request is sent.
    */
   private void onClickDone(View v) {

      ArrayList<String> errorList = new ArrayList<>();
      if (checkErrors()) {

         // Sets the sections' error flags and rebinds, so each row with a missing value shows the
         // required-field error.
         recyclerViewAdapter.showErrors();
         showErrorFieldsRequiredPopup();

      } else {
         // Installation flow: register or update the pool, link it to the garden in garden-based
         // mode, then restart the task on StartSetupActivity. The four success paths repeat the
         // same launch code, so a change to the launch has to be made in all four.
         if (fromInstallation) {
            // An empty remote identifier selects addConnectedPoolToUser, and a non-empty one
            // selects updateConnectedPool. Both calls take a success Runnable and a failure
            // Runnable.
            if (connectedPool.getRemoteIdentifier().isEmpty()) {
               // The busy indicator stays on until a callback runs; every success and failure path
               // below ends with showBusy(false).
               showBusy(true);
               Networking.addConnectedPoolToUser(connectedPool, new Runnable() {
                  @Override
                  public void run() {
                     if (App.getInstance().isConnectedGardenBased()) {
                        // In garden-based mode a second request links the pool to connectedGarden,
                        // and setup starts only after that request also succeeds.
                        Networking.addConnectedPoolToConnectedGarden(connectedPool, connectedGarden, new Runnable() {
                           @Override
                           public void run() {
                              showBusy(false);
                              // Clears the inherited device field before this screen is left.
                              device = null;
                              Intent startSetupIntent = new Intent(mThisActivity, StartSetupActivity.class);
                              // NEW_TASK together with CLEAR_TASK removes the current task's
                              // activities, this one included, so back from the setup screen
                              // cannot return here.
                              startSetupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                              startSetupIntent.putExtra("fromInstallation", true);
                              // featureSteps travels on to the setup screen unchanged.
                              startSetupIntent.putExtra("featureSteps", featureSteps);
                              startActivity(startSetupIntent);
                              // Reverse animations, as on the other exits of this activity.
                              overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                              finish();
                           }
                        }, new Runnable() {
                           @Override
                           public void run() {
                              showBusy(false);
                              // Every failure callback here shows the same no-internet message,
                              // whatever the cause. The edits stay in the pool object, so Done can
                              // be pressed again.
                              App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                           }
                        });
                     } else {
                        // Not garden-based: there is no link step, and setup starts as soon as the
                        // first request succeeds.
                        showBusy(false);
                        device = null;
                        Intent startSetupIntent = new Intent(mThisActivity, StartSetupActivity.class);
                        startSetupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startSetupIntent.putExtra("fromInstallation", true);
                        startSetupIntent.putExtra("featureSteps", featureSteps);
                        startActivity(startSetupIntent);
                        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                        finish();
                     }
                  }
               }, new Runnable() {
                  @Override
                  public void run() {
                     showBusy(false);
                     // The first request failed, so the garden link is never attempted.
                     App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                  }
               });
            } else {
               showBusy(true);
               // The pool already has a remote identifier, so its settings are updated instead of
               // added. The same garden-link and setup steps then follow.
               Networking.updateConnectedPool(connectedPool, new Runnable() {
                  @Override
                  public void run() {
                     if (App.getInstance().isConnectedGardenBased()) {
                        Networking.addConnectedPoolToConnectedGarden(connectedPool, connectedGarden, new Runnable() {
                           @Override
                           public void run() {
                              showBusy(false);
                              device = null;
                              Intent startSetupIntent = new Intent(mThisActivity, StartSetupActivity.class);
                              startSetupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                              startSetupIntent.putExtra("fromInstallation", true);
                              startSetupIntent.putExtra("featureSteps", featureSteps);
                              startActivity(startSetupIntent);
                              overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                              finish();
                           }
                        }, new Runnable() {
                           @Override
                           public void run() {
                              showBusy(false);
                              App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                           }
                        });
                     } else {
                        showBusy(false);
                        device = null;
                        Intent startSetupIntent = new Intent(mThisActivity, StartSetupActivity.class);
                        startSetupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startSetupIntent.putExtra("fromInstallation", true);
                        startSetupIntent.putExtra("featureSteps", featureSteps);
                        startActivity(startSetupIntent);
                        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                        finish();
                     }
                  }
               }, new Runnable() {
                  @Override
                  public void run() {
                     showBusy(false);
                     App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                  }
               });
            }
         } else {
            // Outside installation only an update is sent; on success the screen closes and
            // returns to whatever opened it.
            showBusy(true);
            Networking.updateConnectedPool(connectedPool, new Runnable() {
               @Override
               public void run() {
                  showBusy(false);
                  // The override comes before finish so that the closing transition uses the
                  // reverse animations.
                  overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                  finish();
               }
            }, new Runnable() {
               @Override
               public void run() {
                  showBusy(false);
                  App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
               }
            });
         }
      }
   }

   /**
    * Returns true when any required value is missing. The pool characteristics are checked only in
    * garden-based mode. Water treatment, cyanuric acid rate and heat pump category are not read,
    * so they stay optional. Example: a pool with everything set except the cover returns true,
    * because getCoverType() equals CoverType.Undefined.
    */
   private boolean checkErrors() {
      return (App.getInstance().isConnectedGardenBased() && !connectedPool.getPoolCharacteristics().isValid()) ||
              connectedPool.getInstallationType().equals(ConnectedPool.InstallationType.Undefined) ||
              connectedPool.getFilteringType().equals(ConnectedPool.FilteringType.Undefined) ||
              connectedPool.getCoverType().equals(ConnectedPool.CoverType.Undefined) ||
              connectedPool.getpHRegulationMode().equals(ConnectedPool.PHRegulationMode.Undefined) ||
              connectedPool.getVolume() == ConnectedPool.UNDEFINED_VOLUME ||
              connectedPool.getHeatingSystemType().equals(ConnectedPool.HeatingSystemType.Undefined) ||
              !connectedPool.isLocationSet();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Rebinds the rows when the screen comes back, for example from MapActivity, where the
      // location may have changed.
      updateUI();
   }

   @Override
   protected void updateUI() {
      super.updateUI();
      // Guards calls that arrive before onCreate has created the adapter.
      if (recyclerViewAdapter != null) {
         recyclerViewAdapter.update();
      }
   }


   /**
    * Copies pool settings from a JSON answer: it takes the customer object, then that object's
    * pool object, and lets the pool decode it with jsonIJCDecode. A missing key at either level
    * leaves the pool unchanged. No rebind happens here, so the rows show new values only at the
    * next updateUI.
    */
   public void setWaterairCustomerData(org.json.JSONObject jsonAnswer)
   {
      org.json.JSONObject jsonCustomer = jsonAnswer.optJSONObject("waterairCustomer");
      if (jsonCustomer != null) {
         org.json.JSONObject jsonPool = jsonCustomer.optJSONObject("pool");
         if (jsonPool != null) {
            connectedPool.jsonIJCDecode(jsonPool);
         }
      }
   }

   /***** all Pool settings methods *****/

   final void onClickPoolModel(View view) {
      // Gravity.RIGHT aligns the popup with the right edge of its anchor, which the binders pass
      // as the row's info text.
      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      // Group, id and order are all the index i, so item.getItemId() maps a tap back to the
      // matching array entry.
      for (int i=0; i<availablePoolModels.length; i++) {
         menu.add(i, i, i, availablePoolModels[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            // Sets the pool model to the string of the chosen entry; mThisActivity is cast to
            // reach connectedPool.
            act.connectedPool.setPoolModel(availablePoolModels[item.getItemId()]);
            // updateUI rebinds every row, so the chosen label shows at once.
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   final void onClickInstallationType(View view) {
      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      for (int i=0; i<availableInstallationTypes.length; i++) {
         menu.add(i, i, i, availableInstallationTypes[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            // Example: a tap on the second entry gives item id 1 and so InstallationType.Outdoor.
            act.connectedPool.setInstallationType(availableInstallationTypes[item.getItemId()]);
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   private void onClickShape(View view) {
      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      for (int i=0; i<availablePoolShape.length; i++) {
         menu.add(i, i, i, availablePoolShape[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            // Changing the shape changes the characteristics section's row count (5 for Circular,
            // 6 otherwise) and what rows 2 to 4 show. updateUI rebinds with the new layout.
            act.connectedPool.getPoolCharacteristics().setShape(availablePoolShape[item.getItemId()]);
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   private void onClickFloorShape(View view) {
      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      for (int i=0; i<availableFloorShape.length; i++) {
         menu.add(i, i, i, availableFloorShape[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            // The floor shape also picks the depth row's title: Flat shows depth, and any other
            // value shows average depth.
            act.connectedPool.getPoolCharacteristics().setFloorShape(availableFloorShape[item.getItemId()]);
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   /**
    * Numeric editor for the diameter in metres. The same dialog pattern is used for length, width,
    * depth, volume and cyanuric acid rate.
    */
   private void onClickDiameter() {
      final LayoutInflater inflater = mThisActivity.getLayoutInflater();
      // A placeholder parent: inflating against it with attachToRoot false lets the layout's own
      // parameters apply without attaching the view to it.
      final LinearLayout nullParent = new LinearLayout(mThisActivity);
      final View dialogView = inflater.inflate(R.layout.simple_edittext_layout, nullParent, false);

      final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);
      // null means no diameter is set yet, and the field then starts empty.
      final Double oldValue = ((PoolSettingsActivity)mThisActivity).connectedPool.getPoolCharacteristics().getDiameter();
      if (oldValue != null) {
         // String.valueOf on a Double gives Java's text form, for example 12.0 for twelve.
         valueEditText.setText(String.valueOf(oldValue));
      }

      final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
      builder.setTitle(getString(R.string.diameter) + " (m)");
      valueEditText.setFocusable(true);
      // A number keyboard with a decimal point and without the signed flag, so a minus sign is not
      // accepted.
      valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      builder.setView(dialogView);
      // Puts the cursor after the prefilled text.
      valueEditText.setSelection(valueEditText.length());

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            // The keyboard is hidden before dismiss, while the field still belongs to the dialog
            // window.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
         }
      });

      builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
            // Empty or unparsable text leaves val null; the exception is swallowed.
            Double val = null;
            try {
               // Example: "3.5" parses to 3.5, while "" throws NumberFormatException, which is
               // caught, so val stays null.
               val = Double.parseDouble(valueEditText.getText().toString());
            }
            catch (Exception ignored) {
            }
            if (val != oldValue) {
               PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
               // A null val clears the diameter; the diameter row then shows blank and gets the
               // required-field error in error mode.
               act.connectedPool.getPoolCharacteristics().setDiameter(val);
               updateUI();
            }
         }
      });

      final AlertDialog dialog = builder.show();
      // ALWAYS_VISIBLE asks for the keyboard as soon as the dialog opens.
      if (dialog.getWindow() != null)
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      // Button colours are set after show(), once the buttons exist.
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));

   }

   /**
    * Same dialog as for the diameter, here for the length in metres, which is shown for every
    * shape other than Circular.
    */
   private void onClickLength() {
      final LayoutInflater inflater = mThisActivity.getLayoutInflater();
      final LinearLayout nullParent = new LinearLayout(mThisActivity);
      final View dialogView = inflater.inflate(R.layout.simple_edittext_layout, nullParent, false);

      final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);
      // Starts empty when no length is set.
      final Double oldValue = ((PoolSettingsActivity)mThisActivity).connectedPool.getPoolCharacteristics().getLength();
      if (oldValue != null) {
         valueEditText.setText(String.valueOf(oldValue));
      }

      final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
      builder.setTitle(getString(R.string.length) + " (m)");
      valueEditText.setFocusable(true);
      valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      builder.setView(dialogView);
      valueEditText.setSelection(valueEditText.length());

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
         }
      });

      builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
            Double val = null;
            try {
               val = Double.parseDouble(valueEditText.getText().toString());
            }
            catch (Exception ignored) {
            }
            if (val != oldValue) {
               PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
               // A null length clears the value, so the length row shows blank and is flagged in
               // error mode.
               act.connectedPool.getPoolCharacteristics().setLength(val);
               updateUI();
            }
         }
      });

      final AlertDialog dialog = builder.show();
      if (dialog.getWindow() != null)
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));

   }

   /**
    * Same dialog for the width in metres, shown at row 3 for non-circular pools.
    */
   private void onClickWidth() {
      final LayoutInflater inflater = mThisActivity.getLayoutInflater();
      final LinearLayout nullParent = new LinearLayout(mThisActivity);
      final View dialogView = inflater.inflate(R.layout.simple_edittext_layout, nullParent, false);

      final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);
      final Double oldValue = ((PoolSettingsActivity)mThisActivity).connectedPool.getPoolCharacteristics().getWidth();
      if (oldValue != null) {
         valueEditText.setText(String.valueOf(oldValue));
      }

      final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
      builder.setTitle(getString(R.string.width) + " (m)");
      valueEditText.setFocusable(true);
      valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      builder.setView(dialogView);
      valueEditText.setSelection(valueEditText.length());

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
         }
      });

      builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
            Double val = null;
            try {
               val = Double.parseDouble(valueEditText.getText().toString());
            }
            catch (Exception ignored) {
            }
            if (val != oldValue) {
               PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
               // Empty input clears the width in the same way as for length and diameter.
               act.connectedPool.getPoolCharacteristics().setWidth(val);
               updateUI();
            }
         }
      });

      final AlertDialog dialog = builder.show();
      if (dialog.getWindow() != null)
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
   }

   /**
    * Same dialog for the average depth, the single value behind both the depth and average depth
    * titles.
    */
   private void onClickDepth() {
      final LayoutInflater inflater = mThisActivity.getLayoutInflater();
      final LinearLayout nullParent = new LinearLayout(mThisActivity);
      final View dialogView = inflater.inflate(R.layout.simple_edittext_layout, nullParent, false);

      final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);
      final Double oldValue = ((PoolSettingsActivity)mThisActivity).connectedPool.getPoolCharacteristics().getAverageDepth();
      if (oldValue != null) {
         valueEditText.setText(String.valueOf(oldValue));
      }

      final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
      builder.setTitle(getString(R.string.depth) + " (m)");
      valueEditText.setFocusable(true);
      valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      builder.setView(dialogView);
      valueEditText.setSelection(valueEditText.length());

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
         }
      });

      builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
            Double val = null;
            try {
               val = Double.parseDouble(valueEditText.getText().toString());
            }
            catch (Exception ignored) {
            }
            if (val != oldValue) {
               PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
               // The same value is stored whether the row is titled depth or average depth.
               act.connectedPool.getPoolCharacteristics().setAverageDepth(val);
               updateUI();
            }
         }
      });

      final AlertDialog dialog = builder.show();
      if (dialog.getWindow() != null)
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
   }

   /**
    * Volume in cubic metres. Unlike the dimension dialogs it uses a float, with UNDEFINED_VOLUME
    * as the not-set marker instead of null.
    */
   final void onClickVolume(View view) {
      final LayoutInflater inflater = mThisActivity.getLayoutInflater();
      final LinearLayout nullParent = new LinearLayout(mThisActivity);
      final View dialogView = inflater.inflate(R.layout.simple_edittext_layout, nullParent, false);

      final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);
      // Cast to float so that the comparisons with UNDEFINED_VOLUME and with the parsed value use
      // the same type.
      final float oldValue = (float) ((PoolSettingsActivity)mThisActivity).connectedPool.getVolume();
      if (oldValue != ConnectedPool.UNDEFINED_VOLUME) {
         valueEditText.setText(String.valueOf(oldValue));
      }

      final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
      builder.setTitle(getString(R.string.volume) + " (" + getString(R.string.compactCubicMeter) + ")");
      valueEditText.setFocusable(true);
      valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      builder.setView(dialogView);
      valueEditText.setSelection(valueEditText.length());

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
         }
      });

      builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
            // Unparsable text keeps UNDEFINED_VOLUME, which clears the volume and makes
            // checkErrors report it.
            float val = ConnectedPool.UNDEFINED_VOLUME;
            try {
               val = Float.parseFloat(valueEditText.getText().toString());
            }
            catch (Exception ignored) {
            }
            // Only a changed value is written; for example, reopening at 45.0 and confirming 45.0
            // skips the write.
            if (val != oldValue) {
               PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
               act.connectedPool.setVolume(val);
               updateUI();
            }
         }
      });

      final AlertDialog dialog = builder.show();
      if (dialog.getWindow() != null)
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
   }

   /**
    * Cyanuric acid rate in ppm. The field is optional: its row never shows an error, and
    * UNDEFINED_CYANURIC_ACID_RATE stands for a rate that is not set.
    */
   final void onClickCyanuricAcidRate(View view) {
      final LayoutInflater inflater = mThisActivity.getLayoutInflater();
      final LinearLayout nullParent = new LinearLayout(mThisActivity);
      final View dialogView = inflater.inflate(R.layout.simple_edittext_layout, nullParent, false);

      final EditText valueEditText = dialogView.findViewById(R.id.editText);
      final float oldValue = ((PoolSettingsActivity)mThisActivity).connectedPool.getCyanuricAcidRate();
      if (oldValue != ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE) {
         valueEditText.setText(String.valueOf(oldValue));
      }

      final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
      builder.setTitle(getString(R.string.cyanuricAcidRate) + " (" + getString(R.string.ppm) + ")");
      valueEditText.setFocusable(true);
      valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      builder.setView(dialogView);
      valueEditText.setSelection(valueEditText.length());

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
         }
      });

      builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            dialog.dismiss();
            // Empty input resets the rate to undefined, which the row shows as the optional hint
            // in brackets.
            float val = ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE;
            try {
               val = Float.parseFloat(valueEditText.getText().toString());
            }
            catch (Exception ignored) {
            }
            if (val != oldValue) {
               PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
               act.connectedPool.setCyanuricAcidRate(val);
               updateUI();
            }
         }
      });

      final AlertDialog dialog = builder.show();
      if (dialog.getWindow() != null)
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
   }

   /**
    * Filtering type popup; the chosen value is required by checkErrors.
    */
   final void onClickFilteringType(View view) {
      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      for (int i=0; i<availableFilteringTypes.length; i++) {
         menu.add(i, i, i, availableFilteringTypes[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            // Example: item id 1 selects FilteringType.Sand.
            act.connectedPool.setFilteringType(availableFilteringTypes[item.getItemId()]);
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   /**
    * Cover popup. None is a real choice, distinct from Undefined, so choosing it satisfies
    * checkErrors.
    */
   final void onClickCoverType(View view) {
      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      for (int i=0; i<availableCoverTypes.length; i++) {
         menu.add(i, i, i, availableCoverTypes[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            // Example: item id 0 selects CoverType.None.
            act.connectedPool.setCoverType(availableCoverTypes[item.getItemId()]);
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   /**
    * Water treatment popup; checkErrors does not read this value.
    */
   final void onClickWaterTreatmentType(View view) {

      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      for (int i=0; i<availableWaterTreatmentTypes.length; i++) {
         menu.add(i, i, i, availableWaterTreatmentTypes[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            // Example: item id 4 selects WaterTreatmentType.Electrolysis.
            act.connectedPool.setWaterTreatmentType(availableWaterTreatmentTypes[item.getItemId()]);
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   /**
    * pH regulation popup; either Manual or Automatic satisfies checkErrors.
    */
   final void onClickPHRegulationMode(View view) {

      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      for (int i=0; i<availablePHRegulationModes.length; i++) {
         menu.add(i, i, i, availablePHRegulationModes[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            // Item id 0 is Manual and 1 is Automatic.
            act.connectedPool.setpHRegulationMode(availablePHRegulationModes[item.getItemId()]);
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   /**
    * Heating system popup. None counts as an answer, and checkErrors fails only on Undefined.
    */
   final void onClickHeatingSystemType(View view) {

      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      for (int i=0; i<availableHeatingSystemTypes.length; i++) {
         menu.add(i, i, i, availableHeatingSystemTypes[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            // Example: item id 1 selects HeatingSystemType.Heat_Pump.
            act.connectedPool.setHeatingSystemType(availableHeatingSystemTypes[item.getItemId()]);
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   /**
    * The location is chosen in MapActivity. This activity stays in the stack, and onResume rebinds
    * the location row when the user returns; the installation flag and featureSteps are forwarded.
    */
   final void onClickLocation(View view) {
      device = null;

      Intent mapIntent = new Intent(mThisActivity, MapActivity.class);
      mapIntent.putExtra("fromInstallation", fromInstallation);
      mapIntent.putExtra("featureSteps", featureSteps);
      startActivity(mapIntent);

      // Slide animations for forward navigation; the reverse ones are used when leaving.
      mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
   }

   /**
    * Heat pump category popup, opened by the row-7 binder of the information section; it follows
    * the same index mapping as the other popups.
    */
   private void onClickChooseHeatPumpCategory(View view) {
      PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
      Menu menu = popupMenu.getMenu();

      for (int i=0; i<availableHeatPumpCategory.length; i++) {
         menu.add(i, i, i, availableHeatPumpCategory[i].toString());
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            PoolSettingsActivity act = (PoolSettingsActivity)mThisActivity;
            act.connectedPool.setHeatPumpCategory(availableHeatPumpCategory[item.getItemId()]);
            updateUI();
            return false;
         }
      });
      popupMenu.show();
   }

   /**
    * Date picker for the chlorine treatment assistant's last treatment date, which is stored as
    * text under lastTreatmentDate in the assistant JSON.
    */
   private void onClickLatestTreatmentDate(View view) {
      org.json.JSONObject jsonAssistant = connectedPool.getChlorineRegularTreatmentAssistantJson();
      String lastTreatmentDate = jsonAssistant.optString("lastTreatmentDate");
      // WFBLUtils turns the stored text into epoch milliseconds; getTimeRepresentation does the
      // reverse when the date is saved.
      long lastTreatmentDateMs = WFBLUtils.getDateMillis(lastTreatmentDate);
      final Date myDate = new Date(lastTreatmentDateMs);
      final GregorianCalendar c = new GregorianCalendar();
      // The calendar is seeded from the stored date so the picker opens on it; its time of day is
      // kept when a new date is set.
      c.setTime(myDate);
      DatePickerDialog datePicker = new DatePickerDialog(mThisActivity, new DatePickerDialog.OnDateSetListener() {
         @Override
         public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            try{
               // The picker's monthOfYear is zero-based like Calendar.MONTH, so it is copied as it
               // is.
               c.set(Calendar.YEAR, year);
               c.set(Calendar.MONTH, monthOfYear);
               c.set(Calendar.DATE, dayOfMonth);

               JSONObject jsonAssistant = connectedPool.getChlorineRegularTreatmentAssistantJson();
               // The assistant JSON is changed in place, and no pool setter is called here.
               jsonAssistant.put("lastTreatmentDate", WFBLUtils.getTimeRepresentation(c.getTimeInMillis()));
               updateUI();
            }
            catch (Exception e){
            }
         }
      }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
      datePicker.show();
   }

   @Override
   public void onBackPressed() {
      // leaving the installation of an unregistered pool logs the user out and returns to login
      if (fromInstallation && connectedPool.getRemoteIdentifier().isEmpty() && connectedGarden == null) {
         // Clears the stored user token and user JSON before LoginActivity opens.
         App.getInstance().setUserToken("");
         App.getInstance().setUserJSON(new org.json.JSONObject());
         startActivity(new Intent(mThisActivity, LoginActivity.class));
         overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
         // finish so that back from the login screen does not return here.
         finish();
      }
      else {
         // Every other case closes the screen without saving. Edits already written into the pool
         // object stay in memory, because each editor changes connectedPool directly.
         super.onBackPressed();
      }
   }

   /*****************************************************************/
   /***** Custom RecyclerView implementation for pool settings *****/
   /*****************************************************************/

   /**
    * Custom RecyclerViewAdapter
    */
   private class ConnectedPoolRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
      /**
       * Set from the constructor argument, while the rows read activity.connectedPool; onCreate
       * passes that same object.
       */
      private ConnectedPool connectedPool;

      public ConnectedPoolRecyclerViewAdapter(ConnectedPool connectedPool) {
         this.connectedPool = connectedPool;
         // The characteristics section comes first and the information section second. The
         // information section gets index 0, because CustomSection has rows only for index 0.
         this.addSection(String.valueOf(0), new CustomPoolCharacteristicsSection((PoolSettingsActivity) mThisActivity, getString(R.string.pool), 0));
         this.addSection(String.valueOf(1), new CustomSection((PoolSettingsActivity) mThisActivity, getString(R.string.information), 0));
      }

      /**
       * Walks the sections by their string keys "0", "1" and so on. Both CustomSection and
       * characteristics section instances get the error flag.
       */
      public void showErrors() {
         // A key without a section, or a section of another type, is skipped by the instanceof
         // checks.
         for(int i = 0; i < getSectionsMap().size(); i++) {
            if (getSection(String.valueOf(i)) instanceof CustomSection)
               ((CustomSection) getSection(String.valueOf(i))).showErrors();
            else if (getSection(String.valueOf(i)) instanceof CustomPoolCharacteristicsSection)
               ((CustomPoolCharacteristicsSection) getSection(String.valueOf(i))).showErrors();
         }
         // Rebinds after the flags change, so the markers appear without waiting for a scroll.
         this.update();
      }

      public void update() {
         // A full rebind through the activity's adapter field, which refers to this instance once
         // onCreate has assigned it.
         recyclerViewAdapter.notifyDataSetChanged();
      }
   }

   /**
    * Information rows of the pool. Each binder reads the activity's connectedPool every time it
    * runs, so updateUI is enough to show edits made by the popups and dialogs.
    */
   static class CustomSection extends Section {

      /**
       * Once showErrors has been called this stays true. From then on each row sets or clears its
       * error from the current value on every bind.
       */
      boolean showErrors=false;
      PoolSettingsActivity activity;
      String title;
      /**
       * Only the value 0 produces rows; any other index gives an empty section.
       */
      int index;

      public CustomSection(PoolSettingsActivity activity, String title, int index) {
         super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);
         this.activity = activity;
         this.title = title;
         this.index = index;
      }

      @Override
      public int getContentItemsTotal() {
         // Garden-based mode shows 6 rows, positions 0 to 5, and leaves out location at position
         // 6. Otherwise there are 7 rows with location last.
         if (index == 0) {
            if(App.getInstance().isConnectedGardenBased())
               return(6);
            else
               return(7);
         }
         else {
            return(0);
         }
      }

      public void showErrors() {
         showErrors =true;
      }

      @Override
      public RecyclerView.ViewHolder getItemViewHolder(View view, int mode) { return new CustomViewHolder(view); }

      @Override
      public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
         CustomViewHolder customViewHolder = (CustomViewHolder) holder;
         if (index == 0) {
            switch (position) {
               case 0: // Cyanuric acid rate
                  customViewHolder.tvTitle.setText(activity.getString(R.string.cyanuricAcidRate));
                  // Example: a rate of 30.0 shows "30.0" followed by the ppm label, and the
                  // undefined marker shows the optional hint.
                  customViewHolder.tvInfo.setText((activity.connectedPool.getCyanuricAcidRate() != ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE)?(String.valueOf(activity.connectedPool.getCyanuricAcidRate()) + " " + activity.getString(R.string.ppm)):("(" + activity.getString(R.string.optional) + ")"));
                  // Always cleared, because the field is optional and a recycled holder can still
                  // carry another row's error.
                  customViewHolder.tvInfo.setError(null);
                  // The listener is replaced on every bind, so a recycled row opens the editor for
                  // its current position.
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickCyanuricAcidRate(customViewHolder.tvInfo);
                     }
                  });
                  break;
               case 1: // filtering type
                  customViewHolder.tvTitle.setText(activity.getString(R.string.filtering));
                  // Undefined shows as blank text.
                  customViewHolder.tvInfo.setText(!activity.connectedPool.getFilteringType().equals(ConnectedPool.FilteringType.Undefined)? activity.connectedPool.getFilteringType().toString() : "");
                  // The error is set or cleared only after showErrors; before that no marker is
                  // touched.
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getFilteringType().equals(ConnectedPool.FilteringType.Undefined)) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickFilteringType(customViewHolder.tvInfo);
                     }
                  });
                  break;
               case 2: // cover type
                  customViewHolder.tvTitle.setText(activity.getString(R.string.cover));
                  // None is shown by its text, unlike Undefined, which shows blank.
                  customViewHolder.tvInfo.setText(!activity.connectedPool.getCoverType().equals(ConnectedPool.CoverType.Undefined)? activity.connectedPool.getCoverType().toString() : "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getCoverType().equals(ConnectedPool.CoverType.Undefined)) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickCoverType(customViewHolder.tvInfo);
                     }
                  });
                  break;
               case 3: // water treatment
                  customViewHolder.tvTitle.setText(activity.getString(R.string.waterTreatment));
                  customViewHolder.tvInfo.setText(!activity.connectedPool.getWaterTreatmentType().equals(ConnectedPool.WaterTreatmentType.Undefined)? activity.connectedPool.getWaterTreatmentType().toString() : "");
                  if (showErrors) {
                     // Water treatment is optional, so even in error mode its marker is only
                     // cleared.
                     customViewHolder.tvInfo.setError(null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickWaterTreatmentType(customViewHolder.tvInfo);
                     }
                  });
                  break;
               case 4: // pH regulation
                  customViewHolder.tvTitle.setText(activity.getString(R.string.phRegulation));
                  // Manual or Automatic shows by name; Undefined shows blank and is flagged in
                  // error mode.
                  customViewHolder.tvInfo.setText(!activity.connectedPool.getpHRegulationMode().equals(ConnectedPool.PHRegulationMode.Undefined)? activity.connectedPool.getpHRegulationMode().toString() : "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getpHRegulationMode().equals(ConnectedPool.PHRegulationMode.Undefined)) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickPHRegulationMode(customViewHolder.tvInfo);
                     }
                  });
                  break;
               case 5: // heating system
                  customViewHolder.tvTitle.setText(activity.getString(R.string.heatingSystem));
                  // None shows by name and is accepted; only Undefined is flagged.
                  customViewHolder.tvInfo.setText(!activity.connectedPool.getHeatingSystemType().equals(ConnectedPool.HeatingSystemType.Undefined)? activity.connectedPool.getHeatingSystemType().toString() : "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getHeatingSystemType().equals(ConnectedPool.HeatingSystemType.Undefined)) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickHeatingSystemType(customViewHolder.tvInfo);
                     }
                  });
                  break;
               case 6: // location
                  customViewHolder.tvTitle.setText(activity.getString(R.string.location));
                  // Shows only the set label or blank, never the coordinates.
                  customViewHolder.tvInfo.setText((activity.connectedPool.isLocationSet())?(activity.getString(R.string.set)): "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((!activity.connectedPool.isLocationSet()) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        // Opens MapActivity; onResume refreshes this row when the user returns.
                        activity.onClickLocation(customViewHolder.tvInfo);
                     }
                  });
                  break;

               case 7 : // heat pump category
                  customViewHolder.tvTitle.setText(R.string.heatPumpCategory);
                  customViewHolder.tvInfo.setText(activity.connectedPool.getHeatPumpCategory().toString());
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickChooseHeatPumpCategory(customViewHolder.tvInfo);
                     }
                  });
                  break;

               default:
                  break;
            }
         }
      }

      @Override
      public int getItemViewTypeForPosition(int position) {
         // A single view type: every row uses the custom_listitem layout.
         return 0;
      }

      @Override
      public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
         return new HeaderViewHolder(view);
      }

      @Override
      public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
         HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
         // The header shows the section title in capitals.
         headerViewHolder.tvTitle.setText(title);
         headerViewHolder.tvTitle.setAllCaps(true);
      }

      @Override
      public RecyclerView.ViewHolder getFooterViewHolder(View view) {
         return new FooterViewHolder(view);
      }

      @Override
      public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
         FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
      }

      class HeaderViewHolder extends RecyclerView.ViewHolder {

         private final TextView tvTitle;

         public HeaderViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
         }
      }

      class FooterViewHolder extends RecyclerView.ViewHolder {

         private final TextView tvTitle;

         public FooterViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
         }
      }

      /**
       * Holder for custom_listitem rows; the product and alert icons are hidden, leaving the title
       * and the info text.
       */
      class CustomViewHolder extends RecyclerView.ViewHolder {

         private final ImageView ivProduct;
         private final ImageView ivAlert;
         private final TextView tvTitle;
         final TextView tvInfo;
         private final View container;


         public CustomViewHolder(View view) {
            super(view);

            ivProduct = view.findViewById(R.id.productImageView);
            ivAlert = view.findViewById(R.id.alertImageView);
            tvTitle = view.findViewById(R.id.titleTextView);
            tvInfo = view.findViewById(R.id.infoTextView);
            // The tap target for the whole row; the binders attach their click listeners here.
            container = view.getRootView();

            ivProduct.setVisibility(View.GONE);
            ivAlert.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Characteristics rows whose set depends on the shape. Circular gives type, shape, diameter,
    * depth and floor shape. Any other shape, or none, gives type, shape, length, width, depth and
    * floor shape. The footer shows the current volume.
    */
   static class CustomPoolCharacteristicsSection extends Section {

      boolean showErrors=false;
      PoolSettingsActivity activity;
      String title;
      int index;

      public CustomPoolCharacteristicsSection(PoolSettingsActivity activity, String title, int index) {
         super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);
         this.activity = activity;
         this.title = title;
         this.index = index;
      }

      public void showErrors() {
         showErrors =true;
      }

      @Override
      public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
         return new HeaderViewHolder(view);
      }

      @Override
      public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
         HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
         headerViewHolder.tvTitle.setText(title);
         headerViewHolder.tvTitle.setAllCaps(true);
      }

      @Override
      public RecyclerView.ViewHolder getFooterViewHolder(View view) {
         return new FooterViewHolder(view);
      }

      @Override
      public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
         FooterViewHolder footerHolder = (FooterViewHolder) holder;
         final TextView tvTitle = footerHolder.tvTitle;
         // The footer is where the volume appears in this list. Example: a volume of 45.5 shows
         // the volume label with "45.50" and the cubic metre unit, and -1 shows the label alone.
         // String.format uses the default locale, so the decimal mark can be a comma.
         tvTitle.setText((activity.connectedPool.getVolume() != -1)?(activity.getString(R.string.volume) + ": " + String.format("%.2f",activity.connectedPool.getVolume()) + " " + activity.getString(R.string.compactCubicMeter)):(activity.getString(R.string.volume) + ": "));
      }

      @Override
      public RecyclerView.ViewHolder getItemViewHolder(View view, int mode) { return new CustomViewHolder(view); }

      @Override
      public int getContentItemsTotal() {
            // Example: Circular gives 5 rows (positions 0 to 4), and Rectangular or a null shape
            // gives 6 (positions 0 to 5).
            if (activity.connectedPool.getPoolCharacteristics().getShape() == ConnectedPool.PoolCharacteristics.Shape.Circular) {
               return(5);
            }
            else {
               return(6);
            }
      }

      @Override
      public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
         CustomViewHolder customViewHolder=(CustomViewHolder) holder;
         // Positions 2 to 4 depend on the shape; position 5 is bound only for non-circular pools.
         switch (position) {
            case 0: // type
               customViewHolder.tvTitle.setText(activity.getString(R.string.type));
               // The installation type is bound in this section, although its popup list is set up
               // with the others in onCreate.
               customViewHolder.tvInfo.setText((!activity.connectedPool.getInstallationType().equals(ConnectedPool.InstallationType.Undefined))? activity.connectedPool.getInstallationType().toString() : "");
               if (showErrors) {
                  customViewHolder.tvInfo.setError((activity.connectedPool.getInstallationType().equals(ConnectedPool.InstallationType.Undefined)) ? activity.getString(R.string.errorRequiredField) : null);
               }
               customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     activity.onClickInstallationType(customViewHolder.tvInfo);
                  }
               });
               break;
            case 1: // shape
               customViewHolder.tvTitle.setText(activity.getString(R.string.shape));
               // A null shape shows blank and gets the required-field error in error mode.
               customViewHolder.tvInfo.setText((activity.connectedPool.getPoolCharacteristics().getShape() != null)?(activity.connectedPool.getPoolCharacteristics().getShape().toString()): "");
               if (showErrors) {
                  customViewHolder.tvInfo.setError((activity.connectedPool.getPoolCharacteristics().getShape() == null) ? activity.getString(R.string.errorRequiredField) : null);
               }
               customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     activity.onClickShape(customViewHolder.tvInfo);
                  }
               });
               break;
            case 2:
               // Circular pools show the diameter at this position, and other shapes show the
               // length.
               if (activity.connectedPool.getPoolCharacteristics().getShape() == ConnectedPool.PoolCharacteristics.Shape.Circular) { // diameter
                  customViewHolder.tvTitle.setText(activity.getString(R.string.diameter));
                  customViewHolder.tvInfo.setText((activity.connectedPool.getPoolCharacteristics().getDiameter() != null)? (activity.connectedPool.getPoolCharacteristics().getDiameter() + " m") : "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getPoolCharacteristics().getDiameter() == null) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickDiameter();
                     }
                  });
               }
               else { // length
                  customViewHolder.tvTitle.setText(activity.getString(R.string.length));
                  customViewHolder.tvInfo.setText((activity.connectedPool.getPoolCharacteristics().getLength() != null)? (activity.connectedPool.getPoolCharacteristics().getLength() + " m") : "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getPoolCharacteristics().getLength() == null) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickLength();
                     }
                  });
               }
               break;
            case 3:
               // For Circular, position 3 is depth; other shapes put width here and depth at
               // position 4.
               if (activity.connectedPool.getPoolCharacteristics().getShape() == ConnectedPool.PoolCharacteristics.Shape.Circular) { // depth
                  // The title depends on the floor shape: Flat gives depth, and Sloped, Diamond or
                  // none gives average depth. The value shown is getAverageDepth() in every case.
                  if (activity.connectedPool.getPoolCharacteristics().getFloorShape()== ConnectedPool.PoolCharacteristics.FloorShape.Flat) {
                     customViewHolder.tvTitle.setText(activity.getString(R.string.depth));
                  }
                  else {
                     customViewHolder.tvTitle.setText(activity.getString(R.string.averageDepth));
                  }
                  customViewHolder.tvInfo.setText((activity.connectedPool.getPoolCharacteristics().getAverageDepth() != null)? (activity.connectedPool.getPoolCharacteristics().getAverageDepth() + " m") : "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getPoolCharacteristics().getAverageDepth() == null) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickDepth();
                     }
                  });
               }
               else { // width
                  customViewHolder.tvTitle.setText(activity.getString(R.string.width));
                  customViewHolder.tvInfo.setText((activity.connectedPool.getPoolCharacteristics().getWidth() != null)? (activity.connectedPool.getPoolCharacteristics().getWidth() + " m") : "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getPoolCharacteristics().getWidth() == null) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickWidth();
                     }
                  });
               }
               break;
            case 4:
               // For Circular, floor shape is the last row, at position 4; other shapes show depth
               // here and floor shape at position 5.
               if (activity.connectedPool.getPoolCharacteristics().getShape() == ConnectedPool.PoolCharacteristics.Shape.Circular) { // floor shape
                  customViewHolder.tvTitle.setText(activity.getString(R.string.floorShape));
                  customViewHolder.tvInfo.setText((activity.connectedPool.getPoolCharacteristics().getFloorShape() != null)?(activity.connectedPool.getPoolCharacteristics().getFloorShape().toString()): "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getPoolCharacteristics().getFloorShape() == null) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickFloorShape(customViewHolder.tvInfo);
                     }
                  });
               }
               else { // depth
                  if (activity.connectedPool.getPoolCharacteristics().getFloorShape()== ConnectedPool.PoolCharacteristics.FloorShape.Flat) {
                     customViewHolder.tvTitle.setText(activity.getString(R.string.depth));
                  }
                  else {
                     customViewHolder.tvTitle.setText(activity.getString(R.string.averageDepth));
                  }
                  customViewHolder.tvInfo.setText((activity.connectedPool.getPoolCharacteristics().getAverageDepth() != null)? (activity.connectedPool.getPoolCharacteristics().getAverageDepth() + " m") : "");
                  if (showErrors) {
                     customViewHolder.tvInfo.setError((activity.connectedPool.getPoolCharacteristics().getAverageDepth() == null) ? activity.getString(R.string.errorRequiredField) : null);
                  }
                  customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickDepth();
                     }
                  });
               }
               break;
            // Bound only when getContentItemsTotal returned 6, that is, for non-circular shapes.
            case 5: // floor shape
               customViewHolder.tvTitle.setText(activity.getString(R.string.floorShape));
               customViewHolder.tvInfo.setText((activity.connectedPool.getPoolCharacteristics().getFloorShape() != null)?(activity.connectedPool.getPoolCharacteristics().getFloorShape().toString()): "");
               if (showErrors) {
                  customViewHolder.tvInfo.setError((activity.connectedPool.getPoolCharacteristics().getFloorShape() == null) ? activity.getString(R.string.errorRequiredField) : null);
               }
               customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     activity.onClickFloorShape(customViewHolder.tvInfo);
                  }
               });
               break;
            default:
               break;
         }
      }

      @Override
      public int getItemViewTypeForPosition(int position) {
         return 0;
      }


      class HeaderViewHolder extends RecyclerView.ViewHolder {

         private final TextView tvTitle;


         public HeaderViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
         }
      }

      class FooterViewHolder extends RecyclerView.ViewHolder {

         private final TextView tvTitle;

         public FooterViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
            // The footer title is made visible because it carries the volume text.
            tvTitle.setVisibility(View.VISIBLE);
         }
      }

      /**
       * Same row layout as CustomSection's holder, with the icons hidden in the same way.
       */
      static class CustomViewHolder extends RecyclerView.ViewHolder {

         private final ImageView ivProduct;
         private final ImageView ivAlert;
         private final TextView tvTitle;
         private final TextView tvInfo;
         private final View container;


         public CustomViewHolder(View view) {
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
   }

   /**
    * Switch rows for the chlorine regular treatment assistant: position 0 toggles isActive, and
    * position 1 shows and edits lastTreatmentDate. Both rows read and write the JSON object held
    * by the activity's connectedPool.
    */
   static class AssistantSection extends Section {

      PoolSettingsActivity activity;
      String title;
      int index;

      public AssistantSection(PoolSettingsActivity activity, String title, final int index) {
         // Uses switch_listitem, whose rows carry a Switch beside the info text.
         super(R.layout.custom_header, R.layout.custom_footer, R.layout.switch_listitem);
         this.activity = activity;
         this.title = title;
         this.index = index;
      }


      @Override
      public RecyclerView.ViewHolder getItemViewHolder(View view, int position) { return new AssistantViewHolder(view); }

      @Override
      public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
         final AssistantViewHolder itemsViewHolder = (AssistantViewHolder) holder;
         if (index == 0) {
            switch (position) {
               case 0: // Treatment assistant
                  itemsViewHolder.tvTitle.setText(activity.getString(R.string.treatmentAssistant));
                  itemsViewHolder.tvInfo.setVisibility(View.GONE);
                  itemsViewHolder.infoSwitch.setVisibility(View.VISIBLE);
                  // The listener is removed before setChecked, so restoring a recycled row's state
                  // does not fire the toggle handler and rewrite the JSON.
                  itemsViewHolder.infoSwitch.setOnCheckedChangeListener(null);
                  boolean isActive = false;
                  // With no assistant JSON yet, one is created with isActive false and stored, so
                  // the switch shows off and row 1 finds an object.
                  if (activity.connectedPool.getChlorineRegularTreatmentAssistantJson()!= null) {
                     isActive = activity.connectedPool.getChlorineRegularTreatmentAssistantJson().optBoolean("isActive");
                  }
                  else {
                     try {
                        org.json.JSONObject jsonAssistant = new org.json.JSONObject();
                        jsonAssistant.put("isActive", false);
                        activity.connectedPool.setChlorineRegularTreatmentAssistantJson(jsonAssistant);
                     } catch (JSONException e) {
                     }
                  }
                  itemsViewHolder.infoSwitch.setChecked(isActive);
                  itemsViewHolder.infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                     @Override
                     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                           org.json.JSONObject jsonAssistant = activity.connectedPool.getChlorineRegularTreatmentAssistantJson();
                           // Every toggle, on or off, also resets lastTreatmentDate to today.
                           jsonAssistant.put("isActive", isChecked);
                           // set today as latest treatment date
                           Calendar calendar = new GregorianCalendar();
                           // The time fields are zeroed so the stored value is local midnight of
                           // the current day.
                           calendar.set(Calendar.HOUR_OF_DAY, 0);
                           calendar.set(Calendar.MINUTE, 0);
                           calendar.set(Calendar.SECOND, 0);
                           calendar.set(Calendar.MILLISECOND, 0);
                           jsonAssistant.put("lastTreatmentDate", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()));
                           activity.connectedPool.setChlorineRegularTreatmentAssistantJson(jsonAssistant);
                           // Rebinds so that row 1 shows the new date.
                           activity.updateUI();
                        } catch (JSONException e) {
                        }
                     }
                  });
                  break;
               case 1: // latest treatment date
                  itemsViewHolder.tvTitle.setText(activity.getString(R.string.latestTreatment));
                  org.json.JSONObject jsonAssistant = activity.connectedPool.getChlorineRegularTreatmentAssistantJson();
                  // Empty when the key is missing, which leads to the default below.
                  String latestTreatmentCurrentDateString = jsonAssistant.optString("lastTreatmentDate", "");
                  if (!latestTreatmentCurrentDateString.isEmpty()) {
                     long currentMs = WFBLUtils.getDateMillis(latestTreatmentCurrentDateString);
                     final Date currentDate = new Date(currentMs);
                     // LONG date style in the device locale, so the month is written out in words.
                     itemsViewHolder.tvInfo.setText(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(currentDate));
                  }
                  else {
                     // With no date stored yet, today at midnight is written into the JSON and
                     // displayed, so a first display also stores a value.
                     try {
                        // set today as latest treatment date
                        Calendar calendar = new GregorianCalendar();
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        jsonAssistant = activity.connectedPool.getChlorineRegularTreatmentAssistantJson();
                        jsonAssistant.put("lastTreatmentDate", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()));
                        activity.connectedPool.setChlorineRegularTreatmentAssistantJson(jsonAssistant);
                        long currentMs = calendar.getTimeInMillis();
                        final Date currentDate = new Date(currentMs);
                        itemsViewHolder.tvInfo.setText(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(currentDate));
                     } catch (JSONException e) {
                     }
                  }
                  itemsViewHolder.tvInfo.setVisibility(View.VISIBLE);
                  // The switch is hidden and its listener cleared, so a holder reused from row 0
                  // keeps no toggle behaviour.
                  itemsViewHolder.infoSwitch.setVisibility(View.GONE);
                  itemsViewHolder.infoSwitch.setOnCheckedChangeListener(null);
                  // A tap anywhere on the row opens the date picker.
                  itemsViewHolder.container.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        activity.onClickLatestTreatmentDate(itemsViewHolder.tvInfo);
                     }
                  });
                  break;
               default:
                  break;
            }
         }
      }

      @Override
      public int getItemViewTypeForPosition(int position) {
         // A single view type for both assistant rows.
         return 0;
      }

      @Override
      public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
         return new HeaderViewHolder(view);
      }

      @Override
      public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
         HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
         headerViewHolder.tvTitle.setText(this.title);
         headerViewHolder.tvTitle.setAllCaps(true);
      }

      @Override
      public RecyclerView.ViewHolder getFooterViewHolder(View view) {
         return new AssistantFooterViewHolder(view);
      }

      @Override
      public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
         AssistantFooterViewHolder footerViewHolder = (AssistantFooterViewHolder) holder;
      }


      class HeaderViewHolder extends RecyclerView.ViewHolder {

         private final TextView tvTitle;


         public HeaderViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
         }
      }

      class AssistantFooterViewHolder extends RecyclerView.ViewHolder {

         private final TextView tvTitle;

         public AssistantFooterViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
         }
      }

      @Override
      public int getContentItemsTotal() {
         return 0;
      }

      class AssistantViewHolder extends RecyclerView.ViewHolder {

         private final ImageView ivProduct;
         private final ImageView ivAlert;
         private final TextView tvTitle;
         private final Switch infoSwitch;
         private final TextView tvInfo;
         private final View container;


         public AssistantViewHolder(View view) {
            super(view);

            ivProduct = view.findViewById(R.id.productImageView);
            ivAlert = view.findViewById(R.id.alertImageView);
            tvTitle = view.findViewById(R.id.titleTextView);
            infoSwitch = view.findViewById(R.id.infoSwitch);
            tvInfo = view.findViewById(R.id.infoTextView);
            ivProduct.setVisibility(View.GONE);
            ivAlert.setVisibility(View.GONE);
            container = view.getRootView();
         }
      }
   }
}
