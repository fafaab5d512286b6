/*
 * Builds an ML Kit barcode scanner whose formats come from shared preferences, sends each camera
 * image through it, and filters the results on a single worker thread. Every barcode with a raw
 * value replaces any earlier entry with the same value in barcodesDisplay and gets a fresh
 * timestamp. Entries that have not been read again within elapsedTime milliseconds are dropped.
 * The remaining entries whose converted bounding box lies strictly inside the target area are
 * added to the overlay and passed to zenvavanScannerCamera.barcodeDetected on the UI thread.
 * stop() closes the scanner and shuts down the worker.
 */
package com.zenvavan.scantoweb.barcodescanner.mlkit.barcodescanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.barcodescanner.mlkit.GraphicOverlay;
import com.zenvavan.scantoweb.barcodescanner.mlkit.VisionProcessorBase;
import com.zenvavan.scantoweb.barcodescanner.mlkit.zenvavanScannerCamera;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs barcode detection and reports the barcodes found inside the target area.
 */
public class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {

    private static final String TAG = "BarcodeProcessor";
    private static final String MANUAL_TESTING_LOG = "LogTagForTest";

    private final BarcodeScanner barcodeScanner;
    private final Rect barcodeTargetArea;
    /**
     * Holds at most one entry per raw value, compared without case. After construction it is only
     * read and changed inside runnables on resultsThread, which run one at a time.
     */
    private List<readBarcodes> barcodesDisplay;
    private final ExecutorService resultsThread = Executors.newSingleThreadExecutor();
    private Context mContext;
    /**
     * 1 turns off the target-area check in withinScanArea. The first constructor leaves it at 0.
     */
    int scanMethod = 0;
    /**
     * Compared directly against a difference of System.currentTimeMillis values, so it counts
     * milliseconds.
     */
    int elapsedTime;

    public BarcodeScannerProcessor(Context context) {
        super(context);
        mContext = context;
        // Boxes must lie strictly inside this area, so a box with left 0 or right 1000 fails the
        // check.
        barcodeTargetArea = new Rect(0,0,1000,1000);
        barcodeScanner = BarcodeScanning.getClient();
        barcodesDisplay = new ArrayList<readBarcodes>();
        Resources resources = context.getResources();
        bDisplayLog = resources.getBoolean(R.bool.displaylog);
        elapsedTime = resources.getInteger(R.integer.clearbarcodeseconds);
    }

    public BarcodeScannerProcessor(Context context, Rect targetArea) {
        super(context);
        mContext = context;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, so a value that is not numeric makes parseInt
        // throw here.
        scanMethod = Integer.parseInt(sp.getString("scan_method","0"));
        int[] types2Scan = new int[]{Barcode.FORMAT_ALL_FORMATS};
        // Any choice outside 0 to 5 keeps the default single entry, all formats.
        switch (Integer.parseInt(sp.getString("barcode_symbols","0"))) {
            case 0:
                types2Scan = new int[]{Barcode.FORMAT_ALL_FORMATS};
                break;
            case 1:
                types2Scan = new int[]{Barcode.FORMAT_QR_CODE};
                break;
            case 2:
                types2Scan = new int[]{Barcode.FORMAT_DATA_MATRIX};
                break;
            case 3:
                types2Scan = new int[]{Barcode.FORMAT_CODE_128,Barcode.FORMAT_CODE_39,Barcode.FORMAT_CODE_93,Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8,Barcode.FORMAT_UPC_A,Barcode.FORMAT_UPC_E,Barcode.FORMAT_CODABAR};
                break;

            case 4:
                types2Scan = new int[]{Barcode.FORMAT_QR_CODE,Barcode.FORMAT_DATA_MATRIX,Barcode.FORMAT_PDF417,Barcode.FORMAT_AZTEC};
                break;

            case 5:
                // Entries must parse as integers. With no stored set, or an empty one, the default
                // (all formats) stays, because types2Scan[0] is read below.
                Set<String> barcode_type2 = sp.getStringSet("barcode_type2", null);
                if (barcode_type2 == null || barcode_type2.isEmpty()) break;
                types2Scan = new int[barcode_type2.size()];
                int ix = 0;
                Iterator<String> it = barcode_type2.iterator();
                while (it.hasNext()) {
                    types2Scan[ix] = Integer.parseInt(it.next());
                    if (bDisplayLog) Log.i(TAG,"BARCODE TYPE ID:" + types2Scan[ix]);
                    ix++;
                }
                break;


        }



        // The builder takes a first format plus varargs, so types2Scan[0] appears twice. For
        // example, choice 1 gives QR_CODE, QR_CODE, which still means QR only.
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(types2Scan[0],types2Scan)
                        .build();


        // Only the reference is stored, so later changes the caller makes to this Rect move the
        // area used by withinScanArea.
        barcodeTargetArea = targetArea;


        barcodeScanner = BarcodeScanning.getClient(options);
        barcodesDisplay = new ArrayList<readBarcodes>();
        Resources resources = context.getResources();
        bDisplayLog = resources.getBoolean(R.bool.displaylog);
        elapsedTime = resources.getInteger(R.integer.clearbarcodeseconds);
    }


