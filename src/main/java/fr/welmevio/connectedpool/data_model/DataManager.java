package fr.welmevio.connectedpool.data_model;

import android.content.Context;
import android.content.SharedPreferences;

import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.IndicatorsData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;
import fr.welmevio.connectedpool.data_model.models.Site;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.IPX;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's store: the devices (products) and their editing copies, the pools, gardens and sites,
 * and the reference data the platform sends (presets, agencies, consent conditions, backups).
 *
 * Per device, three copies exist:
 * - the device itself, in the devices list, which reflects the controller;
 * - the cache (getDeviceCache), the copy the screens edit;
 * - the current copy (saveCurrent / getLastDevice / dropCurrent), a snapshot of edits not yet
 *   written to the controller, kept until the controller has them.
 *
 * Everything is kept as JSON of the models in SharedPreferences, one entry per device, current
 * copy, pool and garden. Demo products and pools are never stored.
 */
public class DataManager {

    public static DataManager instance;

    private static final String PREFERENCES_DEVICES = "dm_devices";
    private static final String PREFERENCES_CURRENTS = "dm_currents";
    private static final String PREFERENCES_POOLS = "dm_pools";
    private static final String PREFERENCES_GARDENS = "dm_gardens";
    private static final String PREFERENCES_DATA = "dm_data";

    private static final String KEY_TEMPERATURE_SCHEDULE_PRESETS = "temperatureSchedulePresets";
    private static final String KEY_SENSORS_CONFIGURATION_PRESETS = "sensorsConfigurationPresets";
    private static final String KEY_VARIABLE_SPEED_PUMP_PRESETS = "variableSpeedPumpPresets";
    private static final String KEY_AGENCIES = "agencies";
    private static final String KEY_BLACKLIST = "blacklist";
    private static final String KEY_DATA_USAGE_CONDITION = "dataUsageCondition";
    private static final String KEY_USERS_MODULE_REQUESTS = "usersModuleRequests";
    private static final String KEY_SITES = "sites";
    private static final String KEY_BACKUPS_PREFIX = "backups_";

    /**
     * Sections of a product that Product.jsonEncode does not write, kept under this key of the
     * stored JSON.
     */
    private static final String KEY_SECTIONS = "storedSections";

    private static final List<Integer> LIGHTING_TYPES = Arrays.asList(66, 67, 71, 74, 75, 79, 87, 89);
    private static final List<Integer> WATERING_TYPES = Arrays.asList(18, 26, 34, 38, 46, 82, 116, 117, 124, 126, 162, 178, 214, 222, 226, 230, 238, 242, 250, 3618);
    private static final List<Integer> AGRICULTURAL_TYPES = Arrays.asList(98, 102, 110);
    private static final List<Integer> IPX_CONTROLLER_TYPES = Arrays.asList(21, 23, 48, 73, 151);

    private final Context context;
    private final SharedPreferences devicesPreferences;
    private final SharedPreferences currentsPreferences;
    private final SharedPreferences poolsPreferences;
    private final SharedPreferences gardensPreferences;
    private final SharedPreferences dataPreferences;

    private final ArrayList<Product> devicesList = new ArrayList<>();
    private final HashMap<String, Product> devicesCache = new HashMap<>();
    private final HashMap<String, Product> lastDevices = new HashMap<>();
    private final ArrayList<Product> nearbyBluetoothDevicesList = new ArrayList<>();
    private final ArrayList<ConnectedPool> connectedPoolsList = new ArrayList<>();
    private final ArrayList<ConnectedGarden> connectedGardensList = new ArrayList<>();
    private final ArrayList<Site> siteList = new ArrayList<>();
    private final ArrayList<User> customerList = new ArrayList<>();

    private final Random random = new Random();

    public static synchronized DataManager getInstance() {
        if (instance == null)
            instance = new DataManager(App.getInstance());
        return instance;
    }

