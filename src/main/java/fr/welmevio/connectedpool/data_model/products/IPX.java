package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;

import org.json.JSONObject;

/**
 * An ipX module (manufacturer type 253). Its ipX type (ipxData.getmIpxType) tells what it drives:
 * 1 a pool treatment device, 2 a robot controller, 6 a two-wire power monitoring controller. Besides
 * the Product sections it carries its ipX data and its inputs, and both go with it to the store
 * and to the platform.
 */
public class IPX extends Product {

    public static final int TYPE = 253;
    public static final int NB_INPUTS = 4;

    public IPX() {
        super();
        initIpx();
    }

    public IPX(boolean aIsDemo) {
        super(aIsDemo);
        initIpx();
    }

    private void initIpx() {
        manufacturerData.setType(TYPE);
        ipxData = new IpxData();
        inputsData = new InputsData(NB_INPUTS);
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        ipxData.jsonEncode(json);
        inputsData.jsonEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        ipxData.jsonDecode(json);
        inputsData.jsonDecode(json);
    }

    /**
     * Settings and actions are sent for the module's outputs only.
     */
    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);
        ipxData.jsonIJCEncode(json);
        inputsData.jsonIJCEncode(json, manufacturerData.getNbOut());
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        ipxData.jsonIJCDecode(json);
        inputsData.jsonIJCDecode(json);
    }
}
