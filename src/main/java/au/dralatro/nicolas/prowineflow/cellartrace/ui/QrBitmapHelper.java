/*
 * Turns a text into a square black-and-white QR code bitmap, or null when the text is blank or
 * cannot be encoded. ZXing builds a sizePx by sizePx bit matrix with a one-module quiet zone, and
 * each matrix cell is copied to one pixel.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public final class QrBitmapHelper {

    private QrBitmapHelper() {}

    @Nullable
    public static Bitmap encode(@Nullable String content, int sizePx) {
        if (content == null || content.trim().isEmpty()) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(
                    content.trim(), BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            // One setPixel call per pixel, so a size of 512 means 262,144 calls.
            for (int x = 0; x < sizePx; x++) {
                for (int y = 0; y < sizePx; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }
}
