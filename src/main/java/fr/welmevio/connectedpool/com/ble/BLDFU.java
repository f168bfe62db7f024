/*
 * Drives a Bluetooth LE firmware update of one product as a step machine: a worker thread blocks
 * on an event queue and, on each Step event, runs the end-of-step method chosen by mEtape, which
 * sets the next step and posts the action that starts it. Step and Stop events are fed into that
 * queue by the Android Handler, the Nordic DFU progress listener and EventBus Bluetooth events;
 * scan outcomes reach the machine as what-53 messages carrying a result code. Depending on the
 * product, the path goes straight to DFU, or scans, may end installation mode, switches to
 * bootloader, rescans for DFU advertising, then runs DFU. Progress and outcome go to the client
 * handler as messages whose what is a stage code and whose bundle carries result, parameter and
 * BLE address.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The thread body only runs the step loop in run; the constructor starts it and posts the first
 * action, so one instance handles one update of mProduct.
 */
public class BLDFU extends Thread  {

    private String TAG = "BLDFU";

    /**
     * Step identifiers held in mEtape; the values are labels, not an order, since the path jumps
     * between them, e.g. CHECK_ETAT (1) can lead to FIN_INSTALLATION (2) and then
     * PASSAGE_MODEBOOTLOADER (4).
     */
    private final int ETAPE_CHECK_ETAT = 1;
    private final int ETAPE_FIN_INSTALLATION = 2;
    private final int ETAPE_PASSAGE_MODEBOOTLOADER = 4;
    private final int ETAPE_VERIFIE_ADVERTISE_DFU = 5;
    private final int ETAPE_DFU = 6;
    private final int ETAPE_VERIFIE_ADVERTISE = 7;
    private final int ETAPE_IDENTIFICATION = 8;
    private final int ETAPE_FIN_DFU = 9;

    /**
     * 10 000 ms; only a fifth of it, 2000 ms, is used, as the delay before launching DFU once
     * DFU-mode advertising has been seen.
     */
    private final int TEMPO_DFU = 10 * 1000;
    /**
     * onError increments mCptLanceDFU before comparing, so with 0 the first error gives 1 <= 0,
     * false, and the update stops; a value of N would allow N relaunches.
     */
    private static final int DFU_MAX_REPRISES = 0; // 0 pas de nouvel essai

    /**
     * Step tells the worker to end the step named by mEtape; Stop makes run leave its loop so the
     * thread ends.
     */
    private enum Event {Step, Stop}
    /**
     * Created at the start of run; producers on the main thread put events and the worker takes
     * them one at a time, which serialises all step ends.
     */
    private BlockingQueue<Event> mWaitHandle;

    /** Gestion du BLDFUHandler */

    private Handler mBLDFUHandler = new Handler() {
        // Receives the what-53 messages built by notifyDevice and notifyScanTimeout; for urlaction
        // 51 it records result and parameter, stores the scanned BluetoothDevice on the product
        // and queues Step, so finEtapeCheckEtat or finEtapeVerifieAdvertiseDFU can read the
        // result. Other urlaction values are ignored. Built with the no-argument Handler
        // constructor, it runs on the looper of the thread that constructed BLDFU, as does every
        // runnable posted to it.
        @Override
        public void handleMessage(Message msg) {
            try {
                /** Lecture des paramètres */
                int urlaction = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction");
                int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
                int parametre = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre");
                BluetoothDevice bluetoothDevice = msg.getData().getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");

                if (msg.what == 53) {
                    // Both fields are written before put(Step): the queue hand-off makes these
                    // values visible to the worker thread that reads them after take.
                    mResultatLastSsAction = resultat;
                    mParametreLastSsAction = parametre;
                    switch (urlaction) {
                        case 51:
                            mProduct.communicationData.setBluetoothDevice(bluetoothDevice);
                            mWaitHandle.put(Event.Step);
                            break;
                        default:
                            // Non traité !
                            break;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    };
    /** Gestion de la mise à jour DFU */
    private final DfuProgressListener mDfuUpdateReceiver = new DfuProgressListener() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
        }

        // Stage 5 with result 1 is sent when the DFU service starts its process; the last argument
        // is the product's BLE address, not the deviceAddress passed in.
        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            EnvoiNotificationClient(5, 1, 0, mProduct.manufacturerData.getBleAddress());
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
        }

        // Forwards percent and part counts through the six-argument overload as stage 9, dropping
        // the speeds; e.g. 40 % of part 1 of 2 gives what 9, parameter 40, parameter2 1,
        // parameter3 2.
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            EnvoiNotificationClient(9, 1, percent, currentPart, partsTotal, mProduct.manufacturerData.getBleAddress());
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
        }

        // Ends the BLE link, reports stage 8 success, then queues Step; with mEtape at ETAPE_DFU
        // the worker runs finEtapeDFU, which moves on to ETAPE_FIN_DFU.
        @Override
        public void onDfuCompleted(String deviceAddress) {
            BleManager.getInstance().endConnection();
            EnvoiNotificationClient(8, 1, 0, mProduct.manufacturerData.getBleAddress());
            try {
                mWaitHandle.put(Event.Step);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {

        }

        // Relaunches DFU on the handler while the incremented counter stays within
        // DFU_MAX_REPRISES; otherwise stops the worker, detaches this listener and reports stage 8
        // with result 13. The counter is reset to 0 wherever DFU is entered, so retries are
        // counted per DFU entry.
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            try {
                mCptLanceDFU++;
                if (mCptLanceDFU <= DFU_MAX_REPRISES) {
                    mBLDFUHandler.post(mRunnableLanceDFU);
                } else {
                    mWaitHandle.put(Event.Stop);
                    DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);
                    EnvoiNotificationClient(8, 13, 0, mProduct.manufacturerData.getBleAddress());
                }
            } catch (InterruptedException e) {
            }
        }

    };

