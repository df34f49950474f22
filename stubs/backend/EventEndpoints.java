package backend;

import java.io.IOException;

/** Part of the stand-in backend: the endpoints of TODO. */
public final class EventEndpoints implements Endpoint {
    @Override
    public boolean answer(Exchange exchange) throws IOException {
        return false;
    }
}
