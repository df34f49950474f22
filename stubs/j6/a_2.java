package j6;

/**
 * Stand-in for the image loader's data-source kind, which only names where a result came from.
 */
public enum a_2 {
    LOCAL,
    REMOTE,
    DATA_DISK_CACHE,
    RESOURCE_DISK_CACHE,
    MEMORY_CACHE
}
