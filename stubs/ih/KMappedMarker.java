package ih;

/**
 * Adapter: Kotlin's KMappedMarker under the name ih.KMappedMarker.
 */
public interface KMappedMarker extends kotlin.jvm.internal.markers.KMappedMarker {
}
