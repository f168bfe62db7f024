package fr.welmevio.connectedpool.data_model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.KeyGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers: bitmaps and screen measures, number and text formatting, QR code parameters,
 * and the application of the status Bundles decoded from a controller answer to a product.
 *
 * Status Bundle keys read here (the "statut" Bundle of an answer): batteryVoltage (int), rssi
 * (level, text or number), offState (0 = may run, rain delay in days, 255 = off), sensorAlert,
 * encoursStation and encoursPgm (1-based, 0 = none), dureeRestante (minutes), orgManuel,
 * modebrumisation and mistingState. Lighting lines carry index, state, origin (0 none, 1
 * program, 2 manual) and duration (seconds).
 */
public final class Utilitaires {

    private Utilitaires() {
    }

    // ---------------------------------------------------------------- bitmaps and measures

    /**
     * Decodes a drawable resource sampled down by a power of two so that it stays at least the
     * requested size. A requested size of 0 (a view not laid out yet) decodes at full size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        if (bitmap == null && resId != 0) {
            // Vector and other non-bitmap drawables cannot be decoded by BitmapFactory; resource 0
            // (a step without a picture) gives no image.
            Drawable drawable = res.getDrawable(resId, null);
            if (drawable != null)
                bitmap = drawableToBitmap(drawable, reqWidth, reqHeight);
        }
        return bitmap;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Height of the system status bar in pixels, 0 when the system does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Number of 180 dp wide columns that fit across the screen, at least 1.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return Math.max(1, (int) (dpWidth / 180));
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return drawableToBitmap(drawable, 0, 0);
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int defaultWidth, int defaultHeight) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();

        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, defaultWidth);
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, defaultHeight);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a copy of the image whose visible pixels are painted with a vertical gradient from
     * startColor (top) to endColor (bottom); transparent pixels stay transparent.
     */
    public static Bitmap addGradient(Bitmap src, int startColor, int endColor) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, startColor, endColor, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawRect(0, 0, width, height, paint);
        return result;
    }

    /**
     * Cuts the centre of the bitmap to the aspect ratio of rect, so that scaling the result to
     * the rect size does not distort it.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        if (bitmap == null || rect == null || rect.width() <= 0 || rect.height() <= 0)
            return bitmap;

        float targetRatio = (float) rect.width() / rect.height();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;

        if ((float) width / height > targetRatio)
            cropWidth = Math.max(1, Math.round(height * targetRatio));
        else
            cropHeight = Math.max(1, Math.round(width / targetRatio));

        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    // ---------------------------------------------------------------- numbers and text

    /**
     * Rounds half up to the given number of decimals: 7.25 with 1 gives 7.3.
     */
    public static double roundToDecimal(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The string resource with that name, formatted with the arguments. An unknown name is
     * returned as is.
     */
    public static String getStringResourceByName(String name) {
        return getStringResourceByName(name, new Object[0]);
    }

    public static String getStringResourceByName(String name, Object... formatArgs) {
        if (name == null)
            return "";
        Context context = App.getInstance();
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (resId == 0)
            return name;
        return formatArgs.length == 0 ? context.getString(resId) : context.getString(resId, formatArgs);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Bytes as upper-case hexadecimal pairs separated by spaces: {0x1A, 0x02} gives "1A 02".
     */
    public static String toHexa(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0)
                builder.append(' ');
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * A random 128-bit AES key as 32 upper-case hexadecimal characters.
     */
    public static String generateAES128BitsKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        return toHexa(keyGenerator.generateKey().getEncoded()).replace(" ", "");
    }

    /**
     * Reads the parameters carried by a scanned code: either a JSON object, or a URL or text whose
     * query holds key=value pairs (a value that is itself JSON is kept as JSON, an integer as a
     * number). Returns null when nothing can be read.
     */
    public static JSONObject getParamsFromQRCode(String qRCode, Product.ProductCategory productCategory) {
        if (qRCode == null)
            return null;

        String code = qRCode.trim();
        if (code.startsWith("{")) {
            try {
                return new JSONObject(code);
            } catch (JSONException e) {
                return null;
            }
        }

        String query = code;
        int queryStart = code.indexOf('?');
        if (queryStart >= 0)
            query = code.substring(queryStart + 1);
        if (!query.contains("="))
            return null;

        JSONObject params = new JSONObject();
        try {
            for (String pair : query.split("&")) {
                int separator = pair.indexOf('=');
                if (separator <= 0)
                    continue;
                String key = Uri.decode(pair.substring(0, separator));
                String value = Uri.decode(pair.substring(separator + 1));
                params.put(key, parseParamValue(value));
            }
        } catch (JSONException e) {
            return null;
        }
        return params.length() > 0 ? params : null;
    }

    private static Object parseParamValue(String value) {
        String trimmed = value.trim();
        try {
            if (trimmed.startsWith("{"))
                return new JSONObject(trimmed);
            if (trimmed.startsWith("["))
                return new JSONArray(trimmed);
        } catch (JSONException ignored) {
        }
        if (trimmed.matches("-?\\d{1,9}"))
            return Integer.parseInt(trimmed);
        return value;
    }

    // ---------------------------------------------------------------- status of a product

    private static void setGeneralStatus(Product product, Bundle statut) {
        int batteryVoltage = statut.getInt("batteryVoltage", -1);
        if (batteryVoltage != -1)
            product.generalData.setBatteryVoltage(batteryVoltage);

        Object rssi = statut.get("rssi");
        if (rssi instanceof Number) {
            product.generalData.setRssi(((Number) rssi).intValue());
        } else if (rssi instanceof String) {
            try {
                product.generalData.setRssi(Integer.parseInt((String) rssi));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Applies the lighting lines of a status answer. A running line started by hand is stored as
     * state 1 with origin 0, a running line started by its program as state 2 with origin 1 (the
     * same encoding as the HTTP status). Durations are turned from seconds into whole minutes,
     * rounded up.
     */
    public static void setLightingStatus(Product product, ArrayList<Bundle> lines) {
        if (product == null || product.lightingStatusData == null || lines == null)
            return;

        for (int i = 0; i < lines.size(); i++) {
            Bundle line = lines.get(i);
            if (line == null)
                continue;
            int index = line.getInt("index", i);
            if (index < 0 || index >= 4)
                continue;

            boolean running = line.getInt("state", 0) != 0;
            boolean manual = line.getInt("origin", 0) == 2;
            int state = running ? (manual ? 1 : 2) : 0;
            int origin = manual ? 0 : 1;
            int minutes = (Math.max(0, line.getInt("duration", 0)) + 59) / 60;
            product.lightingStatusData.setState(index, state, origin, minutes);
        }
    }

    /**
     * Applies the general part of a lighting status: battery and radio level.
     */
    public static void setLightingStatus(Product product, Bundle statut) {
        if (product == null || statut == null)
            return;
        setGeneralStatus(product, statut);
    }

    /**
     * The per-output agricultural state has already been copied; this applies what the generic
     * state does not carry: the sensor alert, battery and radio level.
     */
    public static void setAgriculturalStatus(Product product, Bundle statut) {
        if (product == null || statut == null)
            return;
        setGeneralStatus(product, statut);
        if (product.agriculturalStatusData != null && statut.containsKey("sensorAlert"))
            product.agriculturalStatusData.setSensorAlert(statut.getBoolean("sensorAlert"));
    }

    /**
     * Applies a status received while the product is misting. A status that no longer reports
     * the misting mode ends it.
     */
    public static void setMistingStatus(Product product, Bundle statut) {
        if (product == null || statut == null)
            return;
        setGeneralStatus(product, statut);
        if (product.mistingData == null)
            return;
        if (statut.containsKey("modebrumisation"))
            product.mistingData.setMisting(statut.getBoolean("modebrumisation"));
        if (statut.containsKey("mistingState"))
            product.mistingData.setMistingState(statut.getInt("mistingState"));
    }

    /**
     * Applies a watering status: the running station and program, the minutes left, the manual
     * origin, the off state (rain delay) and the sensor alert.
     */
    public static void setStatusIrrigation(Product product, Bundle statut) {
        if (product == null || statut == null)
            return;
        setGeneralStatus(product, statut);

        IrrigationStatusData status = product.irrigationStatusData;
        if (status == null)
            return;

        status.resetEnCours();
        int station = statut.getInt("encoursStation", 0);
        int remaining = statut.getInt("dureeRestante", 0);
        if (station > 0 && remaining > 0) {
            status.setEncoursStation(station);
            status.setEncoursPgm(statut.getInt("encoursPgm", 0));
            status.setDureeRestante(remaining);
            status.setOrgManuel(statut.getBoolean("orgManuel", false));
        }

        if (statut.containsKey("offState")) {
            int offState = statut.getInt("offState", 0);
            // Anything outside 0..255 is read as off.
            status.setOffState(offState < 0 || offState > 255 ? 255 : offState);
        }

        if (statut.containsKey("sensorAlert"))
            status.setSensorAlert(statut.getBoolean("sensorAlert"));
    }

    /**
     * Takes the station settings (name, master valve and sensor use) read from the controller, up
     * to the shorter list and the product's number of outputs.
     */
    public static void setStatusIrrigationStation(Product product, ArrayList<Output> outputs) {
        if (product == null || outputs == null)
            return;
        for (int i = 0; i < outputs.size() && i < product.outputs.size() && i < product.manufacturerData.getNbOut(); i++) {
            if (outputs.get(i) != null)
                outputs.get(i).copyFieldsTo(product.outputs.get(i));
        }
    }

    /**
     * Takes the programs read from the controller. As for agricultural products, an established
     * LoRa child keeps its local programs, which come from the platform; it takes the
     * controller's only while its programming is just created.
     */
    public static void setStatusIrrigationPrograms(Product product, ArrayList<IrrigationProgram> programs) {
        if (product == null || product.irrigationData == null || programs == null)
            return;
        if (product.isLoRaChild() && !product.irrigationData.justCreated)
            return;
        for (int i = 0; i < programs.size() && i < product.irrigationData.mPrograms.length; i++) {
            if (programs.get(i) != null)
                programs.get(i).copyFieldsToProgram(product.irrigationData.mPrograms[i]);
        }
    }

    /**
     * One line describing the watering state of a product: off (with the rain delay in days), the
     * station and program running with the time left, or no watering in progress.
     */
    public static String statusString(Product product) {
        Context context = App.getInstance();
        if (product == null || product.irrigationStatusData == null)
            return context.getString(R.string.noWateringInProgress);

        IrrigationStatusData status = product.irrigationStatusData;
        StringBuilder builder = new StringBuilder();

        if (status.getOffState() > 0) {
            builder.append(context.getString(R.string.off));
            if (status.getOffState() != 255) {
                builder.append(String.format(Locale.FRANCE, " %d ", status.getOffState()));
                builder.append(context.getString(status.getOffState() == 1 ? R.string.jour : R.string.jours));
            }
        } else if (status.getEncoursStation() > 0 && status.getDureeRestante() > 0) {
            if (status.getOrgManuel())
                builder.append(context.getString(R.string.manuel)).append(' ');

            int program = status.getEncoursPgm();
            if (program > 0 && product.irrigationData != null && program <= product.irrigationData.mPrograms.length) {
                String programName = product.irrigationData.mPrograms[program - 1].getName();
                if (programName == null || programName.isEmpty())
                    programName = String.valueOf((char) ('A' + program - 1));
                String prefix = context.getString(R.string.programme) + " ";
                if (programName.startsWith(prefix))
                    programName = programName.substring(prefix.length());
                builder.append(String.format(context.getString(R.string.programIsWatering), programName)).append(' ');
            }

            int stationIndex = status.getEncoursStation() - 1;
            if (stationIndex < product.outputs.size())
                builder.append(product.outputs.get(stationIndex).getName());
            else
                builder.append(context.getString(R.string.station)).append(' ').append(status.getEncoursStation());

            builder.append(String.format(Locale.FRANCE, " %02d:%02d", status.getDureeRestante() / 60, status.getDureeRestante() % 60));
        }

        if (builder.length() == 0)
            builder.append(context.getString(R.string.noWateringInProgress));
        return builder.toString();
    }
}
