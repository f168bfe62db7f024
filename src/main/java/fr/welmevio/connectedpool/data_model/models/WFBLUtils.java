/*
 * Static helpers for the app's device code. They map numeric product type codes to short labels
 * and back, take a type from the first two hex digits of a serial number, and pack service results
 * into Bundles. They also check Wi-Fi, convert between UTC timestamp strings and epoch
 * milliseconds, and handle byte values and day-of-week bit masks. The methods keep no shared state
 * and may be called in any order. Only the label lookup for code 23 and the category list read
 * App.getInstance(), so those two need the application object to exist.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import fr.welmevio.connectedpool.data_model.products.IPX;

public class WFBLUtils {
    /**
     * Maps a type code to its label through the switch, falling through to "" for any code without
     * a case. Several codes share a label, for example 1 and 9 both give "WF-MB". Java rejects
     * duplicate case constants, so IPX.TYPE is a compile-time constant different from every other
     * case here.
     */
    public static String DonneLibelleManufacturerType(int typeManuFacturer) {
        switch (typeManuFacturer) {
            case 1:
                return "WF-MB";
            case 5:
                return "LR-MB";
            case 6:
                return "LR-BST-COMPACT";
            case 8:
                return "LR-BST-25";
            case 9:
                return "WF-MB";
            case 12:
                return "LR-BST-25";
            case 13:
                return "LR-MB";
            case 14:
            case 15:
                return "LR-BST-Autonome";
            case 16:
            case 17:
                return "LR-MB-10";
            case 18:
                return "WF-IS";
            case 19:
            case 20:
                return "LR-MB-30";
            case 21:
                return "LR-PC";
            case 23:
                // Code 23 is the only label read from string resources, so its text follows the
                // app's current language rather than being a fixed tag.
                return App.getInstance().getString(R.string.poolTimer);
            case 25:
                return "LR-PG";
            case 26:
                return "LR-IP-WAN";
            case 29:
            case 30:
                return "LR-PR";
            case 33:
                return "LR-PB";
            case 34:
                return "BL-IS";
            case 38:
                return "LR-IS";
            case 42:
                return "LR-PB-VS";
            case 46:
                return "LR-IS";
            case 47:
                return "LR-PG2";
            case 48:
                return "LR-PC-VS";
            // 48 + 25 evaluates to 73. DonneTypeFromLibelle returns the same expression for
            // "LR-PC-VS2", so the two stay in step.
            case 48 + 25:
                return "LR-PC-VS2";
            case 55:
                return "LR-PS-WAN";
            case 58:
            case 59:
                return "LR-NIV";
            case 66:
                return "BL-OL";
            case 67:
                return "WF-OL";
            case 71:
            case 48 + 31:
                return "LR-OL";
            case 74:
            case 75:
                return "LR-LIGHT";
            case 76:
            case 77:
                return "LR-MS-RS485";
            case 82:
                return "BL-NR";
            case 87:
            case 89:
                return "LR-POOL-EXTENDER";
            case 98:
                return "BL-AG";
            case 99:
            // 0xfff is 4095 and shares the "LR-CAN" label with 99.
            case 0xfff:
                return "LR-CAN";
            case 100:
            case 104:
                return "LR-NIV-DIN";
            case 102:
            case 110:
                return "LR-AG";
            case 116:
            case 48 + 76:
                return "LR-MS";
            case 117:
            case 126:
                return "LR-FL";
            case 148:
                return "LR-PS";
            case 151:
                return "LR-MPC";
            case 162:
                return "SMART-IS";
            case 178:
                return "JORO";
            case 214:
            case 214 + 8:
                return "LR-IP-FL";
            case 226:
                return "BL-IP";
            case 230:
            case 238:
                return "LR-IP";
            case 242:
            case 250:
                return "WF-IP";
            case 3618:
                return "BL-IP2";
            case IPX.TYPE:
                return "IPX";
            case 254:
                return "TAGGY";
        }
        return "";
    }

    /**
     * Inverse lookup that returns one code per label and 0 when no branch matches. Where several
     * codes share a label, the one chosen is fixed here, for example "LR-BST-Autonome" gives 15
     * and "LR-NIV" gives 58. A null label throws NullPointerException on the first equals call. A
     * code round-trips through both methods only when its label has a branch here.
     */
    public static int DonneTypeFromLibelle(String libelle) {
        if (libelle.equals("WF-MB")) {
            return 1;
        }
        if (libelle.equals("LR-MB")) {
            return 5;
        }
        if (libelle.equals("LR-BST-25")) {
            return 8;
        }
        if (libelle.equals("LR-BST-Autonome")) {
            return 15;
        }
        if (libelle.equals("LR-FL")) {
            return 117;
        }
        if (libelle.equals("LR-MS")) {
            return 116;
        }
        if (libelle.equals("WF-IS")) {
            return 18;
        }
        if (libelle.equals("WF-OL")) {
            return 67;
        }
        if (libelle.equals("WF-IP")) {
            return 242;
        }
        if (libelle.equals("LR-IP")) {
            return 230;
        }
        if (libelle.equals("BL-NR")) {
            return 82;
        }
        if (libelle.equals("BL-IP")) {
            return 226;
        }
        if (libelle.equals("BL-IP2")) {
            return 3618;
        }
        if (libelle.equals("BL-IS")) {
            return 34;
        }
        if (libelle.equals("BL-OL")) {
            return 66;
        }
        if (libelle.equals("BL-AG")) {
            return 98;
        }
        if (libelle.equals("SMART-IS")) {
            return 162;
        }
        if (libelle.equals("JORO")) {
            return 178;
        }
        if (libelle.equals("LR-IP-FL")) {
            return 214;
        }
        if (libelle.equals("LR-IS")) {
            return 38;
        }
        if (libelle.equals("TAGGY")) {
            return 254;
        }
        if (libelle.equals("LR-MB-10")) {
            return 16;
        }
        if (libelle.equals("LR-MB-30")) {
            return 19;
        }
        if (libelle.equals("LR-IP-WAN")) {
            return 26;
        }
        if (libelle.equals("LR-BST-COMPACT")) {
            return 6;
        }
        // Two labels give 148, but DonneLibelleManufacturerType returns only "LR-PS" for it.
        if (libelle.equals("LR-MAS") || libelle.equals("LR-PS")) {
            return 148;
        }
        if (libelle.equals("LR-MPC")) {
            return 151;
        }
        if (libelle.equals("LR-PC")) {
            return 21;
        }
        if (libelle.equals("LR-PG")) {
            return 25;
        }
        if (libelle.equals("LR-PR")) {
            return 29;
        }
        if (libelle.equals("LR-AG")) {
            return 102;
        }
        if (libelle.equals("LR-OL")) {
            return 71;
        }
        if (libelle.equals("IPX")) {
            return IPX.TYPE;
        }
        if (libelle.equals("LR-PC-VS")) {
            return 48;
        }
        if (libelle.equals("LR-PC-VS2")) {
            return 48 + 25;
        }
        if (libelle.equals("LR-PB")) {
            return 33;
        }
        if (libelle.equals("LR-PG2")) {
            return 47;
        }
        if (libelle.equals("LR-PS-WAN")) {
            return 55;
        }
        if (libelle.equals("LR-NIV")) {
            return 58;
        }
        if (libelle.equals("LR-LIGHT")) {
            return 74;
        }
        if (libelle.equals("LR-POOL-EXTENDER")) {
            return 87;
        }
        if (libelle.equals("LR-NIV-DIN")) {
            return 100;
        }
        if (libelle.equals("BL-PC")) // timer
        {
            return 23;
        }
        if (libelle.equals("LR-CAN")) {
            return 99;
        }
        return 0;
    }

    /**
     * The list order follows the addAll calls: relay, pool, lighting, then watering.
     * ArrayList.addAll does not remove a category that appears in more than one group.
     */
    public static ArrayList<Product.ProductCategory> getAvailableProductCategories() {
        ArrayList<Product.ProductCategory> productCategories = new ArrayList<>();
        productCategories.addAll(Product.getRelayCategories());
        productCategories.addAll(Product.getPoolCategories());
        // Relay, pool and lighting categories are always present (the pool's settings add lights
        // too). Watering is added only for garden-based apps. A new list is built each call.
        productCategories.addAll(Product.getLightingCategories());
        if (App.getInstance().isConnectedGardenBased()) {
            productCategories.addAll(Product.getWateringCategories());
        }
        return productCategories;
    }

    /**
     * Reads the first two characters as a hex byte and keeps that value only if it is one of the
     * listed types, otherwise it returns 0. Null or empty input also gives 0. A one-character
     * string makes substring throw StringIndexOutOfBoundsException, and non-hex characters make
     * parseInt throw NumberFormatException.
     */
    public static int getTypeFromSerialNumber(String serialNumber){
        int AppType = 0;

        if((serialNumber != null) && (!serialNumber.isEmpty()))
        {
            // For example, a serial starting "94" parses to 0x94 = 148, which is listed, so 148 is
            // returned. A serial starting "A1" gives 161, which is not listed, so the result is 0.
            int TypeManuFacturer = Integer.parseInt(serialNumber.substring(0, 2), 16);
            switch (TypeManuFacturer) {
                case 0x06:
                case 0x10:
                case 0x11:
                case 0x13:
                case 0x14:
                case 0x15:
                case 0x19:
                case 0x1D:
                case 0x1E:
                case 0x21:
                case 0x26:
                case 0x2A:
                case 0x2E:
                case 0x2F:
                case 0x30:
                case 0x37:
                case 0x3A:
                case 0x3B:
                case 0x47:
                case 0x49:
                case 0x4A:
                case 0x4B:
                case 0x4C:
                case 0x4D:
                case 0x4F:
                case 0x57:
                case 0x59:
                case 0x63:
                case 0x64:
                case 0x66:
                case 0x68:
                case 0x6E:
                case 0x74:
                case 0x7C:
                case 0x94:
                case 0xD6:
                case 0xDE:
                case 0xE6:
                case 0xEE:
                case 0xFD:
                case 0xFFF:
                    // The code is returned unchanged so it can be passed straight to
                    // DonneLibelleManufacturerType.
                    AppType = TypeManuFacturer;
                    break;
                default:
                    AppType = 0;
                    break;
            }

        }
        return AppType;
    }

    /**
     * Parses the characters at indexes 2 and 3 as a decimal number, so "0A04…" gives 4. A string
     * shorter than four characters throws StringIndexOutOfBoundsException, and non-digits there
     * throw NumberFormatException.
     */
    public static int getWFNbOutFromMSN(String MSN){
        return(Integer.parseInt(MSN.substring(2,4)));
    }

    /**
     * Packs the four result values under fixed keys. The constructor argument only sizes the
     * Bundle initially, and it grows when the fifth entry is added.
     */
    public static Bundle BundleNotification(int Action, boolean Fonction, int Resultat, int Parametre, String MSN)
    {
        Bundle bundle = new Bundle(4); //Contiendra les Parametres du Service
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction", Action);
        bundle.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", Fonction);
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.resultat", Resultat);
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.parametre", Parametre);
        // A null MSN is stored as "", so a reader of the msn key always gets a String.
        if (MSN != null)
        {
            bundle.putString("fr.welmevio.wfblbases.cteswfbl.msn", MSN);
        }
        else
        {
            bundle.putString("fr.welmevio.wfblbases.cteswfbl.msn", "");
        }
        return bundle;
    }

    /**
     * Same four keys as the MSN overload, but the device goes under a separate bledevice key and
     * no msn key is written. A null device is stored as null, not replaced.
     */
    public static Bundle BundleNotification(int Action, boolean Fonction, int Resultat, int Parametre, BluetoothDevice Device)
    {
        Bundle bundle = new Bundle(4); //Contiendra les Parametres du Service
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction", Action);
        bundle.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", Fonction);
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.resultat", Resultat);
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.parametre", Parametre);
        bundle.putParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice", Device);
        return bundle;
    }

    /**
     * Asks only for the Wi-Fi network's info. A device with no Wi-Fi network info gets null, which
     * yields false instead of a NullPointerException.
     */
    public static boolean isWifiConnected(Context context){
        ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }

    /**
     * Parses with three patterns in turn: milliseconds with a literal Z, whole seconds with a
     * literal Z, then a numeric zone offset read from the text. The first two take no zone from
     * the string, so setting GMT makes them read the time as UTC. Null input and text that fails
     * all three patterns both return 0, so callers cannot tell them apart.
     */
    public static long getDateMillis(String time){
        if(time == null){
            return 0;
        }
        // A fresh formatter is built on every call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date mDate = new Date();
        try {
            mDate = dateFormat.parse(time);
        } catch (ParseException e) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            mDate = new Date();
            try {
                mDate = dateFormat.parse(time);
            } catch (ParseException ee) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                mDate = new Date();
                try {
                    mDate = dateFormat.parse(time);
                } catch (ParseException eee) {
                    return 0;
                }
            }
        }
        return mDate.getTime();
    }

    public static String getTimeRepresentation(){
        // Produces the same millisecond UTC pattern that getDateMillis tries first, so the string
        // parses back to the same instant.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    public static String getTimeRepresentation(long timeInMillis){
        // Same format as the no-argument overload, applied to the given epoch milliseconds instead
        // of now.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        return dateFormat.format(c.getTime());
    }

    /**
     * The calendar's GMT zone has no effect on the result because only the instant is passed on.
     * The formatter shows that instant in the device's default zone and locale, with a medium date
     * and a short time.
     */
    public static String getRepresentation(long timeInMillis){
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(timeInMillis);
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(c.getTime());
    }

    /**
     * Splits a duration, not a clock time. 3,723,000 ms gives h=1, m=2, s=3, shown as "01 : 02 :
     * 03". Hours do not wrap at 24, so 90,000,000 ms shows 25 hours, and leftover milliseconds are
     * dropped.
     */
    public static String getTimeRepresentationInSeconds(long timeInMillis){
        int h = (int)(timeInMillis / 3600000);
        int m = (int)(timeInMillis % 3600000 / 60000);
        int s = (int)(timeInMillis % 60000 / 1000);
        return String.format(Locale.getDefault(),"%02d : %02d : %02d",h,m,s);
    }

    /*** ByteToInt
     *
     * @param bValue
     * Input : bValue
     * @return
     * Return a non-negative integer
     */
    public static int ByteValue(byte bValue) {
        // The mask removes sign extension, so byte -1 gives 255 and -128 gives 128, keeping the
        // result in 0 to 255.
        return ((((int) bValue) & 0xFF));
    }

    /**
     * Combines two bytes big-endian into 0 to 65535. For example 0x01 and 0xF4 give 256 + 244 =
     * 500. Without the masks, 0xF4 would act as -12.
     */
    public static int Int2byte(byte Integer1, byte Integer2)
    {
        return( (((Integer1 & 0xFF)<<8) + (Integer2 & 0xFF)));
    }

    // Reverses the order of the seven day bits (bit 0 becomes bit 7)
    public static byte week07to71(int bZ){
        // Input bit 7 is ignored and result bit 0 is always 0. Because += on a byte casts back to
        // byte, setting 0x80 makes the value negative. For example 0x41 gives 0x80 + 0x02 = 0x82,
        // which is -126, so callers should pass the result through ByteValue when they need 0 to
        // 255.
        byte Resultat=0;
        if ((bZ & 0x01)==0x01 ) Resultat+=0x80;
        if ((bZ & 0x02)==0x02 ) Resultat+=0x40;
        if ((bZ & 0x04)==0x04 ) Resultat+=0x20;
        if ((bZ & 0x08)==0x08 ) Resultat+=0x10;
        if ((bZ & 0x10)==0x10 ) Resultat+=0x08;
        if ((bZ & 0x20)==0x20 ) Resultat+=0x04;
        if ((bZ & 0x40)==0x40 ) Resultat+=0x02;
        return (Resultat);
    }

    public static byte week71to07(int bDay){
        // Reverses bits 7 to 1 into bits 0 to 6 and ignores input bit 0, so the result is at most
        // 0x7F and never negative. A sign-extended byte such as -126 still tests the same low
        // eight bits, giving 0x41. week71to07(week07to71(x)) therefore equals x & 0x7F.
        byte Resultat = 0;
        if ((bDay & 0x80)==0x80) Resultat+=0x01;
        if ((bDay & 0x40)==0x40) Resultat+=0x02;
        if ((bDay & 0x20)==0x20) Resultat+=0x04;
        if ((bDay & 0x10)==0x10) Resultat+=0x08;
        if ((bDay & 0x08)==0x08) Resultat+=0x10;
        if ((bDay & 0x04)==0x04) Resultat+=0x20;
        if ((bDay & 0x02)==0x02) Resultat+=0x40;
        return (Resultat);
    }
}
