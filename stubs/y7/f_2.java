package y7;

/**
 * Stand-in for the ads SDK's load callback: the loader hands it the ad or the failure.
 */
public abstract class f_2<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(String error) {
    }
}
