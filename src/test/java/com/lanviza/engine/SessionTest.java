/*
 * Checks Session's endpoint setup and bitmap copies. init() builds the service endpoint from a
 * host or URL, passes it to the client factory and keeps the returned client and the token.
 * getCurrentBitmapCopy() is null until a bitmap is set, copies a stored Bitmap, and builds a
 * bitmap from PixelsData otherwise.
 */
package com.lanviza.engine;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.lanviza.library.net.RestClient;
import com.lanviza.modules.capture.PixelsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {

    @Test
    public void initBuildsTheEndpointAndAsksTheFactory() {
        final List<String> asked = new ArrayList<>();
        final RestClient client = new RestClient() { };
        Session session = new Session();
        session.init("token", endpoint -> { asked.add(endpoint); return client; }, "shop.example");
        session.init("token", endpoint -> { asked.add(endpoint); return client; }, "https://shop.example/api/");
        assertEquals(List.of("http://shop.example/services/", "https://shop.example/api/"), asked);
        assertSame(client, session.getRestClient());
        assertEquals("token", session.getToken());
    }

    @Test
    public void bitmapCopyComesFlippedFromPixelsDataElseCopiesTheBitmap() {
        Session session = new Session();
        assertNull(session.getCurrentBitmapCopy());
        Bitmap stored = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
        stored.setPixel(0, 1, 0xFF123456);
        Bitmap copy = session.setCurrentBitmap(stored).getCurrentBitmapCopy();
        // The copy is a separate bitmap with equal pixels.
        assertNotSame(stored, copy);
        assertTrue(stored.sameAs(copy));

        // RGBA bytes read little-endian, bottom row first: red over green becomes green over red
        session.setCurrentBitmap(new PixelsData(new int[]{0xFF0000FF, 0xFF00FF00}, 1, 2));
        Bitmap flipped = session.getCurrentBitmapCopy();
        // The first int is red and the second green, so after the flip the top row is green and
        // the bottom red.
        assertEquals(0xFF00FF00, flipped.getPixel(0, 0));
        assertEquals(0xFFFF0000, flipped.getPixel(0, 1));
        // Each call builds the same bitmap again from the PixelsData.
        assertTrue(flipped.sameAs(session.getCurrentBitmapCopy()));
    }
}
