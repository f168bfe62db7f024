/*
 * Sends one HTTP request to a connected module, either through the cloud API or straight to the
 * module's local IP address, and folds the JSON reply into the shared Product model. A caller
 * picks read or write through lecture or ecriture, which prepare the request through get or post
 * and, only when those return true, start this thread. run then builds the URL, headers and body
 * and hands the request to the application's Volley queue. The response listener parses the reply
 * through litReponseGET or litReponsePOST and reports the outcome to the product's requester as an
 * HTTPEvent, while the other parsers write irrigation, relay, input, agricultural and pool status
 * into the product's data objects.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.connectedpool.com.events.HTTPEvent;
import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.requesters.HttpRequester;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gère le traitement des URL
 */
public class BaseGestionURL extends Thread {
	public String mTAG = "BaseGestionURL";

	/**
	 * Product whose data objects the parsers below change in place and whose requester receives
	 * the completion event; donneURL dereferences it without any null check.
	 */
	protected Product mProduct;
	protected String mGetRequest;
	/**
	 * JSON text of the POST body; gereTransmission parses it into request params, and an empty
	 * string makes a write report success without any network call.
	 */
	public String mPostRequest;
	protected String mURLServeurStr;
	/**
	 * Selects GET or POST; it is read again inside the Volley listeners when the reply arrives, so
	 * it must keep the value used to build the request until then.
	 */
	boolean mbIsGET;
	/**
	 * True sends through the cloud domain with the user token, false talks to the module's local
	 * IP address; it also picks the timeout and the header set.
	 */
	public boolean mbUseServeur;
	/**
	 * First value of the notification bundle; it starts at 2 and is not changed in this class.
	 */
	protected int mCodeURL;

	/**
	 * Chooses the v2 layout (serial in the path, version Accept header, zoned Date header) over v1
	 * (web id in the path, msn header).
	 */
	public boolean isHTTPV2;
	/**
	 * Path segment appended after the module identifier in donneURL; empty by default, so the URL
	 * then ends in "/".
	 */
	protected String endpoint;

	/**
	 * Constructeur
	 */
	public BaseGestionURL(Product product, boolean isHttpV2) {
		super();
		mProduct = product;
		mGetRequest = "";
		mPostRequest = "";
		mURLServeurStr = "";
		mbIsGET = true;
		mbUseServeur = false;
		mCodeURL = 2;
		isHTTPV2 = isHttpV2;
		endpoint = "";
	}

	/**
	 * Accès à l'URL en lecture
	 */
	public boolean lecture(boolean bUseServeur) {
		// Returns false without starting anything when get() refuses; get() in this class always
		// returns false, so the thread only starts when an overriding get prepares the request.
		boolean bReturn = true;

		// Re-read from the application on each call; only used in the URL when bUseServeur is
		// true.
		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = bUseServeur;
		mbIsGET = true;
		if (get())
			demandeDemarrage();
		else
			bReturn = false;
		return bReturn;
	}

	/**
	 * Base hook that returns false, so lecture starts no thread; lecture starts the thread only
	 * when this returns true.
	 */
	protected boolean get() {
		boolean bReturn = false;
		return bReturn;
	}

	/**
	 * Same contract as get, for ecriture: returning true lets the write start.
	 */
	protected boolean post(Object body) {
		boolean bReturn = false;
		return bReturn;
	}

	/**
	 * Accès à l'URL en écriture
	 */
	public boolean ecriture(boolean bUseServeur, Object body) {
		// Starts out false and becomes true only once post(body) accepts, after the thread has
		// been started.
		boolean bReturn = false;

		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = bUseServeur;
		mbIsGET = false;
		if (post(body)) {
			demandeDemarrage();
			bReturn = true;
		}
		return bReturn;
	}