    public DataManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        devicesPreferences = this.context.getSharedPreferences(PREFERENCES_DEVICES, Context.MODE_PRIVATE);
        currentsPreferences = this.context.getSharedPreferences(PREFERENCES_CURRENTS, Context.MODE_PRIVATE);
        poolsPreferences = this.context.getSharedPreferences(PREFERENCES_POOLS, Context.MODE_PRIVATE);
        gardensPreferences = this.context.getSharedPreferences(PREFERENCES_GARDENS, Context.MODE_PRIVATE);
        dataPreferences = this.context.getSharedPreferences(PREFERENCES_DATA, Context.MODE_PRIVATE);
        // Set before loading, so that models reading the store while they are rebuilt find this
        // one instead of building another.
        instance = this;
        load();
    }

    /**
     * Reads back everything stored. An entry that cannot be read is dropped from the store.
     */
    private void load() {
        for (Map.Entry<String, ?> entry : devicesPreferences.getAll().entrySet()) {
            Product product = readProduct(entry.getValue());
            if (product != null)
                devicesList.add(product);
            else
                devicesPreferences.edit().remove(entry.getKey()).apply();
        }

        for (Map.Entry<String, ?> entry : currentsPreferences.getAll().entrySet()) {
            Product product = readProduct(entry.getValue());
            if (product != null)
                lastDevices.put(entry.getKey(), product);
            else
                currentsPreferences.edit().remove(entry.getKey()).apply();
        }

        for (Map.Entry<String, ?> entry : poolsPreferences.getAll().entrySet()) {
            try {
                connectedPoolsList.add(initConnectedPoolFromJSON(new JSONObject(String.valueOf(entry.getValue()))));
            } catch (JSONException | RuntimeException e) {
                poolsPreferences.edit().remove(entry.getKey()).apply();
            }
        }

        for (Map.Entry<String, ?> entry : gardensPreferences.getAll().entrySet()) {
            try {
                connectedGardensList.add(initConnectedGardenFromJSON(new JSONObject(String.valueOf(entry.getValue()))));
            } catch (JSONException | RuntimeException e) {
                gardensPreferences.edit().remove(entry.getKey()).apply();
            }
        }

        JSONArray sites = readArray(KEY_SITES);
        for (int i = 0; i < sites.length(); i++) {
            JSONObject site = sites.optJSONObject(i);
            if (site != null)
                siteList.add(new Site(site));
        }
    }

    private Product readProduct(Object stored) {
        try {
            return initFromJSON(new JSONObject(String.valueOf(stored)));
        } catch (JSONException | RuntimeException e) {
            Log.e("DataManager", "Unreadable stored product: " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- product creation

    /**
     * A new product of that manufacturer type with the sections its family uses, or null for a
     * type the app does not know.
     */
    public Product createProductWithManufacturerType(int type) {
        return createProductWithManufacturerType(type, 0);
    }

    /**
     * For an ipX module (type 253) ipxType gives what it drives; it is ignored for other types.
     */
    public Product createProductWithManufacturerType(int type, int ipxType) {
        return createProduct(type, ipxType, false);
    }

    private Product createProduct(int type, int ipxType, boolean isDemo) {
        if (type == IPX.TYPE) {
            IPX ipx = new IPX(isDemo);
            if (ipxType != 0)
                ipx.ipxData.setmIpxType(ipxType);
            return ipx;
        }

        if (WFBLUtils.DonneLibelleManufacturerType(type).isEmpty())
            return null;

        Product product = new Product(isDemo);
        product.manufacturerData.setType(type);
        addSections(product);
        return product;
    }

    /**
     * Gives a product the sections of its family, sized from its numbers of inputs and outputs.
     */
    private static void addSections(Product product) {
        int type = product.manufacturerData.getType();

        if (product.isRelayProduct()) {
            product.relayInventory = new RelayInventory();
            product.relayScanStatusData = new RelayScanStatusData();
        }

        if (product.isPoolProgrammingProduct())
            product.poolProgramming = new PoolProgramming();

        if (IPX_CONTROLLER_TYPES.contains(type))
            product.ipxData = new IpxData();

        if (LIGHTING_TYPES.contains(type)) {
            product.lightingData = new LightingData();
            product.lightingStatusData = new LightingStatusData();
        }

        // Type 66 (and 98 below) sends its master valve delay with its name on installation.
        if (WATERING_TYPES.contains(type) || type == 66 || type == 98) {
            product.irrigationData = new IrrigationData();
            product.irrigationStatusData = new IrrigationStatusData();
        }

        if (type == 82)
            product.mistingData = new MistingData();

        if (AGRICULTURAL_TYPES.contains(type) || product.isWaterLevelRegulator()) {
            product.agriculturalData = new AgriculturalData();
            product.agriculturalStatusData = new AgriculturalStatusData();
        }

        int nbIn = product.manufacturerData.getNbIn();
        if (nbIn > 0 || !product.getSupportedSensorTypes().isEmpty() || product.isPoolProgrammingProduct()
                || product.isPoolSensorProduct() || product.isPressureAnalyzer() || product.isWaterLevelRegulator()
                || product.isCanLevelIndicator())
            product.inputsData = new InputsData(Math.max(1, nbIn));

        // The variable speed pool box also reports two level indicators.
        if (type == 42)
            product.indicatorsData = new IndicatorsData(2);

        if (product.isPoolSensorProduct() || product.isLoRaWANProduct())
            product.loRaWANData = new LoRaWANData();
    }

    /**
     * A demo product of that type: a serial number of its own (type, "DE", random digits and the
     * app's client code), its default name and configuration, online. For an ipX module, model is
     * its ipX type. It is never stored.
     */
    public Product createDemoProductWithManufacturerType(int type, String demoName, int model) {
        Product product = createProduct(type, model, true);
        if (product == null)
            return null;

        String serialNumber;
        do {
            if (type == IPX.TYPE) {
                serialNumber = String.format(Locale.US, "%02X%04X%02X%02X%012X%04X", type, model, 2, 2, random.nextLong() & 0xFFFFFFFFFFFFL, 1);
            } else {
                serialNumber = String.format(Locale.US, "%02XDE%08X00%02X", type, random.nextInt(), App.getInstance().getClientID() & 0xFF);
            }
        } while (getDevice(serialNumber) != null);
        product.manufacturerData.setSN(serialNumber);
        product.generalData.setName(product.getDefaultName());

        product.initDataForDemo(demoName);
        // The water level regulator defaults are computed from the first pool.
        if (!product.isWaterLevelRegulator() || !connectedPoolsList.isEmpty())
            product.setDefaultConfiguration();

        product.communicationData.setOnline();
        return product;
    }

    // ---------------------------------------------------------------- JSON of products

    /**
     * Builds a product from its JSON. The sections stored with it are read back; for a JSON that
     * carries none (a Product.clone()), they are copied from the known copy of the same device:
     * its cache, else its current copy, else the device.
     */
    public Product initFromJSON(JSONObject json) {
        ManufacturerData manufacturerData = new ManufacturerData();
        manufacturerData.jsonDecode(json);
        int type = manufacturerData.getType();

        JSONObject sections = json.optJSONObject(KEY_SECTIONS);
        Product source = null;
        if (sections == null) {
            source = knownCopy(manufacturerData.getSN());
            if (source != null)
                sections = encodeSections(source);
        }

        int ipxType = 0;
        if (type == IPX.TYPE) {
            if (source != null && source.ipxData != null)
                ipxType = source.ipxData.getmIpxType();
            else
                ipxType = ipxTypeFromSerialNumber(manufacturerData.getSN());
        }

        Product product = createProductWithManufacturerType(type, ipxType);
        if (product == null)
            product = new Product();
        product.jsonDecode(json);

        if (sections != null)
            decodeSections(product, sections);
        if (source != null)
            copyStatus(source, product);
        return product;
    }

    private Product knownCopy(String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty())
            return null;
        Product copy = devicesCache.get(serialNumber);
        if (copy == null)
            copy = lastDevices.get(serialNumber);
        if (copy == null)
            copy = getDevice(serialNumber);
        return copy;
    }

    private static int ipxTypeFromSerialNumber(String serialNumber) {
        // ipX serial numbers carry the ipX type right after the manufacturer type: "FD0001...".
        if (serialNumber == null || serialNumber.length() < 6)
            return 0;
        try {
            return Integer.parseInt(serialNumber.substring(2, 6), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject encodeForStorage(Product product) {
        JSONObject json = new JSONObject();
        product.jsonEncode(json);
        try {
            json.put(KEY_SECTIONS, encodeSections(product));
        } catch (JSONException e) {
            Log.e("DataManager", "Sections not encoded: " + e);
        }
        return json;
    }

    private static JSONObject encodeSections(Product product) {
        JSONObject sections = new JSONObject();
        try {
            if (product.poolProgramming != null) {
                JSONObject section = new JSONObject();
                product.poolProgramming.jsonEncode(section);
                sections.put("poolProgramming", section);
            }
            if (product.lightingData != null) {
                JSONObject section = new JSONObject();
                product.lightingData.jsonEncode(section);
                sections.put("lightingData", section);
            }
            if (product.irrigationData != null) {
                JSONObject section = new JSONObject();
                product.irrigationData.jsonEncode(section);
                sections.put("irrigationData", section);
            }
            if (product.agriculturalData != null) {
                JSONObject section = new JSONObject();
                product.agriculturalData.jsonEncode(section);
                sections.put("agriculturalData", section);
            }
            if (product.mistingData != null)
                sections.put("mistingData", product.mistingData.jsonEncode(new JSONObject()));
            if (product.inputsData != null) {
                JSONObject section = new JSONObject();
                product.inputsData.jsonEncode(section);
                sections.put("inputsData", section);
            }
            if (product.indicatorsData != null) {
                JSONObject section = new JSONObject();
                product.indicatorsData.jsonEncode(section);
                sections.put("indicatorsData", section);
            }
            if (product.ipxData != null) {
                JSONObject section = new JSONObject();
                product.ipxData.jsonEncode(section);
                sections.put("ipxData", section);
            }
            if (product.relayInventory != null) {
                JSONObject section = new JSONObject();
                product.relayInventory.jsonEncode(section);
                sections.put("relayInventory", section);
            }
            if (product.loRaWANData != null) {
                JSONObject section = new JSONObject();
                product.loRaWANData.jsonEncode(section);
                sections.put("loRaWANData", section);
            }
        } catch (JSONException e) {
            Log.e("DataManager", "Sections not encoded: " + e);
        }
        return sections;
    }

    private static void decodeSections(Product product, JSONObject sections) {
        JSONObject section;
        if (product.poolProgramming != null && (section = sections.optJSONObject("poolProgramming")) != null)
            product.poolProgramming.jsonDecode(section);
        if (product.lightingData != null && (section = sections.optJSONObject("lightingData")) != null)
            product.lightingData.jsonDecode(section);
        if (product.irrigationData != null && (section = sections.optJSONObject("irrigationData")) != null)
            product.irrigationData.jsonDecode(section);
        if (product.agriculturalData != null && (section = sections.optJSONObject("agriculturalData")) != null)
            product.agriculturalData.jsonDecode(section);
        if (product.mistingData != null && (section = sections.optJSONObject("mistingData")) != null)
            product.mistingData.jsonDecode(section);
        if (product.inputsData != null && (section = sections.optJSONObject("inputsData")) != null)
            product.inputsData.jsonDecode(section);
        if (product.indicatorsData != null && (section = sections.optJSONObject("indicatorsData")) != null)
            product.indicatorsData.jsonDecode(section);
        if (product.ipxData != null && (section = sections.optJSONObject("ipxData")) != null)
            product.ipxData.jsonDecode(section);
        if (product.relayInventory != null && (section = sections.optJSONObject("relayInventory")) != null)
            product.relayInventory.jsonDecode(section);
        if (product.loRaWANData != null && (section = sections.optJSONObject("loRaWANData")) != null)
            product.loRaWANData.jsonDecode(section);
    }

    /**
     * The live state is not part of the JSON: it is copied object to object.
     */
    private static void copyStatus(Product source, Product target) {
        if (source.irrigationStatusData != null && target.irrigationStatusData != null)
            source.irrigationStatusData.copyFieldsTo(target.irrigationStatusData);
        if (source.agriculturalStatusData != null && target.agriculturalStatusData != null)
            source.agriculturalStatusData.copyFieldsTo(target.agriculturalStatusData);
        if (source.lightingStatusData != null && target.lightingStatusData != null) {
            for (int line = 0; line < LightingData.NB_LINES; line++)
                target.lightingStatusData.setONTime(line, source.lightingStatusData.getONTime(line));
        }
    }

    /**
     * A copy of the product that shares nothing with it.
     */
    private Product duplicate(Product product) {
        Product copy = initFromJSON(encodeForStorage(product));
        copyStatus(product, copy);
        return copy;
    }

    /**
     * Turns a module as the platform sends it into a product: its type comes from the known
     * device with the same serial number, else from the platform type name, else from the first
     * two characters of the serial number. Null when the type is unknown.
     */
    public Product convertIJCModuleToProduct(JSONObject module) {
        if (module == null)
            return null;

        String serialNumber = module.optString("serialNumber", "");
        Product known = serialNumber.isEmpty() ? null : getDevice(serialNumber);

        int type = 0;
        int ipxType = module.optInt("ipxType", 0);
        if (known != null) {
            type = known.manufacturerData.getType();
            if (known.ipxData != null && ipxType == 0)
                ipxType = known.ipxData.getmIpxType();
        }
        if (type == 0)
            type = typeFromPlatformType(module.optString("type", ""));
        if (type == 0 && serialNumber.length() >= 2) {
            try {
                type = Integer.parseInt(serialNumber.substring(0, 2), 16);
            } catch (NumberFormatException ignored) {
            }
        }
        if (type == IPX.TYPE && ipxType == 0)
            ipxType = ipxTypeFromSerialNumber(serialNumber);

        Product product = createProductWithManufacturerType(type, ipxType);
        if (product == null)
            return null;

        product.manufacturerData.setSN(serialNumber);
        product.jsonIJCDecode(module);
        if (!(product instanceof IPX)) {
            if (product.inputsData != null)
                product.inputsData.jsonIJCDecode(module);
            if (product.ipxData != null)
                product.ipxData.jsonIJCDecode(module);
        }
        if (product.indicatorsData != null)
            product.indicatorsData.jsonIJCDecode(module);
        if (product.irrigationData != null)
            product.irrigationData.jsonIJCDecode(module);
        return product;
    }

    private static int typeFromPlatformType(String platformType) {
        if (platformType == null || platformType.isEmpty())
            return 0;
        if (platformType.equals("distribution-board"))
            return 0;
        for (int type = 1; type <= 4095; type++) {
            if (platformType.equals(Product.getPlatformType(type)))
                return type;
        }
        return 0;
    }

    /**
     * The module as the platform registers it: the product's web form, plus its serial number,
     * platform type, software version and the web form of its inputs, indicators, ipX data and
     * watering characteristics.
     */
    public JSONObject getDeviceJSONRepresentationForPlatformAddition(Product product) {
        JSONObject json = new JSONObject();
        if (product == null)
            return json;

        product.jsonIJCEncode(json);
        try {
            json.put("serialNumber", product.manufacturerData.getSN());
            json.put("type", product.getPlatformType());
            json.put("softwareVersion", product.manufacturerData.getVSoftString());
        } catch (JSONException e) {
            Log.e("DataManager", "Module not encoded: " + e);
        }
        if (!(product instanceof IPX)) {
            if (product.inputsData != null)
                product.inputsData.jsonIJCEncode(json, product.manufacturerData.getNbOut());
            if (product.ipxData != null)
                product.ipxData.jsonIJCEncode(json);
        }
        if (product.indicatorsData != null)
            product.indicatorsData.jsonIJCEncode(json);
        if (product.irrigationData != null)
            product.irrigationData.jsonIJCEncode(json);
        return json;
    }

    // ---------------------------------------------------------------- devices

    public ArrayList<Product> getDevicesList() {
        return devicesList;
    }

    private static String serialNumberOf(Product product) {
        return product != null && product.manufacturerData.getSN() != null ? product.manufacturerData.getSN() : "";
    }

    /**
     * The device with that serial number, null when there is none.
     */
    public Product getDevice(String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty())
            return null;
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (serialNumber.equals(device.manufacturerData.getSN()))
                    return device;
            }
        }
        return null;
    }

    /**
     * The stored device matching the product: the product itself when listed, else the device
     * with its serial number, else (no serial number yet) the device with its Bluetooth address.
     */
    public Product getDevice(Product product) {
        if (product == null)
            return null;
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (device == product)
                    return device;
            }
        }
        String serialNumber = serialNumberOf(product);
        if (!serialNumber.isEmpty())
            return getDevice(serialNumber);
        return getDeviceWithAddress(product.manufacturerData.getBleAddress());
    }

    public Product getDeviceWithPlatformId(String platformId) {
        if (platformId == null || platformId.isEmpty())
            return null;
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (platformId.equals(device.manufacturerData.getIdIJC()))
                    return device;
            }
        }
        return null;
    }

    public Product getDeviceWithAddress(String address) {
        if (address == null || address.isEmpty())
            return null;
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (address.equalsIgnoreCase(device.manufacturerData.getBleAddress()))
                    return device;
            }
        }
        return null;
    }

    /**
     * Lists the product. Another instance listed with the same serial number is replaced by this
     * one, at the same place.
     */
    public void addProductToDevicesList(Product product) {
        if (product == null)
            return;
        String serialNumber = serialNumberOf(product);
        synchronized (devicesList) {
            for (int i = 0; i < devicesList.size(); i++) {
                Product device = devicesList.get(i);
                if (device == product)
                    return;
                if (!serialNumber.isEmpty() && serialNumber.equals(device.manufacturerData.getSN())) {
                    devicesList.set(i, product);
                    return;
                }
            }
            devicesList.add(product);
        }
    }

    /**
     * Stores the product (not a demo one, nor one without a serial number).
     */
    public void saveProduct(Product product) {
        String serialNumber = serialNumberOf(product);
        if (serialNumber.isEmpty() || product.isDemo())
            return;
        devicesPreferences.edit().putString(serialNumber, encodeForStorage(product).toString()).apply();
    }

    public boolean isDevicePersisted(Product product) {
        String serialNumber = serialNumberOf(product);
        return !serialNumber.isEmpty() && devicesPreferences.contains(serialNumber);
    }

    /**
     * Forgets the device: out of the list, the store and the cache.
     */
    public void dropProduct(Product product) {
        if (product == null)
            return;
        String serialNumber = serialNumberOf(product);
        synchronized (devicesList) {
            Iterator<Product> iterator = devicesList.iterator();
            while (iterator.hasNext()) {
                Product device = iterator.next();
                if (device == product || (!serialNumber.isEmpty() && serialNumber.equals(device.manufacturerData.getSN())))
                    iterator.remove();
            }
        }
        if (!serialNumber.isEmpty()) {
            devicesCache.remove(serialNumber);
            devicesPreferences.edit().remove(serialNumber).apply();
        }
    }

    /**
     * The copy of the device the screens edit, made on first use from the current copy when one
     * exists, else from the device. Null for a product without a serial number.
     */
    public Product getDeviceCache(Product product) {
        String serialNumber = serialNumberOf(product);
        if (serialNumber.isEmpty())
            return null;

        Product cache = devicesCache.get(serialNumber);
        if (cache == null) {
            Product source = lastDevices.get(serialNumber);
            if (source == null)
                source = getDevice(serialNumber);
            if (source == null)
                source = product;
            cache = duplicate(source);
            devicesCache.put(serialNumber, cache);
        }
        return cache;
    }

    /**
     * Keeps a snapshot of the product as its current copy: edits waiting to be written to the
     * controller.
     */
    public void saveCurrent(Product product) {
        String serialNumber = serialNumberOf(product);
        if (serialNumber.isEmpty())
            return;
        lastDevices.put(serialNumber, duplicate(product));
        if (!product.isDemo())
            currentsPreferences.edit().putString(serialNumber, encodeForStorage(product).toString()).apply();
    }

    /**
     * The current copy of the device, null when the controller has every edit.
     */
    public Product getLastDevice(Product product) {
        String serialNumber = serialNumberOf(product);
        return serialNumber.isEmpty() ? null : lastDevices.get(serialNumber);
    }

    public void dropCurrent(Product product) {
        String serialNumber = serialNumberOf(product);
        if (serialNumber.isEmpty())
            return;
        lastDevices.remove(serialNumber);
        currentsPreferences.edit().remove(serialNumber).apply();
    }

    /**
     * The serial number read from the controller is authoritative for its client code (its last
     * four characters): when the known serial number differs from it only there, the product takes
     * the controller's, and its copies follow.
     */
    public void checkClientIdInSN(Product product, String serialNumber) {
        if (product == null || serialNumber == null || serialNumber.length() < 4)
            return;
        String known = serialNumberOf(product);
        if (known.isEmpty() || known.equals(serialNumber) || known.length() != serialNumber.length())
            return;
        String prefix = serialNumber.substring(0, serialNumber.length() - 4);
        if (!known.substring(0, known.length() - 4).equalsIgnoreCase(prefix))
            return;

        Log.d("DataManager", "Client code of " + known + " corrected to " + serialNumber);
        boolean persisted = isDevicePersisted(product);
        Product cache = devicesCache.remove(known);
        Product last = lastDevices.remove(known);
        devicesPreferences.edit().remove(known).apply();
        currentsPreferences.edit().remove(known).apply();

        product.manufacturerData.setSN(serialNumber);
        if (cache != null) {
            cache.manufacturerData.setSN(serialNumber);
            devicesCache.put(serialNumber, cache);
        }
        if (last != null) {
            last.manufacturerData.setSN(serialNumber);
            saveCurrent(last);
        }
        if (persisted)
            saveProduct(product);
    }

    // ---------------------------------------------------------------- nearby Bluetooth devices

    public ArrayList<Product> getNearbyBluetoothDevicesList() {
        return nearbyBluetoothDevicesList;
    }

    /**
     * The nearby product matching this one: itself, or one with the same serial number, or one
     * with the same Bluetooth address.
     */
    public Product getNearbyBluetoothDevice(Product product) {
        if (product == null)
            return null;
        int index = indexOfNearby(product);
        return index >= 0 ? nearbyBluetoothDevicesList.get(index) : null;
    }

    /**
     * Adds the product, or puts it in place of the nearby product it matches.
     */
    public void addProductToBluetoothNearbyDevicesList(Product product) {
        if (product == null)
            return;
        synchronized (nearbyBluetoothDevicesList) {
            int index = indexOfNearby(product);
            if (index >= 0)
                nearbyBluetoothDevicesList.set(index, product);
            else
                nearbyBluetoothDevicesList.add(product);
        }
    }

    private int indexOfNearby(Product product) {
        String serialNumber = serialNumberOf(product);
        String address = product.manufacturerData.getBleAddress();
        synchronized (nearbyBluetoothDevicesList) {
            for (int i = 0; i < nearbyBluetoothDevicesList.size(); i++) {
                Product nearby = nearbyBluetoothDevicesList.get(i);
                if (nearby == product)
                    return i;
                if (!serialNumber.isEmpty() && serialNumber.equals(nearby.manufacturerData.getSN()))
                    return i;
                if (address != null && !address.isEmpty() && address.equalsIgnoreCase(nearby.manufacturerData.getBleAddress()))
                    return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- pools and gardens

    public ArrayList<ConnectedPool> getConnectedPoolsList() {
        return connectedPoolsList;
    }

    public ConnectedPool getConnectedPool(String remoteIdentifier) {
        if (remoteIdentifier == null || remoteIdentifier.isEmpty())
            return null;
        for (ConnectedPool pool : connectedPoolsList) {
            if (remoteIdentifier.equals(pool.getRemoteIdentifier()))
                return pool;
        }
        return null;
    }

    /**
     * Lists the pool, unless it or a pool with the same identifier is already listed.
     */
    public void addConnectedPoolToList(ConnectedPool pool) {
        if (pool == null || connectedPoolsList.contains(pool))
            return;
        if (!pool.getRemoteIdentifier().isEmpty() && getConnectedPool(pool.getRemoteIdentifier()) != null)
            return;
        connectedPoolsList.add(pool);
    }

    /**
     * Stores the pool once the platform has given it an identifier; demo pools are not stored.
     */
    public void saveConnectedPool(ConnectedPool pool) {
        if (pool == null || pool.isDemo() || pool.getRemoteIdentifier().isEmpty())
            return;
        JSONObject json = new JSONObject();
        pool.jsonEncode(json);
        poolsPreferences.edit().putString(pool.getRemoteIdentifier(), json.toString()).apply();
    }

    /**
     * Forgets the pool: out of the list and the store.
     */
    public void dropConnectedPool(ConnectedPool pool) {
        if (pool == null)
            return;
        connectedPoolsList.remove(pool);
        if (!pool.getRemoteIdentifier().isEmpty())
            poolsPreferences.edit().remove(pool.getRemoteIdentifier()).apply();
    }

    /**
     * Takes the pool out of the list only (the demo pools).
     */
    public void removePoolFromList(ConnectedPool pool) {
        connectedPoolsList.remove(pool);
    }

    public ConnectedPool initConnectedPoolFromJSON(JSONObject json) {
        ConnectedPool pool = new ConnectedPool();
        pool.jsonDecode(json);
        return pool;
    }

    public ArrayList<ConnectedGarden> getConnectedGardensList() {
        return connectedGardensList;
    }

    public ConnectedGarden getConnectedGarden(String remoteIdentifier) {
        if (remoteIdentifier == null || remoteIdentifier.isEmpty())
            return null;
        for (ConnectedGarden garden : connectedGardensList) {
            if (remoteIdentifier.equals(garden.getRemoteIdentifier()))
                return garden;
        }
        return null;
    }

    public void addConnectedGardenToList(ConnectedGarden garden) {
        if (garden == null || connectedGardensList.contains(garden))
            return;
        if (!garden.getRemoteIdentifier().isEmpty() && getConnectedGarden(garden.getRemoteIdentifier()) != null)
            return;
        connectedGardensList.add(garden);
    }

    public void saveConnectedGarden(ConnectedGarden garden) {
        if (garden == null || garden.getRemoteIdentifier().isEmpty())
            return;
        JSONObject json = new JSONObject();
        garden.jsonEncode(json);
        gardensPreferences.edit().putString(garden.getRemoteIdentifier(), json.toString()).apply();
    }

    public void dropConnectedGarden(ConnectedGarden garden) {
        if (garden == null)
            return;
        connectedGardensList.remove(garden);
        if (!garden.getRemoteIdentifier().isEmpty())
            gardensPreferences.edit().remove(garden.getRemoteIdentifier()).apply();
    }

    public ConnectedGarden initConnectedGardenFromJSON(JSONObject json) {
        ConnectedGarden garden = new ConnectedGarden();
        garden.jsonDecode(json);
        return garden;
    }

    // ---------------------------------------------------------------- sites and customers

    public ArrayList<Site> getSiteList() {
        return siteList;
    }

    /**
     * Puts the site in place of the one with the same identifier, or adds it, and stores the
     * sites.
     */
    public void addOrUpdateSite(Site site) {
        if (site == null)
            return;
        boolean replaced = false;
        for (int i = 0; i < siteList.size(); i++) {
            if (siteList.get(i).getId().equals(site.getId())) {
                siteList.set(i, site);
                replaced = true;
                break;
            }
        }
        if (!replaced)
            siteList.add(site);

        JSONArray sites = new JSONArray();
        for (Site known : siteList)
            sites.put(known.toJson());
        dataPreferences.edit().putString(KEY_SITES, sites.toString()).apply();
    }

    /**
     * The customers whose pools or gardens a professional user may open.
     */
    public ArrayList<User> getCustomerList() {
        return customerList;
    }

    /**
     * Puts the customer in place of the one with the same identifier, or adds him.
     */
    public void addOrUpdateCustomer(User customer) {
        if (customer == null || customer.getId() == null)
            return;
        for (int i = 0; i < customerList.size(); i++) {
            if (customer.getId().equals(customerList.get(i).getId())) {
                customerList.set(i, customer);
                return;
            }
        }
        customerList.add(customer);
    }

    // ---------------------------------------------------------------- platform reference data

    public void saveTemperatureSchedulePresets(JSONObject response) {
        writeObject(KEY_TEMPERATURE_SCHEDULE_PRESETS, response);
    }

    /**
     * The temperature schedule presets the platform sent, in its order.
     */
    public ArrayList<JSONObject> getTemperatureSchedulePresets() {
        return objectsOf(firstArrayOf(readObject(KEY_TEMPERATURE_SCHEDULE_PRESETS)));
    }

    /**
     * The presets not yet used by one of the program's schedules in use (a schedule covering at
     * least one day), compared by name.
     */
    public ArrayList<JSONObject> getAvailableTemperatureSchedulePresetsFor(PoolProgramming.PoolProgram program) {
        ArrayList<JSONObject> available = new ArrayList<>();
        for (JSONObject preset : getTemperatureSchedulePresets()) {
            boolean used = false;
            if (program != null && program.temperatureSchedules != null) {
                for (PoolProgramming.PoolProgram.TemperatureSchedule schedule : program.temperatureSchedules) {
                    if (schedule != null && schedule.days != 0 && preset.optString("name").equals(schedule.name)) {
                        used = true;
                        break;
                    }
                }
            }
            if (!used)
                available.add(preset);
        }
        return available;
    }

    public void saveSensorsConfigurationPresets(JSONObject response) {
        writeObject(KEY_SENSORS_CONFIGURATION_PRESETS, response);
    }

    /**
     * The sensor configuration presets whose "type" is one of the given sensor types.
     */
    public ArrayList<JSONObject> getSensorsConfigurationPresetsFilteredByTypes(ArrayList<Input.SensorType> types) {
        ArrayList<JSONObject> filtered = new ArrayList<>();
        if (types == null)
            return filtered;
        for (JSONObject preset : objectsOf(firstArrayOf(readObject(KEY_SENSORS_CONFIGURATION_PRESETS)))) {
            int presetType = preset.optInt("type", -1);
            for (Input.SensorType type : types) {
                if (type != null && type.getIntValue() == presetType) {
                    filtered.add(preset);
                    break;
                }
            }
        }
        return filtered;
    }

    public void saveVariableSpeedPumpPresets(JSONObject response) {
        writeObject(KEY_VARIABLE_SPEED_PUMP_PRESETS, response);
    }

    public ArrayList<JSONObject> getVariableSpeedPumpPresets() {
        return objectsOf(firstArrayOf(readObject(KEY_VARIABLE_SPEED_PUMP_PRESETS)));
    }

    public void saveAgencies(JSONObject response) {
        writeObject(KEY_AGENCIES, response);
    }

    public ArrayList<Agency> getAgencies() {
        ArrayList<Agency> agencies = new ArrayList<>();
        for (JSONObject agency : objectsOf(firstArrayOf(readObject(KEY_AGENCIES)))) {
            try {
                agencies.add(new Agency(agency));
            } catch (RuntimeException e) {
                Log.e("DataManager", "Agency skipped: " + e);
            }
        }
        return agencies;
    }

    public void saveBlacklist(JSONObject response) {
        writeObject(KEY_BLACKLIST, response);
    }

    /**
     * The conditions of personal data usage last sent by the platform ("version", "text"), an
     * empty object before.
     */
    public JSONObject getDataUsageCondition() {
        return readObject(KEY_DATA_USAGE_CONDITION);
    }

    public void saveDataUsageCondition(JSONObject response) {
        writeObject(KEY_DATA_USAGE_CONDITION, response);
    }

    /**
     * The module access requests of the user; null clears them.
     */
    public void setUsersModuleRequests(JSONObject response) {
        writeObject(KEY_USERS_MODULE_REQUESTS, response);
    }

    public void saveProductBackups(Product product, JSONObject backups) {
        String serialNumber = serialNumberOf(product);
        if (!serialNumber.isEmpty())
            writeObject(KEY_BACKUPS_PREFIX + serialNumber, backups);
    }

    /**
     * The configuration backups of the product ("values": [...]), an empty object when none.
     */
    public JSONObject loadProductBackups(Product product) {
        return readObject(KEY_BACKUPS_PREFIX + serialNumberOf(product));
    }

    private void writeObject(String key, JSONObject value) {
        if (value == null)
            dataPreferences.edit().remove(key).apply();
        else
            dataPreferences.edit().putString(key, value.toString()).apply();
    }

    private JSONObject readObject(String key) {
        try {
            return new JSONObject(dataPreferences.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray readArray(String key) {
        try {
            return new JSONArray(dataPreferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * The platform wraps its lists in an object; the list is its first array member.
     */
    private static JSONArray firstArrayOf(JSONObject response) {
        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            JSONArray array = response.optJSONArray(keys.next());
            if (array != null)
                return array;
        }
        return new JSONArray();
    }

    private static ArrayList<JSONObject> objectsOf(JSONArray array) {
        ArrayList<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null)
                objects.add(object);
        }
        return objects;
    }

    // ---------------------------------------------------------------- session end

    /**
     * Forgets the data of the session: devices and their copies, nearby devices, pools, gardens,
     * sites, customers, backups and module requests. The platform's reference data (presets,
     * agencies, consent conditions, blacklist) stays.
     */
    public void clearDatas() {
        synchronized (devicesList) {
            devicesList.clear();
        }
        devicesCache.clear();
        lastDevices.clear();
        synchronized (nearbyBluetoothDevicesList) {
            nearbyBluetoothDevicesList.clear();
        }
        connectedPoolsList.clear();
        connectedGardensList.clear();
        siteList.clear();
        customerList.clear();

        devicesPreferences.edit().clear().apply();
        currentsPreferences.edit().clear().apply();
        poolsPreferences.edit().clear().apply();
        gardensPreferences.edit().clear().apply();

        SharedPreferences.Editor editor = dataPreferences.edit();
        for (String key : dataPreferences.getAll().keySet()) {
            if (key.startsWith(KEY_BACKUPS_PREFIX))
                editor.remove(key);
        }
        editor.remove(KEY_SITES).remove(KEY_USERS_MODULE_REQUESTS).apply();
    }

    // ---------------------------------------------------------------- exported files

    /**
     * Writes the CSV export of an input to the app's cache folder, as <id>.csv.
     */
    public static void saveCSVFile(String identifier, String csvData) {
        File file = csvFile(identifier);
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(csvData.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("DataManager", "CSV not written: " + e);
        }
    }

    /**
     * The CSV export of an input, null when none was written.
     */
    public static File loadCSVFile(String identifier) {
        File file = csvFile(identifier);
        return file.exists() ? file : null;
    }

    private static File csvFile(String identifier) {
        String name = (identifier == null || identifier.isEmpty() ? "export" : identifier).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(App.getInstance().getCacheDir(), name + ".csv");
    }
}
