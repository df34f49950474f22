/*
 * Builds the outgoing event property map. Each property whose value equals one of the
 * EventProperties geo or Watson constants is replaced by data from the geo/ISP or Watson source,
 * nested EventProperties and lists are walked recursively, and any other value is copied
 * unchanged. For each call, buildEventMap creates one lazily started, cached Maybe per source, so
 * every placeholder in the tree, however deep, shares at most one fetch of each source. Each fetch
 * takes its timeout from the first SdkConfiguration. Errors, timeouts and negative timeouts all
 * end as an empty source, and the keys that depend on it are then left out. A "client" entry is
 * always added last.
 */
package app.events;

import com.permutive.android.EventProperties;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.permutive.android.event.api.model.ClientInfo;
import com.permutive.android.event.api.model.GeoIspInformation;
import com.permutive.android.event.api.model.WatsonInformation;

import config.ConfigProvider;

import kotlin.Pair;
import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.Observable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logging.Logger;

import io.reactivex.functions.Function;

import network.NetworkErrorHandler;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import io.reactivex.schedulers.Schedulers;

import arrow.core.Option;
import arrow.core.None;
import arrow.core.Some;

/**
 * All fields are final and set only in the constructor; per-call state lives in the Maybe sources
 * built inside buildEventMap.
 */
public final class PropertyEnricher implements EventPropertiesMapper {
    private final GeoIspSource geoProvider;
    private final WatsonSource watsonProvider;
    private final ConfigProvider configProvider;
    private final NetworkErrorHandler networkErrorHandler;
    private final Logger logger;

    public PropertyEnricher(GeoIspSource geoInformationProvider, WatsonSource watsonInformationProvider, ConfigProvider configProvider, NetworkErrorHandler networkErrorHandler, Logger logger) {
        Intrinsics.checkNotNullParameter(geoInformationProvider, "geoInformationProvider");
        Intrinsics.checkNotNullParameter(watsonInformationProvider, "watsonInformationProvider");
        Intrinsics.checkNotNullParameter(configProvider, "configProvider");
        Intrinsics.checkNotNullParameter(networkErrorHandler, "networkErrorHandler");
        Intrinsics.checkNotNullParameter(logger, "logger");
        this.geoProvider = geoInformationProvider;
        this.watsonProvider = watsonInformationProvider;
        this.configProvider = configProvider;
        this.networkErrorHandler = networkErrorHandler;
        this.logger = logger;
    }

    /**
     * Turns the source's value into a (key, extracted value) pair through toKeyedPair. If the
     * source is empty or the extractor returns null, the result is empty and the key is left out
     * of the enclosing map.
     */
    private final <T> Maybe<Pair<String, Object>> mapKeyedSource(String key, Maybe<T> source, Function1<? super T, ? extends Object> mapper) {
        Maybe result = source.flatMap(value -> toKeyedPair(mapper, key, value));
        Intrinsics.checkNotNullExpressionValue(result, "source\n            .flat…          )\n            }");
        return result;
    }

