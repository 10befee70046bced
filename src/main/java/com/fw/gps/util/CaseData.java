package com.fw.gps.util;

import com.fw.gps.qsol.R;

/**
 * Maps a device's course and status to marker drawables and compass direction strings.
 */
public class CaseData
{
    /**
     * Each table is indexed by sector: 0, 45, ... 315 degrees, clockwise from north.
     */
    private static final int[] DRIVING = { R.drawable.driving_0, R.drawable.driving_45, R.drawable.driving_90,
            R.drawable.driving_135, R.drawable.driving_180, R.drawable.driving_225, R.drawable.driving_270,
            R.drawable.driving_315 };

    private static final int[] ONLINE = { R.drawable.online_0, R.drawable.online_45, R.drawable.online_90,
            R.drawable.online_135, R.drawable.online_180, R.drawable.online_225, R.drawable.online_270,
            R.drawable.online_315 };

    private static final int[] OFFLINE = { R.drawable.offline_0, R.drawable.offline_45, R.drawable.offline_90,
            R.drawable.offline_135, R.drawable.offline_180, R.drawable.offline_225, R.drawable.offline_270,
            R.drawable.offline_315 };

    private static final int[] ALARM = { R.drawable.alarm_0, R.drawable.alarm_45, R.drawable.alarm_90,
            R.drawable.alarm_135, R.drawable.alarm_180, R.drawable.alarm_225, R.drawable.alarm_270,
            R.drawable.alarm_315 };

    /**
     * These use the same sector order as the drawable tables.
     */
    private static final int[] COURSES = { R.string.course_N, R.string.course_EN, R.string.course_E,
            R.string.course_ES, R.string.course_S, R.string.course_WS, R.string.course_W, R.string.course_WN };

    /**
     * Index 0-7 of the nearest of the eight 45-degree courses.
     */
    private static int sector(int course)
    {
        // Adding 22 rounds to the nearest 45 degrees, and % 8 folds the top of the range back to
        // north. E.g. 350 gives 372 / 45 = 8, then % 8 = 0 (north); 100 gives 122 / 45 = 2 (east).
        // Courses of -67 or less give a negative index.
        return ((course + 22) / 45) % 8;
    }

    /**
     * The marker drawable for the status (1 moving, 2 stationary, 3 offline, other alarm) and course.
     */
    public static int returnIconInt(int course, int status)
    {
        int[] icons;
        switch (status)
        {
            case 1:
                icons = DRIVING;
                break;
            case 2:
                icons = ONLINE;
                break;
            case 3:
                icons = OFFLINE;
                break;
            default:
                icons = ALARM;
                break;
        }
        return icons[sector(course)];
    }

    /**
     * The string resource of the compass direction nearest to the course.
     */
    public static int returnCourse(int course)
    {
        return COURSES[sector(course)];
    }
}
