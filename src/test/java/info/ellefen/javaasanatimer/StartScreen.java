package info.ellefen.javaasanatimer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric, the host here: writes target/start.png and prints the texts on
 * screen. Not a test (no *Test name, so a plain `mvn test` skips it). Run:
 *   mvn -B -q test -Dtest=StartScreen [-Dstart.screen=settings_screen]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        // the host's part: Robolectric's media player plays each sound for 300 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        JavaAsanaVoiceTimerMainActivity a = Robolectric.buildActivity(JavaAsanaVoiceTimerMainActivity.class).setup().get();
        // Let the startup work, posted for uptime 1000 ms, run before anything is drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String screen = System.getProperty("start.screen");
        if (screen != null) {
            // start.screen must name a view id in the app's package; that view is clicked to
            // switch screens.
            a.findViewById(a.getResources().getIdentifier(screen, "id", a.getPackageName())).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        View root = a.getWindow().getDecorView();
        // A bitmap the size of the decor view. NATIVE graphics mode makes the drawing produce real
        // pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // start.out overrides the output path, and missing parent directories are created.
        File out = new File(System.getProperty("start.out", "target/start.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + out + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
        printTexts(root);
    }

    /** Every shown text and content description, in layout order. */
    static void printTexts(View v) {
        // A hidden view is skipped together with all its children.
        if (!v.isShown()) return;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // A non-empty text wins over the content description, so each view prints at most one
        // line.
        if (text != null && text.length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
        } else if (v.getContentDescription() != null) {
            System.out.println("  " + v.getClass().getSimpleName() + " [" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