	/**
	 * Gère la transmission HTTP
	 */
	private void gereTransmission() {
		// Computed on the worker thread from the fields set before start.
		String addrURL = donneURL();

		// Both listeners map the outcome to a return code for notifieFinTraitementURL: 1 when the
		// parser reports 200, and 13 for any other parsed code or for a Volley error, which is
		// reported with HTTP code 0.
		WebRequest request = WebConstants.createModuleWebRequest(mbIsGET ? Request.Method.GET : Request.Method.POST,
				addrURL,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// mbIsGET is read here when the callback runs rather than captured
						// earlier, so both branches rely on the field still holding the direction
						// that was used to build the request.
						if (mbIsGET) {
							// litReponseGET returns 0 in this class, so without an override every
							// GET reply is reported with code 13.
							int codeReponse = litReponseGET(response.toString());
							if (codeReponse == 200)
								notifieFinTraitementURL(mbIsGET, 1, codeReponse);
							else
								notifieFinTraitementURL(mbIsGET, 13, codeReponse);
						} else {
							int codeReponse = litReponsePOST(response.toString());
							if (codeReponse == 200)
								notifieFinTraitementURL(mbIsGET, 1, codeReponse);
							else
								notifieFinTraitementURL(mbIsGET, 13, codeReponse);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifieFinTraitementURL(mbIsGET, 13, 0);
					}
				});
		// Cloud requests get one 40-second attempt with no retry; local requests get 20 seconds
		// and two retries, and the 0 backoff multiplier keeps each retry's timeout at 20 seconds
		// instead of growing it.
		if (mbUseServeur) {
			request.setRetryPolicy(new DefaultRetryPolicy(40000, 0, 0.0F));

		} else {
			request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 0.0F));
		}

		HashMap<String, String> headers = new HashMap<>();
		// The header set depends on the route: cloud calls carry the user token plus either an msn
		// header (v1) or an Accept version header (v2), while local calls only ask for the
		// connection to be closed.
		if(mbUseServeur){
			String token = App.getInstance().getUserToken();
			String msn = "";
			// Without a token nothing is queued; the caller is told of the failure with code 13
			// and HTTP code 0.
			if(token.equals("")){
				notifieFinTraitementURL(mbIsGET, 13, 0);
				return;
			}
			else{
				headers.put("Authorization", token);
				if (!isHTTPV2) {
					// msn comes from the parent serial for manufacturer types 242 and 250 and from
					// the product's own serial otherwise; it stays empty, and the header is left
					// out, when the needed data object is null or the serial is empty.
					if (mProduct.manufacturerData != null) {
						if ((mProduct.manufacturerData.getType() == 242) || (mProduct.manufacturerData.getType() == 250)) {
							if (mProduct.generalData != null) {
								msn = mProduct.generalData.getParentSN();
							}
						} else {
							msn = mProduct.manufacturerData.getSN();
						}
					}

					if (!msn.isEmpty()) {
						headers.put("msn", msn);
					}
				}
				else{
					headers.put("Accept", "version=2.6");
				}
			}
		}
		else{
			headers.put("Connection", "close");
		}
		// The Date header is always sent; the time-zone variant is used for v2.
		String dateString = donneDateHeure(mbUseServeur, isHTTPV2);
		headers.put("Date", dateString);

		request.addHeaders(headers);

		// An empty write body short-circuits to a success notification (1, 200) without sending; a
		// body that is not valid JSON is only logged, and the POST is still queued without params.
		if(mbIsGET == false) {
			if (mPostRequest.isEmpty()) {
				notifieFinTraitementURL(mbIsGET, 1, 200);
				return;
			}
			JSONObject post;
			try {
				post = new JSONObject(mPostRequest);
				request.addParams(post);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The thread's work ends once the request is enqueued; the outcome is reported only
		// through the listeners above.
		App.getInstance().addToRequestQueue(request);
		Log.e("HTTP request",request.getUrl());
		Log.e("body",mPostRequest);
	}

	@Override
	public void run() {
		// Runs on the thread started by demandeDemarrage, so all request setup happens off the
		// calling thread.
		gereTransmission();
	}

	/**
	 * Démarre un thread pour le traitement
	 */
	void demandeDemarrage() {
		// Thread.start may run only once per object, so each instance can launch at most one
		// transmission; a second lecture or ecriture throws IllegalThreadStateException.
		start();
	}

	/**
	 * Donne l'adresse de l'URL en fonction de l'adresse serveur ou de la configuration
	 */
	public String donneURL() {
		String url;
		if (mbUseServeur)
			url = "https://" + mURLServeurStr +
					"/api/module/";
		else {
			url = "http://" + mProduct.communicationData.getIPAddress();
			if (isHTTPV2)
				url += "/v2/module/";
			else
				url += "/v1/module/";
		}

		// v2 addresses the module by the parent serial when there is one, otherwise by its own
		// serial; v1 uses the web id. generalData must be non-null here.
		if(isHTTPV2) {
			if (mProduct.generalData.getParentSN().isEmpty()) {
				url += mProduct.manufacturerData.getSN();
			} else {
				url += mProduct.generalData.getParentSN();
			}
		}
		else {
			url += mProduct.manufacturerData.getIDWeb();
		}
		url += "/";
		// selon l'endpoint
		url += endpoint;
		// For a product with a parent, six characters of its own serial, stopping four before the
		// end, are appended as a sub-identifier; for the 14-character serial "ABCDEFGHIJKLMN" that
		// is substring(4, 10) = "EFGHIJ". The serial must hold at least ten characters, or
		// substring throws.
		if (!mProduct.generalData.getParentSN().isEmpty()) {
			String sn8 = mProduct.manufacturerData.getSN().substring(mProduct.manufacturerData.getSN().length() - 10, mProduct.manufacturerData.getSN().length() - 4);
			url += "/" + sn8;
		}
		return url;
	}

	/**
	 * Notifie la fin du traitement de l'URL
	 */
	private void notifieFinTraitementURL(boolean bURLSetGet, int codeRetour, int codeHTTP) {
		// Codes are bundled with the product serial, or with an empty string when manufacturerData
		// is null, and sent as HTTPEvent type 12 to the product's requester, which must be an
		// HttpRequester. Any exception while building or sending, including a failed cast, is
		// swallowed, and then the caller receives no event.
		try {
			Bundle bundle;

			if (mProduct.manufacturerData != null)
				bundle = WFBLUtils.BundleNotification(mCodeURL, bURLSetGet, codeRetour, codeHTTP, mProduct.manufacturerData.getSN());
			else
				bundle = WFBLUtils.BundleNotification(mCodeURL, bURLSetGet, codeRetour, codeHTTP, "");

			HttpRequester requester = (HttpRequester)mProduct.getRequester();
			requester.onHTTPEvent(new HTTPEvent(mProduct, 12, bundle));
		} catch (Exception e) {
		}
	}

	/**
	 * Retourne la date et l'heure sous forme de chaine
	 */
	public String donneDateHeure(boolean useServeur, boolean useTimeZone) {
		// With useTimeZone the local time gets a zone offset suffix; otherwise it carries no zone.
		// Both use the French locale and the device's default zone through Calendar.getInstance.
		SimpleDateFormat sdf;
		if(useTimeZone) sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.FRANCE);
		else sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);

        Calendar c = Calendar.getInstance();
		String strDate = sdf.format(c.getTime());
		return strDate;
	}
	
    /**
     * Parses a flat irrigation status reply. It returns the parsed "error" value when that key is
     * present, 10 when the product has no irrigation data, 200 once a "state" key has been
     * handled, and 19 when "state" is absent or any step throws; fields set before an exception
     * stay set.
     */
    int litReponsePOSTGETIrriState(String sReponseWebServices) {
    	int codeReponse = 19;
    	try {
			JSONObject jObject = new JSONObject(sReponseWebServices);
			String[] retour = new String[1];

			if (Utils.getJSONValue(jObject, "error", retour) == false) {
				if(mProduct.irrigationStatusData != null)
				{
					if (Utils.getJSONValue(jObject, "state", retour)){
                        // Eteint par défaut
                        mProduct.irrigationStatusData.resetEnCours();
						// The hour alarm is cleared here and set again only when "houralarm" is
						// present, so each reply fully replaces it.
						mProduct.generalData.setAlarmeHeure(false);
						boolean isOn = false;
                        // A state of 1 means running (off state 0); any other value starts from
                        // 255, which the raindelay step below may replace.
                        if(Integer.parseInt(retour[0]) == 1) {
							mProduct.irrigationStatusData.setOffState(0);
							isOn = true;
						}
						else {
							mProduct.irrigationStatusData.setOffState(255);
							isOn = false;
						}

                        if(Utils.getJSONValue(jObject, "origin", retour)) {
                            int origin = Integer.parseInt(retour[0]);
                            // Origin 1 clears the manual flag, and any other value, including 0,
                            // sets it; handleState uses 0 as the value that clears it instead.
                            if(origin == 1) {
                                mProduct.irrigationStatusData.setOrgManuel(false);
                            }
                            else {
                                mProduct.irrigationStatusData.setOrgManuel(true);
                            }
                        }

						// le rain delay ne s'applique que si le pgm est éteint
						if(Utils.getJSONValue(jObject, "raindelay", retour) && !isOn) {
							// When off, a present raindelay becomes the off state, so raindelay 3
							// gives 3; without it the off state is set to 255 again.
							int rain = Integer.parseInt(retour[0]);
							mProduct.irrigationStatusData.setOffState(rain);
						}
						else if(!isOn) {
							mProduct.irrigationStatusData.setOffState(255);
						}

						if(Utils.getJSONValue(jObject, "program", retour))
							mProduct.irrigationStatusData.setEncoursPgm(Integer.parseInt(retour[0]));

						if(Utils.getJSONValue(jObject, "station", retour))
							mProduct.irrigationStatusData.setEncoursStation(Integer.parseInt(retour[0]));

						// The time is "h:mm", so "1:30" gives 90 minutes; a value without a colon
						// makes substring throw and ends the parse with 19.
						if(Utils.getJSONValue(jObject, "time", retour)) {
							int colonPosition = retour[0].indexOf(":");
							int durationHours = Integer.parseInt(retour[0].substring(0, colonPosition));
							int durationMinutes = Integer.parseInt(retour[0].substring(colonPosition + 1));
							mProduct.irrigationStatusData.setDureeRestante(durationHours * 60 + durationMinutes);
						}

						if(Utils.getJSONValue(jObject, "battery", retour)) {
							int f80BatteryStatus = Integer.parseInt(retour[0]);
							// optBoolean gives false when batteryalarm is missing; the product
							// turns the level and the alarm into the stored voltage.
							boolean batteryAlarm = jObject.optBoolean("batteryalarm");
							mProduct.generalData.setBatteryVoltage(mProduct.batteryLevelToBatteryVoltage(f80BatteryStatus, batteryAlarm));
						}
						if(Utils.getJSONValue(jObject, "rssi", retour)) {
							int rssi = Integer.parseInt(retour[0]);
							mProduct.generalData.setRssi(rssi);
						}

						// "sensor" only ever raises the alert; its absence does not clear it here.
						if(Utils.getJSONValue(jObject, "sensor", retour)){
							if(mProduct.irrigationStatusData != null) {
								mProduct.irrigationStatusData.setSensorAlert(true);
							}
						}

						// "default" lists 1-based station numbers: anomalies are cleared, then
						// each number minus one is flagged, so [1,3] marks indices 0 and 2.
						// getJSONArray throws if the value is not an array, which ends the parse
						// with 19.
						if(Utils.getJSONValue(jObject, "default", retour)){
							JSONArray defaultList = jObject.getJSONArray("default");
							if(defaultList != null){
								if(mProduct.irrigationStatusData != null) {
									mProduct.irrigationStatusData.ResetStationAnomaly();
								}
								for(int i = 0; i < defaultList.length(); i++){
									int station = defaultList.getInt(i);
									station--; //station index
									if(mProduct.irrigationStatusData != null) {
										mProduct.irrigationStatusData.setStationAnomaly(station, true);
									}
								}
							}
						}

						if(Utils.getJSONValue(jObject, "houralarm", retour)){
							mProduct.generalData.setAlarmeHeure(true);
						}
						codeReponse = 200;
					}
				}
				else {
					codeReponse = 10;
				}
			}
			else {
				codeReponse = Integer.parseInt(retour[0]);
			}
		} catch (Exception e) {
		}
		return codeReponse;
    }

	/**
	 * Parses the nested state reply into battery, radio, relay, irrigation, agricultural, input
	 * and pool data. It starts from 19, returns the "error" value at once when present, sets 200
	 * after the general fields, and falls back to 19 when a required section is missing, a relay
	 * line is rejected or anything throws; updates made before that point are kept.
	 */
	public int handleState(String sReponseWebServices){
		int codeReponse = 19;
		try {
			JSONObject jObject = new JSONObject(sReponseWebServices);
			String[] retour = new String[1];

			if (Utils.getJSONValue(jObject, "error", retour)) {
				return Integer.parseInt(retour[0]);
			}

			if (Utils.getJSONValue(jObject, "battery", retour)) {
				int f80BatteryStatus = Integer.parseInt(retour[0]);
				// Here the battery value is stored as is, without the level-to-voltage conversion
				// used by the flat irrigation parser.
				mProduct.generalData.setBatteryVoltage(f80BatteryStatus);
			}

			// Cleared first so the alarm reflects only this reply; in this format the key is
			// "hourAlarm".
			mProduct.generalData.setAlarmeHeure(false);
			if (Utils.getJSONValue(jObject, "hourAlarm", retour)) {
				mProduct.generalData.setAlarmeHeure(true);
			}
			if (Utils.getJSONValue(jObject, "rssi", retour)) {
				int rssi = Integer.parseInt(retour[0]);
				mProduct.generalData.setRssi(rssi);
			}

			codeReponse = 200;

			// A missing watering object only lowers the code to 19; parsing goes on with the other
			// sections.
			if (mProduct.irrigationStatusData != null) {
				JSONObject wateringObject = null;
				try {
					wateringObject = jObject.getJSONObject("watering");
				} catch (JSONException e) {
					e.printStackTrace();
				}

                if (wateringObject == null) {
                    codeReponse = 19;
                }
                // Eteint par défaut
                else if (Utils.getJSONValue(wateringObject, "state", retour)) {
                    mProduct.irrigationStatusData.resetEnCours();

                    // When off, rainDelay 0 is stored as 255, just like a missing rainDelay, so an
                    // off state of 0 is only set when state is 1; rainDelay 2 gives 2.
                    if (Integer.parseInt(retour[0]) == 1)
                        mProduct.irrigationStatusData.setOffState(0);
                    else {
                        if (Utils.getJSONValue(wateringObject, "rainDelay", retour)) {
                            int rain = Integer.parseInt(retour[0]);
                            if (rain == 0)
                                rain = 255;
                            mProduct.irrigationStatusData.setOffState(rain);
                        } else {
                            mProduct.irrigationStatusData.setOffState(255);
                        }
                    }
                    if (Utils.getJSONValue(wateringObject, "origin", retour)) {
                        int origin = Integer.parseInt(retour[0]);
                        // In this format origin 0 clears the manual flag and any other value sets
                        // it.
                        if (origin == 0) {
                            mProduct.irrigationStatusData.setOrgManuel(false);
                        } else {
                            mProduct.irrigationStatusData.setOrgManuel(true);
                        }
                    }


                    if (Utils.getJSONValue(wateringObject, "runningProgram", retour))
                        mProduct.irrigationStatusData.setEncoursPgm(Integer.parseInt(retour[0]));

                    if (Utils.getJSONValue(wateringObject, "runningStation", retour))
                        mProduct.irrigationStatusData.setEncoursStation(Integer.parseInt(retour[0]));

                    if (Utils.getJSONValue(wateringObject, "time", retour)) {
                        int colonPosition = retour[0].indexOf(":");
                        int durationHours = Integer.parseInt(retour[0].substring(0, colonPosition));
                        int durationMinutes = Integer.parseInt(retour[0].substring(colonPosition + 1));
                        mProduct.irrigationStatusData.setDureeRestante(durationHours * 60 + durationMinutes);
                    }

                    if (Utils.getJSONValue(wateringObject, "sensor", retour)) {
                        if (mProduct.irrigationStatusData != null) {
                            mProduct.irrigationStatusData.setSensorAlert(true);
                        }
                    }
                }
			}

            // Radio data is replaced on every reply: an absent or empty radio array stores an
            // empty list, and a missing dialogTimeStamp stores an empty string.
            if (Utils.getJSONValue(jObject, "radio", retour)) {
                JSONArray radioActionsJArray = jObject.getJSONArray("radio");
                if (radioActionsJArray.length() > 0) {

                    ArrayList<String> radioActions = new ArrayList<>();
                    for(int i = 0; i < radioActionsJArray.length(); i++) {
                        radioActions.add(radioActionsJArray.getString(i));
                    }
                    mProduct.communicationData.setRadioActions(radioActions);

                } else mProduct.communicationData.setRadioActions(new ArrayList<String>());
            } else mProduct.communicationData.setRadioActions(new ArrayList<String>());

            if (Utils.getJSONValue(jObject, "dialogTimeStamp", retour)) {
                mProduct.communicationData.setLastRadioCommunication(retour[0]);
            } else mProduct.communicationData.setLastRadioCommunication("");

            // traitement des Etats de sortie
			if(mProduct.lightingStatusData != null) {
				// Relay lines are applied in order until readLightingWireState rejects one; lines
				// before it stay applied and the reply ends with 19. A missing relay array leaves
				// the lighting data as it was.
				boolean uneLigneSetStateAEchoue = false;
				JSONArray relayJSONArray = null;
				try {
					relayJSONArray = jObject.getJSONArray("relay");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (relayJSONArray != null) {
					for (int i = 0; (i < relayJSONArray.length()) && (uneLigneSetStateAEchoue == false); i++) {
						JSONObject relayLineJSONObject = (JSONObject) relayJSONArray.get(i);
						boolean res = readLightingWireState(relayLineJSONObject, mProduct.lightingStatusData);
						if (!res) uneLigneSetStateAEchoue = true;
					}
				}

				if (uneLigneSetStateAEchoue) {
					codeReponse = 19;
				}
			}

            // traiement des anomalies de commande
            if(mProduct.irrigationStatusData != null) {
                // Anomalies are cleared on every reply, then each outputsAlerts value is flagged
                // as the station index as given, without the minus one applied to the "default"
                // list in the flat parser.
                mProduct.irrigationStatusData.ResetStationAnomaly();

				if(Utils.getJSONValue(jObject, "outputsAlerts", retour)) {
					JSONArray outputsAlerts = jObject.getJSONArray("outputsAlerts");
					if (outputsAlerts != null) {
						for(int i = 0; i < outputsAlerts.length(); i++) {
							int station = outputsAlerts.getInt(i);
							if(mProduct.irrigationStatusData != null)
							{
								mProduct.irrigationStatusData.setStationAnomaly(station, true);
							}
						}
					}
				}
            }

            // traitement éventuel de l'état agricole
            if(mProduct.agriculturalStatusData != null) {
                // The "ag" object is optional, but when present its outputs array and each
                // output's index and state are required, or getJSONArray or getInt throws and the
                // reply ends with 19. Rain delays above 15 become 255, so 20 gives 255 and 4 gives
                // 4; a missing rain delay also gives 255.
                JSONObject agJSONObject = null;
                try {
                    agJSONObject = jObject.getJSONObject("ag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (agJSONObject != null) {
                    // Etat de la sonde
                    if (Utils.getJSONValue(agJSONObject, "sensor", retour)) {
                        mProduct.agriculturalStatusData.setSensorAlert(true);
                    } else
                        mProduct.agriculturalStatusData.setSensorAlert(false);

                    // Sorties
                    JSONArray outputsJSONArray = agJSONObject.getJSONArray("outputs");
                    if (outputsJSONArray != null) {
                        for (int i = 0; i < outputsJSONArray.length(); i++) {
                            JSONObject outputJSONObject = (JSONObject) outputsJSONArray.get(i);
                            int iNumSortie = outputJSONObject.getInt("index");

                            // rain delay
                            if(Utils.getJSONValue(outputJSONObject, "rainDelay", retour)) {
                                int rain = Integer.parseInt(retour[0]);
                                if(rain > 15)
                                	mProduct.agriculturalStatusData.setOffState(iNumSortie, 255);
                                else
                                	mProduct.agriculturalStatusData.setOffState(iNumSortie, rain);
                            }
                            else
                            	mProduct.agriculturalStatusData.setOffState(iNumSortie, 255);

                            // time
                            if(Utils.getJSONValue(outputJSONObject, "time", retour)) {
                                // Unlike the other parsers this duration is kept in seconds:
                                // "1:30" gives 1*3600 + 30*60 = 5400.
                                int colonPosition = retour[0].indexOf(":");
                                int durationHours = Integer.parseInt(retour[0].substring(0, colonPosition));
                                int durationMinutes = Integer.parseInt(retour[0].substring(colonPosition + 1));
                                mProduct.agriculturalStatusData.setDureeRestante(iNumSortie, durationHours * 3600 + durationMinutes * 60);
                            }

                            // Etat
                            int etat = outputJSONObject.getInt("state");
                            mProduct.agriculturalStatusData.setOrigin(iNumSortie, etat);
                        }
                    }
                }
            }

            // traitement des inputs (messages et etats):
            if(mProduct.inputsData != null) {
                // tout ack:
                for (Input i : mProduct.inputsData.mInputs) {
                    // Every input's alerts are acknowledged first, so only the alerts listed in
                    // this reply are raised afterwards.
                    i.ackAlerts(); // reset
                }
                // récupération des alertes inputs si il y en a
                JSONArray inputAlertsJSONArray = jObject.optJSONArray("inputsAlerts");
                // Each alert is {type, inputs}, where inputs maps an input index written as a
                // string to output indices of that input; {"type":0,"inputs":{"1":[0,2]}} targets
                // outputs 0 and 2 of input 1. Malformed entries become empty objects, types
                // outside 0..5 are skipped, and out-of-range output indices are ignored.
                if (inputAlertsJSONArray != null) {
                    for(int i = 0; i < inputAlertsJSONArray.length(); i++) {
                        // pour chaque alerte à parser
                        JSONObject inputAlertJSONObject = inputAlertsJSONArray.optJSONObject(i) != null ? inputAlertsJSONArray.optJSONObject(i) : new JSONObject();
                        int iAlertType = inputAlertJSONObject.optInt("type",-1);
                        if (iAlertType < 0 || iAlertType >= 6) continue;
                        JSONObject inputsAffectedBySaidAlertJSONObject = inputAlertJSONObject.optJSONObject("inputs") != null ? inputAlertJSONObject.optJSONObject("inputs") : new JSONObject();
                        for (int inputIndex = 0; inputIndex < mProduct.inputsData.mInputs.length; inputIndex++) {
                            // pour les inputs concernés par l'alerte
                            JSONArray alertsTypesAffectingSaidInputArray = inputsAffectedBySaidAlertJSONObject.optJSONArray(String.valueOf(inputIndex));
                            if (alertsTypesAffectingSaidInputArray == null) continue;
                            for(int j = 0; j < alertsTypesAffectingSaidInputArray.length(); j++) {
                                // pour chaque indice dans la liste d'indices des sorties concernées
                                int iOutIndex = alertsTypesAffectingSaidInputArray.getInt(j);
                                if (iOutIndex < 0 || iOutIndex >= mProduct.inputsData.mInputs[inputIndex].getInputsOutputsSettings().length) continue;
                                // la sortie à l'indice iOutIndex est sous alertes
                                switch(InputOutputSettings.AlertType.fromIntValue(iAlertType)) {
                                    // Only these three alert types have a case, and each raises
                                    // one flag on the selected output's settings.
                                    case outputLowRawValueAlert:
                                        mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(iOutIndex).outputLowRawValueAlert = true;
                                        break;
                                    case outputHighRawValueAlert:
                                        mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(iOutIndex).outputHighRawValueAlert = true;
                                        break;
                                    case outputLeakAlertVolumeRawValueAlert:
                                        mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(iOutIndex).outputLeakAlertVolumeRawValueAlert = true;
                                        break;
                                }
                            }
                        }
                    }
                }
                // mise à jour des valeurs des capteurs
                JSONArray sensorsValues = jObject.optJSONArray("sensorState");
                // Each sensorState entry {index, value} sets the current raw value of that input;
                // a missing or negative value or an index outside the inputs array skips the
                // entry, so value 0 is accepted but -1 is not.
                if (sensorsValues != null) {
                    for(int i = 0; i < sensorsValues.length(); i++) {
                        // pour chaque valeur à parser
                        JSONObject sensorValueJSONObject = sensorsValues.optJSONObject(i);
                        if (sensorValueJSONObject == null) continue;
                        int iInIndex, iValue;
                        iInIndex = sensorValueJSONObject.optInt("index",-1);
                        iValue = sensorValueJSONObject.optInt("value",-1);
                        if (iValue < 0 || iInIndex < 0 || iInIndex >= mProduct.inputsData.mInputs.length) continue;
                        mProduct.inputsData.mInputs[iInIndex].setCurrentRawValue(iValue);
                    }
                }
            }

            /** Gestion programme de pool **/
            if (mProduct.poolProgramming != null) {

                // With pool programming the pool array is required: without it the method returns
                // 19 at once, after every section above has already been applied. Status is reset,
                // then only entries with index 0..2 are read.
                JSONArray poolJSONArray = null;
                try {
                    poolJSONArray = jObject.getJSONArray("pool");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (poolJSONArray == null) return 19;
                mProduct.poolProgramming.resetStatus();
                for (int i = 0; (i < poolJSONArray.length()); i++) {
                    JSONObject poolJSONObject = poolJSONArray.optJSONObject(i);
                    if (poolJSONObject == null) {
                        continue;
                    }
                    int index = poolJSONObject.optInt("index", -1);
                    if (index < 0 || index >= 3) continue;
                    PoolProgramming.PoolProgram currentPoolProgram = mProduct.poolProgramming.mPrograms[index];
                    // Threshold
                    if ((currentPoolProgram.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                            && Utils.getJSONValue(poolJSONObject, "tempRef", retour)) {
                        // tempRef is read only for a pool-pump program; PoolProgramming turns the
                        // index into a temperature, which is stored on the shared programming
                        // object, not on the program.
                        int iThreshold = Integer.parseInt(retour[0]);
                        mProduct.poolProgramming.maxDailyTemperature = mProduct.poolProgramming.getTemperatureThresholdFromIndex(iThreshold);
                    }
                    // time
                    if (Utils.getJSONValue(poolJSONObject, "time", retour)) {
                        int colonPosition = retour[0].indexOf(":");
                        int durationHours = Integer.parseInt(retour[0].substring(0, colonPosition));
                        int durationMinutes = Integer.parseInt(retour[0].substring(colonPosition + 1));
                        currentPoolProgram.remainingDuration = durationHours * 60 + durationMinutes;
                    }

                    // value -> etat
                    if (Utils.getJSONValue(poolJSONObject, "value", retour)) {
                        // The last matching rule decides the state: value sets active or inactive,
                        // origin 2 or 3 overrides it with manual or boost, a "frostfree" info
                        // entry overrides that, and a non-zero pause forces inactive. For example
                        // value 1, origin 3 and pause 2 end inactive with pauseDays 2.
                        if (Integer.valueOf(retour[0]) != 0) {
                            // Marche
                            currentPoolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                        } else {
                            // Arret
                            currentPoolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                        }
                    }

                    // origin
                    if (Utils.getJSONValue(poolJSONObject, "origin", retour)) {
                        // Origin 1 and values outside 1..3 keep the state set from value.
                        int origin = Integer.valueOf(retour[0]);
                        switch (origin) {
                            case 1:
                                // Auto
                                break;
                            case 2:
                                // Manuel
                                currentPoolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
                                break;
                            case 3:
                                // Boost
                                currentPoolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.boost;
                                break;
                        }
                    }
                    // Antigel
                    JSONArray infoArray = poolJSONObject.optJSONArray("info");
                    if (infoArray != null && infoArray.length() > 0) {
                        for (int iPgmInfoIndex = 0; iPgmInfoIndex < infoArray.length(); iPgmInfoIndex++) {
                            String strInfo = infoArray.optString(iPgmInfoIndex);
                            if (strInfo.equals("frostfree")) {
                                currentPoolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.frostFree;
                                break;
                            }
                        }
                    }

                    // Pause
                    if (Utils.getJSONValue(poolJSONObject, "pause", retour)) {
                        // A missing pause resets pauseDays to 0.
                        currentPoolProgram.pauseDays = Integer.valueOf(retour[0]);
                        if (currentPoolProgram.pauseDays != 0) {
                            // Arret
                            currentPoolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                        }
                    } else currentPoolProgram.pauseDays = 0;
                }
            }

		} catch (Exception e) {
			// Any exception, such as a bad number or a missing required array, ends with 19 while
			// keeping the updates already made.
			codeReponse = 19;
		}
		return codeReponse;
	}
    
    /**
     * Reads one relay line in the "lines" format, numbered 1..4 under "n". A state outside 0..2
     * and an origin outside 0..1 fall back to 0, and the time is a plain integer, so n 2, state 5,
     * origin 1 and time 30 call setState(1, 0, 1, 30). It returns false without updating when n is
     * missing or out of range, or when parsing throws.
     */
    private boolean litReponsePOSTGETRelayStateUneLigne(JSONObject relayLineObject, LightingStatusData lightingStatus) {
    	boolean uneLigneSetStateAEchoue = false;
    	try {
    		String[] retour = new String[1];
    		int numeroLigne = 0;
    		boolean bNumeroLigne = Utils.getJSONValue(relayLineObject, "n", retour);
    		if(bNumeroLigne) {
    			numeroLigne = Integer.parseInt(retour[0]);
    			if( (numeroLigne < 1) || (numeroLigne > 4) )
    				uneLigneSetStateAEchoue = true;
    			else {
    				// retrouve la ligne [0:3]
    				numeroLigne--;
    				// etat
    				int etat = 0;
	    			if(Utils.getJSONValue(relayLineObject, "state", retour)){
	    				etat = Integer.parseInt(retour[0]);
	    				if( (etat != 0) &&
	    					(etat != 1) &&
	    					(etat != 2) ){
	    					etat = 0;
	    				}
	    			}
	    			
	            	// origin
	    			int origine = 0;
	    			if(Utils.getJSONValue(relayLineObject, "origin", retour)){
	    				origine = Integer.parseInt(retour[0]);
	    				if( (origine != 0) && (origine != 1) )
	    					origine = 0;
	    			}

	    			// time
	    			int duree = 0;
	    			
	    			if(Utils.getJSONValue(relayLineObject, "time", retour)){
	    				duree = Integer.parseInt(retour[0]);
	    			}
    				
    				// mise à jour du statut
    				lightingStatus.setState(numeroLigne, etat, origine, duree);
    			}

    		}
    		else {	// la trame n'est pas correcte : on ne met pas à jour
    			uneLigneSetStateAEchoue = true;
    		}
		} catch (Exception e) {
			uneLigneSetStateAEchoue = true;
		}
    	return !uneLigneSetStateAEchoue;
    }
    
    /**
     * Reads one relay line in the handleState format, indexed 0..3 under "index"; any non-zero
     * state becomes 2 and the time "h:mm" becomes minutes. For example index 1, state 1, origin 2
     * and time "0:45" call setState(1, 2, 1, 45). It returns false without updating when index is
     * missing or out of range, or when parsing throws.
     */
    private boolean readLightingWireState(JSONObject relayLineObject, LightingStatusData lightingStatus) {
        boolean uneLigneSetStateAEchoue = false;
        try {
            String[] retour = new String[1];
            int numeroLigne = 0;
            boolean bNumeroLigne = Utils.getJSONValue(relayLineObject, "index", retour);
            if(bNumeroLigne) {
                // retrouve la ligne [0:3]
                numeroLigne = Integer.parseInt(retour[0]);
                if( (numeroLigne < 0) || (numeroLigne >= 4) )
                    uneLigneSetStateAEchoue = true;
                else {
                    // etat
                    int etat = 0;
                    if(Utils.getJSONValue(relayLineObject, "state", retour)){
                        etat = Integer.parseInt(retour[0]) != 0 ? 2 : 0;
                    }

                    // origin : 3 force l'état à 1 avec l'origine 0, toute autre valeur donne l'origine 1
                    int origine = 0;
                    if(Utils.getJSONValue(relayLineObject, "origin", retour)){
                        int iOrigin = Integer.parseInt(retour[0]);
                        if (iOrigin != 3) {
                            origine = 1;
                        } else {
                            etat = 1;
                            origine = 0;
                        }
                    }

                    // time
                    int duree = 0;

                    // A time with no colon makes substring throw, which rejects the whole line.
                    if(Utils.getJSONValue(relayLineObject, "time", retour)){
                    	String theTime = retour[0];
                    	int indexColon = theTime.indexOf(":");
                    	duree = Integer.parseInt(theTime.substring(0,indexColon))*60 + Integer.parseInt(theTime.substring(indexColon+1));
                    }

                    // mise à jour du statut
                    lightingStatus.setState(numeroLigne, etat, origine, duree);
                }

            }
            else {	// la trame n'est pas correcte : on ne met pas à jour
                uneLigneSetStateAEchoue = true;
            }
        } catch (Exception e) {
            uneLigneSetStateAEchoue = true;
        }
        return !uneLigneSetStateAEchoue;
    }
    
    /**
     * Parses a reply that lists relay lines under "lines". It returns the "error" value when
     * present, 10 without lighting data, 200 when every line is accepted, and 19 when a line is
     * rejected or anything throws, including a missing lines array.
     */
    int litReponsePOSTGETRelayState(String sReponseWebServices) {
    	int codeReponse = 19;
    	try {
			JSONObject jObject = new JSONObject(sReponseWebServices);
			String[] retour = new String[1];

			if (Utils.getJSONValue(jObject, "error", retour) == false) {
				// traitement des Etats
				if(mProduct.lightingStatusData != null) {
					boolean uneLigneSetStateAEchoue = false;
					JSONArray relayJSONArray = jObject.getJSONArray("lines");
					if (relayJSONArray != null) {
						for (int i = 0; (i < relayJSONArray.length()) && (uneLigneSetStateAEchoue == false); i++) {
							JSONObject relayLineJSONObject = (JSONObject) relayJSONArray.get(i);
							boolean res = litReponsePOSTGETRelayStateUneLigne(relayLineJSONObject, mProduct.lightingStatusData);
							if (!res) uneLigneSetStateAEchoue = true;
						}
					}

					// The hour alarm is cleared and read again after the loop whatever its result,
					// so it is updated even when a line was rejected.
					mProduct.generalData.setAlarmeHeure(false);
					if (Utils.getJSONValue(jObject, "houralarm", retour)) {
						mProduct.generalData.setAlarmeHeure(true);
					}

					if (uneLigneSetStateAEchoue == false) {
	    				codeReponse = 200;
	    			}
	    		}
    			else {
    				codeReponse = 10;
    			}
			}
			else {
				codeReponse = Integer.parseInt(retour[0]);
			}
		} catch (Exception e) {
		}
		return codeReponse;
    }

	/**
	 * Parsers called by the response listener; both return 0 here, which the listener reports as
	 * code 13.
	 */
	public int litReponseGET(String s) {return 0;};
	public int litReponsePOST(String s) {return 0;};
	private void logi(String s) {Log.i(mTAG,s);};
}
