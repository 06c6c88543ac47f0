/*
 * Writes an ad setup of the test's own where the app keeps its pub resources. It first writes a
 * 32×8 red PNG named ad.png into the pub resource folder. It then writes the given pub elements,
 * wrapped in one pubs root and encoded as UTF-8, to the pubs XML path. Call it before the screen
 * that shows ads is built.
 */
package com.allevan.android.goevent.modules.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.allevan.android.goevent.goframework.util.GOFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test support: installs a pubs.xml of the test's own, as an update does, with a small image
 * "ad.png" its ads may name.
 */
public final class TestPubs {

    private TestPubs() {}

    public static void install(Context context, String pubs) throws IOException {
        File folder = new File(GOFileUtils.getPubResPath(context));
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "ad.png"))) {
            Bitmap image = Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.RED);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (OutputStream out = new FileOutputStream(GOFileUtils.getPubXmlResPath(context))) {
            // The fragment is inserted verbatim, so it must already be well-formed XML.
            out.write(("<pubs>" + pubs + "</pubs>").getBytes(StandardCharsets.UTF_8));
        }
    }
}
