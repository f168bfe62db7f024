/*
 * Models one connected pool as a device group. It stores the pool's configuration (installation,
 * filtration, cover, treatment, heating, dimensions) as enums, numbers and JSON fragments, and it
 * picks out particular products from the group's products by testing product predicates. It
 * serializes itself in two JSON formats, jsonEncode/jsonDecode and jsonIJCEncode/jsonIJCDecode,
 * and each first delegates to the DeviceGroup counterpart and then handles the pool keys named by
 * the companion constants. Derived values such as volume, chlorine status, water temperature and
 * data availability are recomputed on every read from the stored fields and from the inputs of the
 * located products. Enum values travel in JSON through their stringValue, while their toString
 * returns localized display text.
 */
package fr.welmevio.connectedpool.data_model.models

import android.graphics.Color
import androidx.core.content.ContextCompat
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.PI
import fr.welmevio.connectedpool.data_model.products.IPX

/**
 * Most product lookups below scan products in list order and return the first match, so when two
 * products satisfy the same predicate the earlier one wins; getPoolController is the exception and
 * is described at its own declaration.
 */
class ConnectedPool : DeviceGroup() {

    /**
     * Key names shared by the encoders and decoders; an encoder and its matching decoder must use
     * the same constant, so changing a value changes the stored format and stops older JSON from
     * being read back.
     */
    companion object {
        // JSON Constants
        const val JSON_CTES_VOLUME = "volume"
        const val JSON_CTES_CYANURIC_ACID_RATE = "cyanuricAcidRate"
        const val JSON_CTES_POOL_MODEL = "model"
        const val JSON_CTES_CUSTOM_PHOTO = "customPhoto"
        const val JSON_CTES_PROFESSIONAL = "professional"
        const val JSON_CTES_AGENCY = "agency"
        const val JSON_CTES_CATALOGS = "catalogs"
        const val JSON_CTES_OFFERS = "offers"
        const val JSON_CTES_MAINTENANCE = "maintenance"
        const val JSON_CTES_NEWS = "news"
        const val JSON_CTES_DOCUMENTS = "documents"
        const val JSON_CTES_MESSAGE = "message"
        const val JSON_CTES_MESSAGECREATEDAT = "messageCreatedAt"
        const val JSON_CTES_INSTALLATIONTYPE = "installationType"
        const val JSON_CTES_FILTERINGTYPE = "filteringType"
        const val JSON_CTES_PROTECTIONTYPE = "coverType"
        const val JSON_CTES_WATERTREATMENTTYPE = "waterTreatmentType"
        const val JSON_CTES_PHREGULATIONMODE = "phRegulationMode"
        const val JSON_CTES_CLREGULATIONMODE = "chlorineRegulationMode"
        const val JSON_CTES_HEATINGSYSTEMTYPE = "heatingSystemType"
        const val JSON_CTES_POOL_SHAPE = "shape"
        const val JSON_CTES_FLOOR_SHAPE = "floorShape"
        const val JSON_CTES_DIAMETER = "diameter"
        const val JSON_CTES_LENGTH = "length"
        const val JSON_CTES_WIDTH = "width"
        const val JSON_CTES_DEPTH = "depth"
        const val JSON_CTES_CHLORINERATE = "chlorineRate"
        const val JSON_CTES_NOTIFICATIONS = "notifications"
        const val JSON_CTES_WATER_FILLING_STATE = "waterFillingState"
        const val JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT = "chlorineRegularTreatmentAssistant"
        const val JSON_CTES_HEAT_PUMP_CATEGORY = "heatPumpCategory"
        const val JSON_CTES_METADATA = "metadata"

        /**
         * Sentinels copied into storedVolume and cyanuricAcidRate when a pool is constructed; as
         * mutable fields, reassigning them later leaves existing pools unchanged but alters the
         * undefined test in jsonIJCEncode.
         */
        @JvmField
        var UNDEFINED_VOLUME = -1
        @JvmField
        var UNDEFINED_CYANURIC_ACID_RATE = -1
    }

    /**
     * stringValue is the JSON form and is what the encoders write; toString gives localized text
     * from App resources, so it must never be used for serialization.
     */
    enum class InstallationType(val stringValue: String) {
        Undefined("undefined"),
        Indoor("indoor"),
        Outdoor("outdoor");

        companion object {
            fun fromStringValue(value: String): InstallationType {
                for (installationType in InstallationType.values()) {
                    if (installationType.stringValue == value) {
                        return installationType
                    }
                }

                return Undefined
            }
        }

        /**
         * Resolves text through App.getInstance, so calling it requires the application instance
         * to exist.
         */
        override fun toString(): String {
            return when(this) {
                Undefined -> App.getInstance().getString(R.string.undefined)
                Indoor -> App.getInstance().getString(R.string.indoor)
                Outdoor -> App.getInstance().getString(R.string.outdoor)
            }
        }
    }

    /**
     * Several cartridge variants show fixed brand labels instead of resource strings, and
     * CartridgeOther shows the same text as Cartridge, so two different stored values look
     * identical on screen.
     */
    enum class FilteringType(val stringValue: String) {
        Undefined("undefined"),
        Cartridge("cartridge"),
        Sand("sand"),
        FilterGlass("filterGlass"),
        Zeolite("zeolite"),
        Diatom("diatom"),
        Other("other"),
        CartridgeFcs("cartridgeFcs"),
        CartridgeFcsEcoR("cartridgeFcsEcoR"),
        CartridgeEscawat("cartridgeEscawat"),
        CartridgeEscatop("cartridgeEscatop"),
        CartridgeEscaform("cartridgeEscaform"),
        CartridgeOther("cartridgeOther");

        companion object {
            fun fromStringValue(value: String): FilteringType {
                for (filteringType in FilteringType.values()) {
                    if (filteringType.stringValue == value) {
                        return filteringType
                    }
                }

                return Undefined
            }
        }

        override fun toString(): String {
            return when(this) {
                Undefined -> App.getInstance().getString(R.string.undefined)
                Cartridge -> App.getInstance().getString(R.string.cartridge)
                Sand -> App.getInstance().getString(R.string.sand)
                FilterGlass -> App.getInstance().getString(R.string.filterGlass)
                Zeolite -> App.getInstance().getString(R.string.zeolite)
                Diatom -> App.getInstance().getString(R.string.diatom)
                Other -> App.getInstance().getString(R.string.other)
                CartridgeFcs -> "Filwat"
                CartridgeFcsEcoR -> "Filwat Eco•R"
                CartridgeEscawat -> "Escawat"
                CartridgeEscatop -> "Escatop"
                CartridgeEscaform -> "Escaform"
                CartridgeOther -> App.getInstance().getString(R.string.cartridge)
            }
        }
    }

    /**
     * The JSON value for RollingCover is "rollingShutter", not its enum name, so readers must go
     * through fromStringValue rather than valueOf.
     */
    enum class CoverType(val stringValue: String) {
        Undefined("undefined"),
        None("none"),
        BubbleCover("bubbleCover"),
        NetCover("netCover"),
        BarCover("barCover"),
        Shed("shed"),
        RollingCover("rollingShutter"),
        SafetyNet("safetyNet");

        companion object {
            fun fromStringValue(value: String): CoverType {
                for (coverType in CoverType.values()) {
                    if (coverType.stringValue == value) {
                        return coverType
                    }
                }

                return Undefined
            }
        }

        override fun toString(): String {
            return when(this) {
                Undefined -> App.getInstance().getString(R.string.undefined)
                None -> App.getInstance().getString(R.string.none)
                BubbleCover -> App.getInstance().getString(R.string.bubbleCover)
                NetCover -> App.getInstance().getString(R.string.netCover)
                BarCover -> App.getInstance().getString(R.string.barCover)
                Shed -> App.getInstance().getString(R.string.shed)
                RollingCover -> App.getInstance().getString(R.string.rollingCover)
                SafetyNet -> App.getInstance().getString(R.string.safetyNet)
            }
        }
    }

