/*
 * Stand-in for the barcode detector library that the app was written against, which no registry
 * here serves. It keeps the members the app calls and hands the decoding on to ZXing.
 */
package vision;

import android.content.Context;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Finds QR and the common 1D codes in camera frames and hands each one to its processor.
 */
public class CodeDetector
{
    /** Gets the text of each code found and its box, as fractions of the frame's size. */
    public interface Processor
    {
        void receiveCode(String text, RectF box);
    }

    public static class Builder
    {
        public Builder(Context context) { }

        public CodeDetector build() { return new CodeDetector(); }
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private Processor processor;

    private CodeDetector()
    {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        reader.setHints(hints);
    }

    public void setProcessor(Processor processor) { this.processor = processor; }

    /** ZXing needs no download, so the detector is always ready. */
    public boolean isOperational() { return true; }

    /**
     * Decodes one NV21 frame; its first width * height bytes are the luminance plane.
     */
    public void receiveFrame(byte[] nv21, int width, int height)
    {
        Result result;
        try
        {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        }
        catch (ReaderException e) { return; }
        finally { reader.reset(); }

        RectF box = null;
        for (ResultPoint p : result.getResultPoints())
        {
            if (p == null) { continue; }
            float x = p.getX() / width;
            float y = p.getY() / height;
            if (box == null) { box = new RectF(x, y, x, y); } else { box.union(x, y); }
        }
        if (processor != null) { processor.receiveCode(result.getText(), box); }
    }
}
