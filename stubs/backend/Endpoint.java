package backend;

import java.io.IOException;

/** Part of the stand-in backend: answers the requests it serves. */
public interface Endpoint {
    /** Answers the exchange and returns true if it serves that method and path, else returns false. */
    boolean answer(Exchange exchange) throws IOException;
}
