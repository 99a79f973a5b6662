package scanning;

import android.graphics.RectF;

import data.ScanListener;
import de.zalretra.tbwolf.ui.GraphicOverlay;
import vision.CodeDetector;

/**
 * Receives the detector's results: marks where the code was found on the overlay and passes its
 * text to the listener.
 */
public class ScanBroadcaster implements CodeDetector.Processor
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

    @Override
    public void receiveCode(String text, RectF box)
    {
        graphicOverlay.show(box);
        if (scanListener != null) { scanListener.onScanned(text); }
    }
}
