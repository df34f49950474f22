package app.rewarded;

import y7.f_2;

/**
 * Callback for the result of an ad load.
 */
public abstract class AdLoadCallback extends f_2<a_2> {}
