package org.cynodor.coffeecounter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (the default test run leaves it out): does Android's part as Robolectric
 * hosts the app, starts MainActivity against the tally server stand-in, prints the text of each
 * visible view and saves the screen as target/main-screen.png. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        TestHost.freshApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the tally server's answers, so the printed text and the picture show the
        // screen after them and not its first draw.
        TestHost.idleUntilAnswered();

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's size after setup. An unlaid view would have width or
        // height zero, and createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/main-screen.png");
    }

    private static void print(View view) {
        // isShown also needs every parent visible, so views hidden by the login state stay out of
        // the printout.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
