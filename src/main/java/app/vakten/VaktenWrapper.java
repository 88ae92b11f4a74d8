package app.vakten;

import android.content.Context;

import com.drareza.vakten.lib.AssociateOperation;
import com.drareza.vakten.lib.AuthenticateOperation;
import com.drareza.vakten.lib.Operation;
import com.drareza.vakten.lib.VaktenContext;
import com.drareza.vakten.lib.VaktenException;

/**
 * The app's entry to the Vakten library: each call runs one blocking operation against the given
 * client API URL and returns the library's status code (1 = done, 214 = not permitted).
 */
public class VaktenWrapper {

    private static VaktenWrapper instance;
    private final VaktenContext context;

    private VaktenWrapper(Context ctx) throws VaktenException {
        context = VaktenContext.getInstance(ctx.getApplicationContext());
    }

    public static synchronized VaktenWrapper getInstance(Context ctx) throws VaktenException {
        if (instance == null) {
            instance = new VaktenWrapper(ctx);
        }
        return instance;
    }

    /**
     * Authenticates this device for the device session the backend handed out.
     */
    public int authenticate(String serverUrl, String service, String sessionId) throws VaktenException {
        return run(new AuthenticateOperation(context, serverUrl, service, sessionId));
    }

    /**
     * Binds this device to the resident through the association code the resident was given.
     */
    public int associate(String serverUrl, String associationCode) throws VaktenException {
        return run(new AssociateOperation(context, serverUrl, associationCode));
    }

    private static int run(Operation operation) throws VaktenException {
        operation.run();
        return operation.getStatusCode();
    }
}
