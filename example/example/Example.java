/*
 * Runs one Robolectric test that builds each library piece with fixed inputs, calls it once and
 * prints what comes back. main runs this class and SdkHostExample in a single JUnit pass and turns
 * the outcome into the process exit status. The steps share only the application context and run
 * in order. An exception in any step ends the test and skips the steps after it.
 */
package example;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;

import app.inapp.InAppClickTracker;
import app.measurement.MeasurementClient;
import app.rewarded.AdLoadCallback;
import app.rewarded.RewardedInterstitialAdLoadTask;
import app.rewarded.a_2;
import com.bumptech.glide.load.DataSource;
import empty.NoOpResult;
import java.io.ByteArrayInputStream;
import java.util.List;
import messages.Message;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import png.PngExtractor;
import telemetry.TelemetryClient;
import work.constraints.ConstraintTrackingKt;

/**
 * Calls each library piece once under Robolectric and prints what comes back:
 * mvn -B -q test-compile exec:exec@robo-main
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        // Failures are collected in the Result rather than thrown, so main has to print their
        // traces itself.
        Result result = JUnitCore.runClasses(Example.class, SdkHostExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when every test in both classes passed and 1 otherwise, so a
        // script can check the run without reading the output.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The trailing JSON string carries text, title and promo keys, and the print below shows
        // what the tracker's message holds after reading it.
        InAppClickTracker click = new InAppClickTracker("d1", "a1", "l1", "<p>Sale</p>", "m1", 1, true,
                "{\"text\":\"Hello\",\"title\":\"Offer\",\"promo\":\"spring\"}");
        Message message = click.getValue().message;
        System.out.println("in-app click: text=" + message.text + " title=" + message.title
                + " customData=" + message.customData);

        MeasurementClient measurement = MeasurementClient.create(context, "example", "com.example", "1.0", new Bundle());
        measurement.setUserProperty("app", "tier", "gold");
        measurement.setScreenName("home");
        System.out.println("measurement: appId=" + measurement.getAppId() + " screen="
                + measurement.getCurrentScreenName() + " userProperties=" + measurement.getUserProperties("app", "", false));

        // run() is called directly on the test thread. The callback only prints, so nothing
        // appears if the task never calls onAdLoaded.
        new RewardedInterstitialAdLoadTask(context, "unit-1", new y7.h_2(null), new AdLoadCallback() {
            @Override
            public void onAdLoaded(a_2 ad) {
                System.out.println("rewarded ad loaded for " + ad.adUnitId);
            }
        }).run();

        y9.j_2<Void> task = new TelemetryClient(context, new c9.v_2("example")).a(new c9.s_2(1, List.of("start")));
        System.out.println("telemetry logged: " + task.isSuccessful());

        // Only four bytes are given. They are fed to the extractor through a DataReader over an
        // in-memory stream.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        ByteArrayInputStream stream = new ByteArrayInputStream(png);
        DataReader reader = (buffer, offset, length) -> {
            int read = stream.read(buffer, offset, length);
            // The stream's -1 at end of data becomes C.RESULT_END_OF_INPUT, the value the media3
            // reader contract uses for end of input, so the extractor does not take -1 as a byte
            // count.
            return read == -1 ? C.RESULT_END_OF_INPUT : read;
        };
        // The input starts at position 0, and its length is the array length, so the extractor
        // knows how much data there is.
        System.out.println("png sniffed: " + new PngExtractor().sniff(new DefaultExtractorInput(reader, 0, png.length)));

        // get() below blocks until the future holds a result, so this step relies on markNotMet
        // having set one.
        SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
        ConstraintTrackingKt.markNotMet(future);
        System.out.println(ConstraintTrackingKt.getTag() + ": " + future.get());

        System.out.println("no-op result handles itself: "
                + NoOpResult.emptyFactory().create(DataSource.REMOTE, true).handleResult("image", null));
    }
}
