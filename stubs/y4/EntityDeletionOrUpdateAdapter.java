package y4;

/**
 * Adapter: Room's EntityDeletionOrUpdateAdapter under the name y4.EntityDeletionOrUpdateAdapter (e
 * createQuery).
 */
public abstract class EntityDeletionOrUpdateAdapter<T> extends androidx.room.EntityDeletionOrUpdateAdapter<T> {
    public EntityDeletionOrUpdateAdapter(androidx.room.RoomDatabase database) {
        super(database);
    }

    public abstract String e();

    @Override
    protected final String createQuery() {
        return e();
    }
}
