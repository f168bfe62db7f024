/*
 * Represents one numbered output of a product: a display name, two usage flags, an id, an index
 * and two JSON objects carried as they are. A default name is a localized prefix plus the index
 * counted from one. getName rewrites a stored name that starts with any known translation of that
 * prefix so it uses the current locale's prefix. The object converts to and from two JSON formats:
 * jsonEncode and jsonDecode use capitalised keys, while jsonIJCEncode and jsonIJCDecode use
 * lowercase web keys and product-dependent fields. It is also Parcelable, so it can pass between
 * Android components.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.IpxOutputType;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import fr.welmevio.connectedpool.data_model.products.IPX;

public class Output implements Parcelable {
    private static final String JSON_CTES_NAME = "Name";
    private static final String JSON_CTES_USEMASTERVALVE = "UseMasterValve";
    private static final String JSON_CTES_USESENSOR = "UseSensor";
    private static final String JSON_CTES_ID = "Id";
    public static final String JSON_CTES_INDEX = "Index";
    public static final String JSON_CTES_IPXDATA = "IpxData";
    public static final String JSON_CTES_PENDING_IPXDATA = "PendingIpxData";

    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_USEMASTERVALVE = "useMasterValve";
    private static final String JSON_CTES_WEB_USESENSOR = "useSensor";
    public static final String JSON_CTES_WEB_INDEX = "index";
    public static final String JSON_CTES_WEB_IPXDATA = "ipxData";
    public static final String JSON_CTES_WEB_PENDING_IPXDATA = "pendingIpxData";


    private String mName;
    private boolean mUseMasterValve;
    private boolean mUseSensor;
    private int index;
    /**
     * Held by reference: copyFieldsTo and the setters share the same JSONObject rather than
     * copying it.
     */
    private JSONObject ipxDataJson;
    private JSONObject pendingIpxDataJson;
    private String mId;

    /**
     * May rewrite mName in place through checkTrads, so even a read can change the stored name.
     */
    public String getName() {
        checkTrads();
        return mName;
    }

    public boolean getUseMasterValve() {
        return mUseMasterValve;
    }

    public boolean getUseSensor() {
        return mUseSensor;
    }
    public int getIndex() { return index; }

    public JSONObject getIpxDataJSON() { return ipxDataJson; }
    public void setName(String value) {
        mName = value;
    }

    public void setUseMasterValve(boolean value) {
        mUseMasterValve = value;
    }
    public void setUseSensor(boolean value) {
        mUseSensor = value;
    }
    public void setIndex(int idx) { index = idx; }
    public void setIpxDataJSON(JSONObject j) { ipxDataJson = j; }
    public void setPendingIpxDataJson(JSONObject j) { pendingIpxDataJson = j; }
    public void setmId( String id ) { mId = id; }

    public String getmId() { return mId; }

    public JSONObject getPendingIpxDataJson() { return pendingIpxDataJson; }

    // Translations of the default "Station" prefix, replaced by the current locale's one
    private static String[] trads = {
        "Station",
        "Stanica",
        "Sekce",
        "Station",
        "Station",
        "Στάση",
        "Kör",
        "Stazione",
        "Sekcja",
        "Estação",
        "Zona",
        "Estación",
        "İstasyon"
    };

    /**
     * Replaces only the first matching prefix followed by a space, then stops. For example,
     * "Stazione 3" becomes the localized station word plus " 3". A bare prefix with no trailing
     * space is left alone, and mName must be non-null here.
     */
    private void checkTrads() {
        for(String cur : trads) {
            if (mName.startsWith(cur+" ")) {
                mName = mName.replaceFirst(cur,App.getInstance().getString(R.string.station));
                break;
            }
        }
    }

    /**
     * Index must be set before resetAll, because the default name is built from it; building that
     * name also needs the App instance for the localized string.
     */
    public Output(int idx) {
        index = idx;
        resetAll();
    }

    public void resetAll() {
        resetName();
        mUseMasterValve = true;
        mUseSensor = true;
    }

    public void resetName() {
        // Index 0 gives a name ending in " 1". The fixed locale keeps number formatting
        // independent of the device locale.
        setName(String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), index+1));
    }

    /**
     * Looks only at the two flags, not the name.
     */
    public boolean isReset() {
        return mUseMasterValve && mUseSensor;
    }

    /**
     * Copies mName directly, skipping the prefix rewrite that getName performs.
     */
    public void copyFieldsTo(Output target) {
        target.mName = mName;
        target.setUseMasterValve(mUseMasterValve);
        target.setUseSensor(mUseSensor);
        target.setIndex(index);
        target.setIpxDataJSON(ipxDataJson);
        target.setPendingIpxDataJson(pendingIpxDataJson);
        target.setmId(mId);
    }

    /**
     * Compares names through getName on both sides, so names differing only by a translated prefix
     * count as equal. Id, index and the JSON objects are not compared.
     */
    public boolean isDifferent(Output target) {
        if (!target.getName().equals(getName()) || target.mUseMasterValve != mUseMasterValve ||
                target.mUseSensor != mUseSensor )
            return true;
        return false;
    }

    /**
     * Uses the capitalised keys. PendingIpxData is not written here, although jsonDecode reads it.
     * A null id or ipx object leaves its key out, since org.json removes a key put with a null
     * value.
     */
    public JSONObject jsonEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_CTES_NAME, mName);
            object.put(JSON_CTES_INDEX, index);
            object.put(JSON_CTES_USEMASTERVALVE, mUseMasterValve);
            object.put(JSON_CTES_USESENSOR, mUseSensor);
            object.put(JSON_CTES_ID, mId);
        } catch (JSONException e) {
        }
        try {
            object.put(JSON_CTES_IPXDATA,ipxDataJson);
        } catch(JSONException e) {
        }

        return object;
    }

    /**
     * The name is sent only for watering products. ipxData is sent only for IPX products whose IPX
     * type is 2 or 6. Index, flags and id follow for any product, and a failed put skips the keys
     * after it.
     */
    public JSONObject jsonIJCEncode( Product product ) {
      JSONObject object = new JSONObject();
      try {
        if ( product.isWateringProduct() ) {
          object.put(JSON_CTES_WEB_NAME, mName);
        }

        if ( product.manufacturerData.getType() == IPX.TYPE ) {
          if ( product.ipxData.getmIpxType() == 2 ||
                  product.ipxData.getmIpxType() == 6) {
            object.put(JSON_CTES_WEB_IPXDATA, ipxDataJson);
          }
        }
        object.put(JSON_CTES_WEB_INDEX, index);
        object.put(JSON_CTES_WEB_USEMASTERVALVE, mUseMasterValve);
        object.put(JSON_CTES_WEB_USESENSOR, mUseSensor);
        object.put(JSON_CTES_WEB_ID, mId);
      } catch (JSONException e) {
      }


      return object;
    }

  /**
   * The first block is all-or-nothing in key order: a missing Name, for example, leaves index,
   * flags and id unchanged. Each JSON object has its own try, so it is replaced only when present
   * as an object.
   */
  public void jsonDecode(JSONObject object) {
        try {
            mName = object.getString(JSON_CTES_NAME);
            index = object.getInt(JSON_CTES_INDEX);
            mUseMasterValve = object.getBoolean(JSON_CTES_USEMASTERVALVE);
            mUseSensor = object.getBoolean(JSON_CTES_USESENSOR);
            mId = object.getString(JSON_CTES_ID);
        } catch (JSONException e) {
        }
        try {
            ipxDataJson = object.getJSONObject(JSON_CTES_IPXDATA);
        } catch(JSONException e) {
        }
        try {
            pendingIpxDataJson = object.getJSONObject(JSON_CTES_PENDING_IPXDATA);
        } catch(JSONException e) {
        }

    }

  /**
   * Each field is read in its own try, so a missing key keeps the current value. The name is read
   * only when skipBaseName is true. An empty name falls back to resetName, which uses the index
   * held before this call, because index is decoded further down.
   */
  public void jsonIJCDecode(JSONObject object, boolean skipBaseName) {
        try {
            if ( skipBaseName) {
              mName = object.getString(JSON_CTES_WEB_NAME);
              if ( mName.isEmpty() ) {
                resetName();
              }
            }
        } catch (JSONException e) {
        }

        try {
          mId = object.getString(JSON_CTES_WEB_ID);
        } catch (JSONException e) {
        }


        try {
          index = object.getInt(JSON_CTES_WEB_INDEX);
        } catch (JSONException e) {
        }
        try {
            ipxDataJson = object.getJSONObject(JSON_CTES_WEB_IPXDATA);
        } catch(JSONException e) {
        }

        try {
          pendingIpxDataJson = object.getJSONObject(JSON_CTES_WEB_PENDING_IPXDATA);
        } catch(JSONException e) {
        }

        try {
          mUseMasterValve = object.getBoolean(JSON_CTES_WEB_USEMASTERVALVE);
        } catch (JSONException e) {
        }
        try {
          mUseSensor = object.getBoolean(JSON_CTES_WEB_USESENSOR);
        } catch (JSONException e) {
        }
    }

    /**
     * True only when the ipx object has a type key holding an integer that IpxOutputType maps to
     * something other than UNDEFINED. A null object, an absent key or a non-integer type gives
     * false.
     */
    public boolean isIpxDataTypeSetted() {
        boolean b = false;
        try {
            if ( ipxDataJson != null ) {
                if ( ipxDataJson.has("type") ) {
                    int type = ipxDataJson.getInt("type");

                    if ( IpxOutputType.Companion.fromIntValue(type) != IpxOutputType.UNDEFINED) {
                        b = true;
                    }

                }
            }
        } catch (JSONException e) {
        }

        return b;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in writeToParcel's order. A malformed JSON string stops reading at that point, and the
     * remaining fields keep their defaults. The boolean array must have length two to match what
     * was written.
     */
    protected Output(Parcel in) {
        try {
            mName = in.readString();
            String ipx = in.readString();
            ipxDataJson = ipx != null ? new JSONObject(ipx) : null;
            mId = in.readString();
            index = in.readInt();
            String pendingIpx = in.readString();
            pendingIpxDataJson = pendingIpx != null ? new JSONObject(pendingIpx) : null;
            boolean[] values = new boolean[2];
            in.readBooleanArray(values);
            mUseMasterValve = values[0];
            mUseSensor = values[1];
        } catch( JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(ipxDataJson != null ? ipxDataJson.toString() : null);
        dest.writeString(mId);
        dest.writeInt(index);
        dest.writeString(pendingIpxDataJson != null ? pendingIpxDataJson.toString() : null);
        dest.writeBooleanArray(new boolean[]{mUseMasterValve, mUseSensor});
    }

    public static final Creator<Output> CREATOR = new Creator<Output>() {
        @Override
        public Output createFromParcel(Parcel in) {
            return new Output(in);
        }

        @Override
        public Output[] newArray(int size) {
            return new Output[size];
        }
    };
}
