/*
 * Turns each batch of barcode detections into an overlay box and a callback. The first barcode's
 * pixel box is divided by the frame's size to give fractions for GraphicOverlay, and its raw value
 * goes to the listener. The listener is static, so all instances share it and it stays until it is
 * replaced.
 */
package scanning;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import data.ScanListener;
import de.zalretra.tbwolf.ui.GraphicOverlay;

/**
 * Receives the detector's results: marks where the code was found on the overlay and passes its
 * text to the listener.
 */
public class ScanBroadcaster implements Detector.Processor<Barcode>
{
    private static ScanListener scanListener;
    private final GraphicOverlay graphicOverlay;

    public ScanBroadcaster(GraphicOverlay graphicOverlay)
    {
        this.graphicOverlay = graphicOverlay;
    }

    public static void setScanListener(ScanListener listener)
    {
        scanListener = listener;
    }

    /**
     * Called for every frame; only a frame with a code goes on, with the first code found.
     */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections)
    {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        if (barcodes.size() == 0) { return; }

        Barcode barcode = barcodes.valueAt(0);
        Rect box = barcode.getBoundingBox();
        Frame.Metadata frame = detections.getFrameMetadata();
        // Floats, so the integer box coordinates divide to fractions instead of dropping to zero.
        float width = frame.getWidth();
        float height = frame.getHeight();
        // A box from x 256 to 768 in a frame 1024 wide becomes 0.25 to 0.75.
        graphicOverlay.show(new RectF(box.left / width, box.top / height, box.right / width, box.bottom / height));
        // With no listener set, the box is still shown.
        if (scanListener != null) { scanListener.onScanned(barcode.rawValue); }
    }

    @Override
    public void release() { }
}
