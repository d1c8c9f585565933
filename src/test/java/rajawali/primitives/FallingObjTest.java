package rajawali.primitives;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FallingObjTest {

	@Test
	public void movesByShiftTimesMultiplierAndRespawnsAtStartEdgeOnlyPastItsLimits() {
		FallingObj fo = new FallingObj(-1, 10, 0.4f, 0.25f, 0.18f);
		// Falling: starts on the top edge, (camZ - 3) * frustumH above the centre, and moves down.
		assertEquals(7 * 0.4f, fo.getY(), 1e-5);
		assertEquals(0.18f, fo.getScaleZ(), 0);

		float x = fo.getX(), y = fo.getY();
		fo.ShiftNext(2);
		assertEquals(x + 2 * fo.xShift, fo.getX(), 1e-5);
		assertEquals(y + 2 * fo.yShift, fo.getY(), 1e-5);

		fo.setPosition(fo.xLimit + 0.1f, 0, 3);
		fo.ShiftNext(0);
		assertEquals(fo.xInitial, fo.getX(), 0);
		assertEquals(7 * 0.4f, fo.getY(), 1e-5);

		fo.setPosition(0, -fo.yLimit - 0.1f, 3);
		fo.ShiftNext(0);
		assertEquals(7 * 0.4f, fo.getY(), 1e-5);

		// Rising objects start on the bottom edge.
		assertEquals(-7 * 0.4f, new FallingObj(1, 10, 0.4f, 0.25f, 0.18f).getY(), 1e-5);
	}
}
