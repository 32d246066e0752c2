/*
 * Exercises MBSRequestList without an activity: parse turns '|'-separated request text into
 * entries, fulfillRequest records a heard or read meter and reports the outcome, and toExtraText
 * writes the list back as text.
 */
package cz.calsatix.mbwblueqiconnector.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MBSRequestListTest {

    @Test
    public void parseTakesEachRequestForm() {
        MBSRequestList list = new MBSRequestList();
        // Fields per entry are id;key;value;latitude,longitude. The entry without a key (55555555)
        // is dropped, leaving four; an empty value stays null, and a location needs both
        // coordinates, so ",14.4" gives none.
        list.parse("11111111;A1|22222222;B2;12.5|33333333;C3;;50.1,14.4|44444444;D4;7;,14.4|55555555");

        assertEquals(4, list.size());
        assertNull(list.get(0).value.get());
        assertFalse(list.get(0).hasLocation());
        assertEquals(12.5, list.get(1).value.get(), 0);
        assertFalse(list.get(1).hasLocation());
        assertNull(list.get(2).value.get());
        assertEquals(50.1, list.get(2).getLatitude(), 0);
        assertEquals(14.4, list.get(2).getLongitude(), 0);
        assertEquals(7.0, list.get(3).value.get(), 0);
        assertFalse(list.get(3).hasLocation());
        assertEquals("44444444", list.get(3).getId());
        assertEquals("D4", list.get(3).getKey());
    }

    @Test
    public void fulfillRequestTellsNoneFilledAndAlreadyFilled() {
        MBSRequestList list = new MBSRequestList();
        list.parse("11111111;A1|22222222;B2");

        // An unknown id and a null value both give NONE, but the null value still marks its entry
        // touched, the state the map shows in yellow.
        assertEquals(MBSRequestList.FullfilTypeEnum.NONE, list.fulfillRequest("99999999", 1.0));
        assertEquals(MBSRequestList.FullfilTypeEnum.NONE, list.fulfillRequest("11111111", null));
        assertTrue(list.get(0).touched.get());
        assertFalse(list.get(1).touched.get());
        assertEquals(MBSRequestList.FullfilTypeEnum.FULLFILLED, list.fulfillRequest("11111111", 1.5));
        assertFalse(list.isFulfilled());
        // A second value for a filled entry gives ALREADY_FILLED; isFulfilled turns true only once
        // both entries hold values.
        assertEquals(MBSRequestList.FullfilTypeEnum.ALREADY_FILLED, list.fulfillRequest("11111111", 2.0));
        assertEquals(MBSRequestList.FullfilTypeEnum.FULLFILLED, list.fulfillRequest("22222222", 3.0));
        assertTrue(list.isFulfilled());
    }

    @Test
    public void extraTextGivesValuesWithFourDecimals() {
        MBSRequestList list = new MBSRequestList();
        list.parse("11111111;A1|22222222;B2");
        list.fulfillRequest("11111111", 6.408);

        // 6.408 is written as 6.4080; the unfilled entry keeps only id;key, with no trailing
        // separator.
        assertEquals("11111111;A1;6.4080|22222222;B2", list.toExtraText());
    }
}
