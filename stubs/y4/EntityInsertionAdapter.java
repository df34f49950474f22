package y4;

/**
 * Adapter: Room's EntityInsertionAdapter under the name y4.EntityInsertionAdapter (e createQuery,
 * k insertAndReturnId).
 */
public abstract class EntityInsertionAdapter<T> extends androidx.room.EntityInsertionAdapter<T> {
    public EntityInsertionAdapter(androidx.room.RoomDatabase database) {
        super(database);
    }

    public abstract String e();

    @Override
    protected final String createQuery() {
        return e();
    }

    public final long k(T entity) {
        return insertAndReturnId(entity);
    }
}