    /* Intent */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        // Matches the DFU service's progress and error broadcast actions.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        return filter;
    }

    private Context mContext;
    /**
     * Target of every stage notification sent by EnvoiNotificationClient.
     */
    private Handler mClientHandler;
    /**
     * The product being updated; it is read (address, type, name, key) and written (Bluetooth
     * device, identification fields, version) during the update, and onBluetoothEvent ignores
     * events for any other product.
     */
    private Product mProduct;
    /**
     * Handle returned by DfuServiceInitiator.start; aborted before each new launch and in finish.
     */
    private DfuServiceController DFUController;
    /**
     * Current step; set in the constructor and by the step-end methods on the worker, and read on
     * the main thread by onBluetoothEvent to choose frames and reactions.
     */
    private int mEtape = ETAPE_CHECK_ETAT;
    private int mCptLanceDFU = 0;

    private String mCustomPath;
    /**
     * When non-null, this zip replaces the firmware bundled for the product type.
     */
    private Uri mCustomUri;
    /**
     * True from scan start until notifyDevice or finEtapeCheckEtat clears it; onBluetoothEvent
     * ignores type-1 events while it is false, so one scan start yields at most one notifyDevice.
     */
    private boolean isScanning = false;

    /**
     * Frame list most recently built for the device and handed to BleManager.execRequests.
     */
    private ArrayList<byte[]> mQuestions;
    // gestion result
    private int mResultatLastSsAction;
    private int mParametreLastSsAction;

    /**
     * Ends any current BLE connection and registers with EventBus before starting the thread.
     * Products whose typeIsNewDFU is true skip scanning: the progress listener is registered for
     * the product's address and DFU is posted at once; others start with a scan in
     * ETAPE_CHECK_ETAT. The first action is posted to mBLDFUHandler, so it runs later on that
     * handler's looper.
     */
    public BLDFU(App application, Context context, Product product, Handler callBackHandler, String customPath, Uri customUri ) {
        mCustomPath = customPath;
        mCustomUri = customUri;
        mProduct = product;
        mQuestions = new ArrayList<>();
        mContext = context;

        mClientHandler = callBackHandler;

        BleManager.getInstance().endConnection();

        EventBus.getDefault().register(this);

        try {
            start();
            if (mProduct.typeIsNewDFU()) {
                // la nouvelle version passe directement en mode DFU sans étape préalable de scan du produit.
                DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver, mProduct.manufacturerData.getBleAddress());
                mCptLanceDFU = 0;
                mEtape = ETAPE_DFU;
                mBLDFUHandler.post(mRunnableLanceDFU);
            } else {
                mEtape = ETAPE_CHECK_ETAT;
                mBLDFUHandler.post(mRunnableLanceCheckEtat);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tears down in order: pending runnables and messages, including the scan timeout, are
     * dropped, the running DFU is aborted, the listener detached, the link ended, DfuService
     * stopped and the EventBus subscription removed. mBLDFUHandler is nulled, so nothing may post
     * to it afterwards.
     */
    @SuppressWarnings("unused")
    public void finish() {

        if( mBLDFUHandler != null ) {
            mBLDFUHandler.removeCallbacksAndMessages(null);
            mBLDFUHandler = null;
        }

        if (DFUController != null) {
            DFUController.abort();
            DFUController = null;
        }

        DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);

        BleManager.getInstance().endConnection();

        App.getInstance().stopService(new Intent(mContext, DfuService.class));

        EventBus.getDefault().unregister(this);
    }
    
    /**
     * Worker loop: each Step ends the step named by mEtape; step-end methods either post the next
     * action on the handler or put another Step themselves, as finEtapeDFU does to chain into
     * ETAPE_FIN_DFU. An exception leaves the loop and ends the thread.
     */
    public void run() {
        try {
            mWaitHandle = new LinkedBlockingQueue<>();
            boolean run_thread = true;
            while(run_thread) {
                Event event = mWaitHandle.take();
                switch(event){
                    case Step:
                        switch (mEtape) {
                            case ETAPE_CHECK_ETAT:
                                finEtapeCheckEtat();
                                break;
                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                finEtapePassageModeBootloader();
                                break;
                            case ETAPE_VERIFIE_ADVERTISE_DFU:
                                finEtapeVerifieAdvertiseDFU();
                                break;
                            case ETAPE_DFU:
                                finEtapeDFU();
                                break;
                            case ETAPE_FIN_INSTALLATION:
                                finEtapeModeInstallation();
                                break;
                            case ETAPE_FIN_DFU:
                                // Only a product with a serial number that DataManager already
                                // knows is updated: its version becomes the one donneVersions
                                // gives for its type, then it is saved and sent through
                                // Networking. Stage 11 with result 1 is reported either way, and
                                // the loop keeps waiting for another event.
                                if (!mProduct.manufacturerData.getSN().isEmpty() &&
                                        (DataManager.getInstance().getDevice(mProduct.manufacturerData.getSN()) != null)) {
                                    mProduct.manufacturerData.setVSoft(donneVersions(mContext, mProduct.manufacturerData.getType(), App.getInstance().getPackageName()));
                                    DataManager.getInstance().saveProduct(mProduct);
                                    Networking.updateIJCModuleStatus(mProduct);
                                }
                                EnvoiNotificationClient(11, 1, 0, mProduct.manufacturerData.getBleAddress());
                                break;
                            case ETAPE_VERIFIE_ADVERTISE:
                                finEtapeVerificationAdvertise();
                                break;
                            case ETAPE_IDENTIFICATION:
                                finEtapeVerificationAdvertiseRetour();
                                break;
                            default:
                                // Any other mEtape value reports stage 11 with result 13.
                                EnvoiNotificationClient(11, 13, 0, mProduct.manufacturerData.getBleAddress());
                                break;
                        }
                        break;
                    case Stop:
                        run_thread = false;
                        break;
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Branches on the scan result: 3 (DFU mode) goes straight to DFU, 4 (mode I) ends installation
     * first, 5 switches to bootloader; anything else, e.g. 14 after the 40 s scan timeout, stops
     * the worker and reports stage 1 with result 13. isScanning is cleared because this scan's
     * outcome is now consumed.
     */
    private void finEtapeCheckEtat() {
        isScanning = false;
        try {
            if( mResultatLastSsAction == 3) {
                // Initialisation de DFU
                EnvoiNotificationClient(1, 1, mEtape, mProduct.manufacturerData.getBleAddress());
                // Registered before DFU is posted so that onDfuProcessStarting and later callbacks
                // reach this instance; it is filtered to the product's address.
                DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver, mProduct.manufacturerData.getBleAddress());
                mCptLanceDFU = 0;
                mEtape = ETAPE_DFU;
                mBLDFUHandler.post(mRunnableLanceDFU);
            } else if(mResultatLastSsAction == 4) {
                mEtape = ETAPE_FIN_INSTALLATION;
                mBLDFUHandler.post(mRunnableFinModeInstall);
            } else  if(mResultatLastSsAction == 5) {
                mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
                mBLDFUHandler.post(mRunnablePasseEnModeDFU);
            } else {
                mWaitHandle.put(Event.Stop);
                // Sortie sur erreur récuperation état
                EnvoiNotificationClient(1, 13, 0, mProduct.manufacturerData.getBleAddress());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached after the bootloader frames were answered without errors and onBluetoothEvent ended
     * the link; reports stage 2 and scans again, this time for the device advertising in DFU mode.
     */
    private void finEtapePassageModeBootloader() {
        try {
            EnvoiNotificationClient(2, 1, 0, mProduct.manufacturerData.getBleAddress());
            mEtape = ETAPE_VERIFIE_ADVERTISE_DFU;
            mBLDFUHandler.post(mRunnableLanceCheckEtat);
        } catch (Exception e) {
        }
    }

    /**
     * Moves to the bootloader step and posts the action that sends its frames.
     */
    private void finEtapeLecture() {
        try {
            mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
            mBLDFUHandler.post(mRunnablePasseEnModeDFU);
        } catch (Exception e) {
        }
    }

    /**
     * Only result 3 (DFU-mode advertising seen) leads to DFU, launched 2000 ms later (TEMPO_DFU /
     * 5); any other result, e.g. 14 from the scan timeout, is forwarded as stage 3 with that
     * result and parameter and the worker stops.
     */
    private void finEtapeVerifieAdvertiseDFU() {
        try {
            if (mResultatLastSsAction == 3) {
                // Initalisation en cours DFU
                EnvoiNotificationClient(3, 1, 0, mProduct.manufacturerData.getBleAddress());
                DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver, mProduct.manufacturerData.getBleAddress());
                mCptLanceDFU = 0;
                mEtape = ETAPE_DFU;
                mBLDFUHandler.postDelayed(mRunnableLanceDFU, TEMPO_DFU / 5);
            } else {
                EnvoiNotificationClient(3, mResultatLastSsAction, mParametreLastSsAction, mProduct.manufacturerData.getBleAddress());
                //Sortie sur erreur passage en mode DFU
                mWaitHandle.put(Event.Stop);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs after onDfuCompleted: detaches the progress listener, then puts Step itself so the next
     * loop turn performs the ETAPE_FIN_DFU bookkeeping without waiting for an outside event.
     */
    private void finEtapeDFU() {
        try {
            DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);
            mEtape = ETAPE_FIN_DFU;
            mWaitHandle.put(Event.Step);
        } catch (Exception e) {
        }
    }

    /**
     * Reports stage 10 and moves to identification, posting the request for the device's identity
     * frames.
     */
    private void finEtapeVerificationAdvertise() {
        try {
            EnvoiNotificationClient(10, 1, 0, mProduct.manufacturerData.getBleAddress());
            mEtape = ETAPE_IDENTIFICATION;
            mBLDFUHandler.post(mRunnableIdentification);
        } catch (Exception e) {
        }
    }

    /**
     * mResultatLastSsAction still holds the last scan result, since identification replies do not
     * change it; 4 or 5, the non-DFU modes, chain into ETAPE_FIN_DFU, while 3 or 14 stop with
     * stage 11, result 13.
     */
    private void finEtapeVerificationAdvertiseRetour() {
        try {
            if ((mResultatLastSsAction == 5) || mResultatLastSsAction == 4) {
                mEtape = ETAPE_FIN_DFU;
                mWaitHandle.put(Event.Step);
            } else {
                mWaitHandle.put(Event.Stop);
                // Sortie sur erreur récuperation état
                EnvoiNotificationClient(11, 13, 0, mProduct.manufacturerData.getBleAddress());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached once the install-end and set-time frames were answered without errors.
     */
    private void finEtapeModeInstallation() {
        try {
            // mode installation
            // on n'attend pas de réponse on part vers le passage en mode DFU.
            mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
            mBLDFUHandler.post(mRunnablePasseEnModeDFU);
        } catch (Exception e) {
        }
    }

    /** Traitement de runnableLanceDFU */

    private Runnable mRunnableLanceDFU = new Runnable() {
        public void run() {
            runRunnableLanceDFU();
        }
    };

    /**
     * Starts one DFU attempt on the handler's thread; onError also posts it for retries, so it
     * first aborts any previous controller and stops DfuService, keeping a retry from starting
     * beside an earlier transfer.
     */
    private void runRunnableLanceDFU() {

        if (DFUController != null) {
            DFUController.abort();
            DFUController = null;
        }
        // On s'assure que le service DFU est bien arreté.
        App.getInstance().stopService(new Intent(mContext, DfuService.class));

        // On Android O and later a notification channel must exist before the DFU service can run
        // in the foreground, as setForeground(true) below asks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(App.getInstance());
        }

        // The device sends a packet receipt notification every 10 packets during upload; resume is
        // disabled so each attempt restarts from the beginning, and the library's DFU notification
        // is hidden.
        DfuServiceInitiator dfuServiceInitializer = new DfuServiceInitiator(mProduct.manufacturerData.getBleAddress())
                .setDeviceName(mProduct.generalData.getName())
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(10)
                .disableResume()
                .setDisableNotification(true)
                .setForeground(true);

        // A custom zip takes priority; otherwise donneInputUri picks the raw resource for the
        // product type.
        if (mCustomUri != null) {
            dfuServiceInitializer.setZip(mCustomUri, null);
        } else {
            dfuServiceInitializer.setZip(donneInputUri(App.getInstance().getPackageName(), mProduct.manufacturerData.getType()), null);
        }
        // Kept so that finish and the next attempt can abort this transfer.
        DFUController = dfuServiceInitializer.start(mContext, DfuService.class);
    }

    public static Uri donneInputUri(String packageName, int type) {
        String packetNamefw = "android.resource://" + packageName;

        if (type == 82) {
            packetNamefw = packetNamefw + "/raw/blnr";
        } else if (type == 226) {
            packetNamefw = packetNamefw + "/raw/blip";
        } else if (type == 34) {
            packetNamefw = packetNamefw + "/raw/blis";
        } else if (type == 66) {
            packetNamefw = packetNamefw + "/raw/blol";
        } else if (type == 98) {
            packetNamefw = packetNamefw + "/raw/blag";
        } else if (type == 230) {
            packetNamefw = packetNamefw + "/raw/lrip";
        } else if (type == 117) {
            packetNamefw = packetNamefw + "/raw/lrfl";
        } else if (type == 126) {
            packetNamefw = packetNamefw + "/raw/lrfl_us";
        } else if (type == 116) {
            packetNamefw = packetNamefw + "/raw/lrms";
        } else if (type == 124) {
            packetNamefw = packetNamefw + "/raw/lrms_us";
        } else if (type == 178) {
            packetNamefw = packetNamefw + "/raw/joro";
        } else if (type == 214) {
            packetNamefw = packetNamefw + "/raw/lripfl";
        } else if (type == 222) {
            packetNamefw = packetNamefw + "/raw/lripfl_us";
        } else if (type == 38) {
            packetNamefw = packetNamefw + "/raw/lris";
        } else if (type == 46) {
            packetNamefw = packetNamefw + "/raw/lris_us";
        } else if (type == 102) {
            packetNamefw = packetNamefw + "/raw/lrag";
        } else if (type == 110) {
            packetNamefw = packetNamefw + "/raw/lrag_us";
        } else if (type == 71) {
            packetNamefw = packetNamefw + "/raw/lrol";
        } else if (type == 148) {
            packetNamefw = packetNamefw + "/raw/lrmas";
        } else if (type == 151) {
            packetNamefw = packetNamefw + "/raw/lrmpc";
        } else if (type == 21) {
            packetNamefw = packetNamefw + "/raw/lrpc";
        } else if (type == 25) {
            packetNamefw = packetNamefw + "/raw/lrpg";
        } else if (type == 29) {
            packetNamefw = packetNamefw + "/raw/lrpr";
        } else if (type == 48) {
            packetNamefw = packetNamefw + "/raw/lrpcvs";
        } else if (type == 73) {
            packetNamefw = packetNamefw + "/raw/lrpcvsv2";
        } else if (type == 33) {
            packetNamefw = packetNamefw + "/raw/lrpblt";
        } else if (type == 47) {
            packetNamefw = packetNamefw + "/raw/lrpgv2";
        } else if (type == 55) {
            packetNamefw = packetNamefw + "/raw/lrpswan";
        } else if (type == 74) {
            packetNamefw = packetNamefw + "/raw/lrlight";
        } else if (type == 75) {
            packetNamefw = packetNamefw + "/raw/lrlight";
        } else if (type == 87) {
            packetNamefw = packetNamefw + "/raw/lrpoolextender";
        } else if (type == 89) {
            packetNamefw = packetNamefw + "/raw/lrpoolextender";
        } else if (type == 100) {
            packetNamefw = packetNamefw + "/raw/lrniv24";
        } else if (type == 76) {
            packetNamefw = packetNamefw + "/raw/lrmsrs485";
        } else if (type == 77) {
            packetNamefw = packetNamefw + "/raw/lrmsrs485_us";
        } else if (type == 238 || type == 162 || type == 26 || type == 79 || type == 6 || type == 30
                || type == 58 || type == 59 || type == 104 || type == 99 || type == 4095) {
            // chemin de base conservé tel quel
        } else {
            packetNamefw = "";
        }
        return Uri.parse(packetNamefw);
    }

    /** Traitement de Check état */

    private Runnable mRunnableLanceCheckEtat = new Runnable() {
        public void run() {
            runRunnableLanceCheckEtat();
        }
    };

    /**
     * Fires 40 s after a scan starts unless notifyDevice clears the handler first.
     */
    private Runnable scanTimeoutRunnable = new Runnable() {
        public void run() {
            notifyScanTimeout();
        }
    };

    /**
     * Restarts scanning from a clean state: the scanner is stopped and the shared nearby-device
     * list emptied, then the 40000 ms timeout is armed before isScanning is set and scanning
     * starts, so the scan ends in notifyDevice once a matching advertisement arrives, or else in
     * notifyScanTimeout.
     */
    private void runRunnableLanceCheckEtat() {
        BLE_Scanner.getInstance().stopBLEScanDevices();

        DataManager.getInstance().getNearbyBluetoothDevicesList().clear();

        // launch scan timeout
        mBLDFUHandler.postDelayed(scanTimeoutRunnable, 40000L);
        isScanning = true;
        BLE_Scanner.getInstance().startBLEScanDevices();
    }

    /**
     * Traitement de Passage En Mode DFU
     */
    private Runnable mRunnablePasseEnModeDFU = new Runnable() {
        public void run() {
            runRunnableLancePassageEnModeDFU();
        }
    };

    /**
     * Sends the bootloader frames if the link is up; if not, it only connects, and
     * onBluetoothEvent type 4901 is the other place that builds and sends the frames for this
     * step.
     */
    private void runRunnableLancePassageEnModeDFU() {
        if ((BleManager.getInstance() != null) && (BleManager.getInstance().isConnected())) {
            mQuestions = mProduct.getFrameManager().bootloaderV5();
            BleManager.getInstance().execRequests(mQuestions);
        } else {
            BleManager.getInstance().connect(mProduct);
        }
    }

    /**
     * Traitement de Fin Mode Installation
     */
    private Runnable mRunnableFinModeInstall = new Runnable() {
        public void run() {
            runRunnableLanceFinModeInstall();
        }
    };

    /**
     * Same pattern for ending installation mode: the install-end frames, built with the product's
     * Bluetooth key, followed by the set-time frames, go out as one request list.
     */
    private void runRunnableLanceFinModeInstall() {
        if ((BleManager.getInstance() != null) && (BleManager.getInstance().isConnected())) {
            mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
            mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
            BleManager.getInstance().execRequests(mQuestions);
        } else {
            BleManager.getInstance().connect(mProduct);
        }
    }
    
    /**
     * Traitement de Identification
     */
    private Runnable mRunnableIdentification = new Runnable() {
        public void run() {
            runRunnableIdentification();
        }
    };

    /**
     * Same pattern for identification; its replies are read from the informations bundle of event
     * 4902.
     */
    private void runRunnableIdentification() {
        if (BleManager.getInstance() != null && BleManager.getInstance().isConnected()) {
            mQuestions = mProduct.getFrameManager().identificationV6();
            BleManager.getInstance().execRequests(mQuestions);
        } else {
            BleManager.getInstance().connect(mProduct);
        }
    }


    /** Notification - Envoi des notifications au client utilisateur */
    
    private void EnvoiNotificationClient(int typemessage, int resultat, int parametre, String snproduit) {
        // Posts a message to the client handler: what is the stage code and the bundle carries
        // result, parameter and the string passed as snproduit, which every caller fills with the
        // product's BLE address. Any exception is swallowed, so a notification never interrupts a
        // step.
        try {
            /** Remplissage du message*/
            Message msg = Message.obtain(mClientHandler);
            String cle_bundle_etape_resultat = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT";
            String cle_bundle_etape_parametre = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE";
            String cle_bundle_etape_sn= "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN";

            /** Préparation des données du bundle */
            Bundle msg_bundle = new Bundle(4);
            msg_bundle.putInt(cle_bundle_etape_resultat, resultat);
            msg_bundle.putInt(cle_bundle_etape_parametre, parametre);
            msg_bundle.putString(cle_bundle_etape_sn, snproduit);

            /** Envoi du message */
            msg.what = typemessage;
            msg.setData(msg_bundle);
            msg.sendToTarget();
        } catch (Exception e) {
        }
    }

    /**
     * Variant with two extra ints, used for DFU progress: percent in parameter, current and total
     * parts in parameter2 and parameter3.
     */
    private void EnvoiNotificationClient(int typemessage, int resultat, int parametre, int parametre2, int parametre3, String snproduit) {
        try {
            /** Remplissage du message*/
            Message msg = Message.obtain(mClientHandler);
            String cle_bundle_etape_resultat = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT";
            String cle_bundle_etape_parametre = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE";
            String cle_bundle_etape_parametre2 = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2";
            String cle_bundle_etape_parametre3 = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3";
            String cle_bundle_etape_sn= "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN";

            /** Préparation des données du bundle */
            Bundle msg_bundle = new Bundle(4);
            msg_bundle.putInt(cle_bundle_etape_resultat, resultat);
            msg_bundle.putInt(cle_bundle_etape_parametre, parametre);
            msg_bundle.putInt(cle_bundle_etape_parametre2, parametre2);
            msg_bundle.putInt(cle_bundle_etape_parametre3, parametre3);
            msg_bundle.putString(cle_bundle_etape_sn, snproduit);

            /** Envoi du message */
            msg.what = typemessage;
            msg.setData(msg_bundle);
            msg.sendToTarget();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the main thread and only reacts to events for mProduct. Type 1, while scanning,
     * triggers notifyDevice in the check step, and in the DFU-advertising step only once the
     * product reports DFU mode. Type 4901 builds and sends the frames for the current step. Type
     * 4902 carries replies: with an erreurs list it stops and reports stage 1 with result 13, else
     * it applies per-step effects and queues Step. Types 4904 and 4906 stop with stage 1, result
     * 13.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {

        if ((event.product == null) || !event.product.equals(mProduct))
            return;

        switch (event.type) {
            case 1:
                if (isScanning) {
                    switch (mEtape) {
                        case ETAPE_CHECK_ETAT:
                            notifyDevice();
                            break;
                        case ETAPE_VERIFIE_ADVERTISE_DFU:
                            if (mProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                                notifyDevice();
                            }
                            break;
                    }
                }

                break;
            case 4901:
                switch (mEtape) {
                    case ETAPE_PASSAGE_MODEBOOTLOADER:
                        mQuestions = mProduct.getFrameManager().bootloaderV5();
                        break;
                    case ETAPE_IDENTIFICATION:
                        mQuestions = mProduct.getFrameManager().identificationV6();
                        break;
                    case ETAPE_FIN_INSTALLATION:
                        // Fin procédure mode installation version 5 et 6 demande de synchronisation de l'horloge en + (V6)
                        mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
                        mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
                        break;
                }
                BleManager.getInstance().execRequests(mQuestions);
                break;
            case 4902:

                Bundle body = event.body;
                ArrayList<String> erreurs = body.getStringArrayList("erreurs");
                // A non-null erreurs list counts as failure even when empty.
                if (erreurs != null) {
                    try {
                        mWaitHandle.put(Event.Stop);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Sortie sur erreur
                    EnvoiNotificationClient(1, 13, 0, mProduct.manufacturerData.getBleAddress());
                } else {
                    switch (mEtape) {
                        case ETAPE_IDENTIFICATION:
                            // Each identification field is copied onto the product only when
                            // present, so missing keys keep the stored values; bluetoothkey uses
                            // -1 to mean absent.
                            Bundle infos = body.getBundle("informations");
                            if (infos != null) {
                                if (infos.getString("nom") != null) {
                                    mProduct.generalData.setName(infos.getString("nom"));
                                }
                                if (infos.getString("adressemac") != null) {
                                    mProduct.manufacturerData.setBleAddress(infos.getString("adressemac"));
                                }
                                if (infos.getString("software") != null) {
                                    mProduct.manufacturerData.setVSoft(infos.getString("software"));
                                }
                                if (infos.getString("hardware") != null) {
                                    mProduct.manufacturerData.setIHard(infos.getString("hardware"));
                                }
                                if (infos.getString("ssid") != null) {
                                    mProduct.generalData.setSsidInstall(infos.getString("ssid"));
                                }

                                if (infos.getString("uuid") != null) {
                                    mProduct.manufacturerData.setIDWeb(infos.getString("uuid"));
                                }

                                int bluetoothKey = infos.getInt("bluetoothkey", -1);
                                if (bluetoothKey != -1) {
                                    mProduct.generalData.setBluetoothKey(bluetoothKey);
                                }

                            }
                            break;
                        case ETAPE_PASSAGE_MODEBOOTLOADER:
                            // The link is ended here, before the rescan that
                            // finEtapePassageModeBootloader posts on the next Step.
                            BleManager.getInstance().endConnection();
                            break;
                        case ETAPE_FIN_INSTALLATION:
                            break;
                        case ETAPE_FIN_DFU:
                            BleManager.getInstance().endConnection();
                            break;
                    }

                    // Step is queued for every step, including ETAPE_FIN_INSTALLATION, which has
                    // no extra effect here.
                    try {
                        mWaitHandle.put(Event.Step);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 4904:
            case 4906:
                try {
                    mWaitHandle.put(Event.Stop);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Sortie sur erreur
                EnvoiNotificationClient(1, 13, 0, mProduct.manufacturerData.getBleAddress());

                break;
        }
    }

    public void notifyDevice() {
        try {
            Message msg;
            Bundle dataBundle;
            int result;
            int parameter = 0;
            mBLDFUHandler.removeCallbacksAndMessages(null);
            isScanning = false;

            if( mProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU ) {
                result = 3;
            } else if( mProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.I ) {
                result = 4;
            } else {
                result = 5;
            }

            /** Envoi de la notification au BLDFUHandler via un message */
            msg = Message.obtain(mBLDFUHandler);
            dataBundle = WFBLUtils.BundleNotification(51, true, result, parameter, mProduct.communicationData.getBluetoothDevice());
            msg.what = 53;
            msg.setData(dataBundle);
            msg.sendToTarget();
        } catch (Exception e) {

        }
    }

    /**
     * Reports the scan's end with result 14, which neither finEtapeCheckEtat nor
     * finEtapeVerifieAdvertiseDFU accepts, so either step stops the update; the device in the
     * bundle is whatever the product last stored.
     */
    public void notifyScanTimeout() {
        try {
            Message msg;
            Bundle dataBundle;
            mBLDFUHandler.removeCallbacksAndMessages(null);
            /** Envoi de la notification au BLDFUHandler via un message */
            msg = Message.obtain(mBLDFUHandler);
            dataBundle = WFBLUtils.BundleNotification(51,
                    true, 14, 0, mProduct.communicationData.getBluetoothDevice());
            msg.what = 53;
            msg.setData(dataBundle);
            msg.sendToTarget();
        } catch (Exception e) {

        }
    }

    /**
     * Gives the firmware version recorded in ETAPE_FIN_DFU for a product type; paired types such
     * as 226 and 34 share one version, and any unlisted type, e.g. 238, gives "??.??.??".
     */
    public static String donneVersions(Context context, int type, String packageName) {
        String version = "??.??.??";

        if (type == 82) {
            version = "2.16.0";
        } else if ((type == 226) || (type == 34)) {
            version = "5.0.11";
        } else if (type == 66) {
            version = "1.13.0";
        } else if (type == 98) {
            version = "5.1.8";
        } else if (type == 230) {
            version = "6.0.22";
        } else if (type == 117) {
            version = "6.0.21";
        } else if (type == 126) {
            version = "6.0.25";
        } else if( (type == 116) || (type == 124) ) {
            version = "6.2.38";
        } else if (type == 178) {
            version = "6.2.33";
        } else if( (type == 214) || (type == 222) ) {
            version = "6.2.17";
        } else if ((type == 38) || (type == 46)) {
            version = "6.2.14";
        } else if ((type == 102) || (type == 110)) {
            version = "6.2.11";
        } else if (type == 71)  {
            version = "6.3.0";
        } else if( (type == 87) || (type == 89))  {
            version = "6.3.4";
        } else if( (type == 148)) {
            version = "6.3.1";
        } else if( (type == 151)) {
            version = "6.2.2";
        } else if( (type == 21)) {
            version = "6.3.0";
        } else if( (type == 25)) {
            version = "6.2.12";
        } else if(( type == 29)) {
            version = "6.2.9";
        } else if( (type == 48)) {
            version = "6.3.0";
        } else if( (type == 73)) {
            version = "6.3.7";
        } else if( (type == 55)) {
            version = "6.3.0";
        } else if( (type == 74) || (type == 75) || (type == 100) || (type == 104)) {
            version = "6.0.0";
        }

        return version;
    }
}
