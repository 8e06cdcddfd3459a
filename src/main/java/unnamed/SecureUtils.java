/*
 * Static helpers that each hand straight to one platform call: clamping a float, checking or
 * requesting a permission, and writing or reading text. Any failure surfaces as that call's own
 * exception.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class SecureUtils {
    public static float coerceFloat(float value, float min, float max) {
        // Clamps into [min, max]; for example coerceFloat(1.4f, 0f, 1f) gives 1f and -0.2f gives
        // 0f. If min is above max, min wins.
        return Math.max(min, Math.min(max, value));
    }

    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void writeText(OutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }

    public static String readText(File file) throws IOException {
        // Always decodes as UTF-8, whatever charset writeText was given, and reads the whole file
        // into memory.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
