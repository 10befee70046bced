/*
 * Checks the code mapping of SocketStatus, the GetDrawable singleton, and how CaseData picks a
 * vehicle icon and a course label from a bearing in degrees and a status code.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fw.gps.qsol.R;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void socketStatusCodesAndSingleDrawableHelper()
    {
        SocketStatus[] all = SocketStatus.values();
        // Codes 0 to 5 map to the constants in declaration order; codes outside that range give
        // null.
        for (int i = 0; i <= 5; i++)
        {
            assertSame(all[i], SocketStatus.ValueOf(i));
            assertEquals(i, all[i].Value());
        }
        assertNull(SocketStatus.ValueOf(-1));
        assertNull(SocketStatus.ValueOf(6));
        assertSame(GetDrawable.GetInstance(), GetDrawable.GetInstance());
    }

    @Test
    public void caseDataPicksIconAndCourseBySectorAndStatus()
    {
        // Sectors are 45 degrees wide and centred on multiples of 45, so 22 goes to 0 and 23 to
        // 45. Status 1, 2 and 3 pick the driving, online and offline icons, while 0 and 4 both
        // pick alarm.
        assertEquals(R.drawable.driving_0, CaseData.returnIconInt(22, 1));
        assertEquals(R.drawable.online_45, CaseData.returnIconInt(23, 2));
        assertEquals(R.drawable.offline_0, CaseData.returnIconInt(338, 3));
        assertEquals(R.drawable.alarm_315, CaseData.returnIconInt(337, 0));
        assertEquals(R.drawable.alarm_180, CaseData.returnIconInt(180, 4));
        assertEquals(R.string.course_N, CaseData.returnCourse(22));
        assertEquals(R.string.course_EN, CaseData.returnCourse(23));
        // 337 still falls in the WN sector, while 338 wraps round to N.
        assertEquals(R.string.course_WN, CaseData.returnCourse(337));
        assertEquals(R.string.course_N, CaseData.returnCourse(338));
        assertEquals(R.string.course_S, CaseData.returnCourse(180));
    }
}
