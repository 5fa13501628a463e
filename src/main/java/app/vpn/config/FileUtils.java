package app.vpn.config;

import android.content.Context;

import dev.jx.strongholdovpn.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import util.ResourceStrings;

/**
 * Утилита для базовых файловых операций:
 * – чтение файлов из assets и приватного хранилища;
 * – потоковое чтение с ограничением размера;
 * – запись в приватное хранилище.
 */
public class FileUtils {

    // Размер буфера чтения (в символах)
    private static final int DEFAULT_BUFFER = 4096;

    /**
     * Исключение, выбрасываемое при превышении лимита на размер читаемого файла.
     */
    public static class FileTooLargeException extends IOException {
        public FileTooLargeException(String name, long limit) {
            super(String.format(
                    ResourceStrings.getString(R.string.file_too_large),
                    name, limit
            ));
        }
    }

    /**
     * Читает asset-файл целиком в строку.
     */
    public static String readAsset(Context ctx, String path) throws IOException {
        // The asset stream is read with limit 0, so the whole file is read with no cap, and
        // readStream closes it.
        return readStream(ctx.getResources().getAssets().open(path), 0, path);
    }

    /**
     * Читает файл из приватного каталога `files/` в строку.
     */
    public static String readFile(Context ctx, String name) throws IOException {
        return readStream(ctx.openFileInput(name), 0, name);
    }

    /**
     * Потоково читает любой InputStream целиком в строку.
     *
     * @param in    исходный поток
     * @param limit максимальная длина (в символах), 0 — без ограничения
     * @param name  имя/путь (для сообщений об ошибках)
     * @return содержимое как String
     * @throws IOException при I/O или при превышении лимита
     */
    public static String readStream(InputStream in, long limit, String name)
            throws IOException {
        try {
            // Bytes are decoded with the platform default charset, the same one writeFile uses to
            // encode.
            Reader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[DEFAULT_BUFFER];
            int n;
            // The loop stops when read returns -1 at end of stream.
            while ((n = r.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, n);
                // The check runs after each chunk, so exactly limit characters still pass. With
                // limit 5000, a 5000-char file is returned and a 5001-char file throws.
                if (limit > 0 && sb.length() > limit) {
                    throw new FileTooLargeException(name, limit);
                }
            }
            return sb.toString();
        } finally {
            // The caller's stream is always closed here, whether the read succeeds or throws.
            in.close();
        }
    }

    /**
     * Пишет строку в приватный файл `files/`. Всегда MODE_PRIVATE.
     */
    public static void writeFile(Context ctx, String name, String data)
            throws IOException {
        // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
        FileOutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(data.getBytes());
        } finally {
            out.close();
        }
    }
}
