/*
 * Formats second counts as Chinese day/hour/minute/second text and offers stateless static helpers
 * for playback timing: multiple checks, millisecond rounding, zero-clamped differences, equality
 * checks and minute-to-second conversion.
 */
package com.gallaria.logistics.util;

public class VideoUtils {
    public static String secondToTime(int second) {
        return secondToTime((long) second);
    }

    public static String secondToTime(long second) {
        long days = second / 86400;            //转换天数
        second = second % 86400;            //剩余秒数
        long hours = second / 3600;            //转换小时
        second = second % 3600;                //剩余秒数
        long minutes = second / 60;            //转换分钟
        second = second % 60;                //剩余秒数
        // Leading units are dropped once zero but inner ones are kept: 90061 gives days 1, hours
        // 1, minutes 1, second 1 and prints 1天1小时1分钟1秒, while 3601 prints 1小时0分钟1秒.
        if (0 < days) {

            return days + "天" + hours + "小时" + minutes + "分钟" + second + "秒";
        } else if (0 < hours) {

            return hours + "小时" + minutes + "分钟" + second + "秒";
        } else if (0 < minutes) {

            return minutes + "分钟" + second + "秒";
        } else if (0 <= second) {

            return second + "秒";
        } else {

            // Reached only when every unit is non-positive and the leftover seconds are negative.
            return "--";
        }
    }

    /**
     * 判断是否为倍数
     */
    public static boolean isMultiple(int time, int time2) {

        // The modulo runs only when time >= time2; a time2 of zero with a non-negative time then
        // throws ArithmeticException.
        if (time >= time2 && time % time2 == 0) {

            return true;
        }
        return false;
    }

    /**
     * 毫秒转化为秒(四舍五入)
     */
    public static int getSeconds(Long allTime) {

        // A null input throws NullPointerException on unboxing; 1500 ms becomes 1.5 and rounds to
        // 2, while 2499 ms rounds to 2.
        double seconds = Math.round(allTime * 1.0 / 1000);
        return (int) Math.rint(seconds);
    }

    /**
     * 计算超过秒数
     */
    public static int endTime(int time, int time2) {

        // Clamps at zero: time 30 and time2 45 return 0 instead of -15.
        if (time < time2) {
            return 0;
        }
        return time - time2;
    }

    /**
     * 是否已到达结束时间
     */
    public static boolean isEnded(int time, int time2) {
        if (time >= time2) {

            return true;
        }
        return false;
    }

    /**
     * 计算剩余时间
     */
    public static int isEndedTime(int time, int time2) {
        if (time < time2) {

            return 0;
        }
        return time-time2;
    }

    /**
     * 两个值是否相等且不为0
     */
    public static boolean isVerify(int time, int time2) {
        if (time != 0 && time == time2) {

            return true;
        }
        return false;
    }

    /**
     * 是否观看到全部
     */
    public static boolean isVideoWatch(int allTime, int time) {

        if (allTime >= time) {
            return true;
        }
        return false;
    }

    /**
     * 剩余时长
     */
    public static int surplusDuration(int allTime, int time) {

        if (allTime < time) {
            return 0;
        }
        return allTime - time;
    }

    /**
     * 上传时长
     */
    public static int uploadDuration(int allTime, int time) {

        if (allTime < time) {
            return 0;
        }
        return allTime - time;
    }

    /**
     * 分钟转换为秒
     */
    public static int verifyTime(int time){

        // Results above Integer.MAX_VALUE wrap because the product stays in int.
        return time*60;
    }

}
