/*
 * Checks several library pieces one at a time: the in-app click tracker's report to the analytics
 * collector, a measurement client's stored parameters and properties, two rewarded-interstitial
 * load tasks, a telemetry client, a PNG extractor, the constraint-tracking result helpers and a
 * no-op result factory. Each test builds its subject directly and inspects what it recorded,
 * either through shared lists such as Analytics.INSTANCE's events and pd0.c(context).reports(), or
 * through local recorders defined here. Tests reading shared lists look only at the newest
 * entries, so whatever other tests left there does not matter.
 */
package peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;

import app.inapp.InAppClickTracker;
import app.measurement.MeasurementClient;
import app.rewarded.AdLoadCallback;
import app.rewarded.RewardedInterstitialAdLoadTask;
import app.rewarded.RewardedInterstitialManagerLoadTask;
import app.rewarded.a_2;
import com.bumptech.glide.load.DataSource;
import com.google.android.gms.internal.ads.pd0;
import empty.Awaitable;
import empty.NoOpResult;
import empty.ResultFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import png.PngExtractor;
import resources.Analytics;
import telemetry.TelemetryClient;
import telemetry.TelemetryServiceClient;
import work.constraints.ConstraintTrackingKt;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The newest event is the one the calling test just caused; on an empty list get(-1) throws.
     */
    private static Analytics.MessageEvent lastMessageEvent() {
        List<Analytics.MessageEvent> events = Analytics.INSTANCE.getEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void inAppClickReportsMessageWithParsedData() {
        // Constructing the tracker alone sends the report; text, title and cid come from the JSON,
        // and every other key lands in customData as a string, so the number 5 reads back as "5".
        InAppClickTracker tracker = new InAppClickTracker("d1", "a1", "l1", "<p>body</p>", "m42", 3, false,
                "{\"text\":\"Hi\",\"title\":\"T\",\"cid\":\"c9\",\"n\":5,\"promo\":\"x\"}");
        Analytics.MessageEvent event = lastMessageEvent();
        assertEquals("inapp", event.source);
        assertEquals("click", event.action);
        assertEquals("m42", event.messageId);
        // The event holds the very message object the tracker exposes.
        assertSame(tracker.getValue().message, event.message);
        assertEquals("Hi", event.message.text);
        assertEquals("T", event.message.title);
        assertEquals("c9", event.message.cid);
        assertEquals("d1", event.message.displayedMessageId);
        assertEquals("5", event.message.customData.get("n"));
        assertEquals("x", event.message.customData.get("promo"));
    }

    @Test
    public void inboxDismissWithBadJsonStillReports() {
        // With 0 and true in place of 3 and false the event is an inbox dismiss, and unparsable
        // JSON still reports, with no text and empty custom data.
        new InAppClickTracker(null, null, null, null, "m43", 0, true, "not json");
        Analytics.MessageEvent event = lastMessageEvent();
        assertEquals("inbox", event.source);
        assertEquals("dismiss", event.action);
        assertNull(event.message.text);
        assertTrue(event.message.customData.isEmpty());
    }

    @Test
    public void measurementClientKeepsWhatItIsGiven() {
        Bundle config = new Bundle();
        config.putString("google_app_id", "1:123:android:abc");
        MeasurementClient client = MeasurementClient.create(context, "app", "com.example", "1.0", config);
        Bundle defaults = new Bundle();
        defaults.putString("currency", "EUR");
        client.setDefaultEventParameters(defaults);
        Bundle params = new Bundle();
        params.putString("item", "x");
        client.logEvent("app", "purchase", params);
        // Events logged while collection is off are dropped: the backend ends up with only the
        // purchase.
        client.setDataCollectionEnabled(false);
        client.logEvent("app", "ignored", params);
        client.setDataCollectionEnabled(true);
        client.setUserProperty("app", "tier", "gold");
        client.setScreenName("home");
        Bundle conditional = new Bundle();
        conditional.putString("v", "1");
        client.setConditionalUserProperty("tier_c", "com.example", conditional);

        // The test reads the logged events through t2_2.g called with the same arguments as
        // create.
        com.google.android.gms.internal.measurement.t2_2 backend =
                com.google.android.gms.internal.measurement.t2_2.g(context, "app", "com.example", "1.0", config);
        assertEquals(1, backend.events().size());
        // The default parameters are merged into the logged event next to its own params.
        assertEquals("EUR", backend.events().get(0).getString("currency"));
        assertEquals("x", backend.events().get(0).getString("item"));
        assertEquals("1:123:android:abc", client.getGmpAppId());
        assertEquals("com.example", client.getAppId());
        // The second argument filters by name: an empty string keeps tier and zz keeps nothing.
        assertEquals("gold", client.getUserProperties("app", "", false).get("tier"));
        assertTrue(client.getUserProperties("app", "zz", false).isEmpty());
        assertEquals("home", client.getCurrentScreenName());
        // Looking up tier finds the property stored under tier_c.
        assertEquals("1", client.getConditionalUserProperties("tier", "").get(0).getString("v"));
        assertEquals("EUR", client.retrieveDefaultParameters(new Bundle()).getString("currency"));
        // Two calls in a row must give strictly increasing timestamps.
        assertTrue(client.getTimestamp() < client.getTimestamp());
        // The user id is handed on to the backend.
        client.setUserId("u7");
        assertEquals("u7", backend.userId());
    }

    /**
     * Keeps loaded ads and failure messages in one list in arrival order, so the index tells which
     * task produced what.
     */
    private static final class RecordingCallback extends AdLoadCallback {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onAdLoaded(a_2 ad) {
            results.add(ad);
        }

        @Override
        public void onAdFailedToLoad(String error) {
            results.add(error);
        }
    }

    @Test
    public void rewardedLoadTasksDeliverAdOrFailure() {
        RecordingCallback callback = new RecordingCallback();
        // A null bundle makes the load succeed; the assertions follow without any wait, so run
        // completes the callback before returning.
        new RewardedInterstitialAdLoadTask(context, "unit-1", new y7.h_2(null), callback).run();
        new RewardedInterstitialManagerLoadTask(context, "unit-2", new z7.a_2(null), callback).run();
        Bundle failing = new Bundle();
        failing.putString("fail", "no fill");
        // A bundle with fail turns the load into a failure carrying that value as the message.
        new RewardedInterstitialAdLoadTask(context, "unit-3", new y7.h_2(failing), callback).run();
        // Each ad carries the unit id it was requested for.
        assertEquals("unit-1", ((a_2) callback.results.get(0)).adUnitId);
        assertEquals("unit-2", ((a_2) callback.results.get(1)).adUnitId);
        assertEquals("no fill", callback.results.get(2));
    }

    @Test
    public void rewardedLoadFailureIsReportedUnderTaskName() {
        RecordingCallback callback = new RecordingCallback();
        // An empty unit id makes both tasks report under their load method names and call neither
        // callback method.
        new RewardedInterstitialAdLoadTask(context, "", new y7.h_2(null), callback).run();
        new RewardedInterstitialManagerLoadTask(context, "", new z7.a_2(null), callback).run();
        List<String> reports = pd0.c(context).reports();
        assertTrue(reports.get(reports.size() - 2).startsWith("RewardedInterstitialAd.load"));
        assertTrue(reports.get(reports.size() - 1).startsWith("RewardedInterstitialAdManager.load"));
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void telemetryReachesServiceAndCompletesTask() {
        // The returned task is already complete and successful, with no waiting.
        c9.s_2 data = new c9.s_2(1, List.of("call"));
        y9.j_2<Void> task = new TelemetryClient(context, new c9.v_2("api")).a(data);
        assertTrue(task.isComplete() && task.isSuccessful());
        List<c9.s_2> logged = new TelemetryServiceClient(context, null, null, null, null, null).getService().getLogged();
        // The newest logged entry is compared by identity with the data passed in.
        assertSame(data, logged.get(logged.size() - 1));
    }

    /**
     * The reader maps the stream's -1 to the media library's end-of-input result, and the declared
     * length is the whole array.
     */
    private static ExtractorInput input(byte[] bytes) {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        DataReader reader = (buffer, offset, length) -> {
            int read = stream.read(buffer, offset, length);
            return read == -1 ? androidx.media3.common.C.RESULT_END_OF_INPUT : read;
        };
        return new DefaultExtractorInput(reader, 0, bytes.length);
    }

    /**
     * Serves as both extractor output and its single track, logging structural calls as strings
     * and keeping the sample bytes.
     */
    private static final class RecordingOutput implements ExtractorOutput, TrackOutput {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<String> calls = new ArrayList<>();

        @Override
        public TrackOutput track(int id, int type) {
            calls.add("track " + id + " " + type);
            return this;
        }

        @Override
        public void endTracks() {
            calls.add("endTracks");
        }

        @Override
        public void seekMap(SeekMap seekMap) {
        }

        @Override
        public void format(Format format) {
            calls.add(format.sampleMimeType);
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws IOException {
            byte[] buffer = new byte[length];
            int read = input.read(buffer, 0, length);
            if (read > 0) {
                data.write(buffer, 0, read);
            }
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray bytes, int length, int part) {
            // Reads the bytes so the array's position advances; their content is discarded.
            bytes.readBytes(new byte[length], 0, length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            // Logs only flags and size, which is enough to check that one sample covered the whole
            // file.
            calls.add("sample " + flags + " " + size);
        }
    }

    @Test
    public void pngExtractorReadsFileAsOneImageSample() throws IOException {
        // Only bytes 0, 1 and 2999 are set and the rest stay zero; byte 2999 shows later that the
        // sample reached the end.
        byte[] png = new byte[3000];
        png[0] = (byte) 0x89;
        png[1] = 'P';
        png[2999] = 7;
        PngExtractor extractor = new PngExtractor();
        assertTrue(extractor.sniff(input(png)));
        RecordingOutput output = new RecordingOutput();
        extractor.init(output);
        ExtractorInput in = input(png);
        int result;
        // read is called until end of input, and every other result must be CONTINUE.
        while ((result = extractor.read(in, new PositionHolder())) != Extractor.RESULT_END_OF_INPUT) {
            assertEquals(Extractor.RESULT_CONTINUE, result);
        }
        // Expected order: a track with id 1024 and type 4, its image/png format, endTracks, then
        // one sample of all 3000 bytes with flags 1.
        assertEquals(List.of("track 1024 4", "image/png", "endTracks", "sample 1 3000"), output.calls);
        assertEquals(7, output.data.toByteArray()[2999]);
        assertSame(extractor, extractor.getUnderlyingImplementation());
    }

    @Test
    public void nonPngInputIsNotSniffed() throws IOException {
        // These three bytes are rejected by sniff.
        assertFalse(new PngExtractor().sniff(input(new byte[] {(byte) 0xFF, (byte) 0xD8, 0})));
    }

    @Test
    public void constraintTrackingCompletesFutureOnce() throws Exception {
        SettableFuture<ListenableWorker.Result> notMet = SettableFuture.create();
        // Whichever helper runs first settles the future and returns true; a later call returns
        // false and leaves the first result, here failure.
        assertTrue(ConstraintTrackingKt.markNotMet(notMet));
        assertFalse(ConstraintTrackingKt.markMet(notMet));
        assertEquals(ListenableWorker.Result.failure(), notMet.get());
        SettableFuture<ListenableWorker.Result> met = SettableFuture.create();
        // Run first on a fresh future, markMet settles it with retry.
        assertTrue(ConstraintTrackingKt.markMet(met));
        assertEquals(ListenableWorker.Result.retry(), met.get());
        assertEquals("WM-ConstraintTrkngWrkr", ConstraintTrackingKt.getTag());
    }

    @Test
    public void emptyFactoryGivesSharedNoOpResult() {
        // The empty factory returns one shared result whatever the data source or flag.
        ResultFactory<Object> factory = NoOpResult.emptyFactory();
        Awaitable<Object> result = factory.create(DataSource.REMOTE, true);
        assertSame(result, factory.create(DataSource.LOCAL, false));
        List<Object> touched = new ArrayList<>();
        Awaitable.Callback callback = new Awaitable.Callback() {
            @Override
            public Object getCurrent() {
                touched.add("getCurrent");
                return null;
            }

            @Override
            public void setResult(Object value) {
                touched.add(value);
            }
        };
        // handleResult returns false and never calls back into the callback.
        assertFalse(result.handleResult("img", callback));
        assertTrue(touched.isEmpty());
    }
}
