/*
 * Declares an engine contract covering environment setup (set, update, reset), two string
 * callbacks, per-query results, labels and removal, event ingestion and pushing, and query-state
 * sync, merge and persistence. Implementations are Closeable, so callers release them through
 * close. getVersionPair returns a pair of strings, and mergeStates turns a current and an incoming
 * state map into a single String.
 */
package engine;

import com.permutive.android.engine.model.Environment;
import com.permutive.android.engine.model.Event;
import com.permutive.android.engine.model.QueryState;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface Engine extends Closeable {
    Set<String> getSyncedQueryIds();

    void setEnvironment(Environment environment);

    void updateEnvironment(Environment environment);

    void resetEnvironment(Environment environment);

    void setCallbacks(Function1<? super String, Unit> firstCallback, Function1<? super String, Unit> secondCallback);

    Object getQueryResult(String query);

    void removeQuery(String query);

    void ingestEvents(List<Event> events);

    void syncQueryStates(Map<String, QueryState.StateSyncQueryState> states);

    String mergeStates(Map<String, QueryState.StateSyncQueryState> current, Map<String, QueryState.StateSyncQueryState> incoming);

    kotlin.Pair<String, String> getVersionPair();

    void persistStates(Map<String, QueryState.StateSyncQueryState> states);

    void pushEvents(List<Event> events);

    String getQueryLabel(String query);
}