    /**
     * Parsed and displayed the same way as the other configuration enums; unknown stored strings
     * collapse to Undefined when decoded.
     */
    enum class WaterTreatmentType(val stringValue: String) {
        Undefined("undefined"),
        Manual("manual"),
        AutomaticDosing("automaticDosing"),
        Electrolysis("electrolysis"),
        Chlorine("chlorine"),
        ChlorineStabilizedTablet("chlorineStabilizedTablet"),
        ChlorineUnstabilizedTablet("chlorineUnstabilizedTablet"),
        ChlorineStabilizedLiquid("chlorineStabilizedLiquid"),
        ChlorineUnstabilizedLiquid("chlorineUnstabilizedLiquid"),
        Brome("brome"),
        Ultraviolet("ultraviolet"),
        ChlorineEasyPool2("chlorineEasyPool2"),
        ChlorineEasyQuattro("chlorineEasyQuattro"),
        Salt("salt"),
        Other("other");

        companion object {
            fun fromStringValue(value: String): WaterTreatmentType {
                for (waterTreatmentType in WaterTreatmentType.values()) {
                    if (waterTreatmentType.stringValue == value) {
                        return waterTreatmentType
                    }
                }

                return Undefined
            }
        }

        override fun toString(): String {
            return when(this) {
                Undefined -> App.getInstance().getString(R.string.undefined)
                Manual -> App.getInstance().getString(R.string.manual)
                AutomaticDosing -> App.getInstance().getString(R.string.automaticDosing)
                Electrolysis -> if ("BluezoneProduction" == "Ocedis") "Electrolyseur de sel" else App.getInstance().getString(R.string.electrolysis)
                Chlorine -> App.getInstance().getString(R.string.chlorine)
                ChlorineStabilizedTablet -> if ("BluezoneProduction" == "Ocedis") "Chlore stabilisé (Galet 250g)" else App.getInstance().getString(R.string.stabilizedChlorineTablet)
                ChlorineUnstabilizedTablet -> if ("BluezoneProduction" == "Ocedis") "Chlore non stabilisé (Stick PCH 300g / Chloroliquide)" else App.getInstance().getString(R.string.unstabilizedChlorineTablet)
                ChlorineStabilizedLiquid -> App.getInstance().getString(R.string.stabilizedLiquidChlorine)
                ChlorineUnstabilizedLiquid -> App.getInstance().getString(R.string.unstabilizedLiquidChlorine)
                Brome -> if ("BluezoneProduction" == "Ocedis") "Brome Pastille" else App.getInstance().getString(R.string.brome)
                Ultraviolet -> App.getInstance().getString(R.string.ultraviolet)
                ChlorineEasyPool2 -> App.getInstance().getString(R.string.easyPool2)
                ChlorineEasyQuattro -> App.getInstance().getString(R.string.easyQuattro)
                Salt -> App.getInstance().getString(R.string.salt)
                Other -> App.getInstance().getString(R.string.other)
            }
        }
    }

    /**
     * Shares its stored strings with ChlorineRegulationMode, but the two are read from different
     * keys, so the same "automatic" text maps to a separate enum in each field.
     */
    enum class PHRegulationMode(val stringValue: String) {
        Undefined("undefined"),
        Manual("manual"),
        Automatic("automatic");

        companion object {
            fun fromStringValue(value: String): PHRegulationMode {
                for (regulationMode in PHRegulationMode.values()) {
                    if (regulationMode.stringValue == value) {
                        return regulationMode
                    }
                }

                return Undefined
            }
        }

        override fun toString(): String {
            return when(this) {
                Undefined -> App.getInstance().getString(R.string.undefined)
                Manual -> App.getInstance().getString(R.string.manual)
                Automatic -> App.getInstance().getString(R.string.automatic)
            }
        }
    }

    enum class ChlorineRegulationMode(val stringValue: String) {
        Undefined("undefined"),
        Manual("manual"),
        Automatic("automatic");

        companion object {
            fun fromStringValue(value: String): ChlorineRegulationMode {
                for (regulationMode in ChlorineRegulationMode.values()) {
                    if (regulationMode.stringValue == value) {
                        return regulationMode
                    }
                }

                return Undefined
            }
        }

        override fun toString(): String {
            return when(this) {
                Undefined -> App.getInstance().getString(R.string.undefined)
                Manual -> App.getInstance().getString(R.string.manual)
                Automatic -> App.getInstance().getString(R.string.automatic)
            }
        }
    }

    /**
     * The "shed" value also exists in CoverType; the two never clash because each is read from its
     * own key.
     */
    enum class HeatingSystemType(val stringValue: String) {
        Undefined("undefined"),
        None("none"),
        Heat_Pump("heatPump"),
        Heater("heater"),
        Solae("solae"),
        Shed("shed"),
        Other("other");

        companion object {
            fun fromStringValue(value: String): HeatingSystemType {
                for (heatingSystemType in HeatingSystemType.values()) {
                    if (heatingSystemType.stringValue == value) {
                        return heatingSystemType
                    }
                }

                return Undefined
            }
        }

        override fun toString(): String {
            return when (this) {
                Undefined -> App.getInstance().getString(R.string.undefined)
                None -> App.getInstance().getString(R.string.none)
                Heat_Pump -> App.getInstance().getString(R.string.heatPump)
                Heater -> App.getInstance().getString(R.string.heater)
                Solae -> App.getInstance().getString(R.string.solae)
                Shed -> App.getInstance().getString(R.string.shed)
                Other -> App.getInstance().getString(R.string.other)
            }
        }

    }

    /**
     * Apart from Undefined, the labels are fixed power ranges rather than resource strings, so
     * they are not translated.
     */
    enum class HeatPumpCategory(val stringValue: String) {
        Undefined("undefined"),
        under14kW("under14kW"),
        between14And21kW("between14And21kW"),
        upper21kW("upper21kW");

        companion object {
            fun fromStringValue(value: String): HeatPumpCategory {
                for (category in HeatPumpCategory.values()) {
                    if (category.stringValue == value) {
                        return category
                    }
                }

                return Undefined
            }
        }

        override fun toString(): String {
            return when (this) {
                Undefined -> App.getInstance().getString(R.string.undefined)
                under14kW -> "< 14 kW"
                between14And21kW -> "14 - 21 kW"
                upper21kW -> "> 21 kW"
            }
        }

    }

    /**
     * Threshold percentages stored as integers rather than strings, unlike the other enums here.
     */
    enum class SmartEnergyThresholdsPercentage(val intValue: Int) {
        undefined(0),
        fifty(50),
        seventyFive(75),
        oneHundred(100);

        companion object {
            @JvmStatic
            fun fromIntValue(thresholdPercentage: Int): SmartEnergyThresholdsPercentage {
                for (smartEnergyThresholdsPercentage in SmartEnergyThresholdsPercentage.values()) {
                    if (smartEnergyThresholdsPercentage.intValue == thresholdPercentage) {
                        return smartEnergyThresholdsPercentage
                    }
                }

                return undefined
            }
        }

        /**
         * Returns the bare number as text with no percent sign, e.g. seventyFive gives "75" and
         * undefined gives "0".
         */
        fun displayName(): String? {
            if (this == undefined) { return "0" }
            if (this == fifty) { return "50" }
            if (this == seventyFive) { return "75" }
            if (this == oneHundred) { return "100" }
            return null
        }

    }

