/*
 * Checks that a stroke decoded from its text form keeps its signed steps, and that a point added
 * afterwards is stored and encoded relative to the last decoded point.
 */
package com.veltania.lg.app.storage.model;

import static org.junit.Assert.assertEquals;

import com.veltania.lg.app.storage.ByteBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.valterio.tool.events.Listeners;

public class MovesActionTinyTest {
    /** "+a+5-2+3" is (10,5) then (8,8); a point added after it is encoded from (8,8). */
    @Test
    public void decodedStrokeKeepsItsSignsAndContinues() throws Exception {
        // Gives empty bodies to the two overridden members so a stroke can be built here; the test
        // reads points only through the two-argument iterate and appendEncodeCoords.
        MovesActionTiny stroke = new MovesActionTiny() {
            @Override public void iterate(Listeners.INistener<float[]> listener, int from, int to) {}
            @Override public void appendEncode(StringBuilder sb, List<Addon> addons) {}
        };
        stroke.decode("+a+5-2+3", false);
        stroke.addCoordinate(8, 6);
        stroke.commit();
        final List<Integer> points = new ArrayList<>();
        stroke.iterate(p -> { points.add(p[0]); points.add(p[1]); }, 3);
        assertEquals(List.of(10, 5, 8, 8, 8, 6), points);
        ByteBuffer encoded = new ByteBuffer();
        stroke.appendEncodeCoords(encoded);
        // The added point (8,6) is written as the step from (8,8), which is (0,-2), after the
        // decoded text.
        assertEquals("+a+5-2+3+0-2", encoded.toString());
    }
}
