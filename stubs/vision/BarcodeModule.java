/*
 * Stand-in for the barcode module of Google Play services, which the real BarcodeDetector loads
 * on a device and which Robolectric's device lacks. A Robolectric shadow of BarcodeDetector that
 * decodes QR and the common 1D codes in a frame's luminance with ZXing. Not part of the app:
 * src/test/resources/robolectric.properties installs it for the tests and Start.
 */
package vision;

import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

@Implements(BarcodeDetector.class)
public class BarcodeModule
{
    private final MultiFormatReader reader = new MultiFormatReader();

    public BarcodeModule()
    {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // The formats are fixed here, so any formats set on the detector's builder are ignored in
        // this shadow, unlike the real detector, which looks only for the formats it was built
        // with.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        reader.setHints(hints);
    }

    /** ZXing needs no download, so the module is always there. */
    @Implementation
    public boolean isOperational() { return true; }

    /**
     * Decodes one frame; the first width * height bytes of its image data are the luminance.
     */
    @Implementation
    public SparseArray<Barcode> detect(Frame frame)
    {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer image = frame.getGrayscaleImageData().duplicate();
        byte[] luminance = new byte[image.remaining()];
        image.get(luminance);

        Result result;
        try
        {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        }
        catch (ReaderException e) { return barcodes; }
        finally { reader.reset(); }

        // This shadow returns at most one barcode, at key 0, with its format fields left unset,
        // unlike the real detector, which can return several codes in a frame and fills in the
        // format of each.
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        List<Point> corners = new ArrayList<>();
        for (ResultPoint p : result.getResultPoints())
        {
            if (p != null) { corners.add(new Point((int) p.getX(), (int) p.getY())); }
        }
        barcode.cornerPoints = corners.toArray(new Point[0]);
        barcodes.append(0, barcode);
        return barcodes;
    }
}