    /**
     * Private setter; within this class only initDataForDemo sets it to true.
     */
    var isDemo = false
        private set
    var installationType = InstallationType.Undefined
    /**
     * Volume entered directly; volume reads it only when poolCharacteristics cannot produce a
     * computed volume, yet it is this value, not the computed one, that both encoders write.
     */
    private var storedVolume = UNDEFINED_VOLUME.toFloat()
    /**
     * Holds the undefined sentinel until a value is decoded or set; jsonIJCEncode writes an
     * explicit JSON null while the sentinel is still present.
     */
    var cyanuricAcidRate = UNDEFINED_CYANURIC_ACID_RATE.toFloat()
    var poolModel = ""
    var filteringType = FilteringType.Undefined
    var coverType = CoverType.Undefined
    var waterTreatmentType = WaterTreatmentType.Undefined
    @get:JvmName("getpHRegulationMode")
    @set:JvmName("setpHRegulationMode")
    var pHRegulationMode = PHRegulationMode.Undefined
    /**
     * Starts as Manual, unlike the other configuration enums which start as Undefined, so a pool
     * that was never decoded reports manual chlorine regulation.
     */
    var chlorineRegulationMode = ChlorineRegulationMode.Manual
    var heatingSystemType = HeatingSystemType.Undefined
    var waterChemistryCorrectionProtocol: JSONObject? = null
    /**
     * Integer.MAX_VALUE converted to Float marks "no reading"; every check compares against the
     * same conversion, so the sentinel must be produced exactly this way to be recognised.
     */
    var chlorineRate: Float = Integer.MAX_VALUE.toFloat()
    var waterState: JSONObject? = null
    /**
     * Any non-empty text here makes showCorrectionProtocolAction return true, provided the sensor
     * checks before it pass.
     */
    var protocolDelayDate = ""
    var notifications: JSONObject? = null
    var customPhotoUrl: String? = null
    var chlorineRegularTreatmentAssistantJson: JSONObject? = null
    @JvmField
    var maxDailyTemperature: Double = Integer.MAX_VALUE.toDouble()
    /**
     * Alias of poolDocuments; reading or writing either property touches the same stored object.
     */
    var documents: JSONObject?
        get() = poolDocuments
        set(documents) { poolDocuments = documents }
    var poolDocuments: JSONObject? = null
    var message: String? = null
    /**
     * Alias of messageCreatedAt, kept in step the same way as documents and poolDocuments.
     */
    var messageCreatedDate: String?
        get() = messageCreatedAt
        set(messageCreatedDate) { messageCreatedAt = messageCreatedDate }
    var messageCreatedAt: String? = null
    var professionalJSON: JSONObject? = null
    var agencyJSON: JSONObject? = null
    /**
     * A mutable object; jsonDecode and jsonIJCDecode write into it in place instead of replacing
     * it, and copyFieldsTo hands the same instance to the other pool.
     */
    var poolCharacteristics = PoolCharacteristics()
    /**
     * Set only by the decoders; it stays null when the key is missing or not an integer.
     */
    var waterFillingState: Int? = null
        private set
    var heatPumpCategory = HeatPumpCategory.Undefined
    var metadata: JSONObject? = null

    /**
     * Returns null unless poolCharacteristics.isValid, which guarantees that the non-null
     * assertions below hold for the chosen shape. Circular with diameter 4 and depth 1.5 gives 2 ×
     * 2 × π × 1.5 ≈ 18.85; Oval 10 × 5 × 1.5 gives 75 × 0.89 = 66.75; Rectangular or Other 10 × 5
     * × 1.5 gives 75.
     */
    private val calculatedVolume: Double?
        get() {
            if (poolCharacteristics.isValid) {
                return if (poolCharacteristics.shape == PoolCharacteristics.Shape.Circular) {
                    (poolCharacteristics.diameter!! / 2) * (poolCharacteristics.diameter!! / 2) * PI * poolCharacteristics.averageDepth!!
                } else if (poolCharacteristics.shape == PoolCharacteristics.Shape.Oval) {
                    poolCharacteristics.length!! * poolCharacteristics.width!! * poolCharacteristics.averageDepth!! * 0.89
                } else {
                    poolCharacteristics.length!! * poolCharacteristics.width!! * poolCharacteristics.averageDepth!!
                }
            }

            return null
        }

    /**
     * Builds a new list on each read, so callers may modify it without touching the group's
     * products. A product is left out when it has no outputs, when it is an IPX product, or, on
     * the non-literal branch, when it is a lighting product that is not an LR pool extender.
     */
    val controlDevices: ArrayList<Product>
        get() {
            val devices = ArrayList<Product>()
            // Keeps products with outputs that are neither IPX nor plain lighting products
            val productsWithInOrIpxFilter = this.products.filterNot {
              if ("Bluezone" == "Ocedis") {
                  it.manufacturerData.nbOut == 0 || it.isIpxProduct
              } else {
                  it.manufacturerData.nbOut == 0 || it.isIpxProduct || (it.isLightingProduct && !it.isLRPoolExtender)
              }
            }

            for (product in productsWithInOrIpxFilter) devices.add(product)

            return devices
        }

    /**
     * The computed volume takes precedence, so while the dimensions are valid, storedVolume and
     * setVolume have no visible effect on this value.
     */
    val volume: Double
        get() = calculatedVolume ?: storedVolume.toDouble()

    /**
     * Writes only storedVolume; see volume for when that value is actually returned.
     */
    fun setVolume(newVolume: Float) {
        storedVolume = newVolume
    }

    /**
     * Returns the grey item colour for the no-reading sentinel and otherwise maps the reading to a
     * colour band, using the same thresholds as chlorineRateStatusText.
     */
    val chlorineRateColor: Int
        get() {
            val color = ContextCompat.getColor(App.getInstance(), R.color.item_grey)

            if (this.chlorineRate == Integer.MAX_VALUE.toFloat()) return color

            // Rounds to one decimal and then passes through Float, which moves values off the
            // exact thresholds. For example, 0.55f becomes 5.5000001 after the multiplication,
            // rounds to 6, and 0.6 becomes 0.6000000238, which is not below 0.6 and so lands in
            // the green band.
            val roundedValue = (Math.round(this.chlorineRate * 10.0).toDouble() / 10).toFloat().toDouble()

            // Bands from low to high are blue below 0.3, light blue below 0.6, green up to 1.2,
            // orange above 1.2 and red above 1.8. Because of the Float round trip, a rounded 1.2
            // becomes 1.2000000477 and is orange, while 1.8 becomes 1.7999999523 and is also
            // orange, not red.
            return if (roundedValue < 0.3) Color.BLUE
                    else if (roundedValue < 0.6) 0xFF00AAFF.toInt()
                    else if (roundedValue > 1.8) Color.RED
                    else if (roundedValue > 1.2) 0xFFFFAA00.toInt()
                    else Color.GREEN
        }

    /**
     * Uses the same rounding and band order as chlorineRateColor, so the text always matches the
     * colour; the no-reading sentinel gives an empty string instead of a label.
     */
    val chlorineRateStatusText: String
        get() {
            if (this.chlorineRate == Integer.MAX_VALUE.toFloat()) return ""

            val roundedValue = (Math.round(this.chlorineRate * 10.0).toDouble() / 10).toFloat().toDouble()
            return if (roundedValue < 0.3) {
                App.getInstance().getString(R.string.tooLow)
            } else if (roundedValue < 0.6) {
                App.getInstance().getString(R.string.low)
            } else if (roundedValue > 1.8) {
                App.getInstance().getString(R.string.tooHigh)
            } else if (roundedValue > 1.2) {
                App.getInstance().getString(R.string.high)
            } else {
                App.getInstance().getString(R.string.good)
            }
        }

    /**
     * Requires a non-empty remoteIdentifier from the group plus a gateway, pool sensor, pool
     * controller and pressure analyzer all present among the products; a pool missing any one of
     * these reports false.
     */
    val isFullyConfigured: Boolean
        get() {
            return remoteIdentifier.length != 0 &&
                    getGateway() != null &&
                    getPoolSensor() != null &&
                    getPoolController() != null &&
                    getPressureAnalyzer() != null
        }

    /**
     * The gateway is the first product flagged as a relay product.
     */
    fun getGateway(): Product? {
        for (product in products) {
            if (product.isRelayProduct) {
                return product
            }
        }

        return null
    }

