/*
 * Shows the pool owner's professional contact card, advice and shop documents and latest message
 * as a sectioned list, and turns taps on its rows into dial, email, map, browser or document
 * intents. setupData reads the agency and professional maps from connectedPool and builds the
 * sections in display order. onActivityCreated must run before onResume, because it fills
 * poolSpecialistSections and creates the adapter that updateUI refreshes. The adapter receives the
 * fragment itself and sends clicks back through handleSectionItemOnClick, which picks a handler by
 * item type.
 */
package fr.welmevio.connectedpool.activities

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.fragments.WFBLFragment
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

class MyProFragment : WFBLFragment() {

    /**
     * These three views are bound in onCreateView, so reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var holder: RelativeLayout
    lateinit var appBarBackground: View

    companion object {
        /**
         * One shared fragment is kept here between getInstance calls until clearInstance resets
         * it.
         */
        private var instance: MyProFragment? = null

        /**
         * Creates the fragment on first call and hands back that same object on each later call,
         * until clearInstance is called.
         */
        fun getInstance(): MyProFragment? {
            if (instance == null) {
                instance = MyProFragment()
            }
            return instance
        }

        /**
         * After this, the next getInstance builds a fresh fragment instead of reusing the old one
         * and its views.
         */
        fun clearInstance() {
            if (instance != null) {
                instance = null
            }
        }
    }

    override val title: String
        get() = App.getInstance().getString(R.string.myPro)

    lateinit var poolSpecialistAdapter: PoolSpecialistAdapter

    lateinit var poolSpecialistSections: ArrayList<PoolSpecialistSection>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated without being attached, and the fragment machinery adds it to the
        // container.
        val view = inflater.inflate(R.layout.my_pro_fragment, container, false)
        recyclerView = view.findViewById<View>(R.id.recyclerView) as RecyclerView
        holder = view.findViewById<View>(R.id.holder) as RelativeLayout
        appBarBackground = view.findViewById<View>(R.id.appBarBackground) as View

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The list must exist before setupData runs, because setupData starts by clearing it.
        poolSpecialistSections = ArrayList()
        setupData()

        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        // The adapter gets this fragment rather than the list itself and is created after
        // setupData, so the sections are already built.
        poolSpecialistAdapter = PoolSpecialistAdapter(this)
        poolSpecialistAdapter.recyclerViewSectionMode =
            SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview
        recyclerView.adapter = poolSpecialistAdapter

        // Inside GardenMainActivity the background view is hidden. Elsewhere its height grows by
        // the status bar height.
        if (mActivity is GardenMainActivity) {
            appBarBackground.visibility = View.GONE
        } else {
            val layoutParams = appBarBackground.layoutParams
            layoutParams.height += Utilitaires.getStatusBarHeight(
                mActivity
            )
            appBarBackground.layoutParams = layoutParams
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on each return to the foreground, so contact changes made elsewhere show up.
        updateUI()
    }

    override fun updateUI() {
        super.updateUI()
        poolSpecialistAdapter.update()

        // The holder view is shown only while the pool has no professional attached.
        if (connectedPool?.getProfessional() != null) {
            holder.visibility = View.GONE
        } else {
            holder.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds every section from scratch. It can be called again without duplicating rows because
     * the list is cleared first.
     */
    fun setupData() {
        poolSpecialistSections.clear()
        val agency = connectedPool?.getAgency()
        val professional = connectedPool?.getProfessional()

        // Each `as?` cast yields null when the key is missing or the value is not a String.
        val logoAgencyUrl = agency?.get("logo") as? String
        val nameAgency = agency?.get("name") as? String
        val websiteAgencyUrl = agency?.get("website") as? String

        val addressAgency = buildAddress(
            professional?.get("addressLine1") as? String,
            professional?.get("postalCode") as? String,
            professional?.get("city") as? String
        )

        val company = professional?.get("company") as? String
        val name = (professional?.get("firstName") as? String) + " " + (professional?.get("lastName") as? String)
        val phone = professional?.get("phoneNumber") as? String
        val email = professional?.get("email") as? String
        // The professional's website and logo take precedence over the agency's
        val website = professional?.get("website") as? String ?: websiteAgencyUrl
        val logo = professional?.get("logo") as? String ?: logoAgencyUrl
        // The message and its date fall back to an empty string when the pool or its fields are
        // null.
        val message = connectedPool?.message ?: ""
        var messageDate = connectedPool?.messageCreatedAt ?: ""
        // The date is reformatted only when it is non-blank and not the literal text "null".
        // Otherwise the raw value is kept as the row's text.
        if (!messageDate.isNullOrBlank() && messageDate != "null") {
            messageDate = getDateFormat(messageDate)
        }

        // The header row has no icon or label. Its only payload is the logo URL.
        val logoAgency =
            PoolSpecialistItem(PoolSpecialistItemType.Header, null, null, data = logo)
        val refUser =
            PoolSpecialistItem(
                PoolSpecialistItemType.Contact,
                R.drawable.picto_suitcase,
                company
            )
        val contactUser =
            PoolSpecialistItem(
                PoolSpecialistItemType.Contact,
                R.drawable.picto_professional,
                name
            )
        // The shown text falls back to "--" while data stays null, so tapping an empty phone row
        // does nothing in handleContactRowSelected.
        val phoneAgency =
            PoolSpecialistItem(
                PoolSpecialistItemType.Contact_phone,
                R.drawable.phone,
                phone ?: "--",
                data = phone
            )
        val mailAgency =
            PoolSpecialistItem(
                PoolSpecialistItemType.Contact_mail,
                R.drawable.mail,
                email ?: "--",
                data = email
            )
        val addressReseller =
            PoolSpecialistItem(
                PoolSpecialistItemType.Contact_address,
                R.drawable.location_pin,
                addressAgency ?: "--",
                data = addressAgency
            )
        val websiteAgency =
            PoolSpecialistItem(
                PoolSpecialistItemType.Contact_website,
                R.drawable.picto_web,
                website ?: "--",
                data = website
            )
        // The order here is the display order. Logo, company and website rows appear only when
        // their values are non-empty. Name, phone, email and address rows are always added, using
        // "--" placeholders.
        val contactSection = ArrayList<PoolSpecialistItem>()
        if (!logo.isNullOrEmpty())
            contactSection.add(logoAgency)
        if (!company.isNullOrEmpty())
            contactSection.add(refUser)
        contactSection.add(contactUser)
        contactSection.add(phoneAgency)
        contactSection.add(mailAgency)
        contactSection.add(addressReseller)
        if (!website.isNullOrEmpty())
            contactSection.add(websiteAgency)

        val contactSectionObject = PoolSpecialistSection(App.getInstance().getString(R.string.myContact),
            contactSection.toTypedArray())

        // The data here is whatever document collection the pool returns.
        // handleDocumentRowSelected acts on it only if it is a JSONArray.
        val maintenanceAdviceObject = PoolSpecialistItem(
            PoolSpecialistItemType.Advice, R.drawable.picto_maintenance, resources.getString(
                R.string.maintenance
            ), data = connectedPool?.getMaintenanceDocuments()
        )
        val newsObject = PoolSpecialistItem(
            PoolSpecialistItemType.Advice,
            R.drawable.picto_news,
            resources.getString(R.string.maintenanceProcedures),
            data = connectedPool?.getNewsDocuments()
        )

        val adviceSection = PoolSpecialistSection(
            App.getInstance().getString(R.string.advice),
            arrayOf(maintenanceAdviceObject, newsObject)
        )

        val shopObject = PoolSpecialistItem(
            PoolSpecialistItemType.Shop,
            R.drawable.picto_catalog,
            resources.getString(R.string.catalog),
            data = connectedPool?.getCatalogDocuments()
        )
        val converse = PoolSpecialistItem(
            PoolSpecialistItemType.Shop,
            R.drawable.picto_offer,
            resources.getString(R.string.promotionalOffer),
            data = connectedPool?.getOffersDocuments()
        )
        val shopSection = PoolSpecialistSection(App.getInstance().getString(R.string.shop), arrayOf(shopObject, converse))

        val messageObject =
            PoolSpecialistItem(
                PoolSpecialistItemType.Message,
                null,
                messageDate,
                data = message
            )
        val messageSection = PoolSpecialistSection(App.getInstance().getString(R.string.message), arrayOf(messageObject))

        poolSpecialistSections.add(contactSectionObject)
        poolSpecialistSections.add(adviceSection)
        poolSpecialistSections.add(shopSection)
        // The message section is added last, and only when the text is non-blank and not "null".
        if (!message.isNullOrBlank() && message != "null")
            poolSpecialistSections.add(messageSection)
    }

    /**
     * Parses a UTC timestamp of the form date 'T' time with milliseconds and a literal Z, then
     * formats it in the device's default zone and locale. The format follows the 24-hour setting:
     * weekday, day, month, year and HH:mm, or month, day, year and hh:mm with AM/PM.
     */
    fun getDateFormat(messageDate: String): String {
        val msgDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        msgDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        val msgParsedDate = msgDateFormat.parse(messageDate)
        val resultDateFormat: SimpleDateFormat

        resultDateFormat = if (DateFormat.is24HourFormat(mActivity)) {
            SimpleDateFormat("EEEE dd MMMM yyyy, HH:mm")
        } else {
            SimpleDateFormat("MMMM dd, yyyy, hh:mm a")
        }

        return resultDateFormat.format(msgParsedDate)
    }

    /**
     * Joins parts only while each earlier part is present. For example, street S, zip Z and city C
     * give "S, Z C". An empty zip gives just "S", dropping the city. An empty street gives null
     * whatever else is set.
     */
    fun buildAddress(streetAddress: String?, zipCode: String?, city: String?): String? {
        var result: String
        if (streetAddress.isNullOrEmpty()) {
            return null
        }
        result = streetAddress
        if (zipCode.isNullOrEmpty()) {
            return result
        }
        result += ", "
        result += zipCode
        if (city.isNullOrEmpty()) {
            return result
        }
        result += " "
        result += city
        return result
    }

    /**
     * Advice and Shop rows open documents and Company rows open a URL. Every other type goes to
     * the contact handler, which ignores types it does not know, such as Header and Message.
     */
    fun handleSectionItemOnClick(poolSpecialistItem: PoolSpecialistItem) {
        when (poolSpecialistItem.type) {
            PoolSpecialistItemType.Company -> handleCompanyRowSelected(poolSpecialistItem)
            PoolSpecialistItemType.Advice -> handleDocumentRowSelected(poolSpecialistItem)
            PoolSpecialistItemType.Shop -> handleDocumentRowSelected(poolSpecialistItem)
            else -> handleContactRowSelected(poolSpecialistItem)
        }
    }

    /**
     * The data must be a String URL. Any other payload is ignored.
     */
    fun handleCompanyRowSelected(poolSpecialistItem: PoolSpecialistItem) {
        val data = poolSpecialistItem.data as? String
        if (data != null) {
            var urlIntent = Uri.parse(data)
            // A value without a scheme, such as a bare host, gets the https scheme prepended so
            // ACTION_VIEW can resolve it as a web page.
            if (urlIntent.scheme.isNullOrEmpty()) {
                val withHttp = "https://$data"
                urlIntent = Uri.parse(withHttp)
            }
            val intent = Intent(Intent.ACTION_VIEW, urlIntent)
            startActivity(intent)
        }
    }

    fun handleContactRowSelected(poolSpecialistItem: PoolSpecialistItem) {
        // Rows whose data is null or not a String, such as "--" placeholder rows, do nothing.
        val data = poolSpecialistItem.data as? String
        if (data != null) {
            when (poolSpecialistItem.type) {
                PoolSpecialistItemType.Contact_phone -> {
                    val phoneNumber = data as String
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
                    startActivity(intent)
                }
                PoolSpecialistItemType.Contact_mail -> {
                    val emailAddress = data as String
                    // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps. The
                    // recipient travels in EXTRA_EMAIL as a one-element array.
                    val emailIntent = Intent(Intent.ACTION_SENDTO)
                    emailIntent.data = Uri.parse("mailto:")
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "")

                    // This is the only branch that catches ActivityNotFoundException. It shows a
                    // toast when no app handles the intent.
                    try {
                        startActivity(emailIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            context, "There is no email client installed.", Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                PoolSpecialistItemType.Contact_address -> {
                    val addressGeo = data as String
                    // The geo URI with 0,0 coordinates and a q parameter asks the maps app to
                    // search for the address text.
                    val address = String.format(
                        Locale.getDefault(),
                        "geo:0,0?q=$addressGeo"
                    )
                    val uri = Uri.parse(address)
                    val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                    // setPackage restricts the intent to the Google Maps app.
                    mapIntent.setPackage("com.google.android.apps.maps")
                    startActivity(mapIntent)
                }
                PoolSpecialistItemType.Contact_website -> {
                    // Uses the same scheme-defaulting as handleCompanyRowSelected.
                    var urlIntent = Uri.parse(data)
                    if (urlIntent.scheme.isNullOrEmpty()) {
                        val withHttp = "https://$data"
                        urlIntent = Uri.parse(withHttp)
                    }
                    val intent = Intent(Intent.ACTION_VIEW, urlIntent)
                    startActivity(intent)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Opens a single document directly. With any other count, it builds a label-to-URL chooser
     * dialog.
     */
    fun handleDocumentRowSelected(poolSpecialistItem: PoolSpecialistItem) {
        val data = poolSpecialistItem.data as? JSONArray
        if (data != null) {
            val length = data.length()
            if (length == 1) {
                // A missing object or empty url field means nothing is opened.
                val item = data.optJSONObject(0)?.optString("url")
                if (item.isNullOrEmpty()) {
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item))
                startActivity(intent)
            } else {
                // LinkedHashMap keeps insertion order, so the dialog's `which` index lines up with
                // values.elementAt. A repeated label replaces the earlier URL and keeps its
                // original position.
                val urlMap = LinkedHashMap<String, String>()
                for (i in 0..length) {
                    // optJSONObject returns null for an index with no object, and the ?. chain
                    // then leaves document null, so that index is skipped.
                    val type = data.optJSONObject(i)?.optString("type")
                    val document = data.optJSONObject(i)?.optString("url")
                    if (!document.isNullOrEmpty()) {
                        // Agency documents are labelled with the agency name and are skipped when
                        // it is missing.
                        if (type == "agency") {
                            val agency = connectedPool?.getAgency()
                            val name = agency?.get("name") as? String
                            if (name != null) {
                                urlMap[name] = document
                            }
                        } else if (type == "professional") {
                            val professional = connectedPool?.getProfessional()
                            if (professional != null) {
                                val company = professional["company"] as? String
                                val firstname = professional["firstName"] as? String
                                val lastname = professional["lastName"] as? String
                                // Professional documents are labelled by company, or by first and
                                // last name when the company is empty. If either name part is also
                                // empty, the method returns at once and no dialog is shown.
                                if (company.isNullOrEmpty()) {
                                    if (firstname.isNullOrEmpty()) {
                                        return
                                    }
                                    if (lastname.isNullOrEmpty()) {
                                        return
                                    }
                                    urlMap["$firstname $lastname"] = document
                                } else {
                                    urlMap[company] = document
                                }
                            }
                        }
                    }
                }
                // The dialog lists the collected labels in insertion order. Picking one opens its
                // URL with ACTION_VIEW.
                AlertDialog.Builder(mActivity)
                    .setItems(
                        urlMap.keys.toTypedArray()
                    ) { _, which ->
                        val urlAddress =
                            urlMap.values.elementAt(which)
                        if (urlAddress.isNotEmpty()) {
                            val intent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress))
                            startActivity(intent)
                        }
                    }
                    .show()
            }
        }
    }
}
