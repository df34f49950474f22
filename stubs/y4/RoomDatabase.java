package y4;

/**
 * Adapter: Room's RoomDatabase under the name y4.RoomDatabase, adding its shrunken members (d
 * assertNotSuspendingTransaction, e beginTransaction, i endTransaction, B setTransactionSuccessful).
 */
public abstract class RoomDatabase extends androidx.room.RoomDatabase {
    public void d() {
        assertNotSuspendingTransaction();
    }

    public void e() {
        beginTransaction();
    }

    public void i() {
        endTransaction();
    }

    public void B() {
        setTransactionSuccessful();
    }
}