    fun getPoolSensor(): Product? {
        for (product in products) {
            if (product.isPoolSensorProduct) {
                return product
            }
        }

        return null
    }

    fun setPoolSensor(sensor: Product?) {
        for (product in products) {
            if (product.isPoolSensorProduct) {
                productsSerialNumbers.remove(product.manufacturerData.getSN())
            }
        }
    }

    /**
     * Selects by membership of the manufacturer mType in Product.getLightingTypes() rather than by
     * the isLightingProduct flag used in controlDevices, and returns every match in product order.
     */
    fun getLightingProducts(): ArrayList<Product> {
        val lightingProducts = ArrayList<Product>()

        for (product in products) {
            if (Product.getLightingTypes().contains(product.manufacturerData.mType)) {
                lightingProducts.add(product)
            }
        }

        return lightingProducts
    }

    fun getPoolExtender(): Product? {
        for (product in products) {
            if (product.isLRPoolExtender) {
                return product
            }
        }

        return null
    }

    fun setPoolExtender(extender: Product?) {
        for (product in products) {
            if (product.isLRPoolExtender) {
                productsSerialNumbers.remove(product.manufacturerData.getSN())
            }
        }
    }

    /**
     * The first product whose type is one of the five listed codes is returned at once. Without
     * such a product, the last pool-programming product in the list is returned. For example, with
     * products of types 10 and 12 that are both pool-programming, the type 12 product is returned;
     * add a type 48 product anywhere and that one is returned instead.
     */
    fun getPoolController(): Product? {
        var controller: Product? = null

        for (product in products) {
            if (product.isPoolProgrammingProduct) {
                // These controller types take precedence over any other pool programming product
                if (product.manufacturerData.type == 21 ||
                        product.manufacturerData.type == 48 ||
                        product.manufacturerData.type == 151 ||
                        product.manufacturerData.type == 73 ||
                        product.manufacturerData.type == 23) {
                    return product
                }

                // Overwritten on each further match, which is why the fallback is the last match
                // rather than the first.
                controller = product
            }
        }

        return controller
    }

    fun getPressureAnalyzer(): Product? {
        for (product in products) {
            if (product.isPressureAnalyzer) {
                return product
            }
        }

        return null
    }

    /**
     * Like the other single-product finders here, it returns the first product whose flag is set,
     * or null when no product matches.
     */
    fun getPoolTechnologiesTreatmentController(): Product? {
        for (product in products) {
            if (product.isPoolTechIPXTreatmentDevice) {
                return product
            }
        }

        return null
    }

    fun getSweelerRobotController(): Product? {
        for (product in products) {
            if (product.isSweelerRobotController) {
                return product
            }
        }

        return null
    }

    fun getWaterLevelRegulator(): Product? {
        for (product in products) {
            if (product.isWaterLevelRegulator) {
                return product
            }
        }

        return null
    }

    fun getCanLevelIndicator(): Product? {
        for (product in products) {
            if (product.isCanLevelIndicator) {
                return product
            }
        }

        return null
    }

    /**
     * Collects every matching product, not only the first, and returns an empty list when none
     * match.
     */
    fun getBusConnectedSensors(): ArrayList<Product> {
        val busConnectedSensors = ArrayList<Product>()

        for (product in products) {
            if (product.usesBusConnectedSensor()) {
                busConnectedSensors.add(product)
            }
        }

        return busConnectedSensors
    }

    /**
     * Identified through the product's metadata flags rather than its manufacturer type, as
     * getEmecBoard also does.
     */
    fun getPoolEdge(): Product? {
        for (product in products) {
            if (product.metadata.isPoolEdge) {
                return product
            }
        }

        return null
    }

    fun getEmecBoard(): Product? {
        for (product in products) {
            if (product.metadata.isEmecBoard) {
                return product
            }
        }

        return null
    }

    fun getTwoWirePowerMonitoringController(): Product? {
        for (product in products) {
            if (product.isTwoWirePowerMonitoringController) {
                return product
            }
        }

        return null
    }

    /**
     * Null devices are ignored. The serial number is recorded in the group when the device has
     * one, and the device is then registered with DataManager either way.
     */
    fun addDevice(device: Product?) {
        if (device != null) {
            if (device.manufacturerData.getSN() != null) {
                // The contains check keeps each serial number in the list only once, so adding the
                // same device twice records it once.
                if (!productsSerialNumbers.contains(device.manufacturerData.getSN())) {
                    productsSerialNumbers.add(device.manufacturerData.getSN())
                }
            }

            // Runs even when the serial number was already recorded or is null, so repeated calls
            // register the device with DataManager again.
            DataManager.getInstance().addProductToDevicesList(device)
        }
    }

    /**
     * Only removes the serial number from the group; it does not undo the DataManager registration
     * made by addDevice.
     */
    fun removeDevice(device: Product?) {
        if (device != null) {
            if (device.manufacturerData.getSN() != null) {
                if (productsSerialNumbers.contains(device.manufacturerData.getSN())) {
                    productsSerialNumbers.remove(device.manufacturerData.getSN())
                }
            }
        }
    }

    /**
     * True only when a pool sensor exists, its first two inputs both hold real values rather than
     * the Integer.MAX_VALUE sentinel, and chlorineRate is not its sentinel. It reads indexes 0 and
     * 1 directly, so the sensor is assumed to have at least two inputs.
     */
    val isDataAvailable: Boolean
        get() {
            getPoolSensor()?.let {
                if (it.inputsData.mInputs[0].calculatedCurrentValue == Integer.MAX_VALUE.toDouble()) {
                    return false
                }
                if (it.inputsData.mInputs[1].calculatedCurrentValue == Integer.MAX_VALUE.toDouble()) {
                    return false
                }
                return chlorineRate != Integer.MAX_VALUE.toFloat()
            }

            return false
        }

    // The cases are product type codes
    fun canAddDeviceOfType(type: Int): Boolean {
        when (type) {
            // A new controller of these types is allowed when there is no controller yet or when
            // the current one is not one of the same five preferred codes that getPoolController
            // gives precedence to.
            21, 23, 48, 73, 151 ->
                if ("BluezoneProduction" != "Ocedis" && (getPoolController() == null ||
                        (getPoolController()!!.manufacturerData.type != 21 &&
                        getPoolController()!!.manufacturerData.type != 151 &&
                        getPoolController()!!.manufacturerData.type != 48 &&
                        getPoolController()!!.manufacturerData.type != 73 &&
                        getPoolController()!!.manufacturerData.type != 23))) {
                    return true
                }
            // Also requires an existing gateway and no pool sensor yet.
            25, 47 ->
                if ("BluezoneProduction" != "Ocedis" && getGateway() != null && getPoolSensor() == null) {
                    return true
                }
            // One branch requires a gateway and a pool controller of type 21 or 151; the other
            // requires a gateway and no pressure analyzer yet.
            29, 30 ->
                if ("BluezoneProduction" != "Ocedis") {
                    if ("BluezoneProduction" == "Waterair" || "BluezoneProduction" == "EasyCare") {
                        if (getGateway() != null && getPoolController() != null &&
                                (getPoolController()!!.manufacturerData.type == 21 ||
                                        getPoolController()!!.manufacturerData.type == 151)
                        ) {
                            return true
                        }
                    } else if (getGateway() != null && getPressureAnalyzer() == null) {
                        return true
                    }
                }
            // Allowed only with a gateway present and no pool sensor yet, so a second sensor is
            // refused.
            33, 42, 148 ->
                if (getGateway() != null && getPoolSensor() == null) {
                    return true
                }
            // Unlike the other sensor codes, this one needs no gateway, only the absence of a pool
            // sensor.
            55 ->
                if (getPoolSensor() == null) {
                    return true
                }
            // Also requires a gateway and no existing water level regulator.
            58, 59, 100, 104 ->
                if ("BluezoneProduction" != "Ocedis" && getGateway() != null && getWaterLevelRegulator() == null) {
                    return true
                }
            71, 79 ->
                if ("BluezoneProduction" == "Ocedis") {
                    return getGateway() != null && getLightingProducts().size == 0
                }
            // Always allowed, with no limit on how many such devices the pool holds.
            76, 77, IPX.TYPE ->
                return true
            // Allowed only while the pool has no LR pool extender.
            87, 89 ->
                if (getPoolExtender() == null) {
                    return true
                }
            // Requires a gateway and no existing can level indicator.
            99, 4095 ->
                if (getCanLevelIndicator() == null && getGateway() != null) {
                    return true
                }
        }
        return false
    }

