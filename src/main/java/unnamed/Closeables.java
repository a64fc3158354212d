package unnamed;

import java.io.Closeable;

public final class Closeables {
    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable failure) {
            cause.addSuppressed(failure);
        }
    }
}