    private static final MaybeSource toKeyedPair(Function1 mapper, String key, Object value) {
        Intrinsics.checkNotNullParameter(mapper, "$mapper");
        Intrinsics.checkNotNullParameter(key, "$key");
        // fromNullable maps a null extractor result to None and any other result to Some.
        Option wrapped = Option.Companion.fromNullable(mapper.invoke(value));
        Maybe maybe;
        if (wrapped instanceof None) {
            // Extracting a null value isn't an error
            maybe = Maybe.empty();
        } else if (wrapped instanceof Some) {
            // The value of a Some becomes the pair. Any other result kind throws
            // NoWhenBranchMatchedException.
            Object extractedValue = ((Some) wrapped).getT();
            maybe = Maybe.just(new Pair(key, extractedValue));
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return maybe;
    }

    /**
     * Static accessors used by the local provider classes in buildEventMap to reach the providers.
     */
    public static final GeoIspSource getGeoProvider(PropertyEnricher enricher) {
        return enricher.geoProvider;
    }

    public static final WatsonSource getWatsonProvider(PropertyEnricher enricher) {
        return enricher.watsonProvider;
    }

    /**
     * Runs after enrichment, so put replaces any enriched property that is itself keyed "client";
     * the ClientInfo always takes that key.
     */
    private static final Map addClient(ClientInfo context, Map map) {
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(map, "it");
        map.put("client", context);
        return map;
    }

    /**
     * Enriches one level of properties: enrichEntry turns each entry into a Maybe pair, and the
     * non-empty pairs are gathered into a new LinkedHashMap. flatMapMaybe subscribes to every
     * entry at once, so the map's order follows completion order rather than input order.
     */
    private final Single<Map<String, Object>> enrichProperties(EventProperties properties, Maybe<GeoIspInformation> geoIsp, Maybe<WatsonInformation> watson) {
        Single result = Observable.fromIterable(properties.toMutableMap$core_productionRelease().entrySet())
        .flatMapMaybe(entry -> enrichEntry(this, geoIsp, watson, entry))
        .collectInto(new LinkedHashMap(), (map, pair) -> putPair((Map) map, (Pair) pair));
        Intrinsics.checkNotNullExpressionValue(result, "fromIterable(properties.…pair.second\n            }");
        return result;
    }

    /**
     * Chooses how to resolve one entry by comparing its value with the EventProperties constants.
     * Geo constants pick a GeoIspInformation extractor, Watson constants pick a WatsonInformation
     * extractor, and any other value is recursed into or passed through. Example: for {"c": geo
     * country constant} with a negative geo timeout, the geo source is empty, so "c" is missing
     * from the result.
     */
    private static final MaybeSource enrichEntry(PropertyEnricher enricher, Maybe geoIspInformation, Maybe watsonInformation, Map.Entry entry) {
        Intrinsics.checkNotNullParameter(enricher, "this$0");
        Intrinsics.checkNotNullParameter(geoIspInformation, "$geoIspInformation");
        Intrinsics.checkNotNullParameter(watsonInformation, "$watsonInformation");
        Intrinsics.checkNotNullParameter(entry, "$dstr$key$value");
        String key = (String)entry.getKey();
        Object value = entry.getValue();
        Function1 geoExtractor;
        if (Intrinsics.areEqual(value, EventProperties.Companion.getGeoCountry())) {
            geoExtractor = GeoCountryExtractor.instance;
        } else if (Intrinsics.areEqual(value, EventProperties.Companion.getGeoIsp())) {
            geoExtractor = GeoIspExtractor.instance;
        } else if (Intrinsics.areEqual(value, EventProperties.Companion.getGeoAsn())) {
            geoExtractor = GeoAsnExtractor.instance;
        } else {
            Function1 watsonExtractor;
            if (Intrinsics.areEqual(value, EventProperties.Companion.getWatsonKeywords())) {
                watsonExtractor = WatsonKeywordExtractor.instance;
            } else if (Intrinsics.areEqual(value, EventProperties.Companion.getWatsonCategories())) {
                watsonExtractor = WatsonCategoryExtractor.instance;
            } else if (Intrinsics.areEqual(value, EventProperties.Companion.getWatsonConcepts())) {
                watsonExtractor = WatsonConceptExtractor.instance;
            } else if (Intrinsics.areEqual(value, EventProperties.Companion.getWatsonEntities())) {
                watsonExtractor = WatsonEntityExtractor.instance;
            } else if (Intrinsics.areEqual(value, EventProperties.Companion.getWatsonEmotion())) {
                watsonExtractor = WatsonEmotionExtractor.instance;
            } else if (Intrinsics.areEqual(value, EventProperties.Companion.getWatsonSentiment())) {
                watsonExtractor = WatsonSentimentExtractor.instance;
            } else if (Intrinsics.areEqual(value, EventProperties.Companion.getWatsonLc())) {
                watsonExtractor = WatsonLcExtractor.instance;
            } else if (!Intrinsics.areEqual(value, EventProperties.Companion.getWatsonTr())) {
                Single nested;
                Function mapper;
                // Nested properties are enriched with the same geo and Watson Maybes, so deep
                // placeholders reuse the single cached fetch.
                if (value instanceof EventProperties) {
                    nested = enricher.enrichProperties((EventProperties)value, geoIspInformation, watsonInformation);
                    mapper = (Function<Map, Pair>) map -> mapPair(key, map);
                } else if (value instanceof List) {
                    // concatMapSingle handles items one at a time and keeps list order, and toList
                    // waits for all of them. An empty list gives an empty list, and the key is
                    // kept.
                    nested = Observable.fromIterable((Iterable)value)
                            .concatMapSingle(item -> enrichValue(enricher, geoIspInformation, watsonInformation, item))
                            .toList();
                    mapper = (Function<List, Pair>) list -> listPair(key, list);
                } else {
                    //this is default case - treat value as a primitive
                    return Maybe.just(new Pair(key, value));
                }
                // Once the Single succeeds, structural values always produce a pair, so these keys
                // stay even if every nested placeholder came back empty.
                return nested.map(mapper).toMaybe();
            } else {
                watsonExtractor = WatsonTrExtractor.instance;
            }
            return enricher.mapKeyedSource(key, watsonInformation, watsonExtractor);
        }

        return enricher.mapKeyedSource(key, geoIspInformation, geoExtractor);
    }

    /**
     * Per-item step for lists. Unlike enrichEntry, it does not resolve placeholder constants: only
     * EventProperties items are enriched, and every other item, constants included, is kept
     * unchanged.
     */
    private static final SingleSource enrichValue(PropertyEnricher this$0, Maybe geoIspInformation, Maybe watsonInformation, Object it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(geoIspInformation, "$geoIspInformation");
        Intrinsics.checkNotNullParameter(watsonInformation, "$watsonInformation");
        Intrinsics.checkNotNullParameter(it, "it");
        Single result;
        if (it instanceof EventProperties) {
            result = this$0.enrichProperties((EventProperties)it, geoIspInformation, watsonInformation);
        } else {
            result = Single.just(it);
            Intrinsics.checkNotNullExpressionValue(result, "{\n                      …                        }");
        }

        return result;
    }

    private static final Pair listPair(String key, List it) {
        Intrinsics.checkNotNullParameter(key, "$key");
        Intrinsics.checkNotNullParameter(it, "it");
        return new Pair(key, it);
    }

    private static final Pair mapPair(String key, Map it) {
        Intrinsics.checkNotNullParameter(key, "$key");
        Intrinsics.checkNotNullParameter(it, "it");
        return new Pair(key, it);
    }

    /**
     * Collector for enrichProperties. Keys come from one source map, so each key arrives once and
     * put does not overwrite.
     */
    private static final void putPair(Map map, Pair pair) {
        Intrinsics.checkNotNullExpressionValue(map, "map");
        map.put(pair.getFirst(), pair.getSecond());
    }

    /**
     * Wraps a fetch so that it starts only on the first subscription, turns any error into
     * completion and replays the single outcome to later subscribers. name only labels the error
     * message built in withTimeout.
     */
    private final <T> Maybe<T> cachedSource(String name, Function0<? extends Single<T>> source, Function1<? super SdkConfiguration, Integer> timeout) {
        Maybe result = Maybe.defer(() -> fetchWithTimeout(this, timeout, source, name))
        .onErrorComplete()
        .cache();
        Intrinsics.checkNotNullExpressionValue(result, "defer {\n            conf…te()\n            .cache()");
        return result;
    }

    private static final MaybeSource fetchWithTimeout(PropertyEnricher enricher, Function1 timeout, Function0 source, String name) {
        Intrinsics.checkNotNullParameter(enricher, "this$0");
        Intrinsics.checkNotNullParameter(timeout, "$timeout");
        Intrinsics.checkNotNullParameter(source, "$source");
        Intrinsics.checkNotNullParameter(name, "$name");
        // firstOrError takes the first emitted configuration. A stream that completes empty
        // becomes an error, which cachedSource then turns into an empty result.
        return enricher.configProvider.getConfiguration()
                .firstOrError()
                         .map(it -> invokeTimeout(timeout, it))
                            .flatMapMaybe(timeoutSeconds -> withTimeout(enricher, source, name, timeoutSeconds));
    }

    private static final Integer invokeTimeout(Function1 timeout, SdkConfiguration config) {
        Intrinsics.checkNotNullParameter(timeout, "timeout");
        return (Integer)timeout.invoke(config);
    }

    /**
     * The provider's Single goes through the network error handler, which gets the message
     * supplier below, and then through the timeout, so the timeout covers the whole handled call.
     */
    private static final MaybeSource withTimeout(PropertyEnricher enricher, Function0 source, String name, Integer timeout) {
        Intrinsics.checkNotNullParameter(enricher, "this$0");
        Intrinsics.checkNotNullParameter(source, "$source");
        Intrinsics.checkNotNullParameter(name, "$name");
        Intrinsics.checkNotNullParameter(timeout, "timeout");
        // Supplies the message on demand, built from the source name.
        final class UnableToEnrichSource extends Lambda<String> implements Function0<String> {

            UnableToEnrichSource() {
                super(0);
            }

            @Override
            public final String invoke() {
                return Intrinsics.stringPlus("Unable to enrich from source ", name);
            }
        }
        // Example: a timeout of -1 returns empty without calling the provider, because defer
        // delays that call until subscription. A timeout of 5 calls the provider; if it hasn't
        // succeeded within 5 seconds, it fails with a timeout error, which cachedSource turns into
        // an empty source.
        return timeout.intValue() < 0 ? Maybe.empty() : Single.defer(() -> invokeSource(source)).compose(enricher.networkErrorHandler.applyCompletableErrorHandling(false, new UnableToEnrichSource())).timeout(timeout.intValue(), TimeUnit.SECONDS).toMaybe();
    }

    private static final SingleSource invokeSource(Function0 source) {
        Intrinsics.checkNotNullParameter(source, "$source");
        return (SingleSource)source.invoke();
    }

    /**
     * Builds new cached sources for this call only, so a later call fetches again.
     */
    @Override
    public Single<Map<String, Object>> buildEventMap(EventProperties properties, ClientInfo context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Single enriched;
        // With no properties nothing is fetched, and the result holds only the client entry.
        if (properties == null) {
            enriched = null;
        } else {
            final class GeoIspSourceProvider extends Lambda<Single<GeoIspInformation>> implements Function0<Single<GeoIspInformation>> {

                GeoIspSourceProvider() {
                    super(0);
                }

                @Override
                public final Single<GeoIspInformation> invoke() {
                    return getGeoProvider(PropertyEnricher.this).fetchGeoIspInformation();
                }
            }

            // Built even when no entry needs it; because it is deferred, it fetches only if some
            // entry subscribes.
            Maybe geoIsp = cachedSource("GeoIsp", new GeoIspSourceProvider(), GeoTimeoutSelector.instance);
            Maybe watson;
            // Without a URL the Watson fetch is skipped, so every Watson placeholder resolves
            // empty and its key is dropped.
            if (context.getUrl() == null) {
                watson = Maybe.empty();
            } else {
                final class WatsonSourceProvider extends Lambda<Single<WatsonInformation>> implements Function0<Single<WatsonInformation>> {

                    WatsonSourceProvider() {
                        super(0);
                    }

                    @Override
                    public final Single<WatsonInformation> invoke() {
                        return getWatsonProvider(PropertyEnricher.this).fetchWatsonInformation(context.getUrl());
                    }
                }

                watson = cachedSource("Watson", new WatsonSourceProvider(), WatsonTimeoutSelector.instance);
            }

            Maybe watsonSource = watson;
            Intrinsics.checkNotNullExpressionValue(watsonSource, "watsonSource");
            enriched = enrichProperties(properties, geoIsp, watsonSource);
        }

        // subscribeOn moves the whole chain, including the config and provider subscriptions, onto
        // the io scheduler.
        Single withClient = (enriched == null ? Single.just(new LinkedHashMap()) : enriched).subscribeOn(Schedulers.io()).map(map -> addClient(context, map));
        Intrinsics.checkNotNullExpressionValue(withClient, "properties?.let {\n      …         it\n            }");
        return withClient;
    }
}