    /**
     * True as soon as one type in the list is addable; an empty list gives false.
     */
    fun canAddDeviceOfTypes(availableControllerTypes: ArrayList<Int>): Boolean {
        for (i in availableControllerTypes) {
            if (this.canAddDeviceOfType(i)) return true
        }
        return false
    }

    /**
     * Writes the superclass fields first and then the pool keys. A single try surrounds all the
     * puts, so a JSONException, e.g. from a NaN or infinite number, skips every key after the
     * failing one.
     */
    public override fun jsonEncode(json: JSONObject) {
        super.jsonEncode(json)

        try {
            json.put(JSON_CTES_INSTALLATIONTYPE, installationType.stringValue)
            json.put(JSON_CTES_VOLUME, storedVolume.toDouble())
            json.put(JSON_CTES_CYANURIC_ACID_RATE, cyanuricAcidRate.toDouble())
            json.put(JSON_CTES_FILTERINGTYPE, filteringType.stringValue)
            json.put(JSON_CTES_PROTECTIONTYPE, coverType.stringValue)
            json.put(JSON_CTES_WATERTREATMENTTYPE, waterTreatmentType.stringValue)
            json.put(JSON_CTES_PHREGULATIONMODE, pHRegulationMode.stringValue)
            json.put(JSON_CTES_CLREGULATIONMODE, chlorineRegulationMode.stringValue)
            json.put(JSON_CTES_HEATINGSYSTEMTYPE, heatingSystemType.stringValue)
            json.put(JSON_CTES_POOL_MODEL, poolModel)
            // Putting a null value removes the key in org.json, so a pool without a custom photo
            // produces no customPhoto entry rather than a JSON null.
            json.put(JSON_CTES_CUSTOM_PHOTO, customPhotoUrl)

            if (chlorineRegularTreatmentAssistantJson != null) {
                json.put(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT, chlorineRegularTreatmentAssistantJson)
            }

            // The same removal applies here: a null shape, floor shape or dimension leaves its key
            // out of the output.
            json.put(JSON_CTES_POOL_SHAPE, poolCharacteristics.shape?.stringValue)
            json.put(JSON_CTES_FLOOR_SHAPE, poolCharacteristics.floorShape?.stringValue)
            json.put(JSON_CTES_DIAMETER, poolCharacteristics.diameter)
            json.put(JSON_CTES_LENGTH, poolCharacteristics.length)
            json.put(JSON_CTES_WIDTH, poolCharacteristics.width)
            json.put(JSON_CTES_DEPTH, poolCharacteristics.averageDepth)
            json.put(JSON_CTES_WATER_FILLING_STATE, waterFillingState)
            json.put(JSON_CTES_HEAT_PUMP_CATEGORY, heatPumpCategory.stringValue)
            json.put(JSON_CTES_METADATA, metadata)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Differs from jsonEncode in three ways: an undefined cyanuric acid rate is written as an
     * explicit JSON null, and neither customPhotoUrl nor waterFillingState is written.
     */
    public override fun jsonIJCEncode(json: JSONObject) {
        super.jsonIJCEncode(json)

        try {
            json.put(JSON_CTES_INSTALLATIONTYPE, installationType.stringValue)
            json.put(JSON_CTES_VOLUME, storedVolume.toDouble())
            // Compares against the current sentinel value; with the initial -1, a rate of -1 is
            // sent as JSON null and any other rate is sent as a number.
            if (cyanuricAcidRate != UNDEFINED_CYANURIC_ACID_RATE.toFloat())
                json.put(JSON_CTES_CYANURIC_ACID_RATE, cyanuricAcidRate.toDouble())
            else
                json.put(JSON_CTES_CYANURIC_ACID_RATE, JSONObject.NULL)
            json.put(JSON_CTES_FILTERINGTYPE, filteringType.stringValue)
            json.put(JSON_CTES_PROTECTIONTYPE, coverType.stringValue)
            json.put(JSON_CTES_WATERTREATMENTTYPE, waterTreatmentType.stringValue)
            json.put(JSON_CTES_PHREGULATIONMODE, pHRegulationMode.stringValue)
            json.put(JSON_CTES_CLREGULATIONMODE, chlorineRegulationMode.stringValue)
            json.put(JSON_CTES_HEATINGSYSTEMTYPE, heatingSystemType.stringValue)
            json.put(JSON_CTES_POOL_MODEL, poolModel)


            if (chlorineRegularTreatmentAssistantJson != null) {
                json.put(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT, chlorineRegularTreatmentAssistantJson)
            }

            json.put(JSON_CTES_POOL_SHAPE, poolCharacteristics.shape?.stringValue)
            json.put(JSON_CTES_FLOOR_SHAPE, poolCharacteristics.floorShape?.stringValue)
            json.put(JSON_CTES_DIAMETER, poolCharacteristics.diameter)
            json.put(JSON_CTES_LENGTH, poolCharacteristics.length)
            json.put(JSON_CTES_WIDTH, poolCharacteristics.width)
            json.put(JSON_CTES_DEPTH, poolCharacteristics.averageDepth)
            json.put(JSON_CTES_HEAT_PUMP_CATEGORY, heatPumpCategory.stringValue)
            json.put(JSON_CTES_METADATA, metadata)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Each field is read in its own try, so a missing or mistyped key leaves that field's previous
     * value in place and does not stop the fields after it.
     */
    public override fun jsonDecode(jsonRepresentation: JSONObject) {
        super.jsonDecode(jsonRepresentation)

        try { this.installationType = InstallationType.fromStringValue(jsonRepresentation.getString(JSON_CTES_INSTALLATIONTYPE)) } catch (ignored: JSONException) {}
        try { this.storedVolume = jsonRepresentation.getDouble(JSON_CTES_VOLUME).toFloat() } catch (ignored: JSONException) {}
        try { this.cyanuricAcidRate = jsonRepresentation.getDouble(JSON_CTES_CYANURIC_ACID_RATE).toFloat() } catch (ignored: JSONException) {}
        try { this.filteringType = FilteringType.fromStringValue(jsonRepresentation.getString(JSON_CTES_FILTERINGTYPE)) } catch (ignored: JSONException) {}
        try { this.coverType = CoverType.fromStringValue(jsonRepresentation.getString(JSON_CTES_PROTECTIONTYPE)) } catch (ignored: JSONException) {}
        try { this.waterTreatmentType = WaterTreatmentType.fromStringValue(jsonRepresentation.getString(JSON_CTES_WATERTREATMENTTYPE)) } catch (ignored: JSONException) {}
        try { this.pHRegulationMode = PHRegulationMode.fromStringValue(jsonRepresentation.getString(JSON_CTES_PHREGULATIONMODE)) } catch (ignored: JSONException) {}
        try { this.chlorineRegulationMode = ChlorineRegulationMode.fromStringValue(jsonRepresentation.getString(JSON_CTES_CLREGULATIONMODE)) } catch (ignored: JSONException) {}
        try { this.heatingSystemType = HeatingSystemType.fromStringValue(jsonRepresentation.getString(JSON_CTES_HEATINGSYSTEMTYPE)) } catch (ignored: JSONException) {}
        try {
            this.poolModel = jsonRepresentation.getString(JSON_CTES_POOL_MODEL)
        } catch (ignored: JSONException) {
        }

        // Unlike the fields read with getString or getDouble, a missing chlorineRate resets to the
        // no-reading sentinel instead of keeping the old value.
        this.chlorineRate = jsonRepresentation.optDouble(JSON_CTES_CHLORINERATE, Integer.MAX_VALUE.toDouble()).toFloat()
        try {
            // A JSON null is read by getString as the text "null", so that text is turned back
            // into a Kotlin null here.
            this.customPhotoUrl = if (jsonRepresentation.getString(JSON_CTES_CUSTOM_PHOTO) == JSONObject.NULL.toString()) null else jsonRepresentation.getString(JSON_CTES_CUSTOM_PHOTO)
        } catch (ignored: JSONException) {
        }

        try {
            // Parses the value's text form, so the decoder accepts either a nested object or a
            // string containing JSON; a string that is not a JSON object throws and leaves the
            // previous value.
            this.chlorineRegularTreatmentAssistantJson = JSONObject(jsonRepresentation.getString(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT))
        } catch (ignored: JSONException) {
        }

        try {
            this.poolModel = jsonRepresentation.getString(JSON_CTES_POOL_MODEL)
        } catch (ignored: JSONException) {
        }
        try {
            this.message = jsonRepresentation.getString(JSON_CTES_MESSAGE)
        } catch (ignored: JSONException) {
        }
        try {
            this.messageCreatedDate = jsonRepresentation.getString(JSON_CTES_MESSAGECREATEDAT)
        } catch (ignored: JSONException) {
        }
        try {
            this.documents = jsonRepresentation.getJSONObject(JSON_CTES_DOCUMENTS)
        } catch (ignored: JSONException) {
        }
        try {
            this.professionalJSON = jsonRepresentation.getJSONObject(JSON_CTES_PROFESSIONAL)
        } catch (ignored: JSONException) {
        }
        try {
            this.agencyJSON = jsonRepresentation.getJSONObject(JSON_CTES_AGENCY)
        } catch (ignored: JSONException) {
        }

        // optString returns an empty string for a missing key, and fromStringValue maps that to
        // null, so a missing shape clears the stored shape and makes isValid false.
        try { this.poolCharacteristics.shape = PoolCharacteristics.Shape.fromStringValue(jsonRepresentation.optString(JSON_CTES_POOL_SHAPE)) } catch (ignored: JSONException) {}
        try { this.poolCharacteristics.floorShape = PoolCharacteristics.FloorShape.fromStringValue(jsonRepresentation.optString(JSON_CTES_FLOOR_SHAPE)) } catch (ignored: JSONException) {}
        // optDouble returns NaN for a missing or non-numeric value, which becomes null, so every
        // dimension is reset from the input on each decode.
        this.poolCharacteristics.diameter = if (!java.lang.Double.isNaN(jsonRepresentation.optDouble(JSON_CTES_DIAMETER))) jsonRepresentation.optDouble(JSON_CTES_DIAMETER) else null
        this.poolCharacteristics.length = if (!java.lang.Double.isNaN(jsonRepresentation.optDouble(JSON_CTES_LENGTH))) jsonRepresentation.optDouble(JSON_CTES_LENGTH) else null
        this.poolCharacteristics.width = if (!java.lang.Double.isNaN(jsonRepresentation.optDouble(JSON_CTES_WIDTH))) jsonRepresentation.optDouble(JSON_CTES_WIDTH) else null
        this.poolCharacteristics.averageDepth = if (!java.lang.Double.isNaN(jsonRepresentation.optDouble(JSON_CTES_DEPTH))) jsonRepresentation.optDouble(JSON_CTES_DEPTH) else null
        // getInt also accepts a number written as text, e.g. "2"; a missing key keeps the previous
        // state.
        try { this.waterFillingState = jsonRepresentation.getInt(JSON_CTES_WATER_FILLING_STATE) } catch (ignored: JSONException) {}
        try { this.heatPumpCategory = HeatPumpCategory.fromStringValue(jsonRepresentation.optString(JSON_CTES_HEAT_PUMP_CATEGORY)) } catch (ignored: JSONException) {}
        try { this.metadata = jsonRepresentation.getJSONObject(JSON_CTES_METADATA) } catch (ignored: JSONException) {}
    }

    /**
     * The format read here differs from jsonDecode in the chlorine rate, notifications, treatment
     * assistant, temperature and message handling; the remaining keys are read the same way.
     */
    public override fun jsonIJCDecode(jsonRepresentation: JSONObject) {
        super.jsonIJCDecode(jsonRepresentation)

        try { this.installationType = InstallationType.fromStringValue(jsonRepresentation.getString(JSON_CTES_INSTALLATIONTYPE)) } catch (ignored: JSONException) {}
        try { this.storedVolume = jsonRepresentation.getDouble(JSON_CTES_VOLUME).toFloat() } catch (ignored: JSONException) {}
        try { this.cyanuricAcidRate = jsonRepresentation.getDouble(JSON_CTES_CYANURIC_ACID_RATE).toFloat() } catch (ignored: JSONException) {}
        try { this.filteringType = FilteringType.fromStringValue(jsonRepresentation.getString(JSON_CTES_FILTERINGTYPE)) } catch (ignored: JSONException) {}
        try { this.coverType = CoverType.fromStringValue(jsonRepresentation.getString(JSON_CTES_PROTECTIONTYPE)) } catch (ignored: JSONException) {}
        try { this.waterTreatmentType = WaterTreatmentType.fromStringValue(jsonRepresentation.getString(JSON_CTES_WATERTREATMENTTYPE)) } catch (ignored: JSONException) {}
        try { this.pHRegulationMode = PHRegulationMode.fromStringValue(jsonRepresentation.getString(JSON_CTES_PHREGULATIONMODE)) } catch (ignored: JSONException) {}
        try { this.chlorineRegulationMode = ChlorineRegulationMode.fromStringValue(jsonRepresentation.getString(JSON_CTES_CLREGULATIONMODE)) } catch (ignored: JSONException) {}
        try { this.heatingSystemType = HeatingSystemType.fromStringValue(jsonRepresentation.getString(JSON_CTES_HEATINGSYSTEMTYPE)) } catch (ignored: JSONException) {}
        try { this.poolModel = jsonRepresentation.getString(JSON_CTES_POOL_MODEL) } catch (ignored: JSONException) {}

        // Accepts either a nested object with a "value" field or a plain number. For example,
        // {"chlorineRate":{"value":1.4}} gives 1.4, a nested object without "value" gives the
        // sentinel without checking for a plain number, and a missing key also gives the sentinel.
        this.chlorineRate = (jsonRepresentation.optJSONObject(JSON_CTES_CHLORINERATE)?.optDouble("value", Integer.MAX_VALUE.toDouble()) ?: jsonRepresentation.optDouble(JSON_CTES_CHLORINERATE, Integer.MAX_VALUE.toDouble())).toFloat()
        // Replaced on every decode, so a payload without notifications clears the previous ones to
        // null.
        this.notifications = jsonRepresentation.optJSONObject(JSON_CTES_NOTIFICATIONS)

        try {
            this.customPhotoUrl = if (jsonRepresentation.getString(JSON_CTES_CUSTOM_PHOTO) == JSONObject.NULL.toString()) null else jsonRepresentation.getString(JSON_CTES_CUSTOM_PHOTO)
        } catch (ignored: JSONException) { }


        // Only a nested object is accepted here; a missing key or a string value sets the
        // assistant to null, unlike jsonDecode, which parses strings.
        this.chlorineRegularTreatmentAssistantJson = jsonRepresentation.optJSONObject(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT)

        // filtrationTemperature wins when both keys are present; a key that is present but not
        // numeric yields the Integer.MAX_VALUE sentinel instead of falling through to the other
        // key.
        this.maxDailyTemperature = if (jsonRepresentation.has("filtrationTemperature")) {
            jsonRepresentation.optDouble("filtrationTemperature", Integer.MAX_VALUE.toDouble())
        } else if (jsonRepresentation.has("maxTemperatureTheDayBefore")) {
            jsonRepresentation.optDouble("maxTemperatureTheDayBefore", Integer.MAX_VALUE.toDouble())
        } else {
            Integer.MAX_VALUE.toDouble()
        }

        try {
            // A missing key, an empty string or the text "null" all store null, so callers only
            // ever see a real message or null.
            this.message = if (!jsonRepresentation.optString(JSON_CTES_MESSAGE).isNullOrEmpty() && jsonRepresentation.getString(JSON_CTES_MESSAGE) != "null") jsonRepresentation.getString(JSON_CTES_MESSAGE) else null
        } catch (ignored: JSONException) {}

        try {
            this.messageCreatedDate = if (!jsonRepresentation.optString(JSON_CTES_MESSAGECREATEDAT).isNullOrEmpty() && jsonRepresentation.getString(JSON_CTES_MESSAGECREATEDAT) != "null") jsonRepresentation.getString(JSON_CTES_MESSAGECREATEDAT) else null
        } catch (ignored: JSONException) {}

        // optJSONObject does not throw, so a missing documents key sets documents to null instead
        // of keeping the old value as jsonDecode does.
        try { this.documents = jsonRepresentation.optJSONObject(JSON_CTES_DOCUMENTS) } catch (ignored: JSONException) {}
        try { this.professionalJSON = jsonRepresentation.getJSONObject(JSON_CTES_PROFESSIONAL) } catch (ignored: JSONException) {}
        try { this.agencyJSON = jsonRepresentation.getJSONObject(JSON_CTES_AGENCY) } catch (ignored: JSONException) {}

        try { this.poolCharacteristics.shape = PoolCharacteristics.Shape.fromStringValue(jsonRepresentation.optString(JSON_CTES_POOL_SHAPE)) } catch (ignored: JSONException) {}
        try { this.poolCharacteristics.floorShape = PoolCharacteristics.FloorShape.fromStringValue(jsonRepresentation.optString(JSON_CTES_FLOOR_SHAPE)) } catch (ignored: JSONException) {}
        this.poolCharacteristics.diameter = if (!java.lang.Double.isNaN(jsonRepresentation.optDouble(JSON_CTES_DIAMETER))) jsonRepresentation.optDouble(JSON_CTES_DIAMETER) else null
        this.poolCharacteristics.length = if (!java.lang.Double.isNaN(jsonRepresentation.optDouble(JSON_CTES_LENGTH))) jsonRepresentation.optDouble(JSON_CTES_LENGTH) else null
        this.poolCharacteristics.width = if (!java.lang.Double.isNaN(jsonRepresentation.optDouble(JSON_CTES_WIDTH))) jsonRepresentation.optDouble(JSON_CTES_WIDTH) else null
        this.poolCharacteristics.averageDepth = if (!java.lang.Double.isNaN(jsonRepresentation.optDouble(JSON_CTES_DEPTH))) jsonRepresentation.optDouble(JSON_CTES_DEPTH) else null
        try { this.waterFillingState = jsonRepresentation.getInt(JSON_CTES_WATER_FILLING_STATE) } catch (ignored: JSONException) {}
        try { this.heatPumpCategory = HeatPumpCategory.fromStringValue(jsonRepresentation.optString(JSON_CTES_HEAT_PUMP_CATEGORY)) } catch (ignored: JSONException) {}
        try { this.metadata = jsonRepresentation.getJSONObject(JSON_CTES_METADATA) } catch (ignored: JSONException) { }
    }

    /**
     * Copies by a JSON round trip through jsonEncode, so only what that method writes reaches the
     * new pool; for example chlorineRate, notifications, message and isDemo are not part of the
     * JSON handed over.
     */
    override fun clone(): ConnectedPool {
        val jsonRepresentation = JSONObject()
        this.jsonEncode(jsonRepresentation)
        return DataManager.getInstance().initConnectedPoolFromJSON(jsonRepresentation)
    }

    /**
     * Hidden while the pool sensor is wintered or while isDataAvailable is false; otherwise shown
     * when a delay date is set or either the correction protocol or the water state is present.
     */
    fun showCorrectionProtocolAction(): Boolean {
        if (getPoolSensor()?.generalData?.isWintered() == true) return false
        if (!isDataAvailable) return false

        return (protocolDelayDate.length > 0 || (this.waterChemistryCorrectionProtocol != null || waterState != null))
    }

    /**
     * Assigns references, so the JSON objects and the PoolCharacteristics instance become shared
     * with otherProduct; changing otherProduct.poolCharacteristics.width afterwards also changes
     * this pool's width and computed volume.
     */
    fun copyFieldsTo(otherProduct: ConnectedPool) {
        super.copyFieldsTo(otherProduct)

        otherProduct.installationType = this.installationType
        otherProduct.storedVolume = this.storedVolume
        otherProduct.cyanuricAcidRate = this.cyanuricAcidRate
        otherProduct.poolModel = this.poolModel
        otherProduct.filteringType = this.filteringType
        otherProduct.coverType = this.coverType
        otherProduct.waterTreatmentType = this.waterTreatmentType
        otherProduct.pHRegulationMode = this.pHRegulationMode
        otherProduct.chlorineRegulationMode = this.chlorineRegulationMode
        otherProduct.heatingSystemType = this.heatingSystemType
        otherProduct.waterChemistryCorrectionProtocol = this.waterChemistryCorrectionProtocol
        otherProduct.chlorineRate = this.chlorineRate
        otherProduct.waterState = this.waterState
        otherProduct.notifications = this.notifications
        otherProduct.customPhotoUrl = this.customPhotoUrl
        otherProduct.chlorineRegularTreatmentAssistantJson = this.chlorineRegularTreatmentAssistantJson
        otherProduct.documents = this.documents
        otherProduct.professionalJSON = this.professionalJSON
        otherProduct.agencyJSON = this.agencyJSON
        otherProduct.poolCharacteristics = this.poolCharacteristics
        otherProduct.waterFillingState = this.waterFillingState
        otherProduct.heatPumpCategory = this.heatPumpCategory
        otherProduct.metadata = this.metadata
    }

    /**
     * Prefers the controller's first input, then the pool sensor's first input, and returns the
     * Integer.MAX_VALUE sentinel when neither yields a value.
     */
    fun getCurrentWaterTemperature(): Double {
        getPoolController()?.let {
            // The controller reading is skipped when that input is an external PT100 thermometer
            // or holds the sentinel, and the pool sensor is consulted next.
            if (it.inputsData.mInputs[0].type != Input.SensorType.thermometer_PT100_external &&
                    it.inputsData.mInputs[0].calculatedCurrentValue != Integer.MAX_VALUE.toDouble()) {
                return it.inputsData.mInputs[0].calculatedCurrentValue
            }
        }

        getPoolSensor()?.let {
            // A fully wintered sensor, or one whose wintering type is unknown, reports no
            // temperature; under any other wintering type its reading is still returned.
            return if (it.generalData.isWintered()) {
                if (it.generalData.winteringType == null || it.generalData.winteringType == GeneralData.WinteringType.full) {
                    Integer.MAX_VALUE.toDouble()
                } else {
                    it.inputsData.mInputs[0].calculatedCurrentValue
                }
            } else {
                it.inputsData.mInputs[0].calculatedCurrentValue
            }
        }

        return Integer.MAX_VALUE.toDouble()
    }

    /**
     * Fills in a fixed demo configuration with a chlorine rate of 1.5, which falls in the orange
     * band, and marks the pool as a demo; volume and dimensions are left as they are.
     */
    fun initDataForDemo() {
        this.poolModel = "Pool Demo"
        this.filteringType = FilteringType.Cartridge
        this.coverType = CoverType.BarCover
        this.waterTreatmentType = WaterTreatmentType.AutomaticDosing
        this.pHRegulationMode = PHRegulationMode.Automatic
        this.chlorineRegulationMode = ChlorineRegulationMode.Automatic
        this.heatingSystemType = HeatingSystemType.Heat_Pump
        this.chlorineRate = 1.5f
        this.isDemo = true
        this.heatPumpCategory = HeatPumpCategory.under14kW
    }

    /**
     * Builds a card for each entry of notifications, keyed by the JSON key, and returns an empty
     * list when notifications is null.
     */
    fun getNotificationCards(): ArrayList<NotificationCard> {
        if (notifications == null) return ArrayList()
        val notificationCards = ArrayList<NotificationCard>()

        for (key in notifications!!.keys()) {
            // getJSONObject and the NotificationCard constructor throw JSONException for an entry
            // that is not an object or lacks moduleIdentifier; nothing here catches it, so one
            // malformed entry aborts the whole call.
            val notification = notifications!!.getJSONObject(key)
            val card = NotificationCard(key, notification)
            val product = DataManager.getInstance().getDeviceWithPlatformId(card.moduleIdentifier)
            // A card is kept only when its module resolves to a device through DataManager, that
            // device is among this pool's products, and the action maps to a known card type.
            if (product != null && products.contains(product) && card.type != NotificationCard.NotificationCardType.Unknown)
                notificationCards.add(card)
        }

        return notificationCards
    }

    /**
     * Flattens the professional JSON into a read-only map rebuilt with each added entry; returns
     * null rather than an empty map when no professional is set.
     */
    fun getProfessional(): Map<String, Any>? {
        if (professionalJSON == null) return null
        var map = mapOf<String, Any>()

        for (txtKey in professionalJSON!!.keys()) {
            // optString returns text for every key, so every value in the map is a String, and a
            // nested object arrives as its JSON text.
            val value = professionalJSON?.optString(txtKey) ?: professionalJSON?.optJSONObject(txtKey) ?: continue
            map += txtKey to value
        }

        return map
    }


    /**
     * Same flattening as getProfessional, applied to the agency JSON.
     */
    fun getAgency(): Map<String, Any>? {
        if (agencyJSON == null) return null
        var map = mapOf<String, Any>()

        for (txtKey in agencyJSON!!.keys()) {
            val value = agencyJSON?.optString(txtKey) ?: agencyJSON?.optJSONObject(txtKey) ?: continue
            map += txtKey to value
        }

        return map
    }

    /**
     * optJSONArray gives null when documents is null, the key is missing or the value is not an
     * array, so callers cannot tell these cases apart; the same holds for the three getters below.
     */
    fun getCatalogDocuments(): JSONArray? {
        return this.documents?.optJSONArray(ConnectedPool.JSON_CTES_CATALOGS)
    }

    fun getOffersDocuments(): JSONArray? {
        return this.documents?.optJSONArray(ConnectedPool.JSON_CTES_OFFERS)
    }

    fun getMaintenanceDocuments(): JSONArray? {
        return this.documents?.optJSONArray(ConnectedPool.JSON_CTES_MAINTENANCE)
    }

    fun getNewsDocuments(): JSONArray? {
        return this.documents?.optJSONArray(ConnectedPool.JSON_CTES_NEWS)
    }

    /**
     * Reads its fields from the notification JSON when constructed and throws JSONException when
     * moduleIdentifier is missing.
     */
    open class NotificationCard @Throws(JSONException::class) constructor(val key: String, val jsonRepresentation: JSONObject) {

        enum class NotificationCardType(val stringValue: String) {
            Unknown("unknown"),
            GatewayConnectivityLost("gatewayConnectivityLost"),
            LoraConnectivityLost("loraConnectivityLost"),
            BatteryLow("batteryLow"),
            ShouldBeWintered("shouldBeWintered"),
            ShouldBePutBackIntoOperation("shouldBePutBackIntoOperation"),
            SuctionValveClosedAlert("suctionValveClosedAlert"),
            DischargeValveClosedAlert("dischargeValveClosedAlert"),
            FilterCloggedAlert("filterCloggedAlert"),
            PreFilterBasketCloggedAlert("preFilterBasketCloggedAlert"),
            WaterLevelLowAlert("waterLevelLowAlert"),
            FilterAlmostCloggedAlert("filterAlmostCloggedAlert"),
            PumpHasStartedAlert("pumpHasStartedAlert"),
            ShouldDoChlorineTreatment("shouldDoChlorineTreatment");

            companion object {
                /**
                 * Unmatched actions, including an empty one, become Unknown, which
                 * getNotificationCards filters out.
                 */
                fun fromStringValue(value: String): NotificationCardType {
                    for (notificationCardType in NotificationCardType.values()) {
                        if (notificationCardType.stringValue == value) {
                            return notificationCardType
                        }
                    }

                    return Unknown
                }
            }
        }

        /**
         * Null when the key is absent; a present JSON null is read as the text "null".
         */
        val date: String? = if (jsonRepresentation.has("date")) jsonRepresentation.getString("date") else null
        val moduleIdentifier: String = jsonRepresentation.getString("moduleIdentifier")
        /**
         * optString gives an empty string for a missing action, which maps to Unknown.
         */
        val type = NotificationCardType.fromStringValue(jsonRepresentation.optString("action"))
    }

    /**
     * Raw pool dimensions from which ConnectedPool derives the computed volume; every field starts
     * as null, so a new instance is never valid.
     */
    class PoolCharacteristics {

        /**
         * A floor shape is required even though the volume formula never uses it. A circular pool
         * needs a diameter and a depth; every other shape needs a length, a width and a depth.
         */
        val isValid: Boolean
            get() {
                if (shape == null || floorShape == null) return false

                if (this.shape == Shape.Circular) {
                    if (diameter == null || averageDepth == null) return false
                } else if (length == null || width == null || averageDepth == null) {
                    return false
                }

                return true
            }

        var shape: Shape? = null
        var floorShape: FloorShape? = null
        var diameter: Double? = null
        var length: Double? = null
        var width: Double? = null
        var averageDepth: Double? = null

        /**
         * The volume formula uses the rectangular product for both Rectangular and Other, and
         * applies a factor only to Oval.
         */
        enum class Shape(val stringValue: String) {
            Rectangular("rectangular"),
            Circular("circular"),
            Oval("oval"),
            Other("other");

            companion object {
                /**
                 * Returns null instead of a default value, so an unknown or missing shape makes
                 * isValid false instead of selecting a formula.
                 */
                fun fromStringValue(value: String): Shape? {
                    for (shape in Shape.values()) {
                        if (shape.stringValue == value) {
                            return shape
                        }
                    }

                    return null
                }
            }

            override fun toString(): String {
                return when(this) {
                    Rectangular -> App.getInstance().getString(R.string.rectangular)
                    Circular -> App.getInstance().getString(R.string.circular)
                    Oval -> App.getInstance().getString(R.string.oval)
                    Other -> App.getInstance().getString(R.string.other)
                }
            }
        }

        /**
         * Stored and validated alongside Shape but not used in the volume calculation.
         */
        enum class FloorShape(val stringValue: String) {
            Flat("flat"),
            /**
             * The stored text is "slopped"; fromStringValue matches only that exact text, so
             * existing data is read back only while the value stays as it is.
             */
            Sloped("slopped"),
            Diamond("diamond");

            companion object {
                fun fromStringValue(value: String): FloorShape? {
                    for (shape in FloorShape.values()) {
                        if (shape.stringValue == value) {
                            return shape
                        }
                    }

                    return null
                }
            }

            override fun toString(): String {
                return when(this) {
                    Flat -> App.getInstance().getString(R.string.flat)
                    Sloped -> App.getInstance().getString(R.string.sloped)
                    Diamond -> App.getInstance().getString(R.string.diamond)
                }
            }
        }

    }
}
