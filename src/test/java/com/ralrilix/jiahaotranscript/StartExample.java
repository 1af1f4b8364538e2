/*
 * Launches MainActivity through Host with its window visible and waits for the language spinner to
 * fill. It prints the title, each language and the number of saved transcripts, then draws the
 * decor view into target/main-screen.png. It asserts nothing, and the Backend is stopped in
 * finally even when a step throws.
 */
package com.ralrilix.jiahaotranscript;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrilix.jiahaotranscript.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: Robolectric as the host starts MainActivity, and the main screen is printed and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        try {
            MainActivity activity = Host.launch().visible().get();
            // The result of waitFor is not checked, so a spinner that never fills still prints
            // what it has.
            Host.waitFor(() -> ((Spinner) activity.findViewById(R.id.spSttLanguage)).getCount() > 1);

            System.out.println("title: " + ((TextView) activity.findViewById(R.id.tvTitle)).getText());
            Spinner languages = activity.findViewById(R.id.spSttLanguage);
            for (int i = 0; i < languages.getCount(); i++) {
                System.out.println("language: " + languages.getItemAtPosition(i));
            }
            ListView list = activity.findViewById(R.id.lvTranscriptFileList);
            System.out.println("saved transcripts: " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount()));

            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. createBitmap throws if either side
            // is zero, and NATIVE graphics mode lets draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/main-screen.png");
        } finally {
            backend.stop();
        }
    }
}
