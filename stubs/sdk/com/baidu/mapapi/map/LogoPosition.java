// Stand-in for Baidu Map SDK LogoPosition (not served here): where the map logo sits.
package com.baidu.mapapi.map;

public enum LogoPosition {
    logoPostionRightBottom
}