    @Override
    public void stop() {
        // shutdown() lets runnables already queued finish, and they may still touch the overlay
        // and the activity after the scanner is closed.
        super.stop();
        barcodeScanner.close();
        resultsThread.shutdown();
    }

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        return barcodeScanner.process(image);
    }

    @Override
    protected void onSuccess(
            List<Barcode> barcodes,
            GraphicOverlay graphicOverlay) {

        // Both this log and the detection callback run on the calling thread; the heavier work
        // below is queued.
        if (bDisplayLog) android.util.Log.i(TAG, "----- onSuccess " + barcodes.size());
        // Results are processed on one worker thread, a frame at a time, since each pass edits
        // barcodesDisplay. The filtered list is handed back on the UI thread at the end.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                List<Barcode> barcodesUnique = new ArrayList<>();
                int i, j;

                // This single value is the "now" for every entry in this pass.
                Long milliSeconds = System.currentTimeMillis();
                for (i = 0; i < barcodes.size(); i++) {


                    Barcode barcode = barcodes.get(i);
                    // Null or empty raw values are skipped, so every stored entry has a raw value
                    // for the equalsIgnoreCase match below.
                    if (!TextUtils.isEmpty(barcode.getRawValue())) {
                        if (VisionProcessorBase.bDisplayLog)
                            Log.i("BARCODE", milliSeconds + "VALUES: " + barcode.getRawValue() + " UNIQUE: " + barcode.getCornerPoints()[0].x);


                        ///remove from array so we can re-add if it hasnt timed out yet
                        for (j = 0; j < barcodesDisplay.size(); j++) {
                            // The break is enough because each add is preceded by this removal,
                            // which keeps one entry per value. "abc" and "ABC" share an entry.
                            if (barcodesDisplay.get(j).barcode.getRawValue().equalsIgnoreCase(barcode.getRawValue())) {
                                barcodesDisplay.remove(j);
                                break;
                            }
                        }


                        // Always 0, so the graphics use the green colours whatever scanMethod is.
                        BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, 0);
                        readBarcodes readbarcode = new readBarcodes();
                        readbarcode.id = barcode.getRawValue();
                        readbarcode.barcode = barcode;
                        // Kept as text and parsed back with Long.parseLong in the expiry loop.
                        readbarcode.tsRead = milliSeconds.toString();
                        readbarcode.barcodeGraphic = barcodeGraphic;
                        barcodesDisplay.add(readbarcode);

                    }

                }
                // With elapsedTime 3000 and an entry read at 10000, a pass at 12500 gives diff
                // 2500 and keeps it, while a pass at 13100 gives 3100 and removes it. After a
                // removal, i-- makes sure the element that shifts into slot i is not skipped.
                for (i = 0; i < barcodesDisplay.size(); i++) {
                    //  Value saved when barcode is read. if it is read again we re-start time and it doesnt get wiped.
                    Long readTime = Long.parseLong(barcodesDisplay.get(i).tsRead);

                    //  how many milliseconds since this barcode was read or re-read?
                    Long diff = milliSeconds - readTime;
                    if (diff > elapsedTime) { //  drop entries that have not been read again in time
                        barcodesDisplay.remove(i);
                        i--;
                    } else {
                       // Unlike the other logs, this one ignores bDisplayLog and fires for every
                       // kept entry on every pass.
                       Log.i("TIMESTAMP", "-- == -- NOW VALUE: " + milliSeconds + " HISTORY:" + barcodesDisplay.get(i).tsRead + " DIFF=" + diff + "  mills " + milliSeconds);
                        Barcode barcode = barcodesDisplay.get(i).barcode;

                        //   Only barcodes inside the target area count, unless scan method 1 is set
                        if (withinScanArea(barcodesDisplay.get(i).barcodeGraphic.translateY(barcode.getBoundingBox().top),
                                           barcodesDisplay.get(i).barcodeGraphic.translateX(barcode.getBoundingBox().left),
                                           barcodesDisplay.get(i).barcodeGraphic.translateY(barcode.getBoundingBox().bottom),
                                           barcodesDisplay.get(i).barcodeGraphic.translateX(barcode.getBoundingBox().right))) {

                            // Entries kept from earlier frames are drawn and reported again, so a
                            // barcode stays reported until it ages out, even if this frame missed
                            // it.
                            barcodesUnique.add(barcodesDisplay.get(i).barcode);
                            graphicOverlay.add(barcodesDisplay.get(i).barcodeGraphic);
                        }
                    }
                }

                if (VisionProcessorBase.bDisplayLog) Log.i("BARCODE", "UNIQUE: _____________________");



                // Results are delivered only when the context is a zenvavanScannerCamera.
                // Otherwise the list is discarded.
                if (mContext instanceof zenvavanScannerCamera) {
                    ((zenvavanScannerCamera) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ((zenvavanScannerCamera) mContext).barcodeDetected(barcodesUnique);

                        }
                    });
                }
            }
        };

        // Each frame's results queue behind earlier ones, so timestamps and removals happen in
        // arrival order.
        resultsThread.execute(runnable);
    }

    /**
     * Writes the bounding box, each corner point, the display and raw values and, when the barcode
     * carries driver-license data, each of those fields, all at verbose level under
     * MANUAL_TESTING_LOG.
     */
    private static void logExtrasForTesting(Barcode barcode) {
        if (barcode != null) {
            Log.v(
                    MANUAL_TESTING_LOG,
                    String.format(
                            "Detected barcode's bounding box: %s", barcode.getBoundingBox().flattenToString()));

            Log.v(MANUAL_TESTING_LOG, String.format("Expected corner point size is 4, get %d", barcode.getCornerPoints().length));

            for (Point point : barcode.getCornerPoints()) {
                Log.v(MANUAL_TESTING_LOG, String.format("Corner point is located at: x = %d, y = %d", point.x, point.y));
            }

            Log.v(MANUAL_TESTING_LOG, "barcode display value: " + barcode.getDisplayValue());
            Log.v(MANUAL_TESTING_LOG, "barcode raw value: " + barcode.getRawValue());

            Barcode.DriverLicense dl = barcode.getDriverLicense();
            if (dl != null) {
                Log.v(MANUAL_TESTING_LOG, "driver license city: " + dl.getAddressCity());
                Log.v(MANUAL_TESTING_LOG, "driver license state: " + dl.getAddressState());
                Log.v(MANUAL_TESTING_LOG, "driver license street: " + dl.getAddressStreet());
                Log.v(MANUAL_TESTING_LOG, "driver license zip code: " + dl.getAddressZip());
                Log.v(MANUAL_TESTING_LOG, "driver license birthday: " + dl.getBirthDate());
                Log.v(MANUAL_TESTING_LOG, "driver license document type: " + dl.getDocumentType());
                Log.v(MANUAL_TESTING_LOG, "driver license expiry date: " + dl.getExpiryDate());
                Log.v(MANUAL_TESTING_LOG, "driver license first name: " + dl.getFirstName());
                Log.v(MANUAL_TESTING_LOG, "driver license middle name: " + dl.getMiddleName());
                Log.v(MANUAL_TESTING_LOG, "driver license last name: " + dl.getLastName());
                Log.v(MANUAL_TESTING_LOG, "driver license gender: " + dl.getGender());
                Log.v(MANUAL_TESTING_LOG, "driver license issue date: " + dl.getIssueDate());
                Log.v(MANUAL_TESTING_LOG, "driver license issue country: " + dl.getIssuingCountry());
                Log.v(MANUAL_TESTING_LOG, "driver license number: " + dl.getLicenseNumber());
            }
        }
    }

    private boolean withinScanArea(float top, float left, float bottom, float right) {
        // With scan method 1, every entry that has not expired is drawn and reported wherever it
        // sits.
        if (scanMethod == 1) return true;

        // All comparisons are strict. With a target of left 100, top 200, right 900, bottom 1200,
        // a box with top 250, left 150, bottom 600, right 850 passes, and the same box with left
        // 100 fails.
        if (top> barcodeTargetArea.top && left > barcodeTargetArea.left && bottom < barcodeTargetArea.bottom && right < barcodeTargetArea.right) {
            return true;
        }
      return false;

    }

    @Override
    protected void onFailure(Exception e) {
        // Only logged; barcodesDisplay and the overlay are not touched, so entries age out on the
        // next successful pass.
        Log.e(TAG, "Barcode detection failed " + e);
    }

    /**
     * One remembered read: the barcode, its graphic, and tsRead, the millisecond time of the
     * latest read, kept as text.
     */
    private class readBarcodes {
        String id;
        Barcode barcode;
        String tsRead;
        BarcodeGraphic barcodeGraphic;
    }
}
