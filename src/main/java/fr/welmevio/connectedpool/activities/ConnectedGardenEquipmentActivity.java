/*
 * Shows the user's connected equipment as a card-style list with four sections: relay, watering,
 * pool and lighting. On each resume, updateUI has the adapter decide which sections are visible.
 * That choice depends on the app mode (garden-based or pool-based) and on whether the inherited
 * connectedGarden or connectedPool is set; the adapter then reloads the list. Row counts and row
 * contents are not cached: getContentItemsTotal and onBindItemViewHolder read connectedGarden,
 * connectedPool and the device cache on every call, so both must filter products the same way for
 * positions to line up. Device rows open ControllerInformationActivity with the device serial, and
 * each section's trailing row starts a pairing, setup or pool settings screen.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import fr.welmevio.connectedpool.data_model.products.IPX;

/**
 * Screen listing the relay and the paired devices. It relies on state it does not declare and so
 * inherits from WFBLActivity (connectedGarden, connectedPool, mThisActivity, mEnteteTextView,
 * device). The nested adapter and sections read that state directly through the activity.
 */
public class ConnectedGardenEquipmentActivity extends WFBLActivity {

    /**
     * List that hosts the sectioned adapter; it gets a vertical LinearLayoutManager in onCreate.
     */
    private RecyclerView recyclerView;
    /**
     * Created once in onCreate and refreshed through updateUI. Its update() notifies the list
     * through this same field, so the field must be assigned before update() runs.
     */
    private ConnectedGardenEquipmentRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Decorative curves under the toolbar, styled once in onCreate and not touched again.
     */
    private CurvesView curvesView;

