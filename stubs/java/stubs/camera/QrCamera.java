package stubs.camera;

import java.util.concurrent.Callable;

/**
 * Stand-in for the phone camera that QRSCannerActivity reads QR codes with (a device). Picked by
 * setting the system property "tcc.qrscanner.camera" to this class; it "reads" the code whose
 * text the system property "tcc.qrscanner.text" holds, and returns null (nothing read) when that
 * is unset or blank.
 */
public final class QrCamera implements Callable<String> {

    public static final String TEXT_SETTING = "tcc.qrscanner.text";

    @Override
    public String call() {
        String text = System.getProperty(TEXT_SETTING);
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }
}
