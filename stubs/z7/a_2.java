package z7;

import android.os.Bundle;

/**
 * Stand-in for the ads SDK's ad-manager request: an ad request of its own kind.
 */
public class a_2 extends y7.h_2 {
    public a_2(Bundle extras) {
        super(extras);
    }
}