    // -- CYCLE DE VIE --

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connected_garden_equipment_activity);

        // -- barre d'outils --
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The support action bar can be null, so the up arrow is enabled only when one exists. The
        // toolbar click listener below is set regardless.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar navigation arrow acts exactly like the system back action, so
                // leaving by either path behaves the same.
                onBackPressed();
            }
        });

        // -- courbes --
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // -- entête --
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        // The header text is set once here; updateUI in this class does not change it.
        mEnteteTextView.setText(getString(R.string.myEquipment));

        // -- recyclerview --
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // -- ! remplissage recyclerView geré par adaptateur dédié !
        recyclerViewAdapter = new ConnectedGardenEquipmentRecyclerViewAdapter((ConnectedGardenEquipmentActivity) mThisActivity);
        // The adapter constructor only creates the four sections. Nothing is counted or bound
        // until the list lays out or update() runs. The cast on the line above assumes
        // mThisActivity refers to this activity instance.
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // -- on fait en sorte que le recyclerView se comporte comme un recyclerView sectionné --
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }


    @Override
    protected void onResume() {
        // Refreshing on every resume lets devices added or removed on screens launched from this
        // list appear when the user comes back. The inherited device field is cleared only after
        // this refresh.
        super.onResume();
        // -- mise à jour ihm --
        updateUI();
        // -- remise à null de l'appareil --
        device = null;
    }

    /**
     * mise à jour de la vue
     */
    @Override
    protected void updateUI() {
        // The parent refresh runs first. The null check covers any updateUI call made before
        // onCreate has created the adapter.
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    // -- ADAPTER --

    /**
     * Adaptateur dédié pour remplir le recyclerView sectionné et gérer ses sections
     */
    private class ConnectedGardenEquipmentRecyclerViewAdapter extends fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter {
        /**
         * Builds the four sections once; their visibility and row counts are decided later, on
         * each update() and each layout pass.
         */
        public ConnectedGardenEquipmentRecyclerViewAdapter(ConnectedGardenEquipmentActivity activity) {
            super();

            // Keys are the string form of the index, and update() looks sections up by the same
            // strings, so keys and indexes must stay in step. The index also picks the branch in
            // getContentItemsTotal and onBindItemViewHolder. Titles are resolved through the
            // enclosing activity's getString at construction.
            addSection(String.valueOf(0), new EquipmentSection(activity, getString(R.string.myRelay), 0));
            addSection(String.valueOf(1), new EquipmentSection(activity, getString(R.string.watering), 1));
            addSection(String.valueOf(2), new EquipmentSection(activity, getString(R.string.pool), 2));
            addSection(String.valueOf(3), new EquipmentSection(activity,  getString(R.string.lighting), 3));
        }

        /**
         * mise à jour des sections
         */
        public void update() {
            // Connected garden
            if (App.getInstance().isConnectedGardenBased() && connectedGarden != null) {
                // Garden mode is tested first, so if both mode flags were true the garden layout
                // with all four sections would win.
                getSection(String.valueOf(0)).setVisible(true);
                getSection(String.valueOf(1)).setVisible(true);
                getSection(String.valueOf(2)).setVisible(true);
                getSection(String.valueOf(3)).setVisible(true);
            }
            else if (App.getInstance().isConnectedPoolBased() && connectedPool != null) {
                // Pool mode shows only relay and pool. This matches getContentItemsTotal, which
                // returns 0 for watering and lighting in this mode.
                getSection(String.valueOf(0)).setVisible(true);
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(true);
                getSection(String.valueOf(3)).setVisible(false);
            }
            // Pas encore de piscine configurée
            else {
                // With neither mode usable, every section is hidden, and every section also
                // reports 0 rows.
                getSection(String.valueOf(0)).setVisible(false);
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
                getSection(String.valueOf(3)).setVisible(false);
            }
            // Counts are computed on demand, so this full reload makes the list re-query
            // visibility and counts and rebind every row from current data.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Section gérée par l'adaptateur
     */
    static class EquipmentSection extends fr.welmevio.connectedpool.custom_views.Section {

        /**
         * Source of resources, launched activities and the garden and pool data. The non-static
         * holder classes below read it through their enclosing section.
         */
        ConnectedGardenEquipmentActivity activity;
        // -- chaine : titre de la section --
        String title;
        // --- index de section ---
        int index;

        /**
         * creation de section
         *
         * @param activity activité détentrice de la recyclerView qui intègre cette section
         * @param title    titre de la section
         * @param index    index de la section
         */
        public EquipmentSection(ConnectedGardenEquipmentActivity activity, String title, int index) {
            // --- appel super constructeur ---
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.account_custom_listitem);
            // --- enregistrement activity ---
            this.activity = activity;
            // --- mémorisation titre seciton ---
            this.title = title;
            // --- mémorisation de l'index ---
            this.index = index;
        }

        /**
         * Obtenir le nombre total de données dans la section
         *
         * @return le nombre de données dans la section
         */
        @Override
        public int getContentItemsTotal() {

            // Connected Garden all is displayed
            if (App.getInstance().isConnectedGardenBased() && activity.connectedGarden != null) {
                // Garden mode: the relay section always has one row. The watering, pool and
                // lighting sections have one row per item plus one trailing add or configure row.
                switch (index) {
                    case 0:
                        return 1;
                    case 1:
                        // Example: 2 watering products give 3 rows. Positions 0 and 1 bind
                        // devices, and position 2 satisfies position >= size and binds the add
                        // row.
                        return activity.connectedGarden.getWateringProducts().size() + 1;
                    case 2:
                        // Starts at 1 for the trailing row. Example: a pool with 4 products, 3 of
                        // whose types belong to a pool category, gives 1 + 3 = 4 rows. With no
                        // connected pool it stays at 1, which is the configure-a-pool row.
                        int conteurMb = 1;
                        if (activity.connectedPool != null) {
                            ArrayList<Integer> types = new ArrayList<>();
                            // The types of all pool categories are merged into one list. A product
                            // counts once if its manufacturer type appears anywhere in it, even if
                            // that type is listed under two categories.
                            for (Product.ProductCategory category : Product.getPoolCategories()) {
                                types.addAll(category.getTypes());
                            }
                            for (Product product : activity.connectedPool.getProducts()) {
                                if (types.contains(product.manufacturerData.getType())) {
                                    conteurMb += 1;
                                }
                            }
                        }
                        return conteurMb;
                    case 3:
                        // One row per lighting product plus the add row, matching the position >=
                        // size test used when binding.
                        return activity.connectedGarden.getLightingProducts().size()+1;
                    default:
                        // The adapter only creates indexes 0 to 3, so any other index gets no
                        // rows.
                        return 0;
                }
            }

            // ConnectedPool is displayed
            if (App.getInstance().isConnectedPoolBased() && activity.connectedPool != null) {
                // Pool mode: watering and lighting report no rows. Relay and pool are counted
                // exactly as in garden mode, so the pool filter must stay identical in both
                // branches and in the bind code.
                switch (index) {
                    case 0:
                        return 1;
                    case 1:
                        return 0;
                    case 2:
                        int conteurMb = 1;
                        if (activity.connectedPool != null) {
                            ArrayList<Integer> types = new ArrayList<>();
                            for (Product.ProductCategory category : Product.getPoolCategories()) {
                                types.addAll(category.getTypes());
                            }
                            for (Product product : activity.connectedPool.getProducts()) {
                                if (types.contains(product.manufacturerData.getType())) {
                                    conteurMb += 1;
                                }
                            }
                        }
                        return conteurMb;
                    case 3:
                        return 0;
                    default:
                        return 0;
                }
            }



            // Pas encore de piscine configurée
            return 0;
        }

        /**
         * Obtenir le ViewHolder de la vue de l'en-tête
         *
         * @param view la vue de l'en-tête
         * @return un objet ViewHolder
         */
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            // The header layout is custom_header from the section constructor, and the holder
            // expects a tvTitle view in it.
            return new HeaderViewHolder(view);
        }

        /**
         * Appelé lors de la liaison des données à la vue de l'en-tête pour vous permettre de définir les données de l'en-tête.
         *
         * @param holder Le ViewHolder pour la vue Header
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The title was fixed when the adapter built the section, so binding only copies that
            // string into the header view.
            headerViewHolder.tvTitle.setText(title);
        }

        /**
         * Obtenir le ViewHolder du Item View
         *
         * @param view la vue de l'élément du contenu
         * @return un objet ViewHolder
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, final int position) {
            // Every item row gets the same holder type regardless of position, consistent with
            // getItemViewTypeForPosition always returning 0.
            return new EquipmentViewHolder(view);
        }

        /**
         * Appelé lorsque la liaison des données à la vue appelle le ViewHolder pour vous permettre de définir les données de l'élément.
         *
         * @param holder   Le ViewHolder pour le Item View
         * @param position La position de l'élément dans ce {@link Section}
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because getItemViewHolder only ever builds EquipmentViewHolder
            // objects.
            final EquipmentViewHolder equipmentViewHolder = (EquipmentViewHolder) holder;

            // Holders are recycled between sections and positions, so enabled state, alpha and the
            // alert icon are reset before every bind. Otherwise a row would keep the state left by
            // its previous binding. The add-row listeners below build their own lists.
            ArrayList<Integer> types = new ArrayList<>();
            equipmentViewHolder.itemView.setEnabled(true);
            equipmentViewHolder.tvTitle.setAlpha(1);
            equipmentViewHolder.ivAlert.setVisibility(View.GONE);

            // The section index picks how the row is filled. position counts from 0 within this
            // section, not across the whole list.
            switch (index) {

                // ---- RELAY ----
                case 0:
                    // The relay section reports exactly one row, so only position 0 is filled.
                    if (position == 0) {
                        // In garden mode the relay is the garden's relay product. Otherwise the
                        // pool's gateway is used. In that case connectedPool is non-null, because
                        // the pool-mode count is nonzero only when it is set.
                        if (App.getInstance().isConnectedGardenBased()) {
                            // Relay exists
                            if (activity.connectedGarden.getRelayProduct() != null) {
                                equipmentViewHolder.ivProduct.setImageResource(R.drawable.lr_mb_photo);
                                equipmentViewHolder.tvTitle.setText(R.string.myRelay);
                                equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                        // The serial is read when the row is tapped, not at bind
                                        // time, so the tap uses whichever relay product the garden
                                        // holds at that moment.
                                        intent.putExtra("deviceSerialNumber", activity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                            // -- needs to add a relay --
                            else {
                                // Add rows clear and hide the image and show a centered title in
                                // the primary color. Every branch sets image, visibility, color
                                // and gravity, so a recycled holder never keeps a device row's
                                // look.
                                equipmentViewHolder.ivProduct.setImageDrawable(null);
                                equipmentViewHolder.tvTitle.setText(R.string.addARelay);
                                equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                                equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                                equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, HelpBlActivity.class);
                                        ArrayList<Integer> types = new ArrayList<>();
                                        // A fixed list of three type codes is sent to the pairing
                                        // screen. The pool-mode relay add row below sends the same
                                        // list.
                                        types.addAll(Arrays.asList(6, 16, 19));
                                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                        // Every add-device launch on this screen uses request code
                                        // HELP_BL_ACTIVITY. Each passes the device types to offer under the
                                        // same extra key.
                                        activity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                        } else {
                            // Relay exists
                            if (activity.connectedPool.getGateway() != null) {
                                equipmentViewHolder.ivProduct.setImageResource(R.drawable.lr_mb_photo);
                                equipmentViewHolder.tvTitle.setText(R.string.myRelay);
                                equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                        // The gateway is read at tap time, as the garden branch
                                        // does with its relay product.
                                        intent.putExtra("deviceSerialNumber", activity.connectedPool.getGateway().manufacturerData.getSN());
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                            // -- needs to add a relay --
                            else {
                                equipmentViewHolder.ivProduct.setImageDrawable(null);
                                equipmentViewHolder.tvTitle.setText(R.string.addARelay);
                                equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                                equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                                equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, HelpBlActivity.class);
                                        ArrayList<Integer> types = new ArrayList<>();
                                        types.addAll(Arrays.asList(6, 16, 19));
                                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                        activity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                        }
                    }
                    break;

                // ---- WATERING ----
                case 1:
                    // -- le dernier element offre l'ajout d'un device --
                    if (position >= activity.connectedGarden.getWateringProducts().size()) {
                        // Watering rows are bound only in garden mode, where connectedGarden is
                        // non-null. Any position at or beyond the product count is the trailing
                        // add row.
                        equipmentViewHolder.ivProduct.setImageDrawable(null);
                        equipmentViewHolder.tvTitle.setText(R.string.addAnEquipment);
                        equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                        equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                        equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, HelpBlActivity.class);
                                // The watering types are put in a fresh list on every tap.
                                ArrayList<Integer> types = new ArrayList<>();
                                types.addAll(Product.getWateringTypes());
                                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                activity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    }
                    // -- Les autres --
                    else {
                        // ---- Device ----
                        Product product = DataManager.getInstance().getDeviceCache(activity.connectedGarden.getWateringProducts().get(position));
                        // The list entry is resolved through the DataManager device cache, and the
                        // cached product supplies the photo and the name shown.
                        equipmentViewHolder.ivProduct.setImageDrawable(product.getPhoto(true));
                        equipmentViewHolder.tvTitle.setText(product.generalData.getName());
                        equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                        equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                        // In the alert check that follows, && stops before VersionManager is asked
                        // when the feature flag is off. The else branch re-hides the icon in
                        // either case.
                        equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                        // -- icon d'alerte update BLE ? --
                        if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(activity, product, App.getInstance().getPackageName())) {
                            equipmentViewHolder.ivAlert.setVisibility(View.VISIBLE);
                        } else {
                            equipmentViewHolder.ivAlert.setVisibility(View.GONE);
                        }

                        // -- OnClick --
                        equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                // product is the one resolved at bind time. A later rebind
                                // replaces this listener with one for the new product.
                                intent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    }
                    break;

                // ---- POOL ----
                case 2:
                    // In this section the title is stretched to fill the row, the same parameters
                    // the holder constructor applies.
                    equipmentViewHolder.tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    // Pool products are filtered exactly as in getContentItemsTotal. Position p
                    // below products.size() is the p-th matching product, and position
                    // products.size() is the add row. Example: 3 matching products give device
                    // rows 0 to 2 and the add row at 3.
                    ArrayList<Product> products = new ArrayList<>();
                    // With no connected pool there are no device rows; only garden mode then shows
                    // the single configure row.
                    if (activity.connectedPool != null) {
                        ArrayList<Integer> poolTypes = new ArrayList<>();
                        for (Product.ProductCategory category : Product.getPoolCategories()) {
                            poolTypes.addAll(category.getTypes());
                        }
                        for (Product product : activity.connectedPool.getProducts()) {
                            if (poolTypes.contains(product.manufacturerData.getType())) {
                                products.add(product);
                            }
                        }
                        // ---- Device ----
                        if (position < products.size()) {
                            // The product's own photo and name are set first. The type switch
                            // below may then replace them with a category picture and title.
                            final Product product = products.get(position);
                            equipmentViewHolder.ivProduct.setImageDrawable(product.getPhoto(true));
                            equipmentViewHolder.tvTitle.setText(product.generalData.getName());

                            // -- Device SETTINGS AND IMAGE TITLE BASED ON DEVICE TYPE --
                            switch (product.manufacturerData.getType()) {
                                // Which title and image a pool device gets depends only on its
                                // manufacturer type. A type missing from these cases, a 76/77
                                // board with neither metadata flag, or a 253 device whose ipx type
                                // is not 1, 2 or 6 sets neither image nor title. Such a row keeps
                                // the product's own photo and name set just above.
                                case 21:
                                case 23:
                                case 48:
                                case 73:
                                case 151:
                                    // For this group of types the distribution-board flag takes
                                    // priority. Without it, the row is titled with the lrpc
                                    // category name.
                                    if(product.metadata.isDistributionBoard()) {
                                        equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myX, Product.ProductCategory.distributionBoard.getDisplayName()));
                                        equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_distribution_board);
                                    }
                                    else{
                                        equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
                                        // Within the non-board case, types 48 and 73 get a
                                        // different picture from the other three types in the
                                        // group.
                                        if ((product.manufacturerData.getType() == 48) || (product.manufacturerData.getType() == 73)) {
                                            equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpcvs);
                                        } else {
                                            equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpc);
                                        }
                                    }
                                    break;

                                case 33:
                                case 42:
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_pool_box);
                                    equipmentViewHolder.tvTitle.setText(R.string.myLRPB);
                                    break;

                                case 25:
                                case 47:
                                case 55:
                                case 148:
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.float_picto);
                                    equipmentViewHolder.tvTitle.setText(R.string.myAnalyzer);
                                    break;

                                case 71:
                                case 79:
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.icon_lrol);
                                    equipmentViewHolder.tvTitle.setText(R.string.myOPilot);
                                    break;

                                case 87:
                                case 89:
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpcvs);
                                    equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myExpansionModule));
                                    break;

                                case 74:
                                case 75:
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.icon_lrol);
                                    equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myX, Product.ProductCategory.lrlight.getDisplayName()));
                                    break;

                                case 76:
                                case 77:
                                    // If both flags are set, the pool edge picture and name win,
                                    // because that flag is tested first.
                                    if (product.metadata.isPoolEdge()) {
                                        equipmentViewHolder.ivProduct.setImageDrawable(Product.ProductCategory.poolEdge.getPicture(true));
                                        equipmentViewHolder.tvTitle.setText(Product.ProductCategory.poolEdge.getDisplayName());
                                    } else if (product.metadata.isEmecBoard()) {
                                        equipmentViewHolder.ivProduct.setImageDrawable(Product.ProductCategory.emecBoard.getPicture(true));
                                        equipmentViewHolder.tvTitle.setText(Product.ProductCategory.emecBoard.getDisplayName());
                                    }
                                    break;

                                case 99:
                                case 4095:
                                    equipmentViewHolder.ivProduct.setImageDrawable(Product.ProductCategory.lrcan.getPicture(true));
                                    equipmentViewHolder.tvTitle.setText(Product.ProductCategory.lrcan.getDisplayName());
                                    break;

                                case 58:
                                case 59:
                                case 100:
                                case 104:
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrniv);
                                    equipmentViewHolder.tvTitle.setText(R.string.myWaterLevelRegulator);
                                    break;

                                case 29:
                                case 30:
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.pressure_sensor_picto);
                                    equipmentViewHolder.tvTitle.setText(R.string.myPressureAnalyzer);
                                    break;
                                // Ipx devices choose picture and title from the ipx type in
                                // ipxData rather than from the manufacturer type.
                                case IPX.TYPE:
                                    switch (product.ipxData.getmIpxType()) {
                                        case 1:
                                            equipmentViewHolder.tvTitle.setText(R.string.myIpxTreatmentDevice);
                                            equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_electrolyseur);
                                            break;

                                        case 2:
                                            equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_robot);
                                            equipmentViewHolder.tvTitle.setText(R.string.mySweelerRobot);
                                            break;
                                        case 6:
                                            equipmentViewHolder.ivProduct.setImageResource(R.drawable.conductivity_sensor_picto);
                                            equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myX, Product.ProductCategory.twoWirePowerMonitoringController.getDisplayName()));
                                            break;
                                    }
                                    break;
                            }

                            // -- couleur de l'image --
                            if (equipmentViewHolder.ivProduct.getDrawable() != null) {
                            // mutate() gives this drawable its own state, so tinting it with the
                            // primary color leaves other drawables loaded from the same resource
                            // untouched. The tint applies to whatever the view holds, including
                            // the product's own photo when no case replaced it.
                            equipmentViewHolder.ivProduct.getDrawable().mutate();
                            equipmentViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            }
                            equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                            equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                            equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                            // -- icon d'alerte update BLE ? --
                            if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(activity, product, App.getInstance().getPackageName())) {
                                equipmentViewHolder.ivAlert.setVisibility(View.VISIBLE);
                            } else {
                                equipmentViewHolder.ivAlert.setVisibility(View.GONE);
                            }

                            // -- OnClick --
                            equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                    // product is final and captured at bind time, so the tap opens
                                    // the device this row was last bound to.
                                    intent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                                }
                            });
                        }
                        // -- needs to add a pool product --
                        else {
                            // Trailing row when a pool exists. It opens setup rather than pairing,
                            // passing a feature-step list that holds only the pool step.
                            equipmentViewHolder.ivProduct.setImageDrawable(null);
                            equipmentViewHolder.tvTitle.setText(R.string.addAnEquipment);
                            equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                            equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                            equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Started without a request code, so the list picks up any
                                    // change on return through onResume rather than through a
                                    // result.
                                    Intent intent = new Intent(activity, StartSetupActivity.class);
                                    intent.putExtra("fromInstallation", true);
                                    ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> poolDevices = new ArrayList<>();
                                    poolDevices.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                                    intent.putExtra("featureSteps", poolDevices);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                }
                            });
                        }
                    } else {

                        // -- needs to configure a pool --

                        if(App.getInstance().isConnectedGardenBased()) {
                            {
                                // Garden mode without a connected pool: the pool section's single
                                // row invites configuring one.
                                equipmentViewHolder.ivProduct.setImageDrawable(null);
                                equipmentViewHolder.tvTitle.setText(R.string.configureAConnectedPool);
                                equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                                equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                                equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same extras as the setup row above, but the target is
                                        // the pool settings screen.
                                        Intent intent = new Intent(activity, PoolSettingsActivity.class);
                                        intent.putExtra("fromInstallation", true);
                                        ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> poolDevices = new ArrayList<>();
                                        poolDevices.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                                        intent.putExtra("featureSteps", poolDevices);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                       }
                    }
                    break;

                // Lighting mirrors watering. Its rows are bound only in garden mode, and the last
                // position is the add row.
                case 3:
                    // -- le dernier element offre l'ajout d'un device --
                    if (position >= activity.connectedGarden.getLightingProducts().size()) {
                        // Add row styled like the others: no image, centered primary-colored
                        // title.
                        equipmentViewHolder.ivProduct.setImageDrawable(null);
                        equipmentViewHolder.tvTitle.setText(R.string.addAnEquipment);
                        equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                        equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                        equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, HelpBlActivity.class);
                                // The lighting types are put in a fresh list on every tap.
                                ArrayList<Integer> types = new ArrayList<>();
                                types.addAll(Product.getLightingTypes());
                                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                activity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    }
                    // -- Les autres --
                    else {
                        // ---- Device ----
                        Product product = DataManager.getInstance().getDeviceCache(activity.connectedGarden.getLightingProducts().get(position));
                        // Same cache lookup, alert rule and tap target as watering devices.
                        equipmentViewHolder.ivProduct.setImageDrawable(product.getPhoto(true));
                        equipmentViewHolder.tvTitle.setText(product.generalData.getName());
                        equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                        equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                        equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                        // -- icon d'alerte update BLE ? --
                        if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(activity, product, App.getInstance().getPackageName())) {
                            equipmentViewHolder.ivAlert.setVisibility(View.VISIBLE);
                        } else {
                            equipmentViewHolder.ivAlert.setVisibility(View.GONE);
                        }

                        // -- OnClick --
                        equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                intent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    }
                    break;
            }
        }

        /**
         * Obtenir le type de vue d'élément à la position spécifiée
         *
         * @param position La position de l'article dans la RecyclerView
         * @return le type d'item view à la position donnée
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every item shares one view type. Rows can therefore be recycled across positions and
            // sections, and the bind code sets every view attribute it uses.
            return 0;
        }

        /**
         * ViewHolder dédié à la section (titre)
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            /**
             * Title view of the custom_header layout, looked up once per holder.
             */
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                // Looked up once here, so each bind only sets text.
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        /**
         * ViewHolder dédié pour les éléments réels de la section
         */
        class EquipmentViewHolder extends RecyclerView.ViewHolder {
            /**
             * Product picture. It is tinted for pool rows, shows the raw photo for watering and
             * lighting devices, and is cleared for add rows.
             */
            private final ImageView ivProduct;
            /**
             * Update-available badge, styled once here; each bind decides whether to show it.
             */
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public EquipmentViewHolder(View view) {
                super(view);
                // The ids come from the account_custom_listitem layout given to the section
                // constructor.
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);

                // -- icone d'alerte BLE --
                Drawable circle = ContextCompat.getDrawable(activity, R.drawable.black_circle);
                // The circle resource is mutated before its blue tint, so other users of
                // black_circle keep their own color.
                circle.mutate();

                ivAlert.setBackground(circle);
                ivAlert.setImageResource(R.drawable.update_arrow_down);
                // The arrow is tinted white so it stands out on the blue circle tinted on the next
                // line.
                ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                ivAlert.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
                // Hidden until a bind finds the feature enabled and VersionManager reports a BLE
                // update for the product.
                ivAlert.setVisibility(View.GONE);

                // The title fills the row; the pool section re-applies the same parameters when
                // binding.
                tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            }
        }
    }
}
