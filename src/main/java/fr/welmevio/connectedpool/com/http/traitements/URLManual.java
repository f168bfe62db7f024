/*
 * Builds the JSON body of a manual-command POST and reads the reply. post picks one branch by
 * which status object the product holds: irrigation first, then lighting, then pool programming.
 * Each branch turns the caller's command into JSON and stores the serialized text in mPostRequest;
 * post returns false when no branch applies or the input cannot be turned into a body. For
 * lighting, the argument may instead be a LightingStatusData, whose differences from the product's
 * current lighting status become relay lines through ecritLigne. litReponsePOST returns 200 for
 * lighting products and otherwise hands the reply to handleState.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLManual extends BaseGestionURL{

    //----------------------------------------------------------------------------------------------
    public URLManual(Product product) {
        super(product,true);
        // Marks the request as a POST so that post fills mPostRequest instead of building a query.
        mbIsGET = false;
        mTAG = "URLManual";
        mCodeURL = 43;
        endpoint = "manual";
    }


    //----------------------------------------------------------------------------------------------
    public boolean post(Object oPlage)
    {
        // Stays false unless a branch finishes building a body. Because irrigation is tested
        // first, a product that also holds lighting or pool data is always treated as irrigation.
        boolean bOK = false;

        if (mProduct.irrigationStatusData != null) {
            try {
                // A non-JSONObject argument throws ClassCastException here and is caught below, so
                // post returns false. The optX calls turn missing keys into 0 or "".
                JSONObject plage = (JSONObject) oPlage;
                String command = plage.optString("command", "");
                int duration = plage.optInt("duration", 0);
                int outputIndex = plage.optInt("outputIndex", 0);
                int programIndex = plage.optInt("programIndex", 0);
                int rainDelay = plage.optInt("rainDelay", 0);
                int onDuration = plage.optInt("onDuration", 0);
                int offDuration = plage.optInt("offDuration", 0);

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonWatering = new JSONObject();

                // An unrecognised command leaves jsonWatering empty, so the body becomes
                // {"watering":{}} and post still returns true.
                if (command.equals("TestAllValves")) {
                    jsonWatering.put("action", 1);
                    // duration is read as minutes and written as HH:MM, e.g. 90 gives 1 and 30, so
                    // "01:30".
                    jsonWatering.put("time", String.format(java.util.Locale.FRANCE, "%02d:%02d", duration / 60, duration % 60));
                } else if (command.equals("ManualValve")) {
                    jsonWatering.put("action", 2);
                    jsonWatering.put("time", String.format(java.util.Locale.FRANCE, "%02d:%02d", duration / 60, duration % 60));
                    // The device counts stations from one, so outputIndex 0 becomes station 1.
                    jsonWatering.put("station", outputIndex + 1);
                } else if (command.equals("ManualProgram")) {
                    jsonWatering.put("action", 4);
                    // Unlike station, program is sent as programIndex minus one, e.g. 2 gives 1.
                    jsonWatering.put("program", programIndex - 1);
                } else if (command.equals("ManualStop")) {
                    jsonWatering.put("action", 0);
                }

                jsonRequest.put("watering", jsonWatering);
                mPostRequest = jsonRequest.toString();

                bOK = true;
            } catch (Exception ex) {
                bOK = false;
            }
        } else if ((mProduct.lightingStatusData != null)) {
            try {
                JSONObject plage = (JSONObject) oPlage;
                JSONObject jsonRequest = new JSONObject();
                String command = plage.optString("command", "");

                if(command.equals("manualOn")) {
                    int outputIndex = plage.optInt("outputIndex", 0);
                    // duration arrives in seconds and is cut to whole minutes, e.g. 5400 gives 90,
                    // which is formatted below as "01:30".
                    int duration = plage.optInt("duration", 0) / 60; // durée en minutes

                    JSONObject jsonData = new JSONObject();
                    jsonData.put("index", outputIndex);

                    // Anything under 60 seconds gives 0 minutes, so the time key is left out.
                    if (duration > 0) {
                        String timeStr = String.format(java.util.Locale.FRANCE, "%02d:%02d", duration / 60, duration % 60);
                        jsonData.put("time", timeStr);
                    }

                    jsonData.put("action", 3);

                    JSONArray jsonRelayArray = new JSONArray();
                    jsonRelayArray.put(jsonData);

                    jsonRequest.put("relay", jsonRelayArray);

                } else if(command.equals("stopManualCommand")){
                    int outputIndex = plage.optInt("outputIndex", 0);

                    JSONObject jsonData = new JSONObject();
                    jsonData.put("index", outputIndex);
                    jsonData.put("action", 0);

                    // On ajoute à un tableau
                    JSONArray jsonRelayArray = new JSONArray();
                    jsonRelayArray.put(jsonData);

                    jsonRequest.put("relay", jsonRelayArray);
                } else if(command.equals("colorChange")){
                    int outputIndex = plage.optInt("outputIndex", 0);

                    JSONObject jsonData = new JSONObject();
                    jsonData.put("index", outputIndex);
                    jsonData.put("action", 4);

                    // On ajoute à un tableau
                    JSONArray jsonRelayArray = new JSONArray();
                    jsonRelayArray.put(jsonData);

                    jsonRequest.put("relay", jsonRelayArray);
                } else {
                    // Commande inconnue : on envoie une ligne vide
                    JSONArray jsonRelayArray = new JSONArray();
                    // An unknown command still sends a relay array holding one empty object.
                    jsonRelayArray.put(new JSONObject());

                    jsonRequest.put("relay", jsonRelayArray);
                }

                mPostRequest = jsonRequest.toString();
                bOK = true;
            } catch (Exception ex) {

                // Sinon, l'objet reçu est un LightingStatusData
                JSONArray jsonRelayArray;
                JSONObject jsonRequest;
                LightingStatusData reponse;
                try {
                    jsonRelayArray = new JSONArray();
                    jsonRequest = new JSONObject();

                    // Reached when the argument was not a JSONObject. If it is not a
                    // LightingStatusData either, post returns false and mPostRequest is left
                    // unchanged.
                    reponse = (LightingStatusData) oPlage;
                } catch (Exception exe) {
                    return false;
                }

                try {
                    // Compares each output, counted by manufacturerData, against the product's
                    // current lighting status. Only outputs whose state or ON time differ produce
                    // a line.
                    for (int nOut = 0; nOut < mProduct.manufacturerData.getNbOut(); nOut++) {
                        // ecriture des lignes de la ou des plages modifiées
                        if ((mProduct.lightingStatusData.getState(nOut) != reponse.getState(nOut)) ||
                                (mProduct.lightingStatusData.getONTime(nOut) != reponse.getONTime(nOut))) {
                            JSONObject item = ecritLigne(nOut, reponse);
                            // ecritLigne returns an empty object for transitions it does not
                            // handle, e.g. 0 to 2, and those are dropped.
                            if (item != null && item.length() > 0)
                                jsonRelayArray.put(item);
                        }
                    }

                    // When nothing differs, mPostRequest is not rewritten and keeps whatever value
                    // it held before.
                    if (jsonRelayArray.length() > 0) {
                        jsonRequest.put("relay", jsonRelayArray);
                        mPostRequest = jsonRequest.toString();
                    }
                } catch (Exception exe) {

                }

                // Reached whether or not any relay line was written, and also when the loop threw
                // part way.
                bOK = true;
            }
        } else if ((mProduct.poolProgramming != null)) {
            // POOL

            try {
                JSONObject plage = (JSONObject)oPlage;
                JSONObject poolObject = new JSONObject();

                String command = plage.optString("command", "");

                if(command.equals("manualOn")){
                    int outputIndex = plage.optInt("outputIndex", 0);
                    int duration = plage.optInt("duration", 0);

                    int speed = 0;
                    // Speed is sent only when the pump has variable speed and the key is present.
                    // optInt falls back to 2 only when the value cannot be read as an int.
                    if (mProduct.usesVariableSpeedPump() && plage.has("speed")) {

                        speed = plage.optInt("speed", 2);
                        poolObject.put("speed", speed);
                    }

                    poolObject.put("index", outputIndex);
                    if (duration > 0)
                        poolObject.put("manualDuration", duration);

                    poolObject.put("action", 2);
                }else if(command.equals("boost")){
                    int outputIndex = plage.optInt("outputIndex", 0);
                    // Seconds are cut to minutes and then to HH:MM, e.g. 7200 gives 120 and then
                    // "02:00".
                    int boostDuration = plage.optInt("boostDuration", 0) / 60;
                    int speed = 0;
                    if (mProduct.usesVariableSpeedPump() && plage.has("speed")) {

                        speed = plage.optInt("speed", 2);
                        poolObject.put("speed", speed);
                    }
                    poolObject.put("index", outputIndex);
                    String timeStr = String.format(java.util.Locale.FRANCE, "%02d:%02d", boostDuration / 60, boostDuration % 60);
                    poolObject.put("time", timeStr);
                    poolObject.put("action", 3);
                }else if(command.equals("stopManualCommand")){
                    int outputIndex = plage.optInt("outputIndex", 0);
                    poolObject.put("index", outputIndex);
                    poolObject.put("action", 1);
                }
                else if(command.equals("pause")){
                    int outputIndex = plage.optInt("outputIndex", 0);
                    int pauseDurationInDays = plage.optInt("pauseDurationInDays", 0);
                    poolObject.put("index", outputIndex);
                    // For pause, manualDuration carries a number of days, not a time.
                    poolObject.put("manualDuration", pauseDurationInDays);
                    poolObject.put("action", 5);
                }else if(command.equals("colorChange")){
                    int outputIndex = plage.optInt("outputIndex", 0);
                    poolObject.put("index", outputIndex);
                    poolObject.put("action", 4);
                }

                // An unknown command wraps an empty object, giving {"pool":{}}, and post still
                // returns true.
                JSONObject jsonRoot = new JSONObject();
                jsonRoot.put("pool", poolObject);

                mPostRequest = jsonRoot.toString();

                bOK = true;
            } catch (JSONException ex) {
                // Only JSONException is caught in this branch, so a non-JSONObject argument makes
                // the ClassCastException leave post.
                bOK = false;
            }
        }
        else {
            bOK = false;
        }

        return bOK;
    }

    private JSONObject ecritLigne(int nLigne, LightingStatusData reponse) {
        // Holds one relay line, or stays empty when the old and new states match none of the cases
        // below. The caller skips empty results.
        JSONObject obj = new JSONObject();
        try {
            // on écrit la ligne de la plage

            if (reponse.getState(nLigne) == 0 && mProduct.lightingStatusData.getState(nLigne) == 1) {
                // on éteint, en mode Manuel
                obj.put("action", 0); // En mode Manuel
                // Target 0 from current 1: stop, with action 0.
                obj.put("index", nLigne);
            }
            else if (reponse.getState(nLigne) == 2 && mProduct.lightingStatusData.getState(nLigne) == 1) {
                // on éteint, en mode Auto
                obj.put("action", 0); // 0 pour arrêter
                // Target 2 (scheduled) from current 1 also sends action 0.
                obj.put("index", nLigne);
            }
            else  if (reponse.getState(nLigne) == 1) {
                // on allume, en mode Manuel
                obj.put("action", 3); // Allume manuellement
                obj.put("index", nLigne);
                // Target 1 always sends action 3 with the ON time as HH:MM, e.g. 75 gives "01:15".
                // This also covers the case where the state was already 1 and only the ON time
                // changed.
                String timeStr = String.format(java.util.Locale.FRANCE, "%02d:%02d", reponse.getONTime(nLigne) / 60, reponse.getONTime(nLigne) % 60);
                obj.put("time", timeStr);
            }
        }
        catch (Exception ex) {
        }

        return obj;
    }

    public int litReponsePOST(String sReponse)
    {
        // Lighting replies are not parsed and count as success. Other products go through
        // handleState.
        if (mProduct.isLightingProduct()) {
            return 200;
        } else {
            return handleState(sReponse);
        }

    }

    private boolean litReponseLigne(JSONObject jsonObject, LightingStatusData reponse) {
        // Parses one relay entry into reponse and returns false when the index is missing, out of
        // range or not a number.
        boolean bOK = true;

        try {
            // A one-slot array that Utils.getJSONValue fills with the value it finds as a string.
            String[] aValeurs = new String[1];

            // index
            bOK = Utils.getJSONValue(jsonObject, "index", aValeurs);
            if (bOK) {
                int nIndex = Integer.parseInt(aValeurs[0]);
                // Indexes 1 to 4 are one-based on the wire and become 0 to 3 here, e.g. 4 becomes
                // 3. Any other value leaves reponse untouched and returns false.
                if (nIndex >= 1 && nIndex <= 4) {
                    nIndex--;

                    int nState = 0;
                    // state 1 : ON      0 : OFF    2 : SCHEDULED
                    if (Utils.getJSONValue(jsonObject, "state", aValeurs)) {
                        nState = Integer.parseInt(aValeurs[0]);
                        // A state outside 0 (off), 1 (on) and 2 (scheduled) is stored as 0.
                        if (nState != 0 && nState != 1 && nState != 2)
                            nState = 0;
                    }

                    int nOrigin = 0;
                    // origin : 0 ou 1
                    if (Utils.getJSONValue(jsonObject, "origin", aValeurs)) {
                        nOrigin = Integer.parseInt(aValeurs[0]);
                        // An origin other than 0 or 1 is stored as 0.
                        if (nOrigin != 0 && nOrigin != 1)
                            nOrigin = 0;
                    }

                    int nTime = 0;
                    if (Utils.getJSONValue(jsonObject, "time", aValeurs)) {
                        // time is kept as the raw integer, with no HH:MM conversion. A non-numeric
                        // value throws, and the catch makes the method return false.
                        nTime = Integer.parseInt(aValeurs[0]);
                    }

                    // State, origin and time are written together only after the index check
                    // passes, so an invalid index leaves reponse unchanged.
                    reponse.setState(nIndex, nState, nOrigin, nTime);
                }
                else
                    bOK = false;
            }

        } catch (Exception ex) {
            bOK = false;
        }

        return  bOK;
    }

}
