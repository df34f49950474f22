package y4;

import io.reactivex.Flowable;

import java.util.concurrent.Callable;

/**
 * Adapter: Room's RxRoom (room-rxjava2) under the name y4.RxRoom (a createFlowable).
 */
public final class RxRoom {
    private RxRoom() {
    }

    public static <T> Flowable<T> a(androidx.room.RoomDatabase database, boolean inTransaction, String[] tableNames,
            Callable<? extends T> callable) {
        return androidx.room.RxRoom.createFlowable(database, inTransaction, tableNames, callable);
    }
}
