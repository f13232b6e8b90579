// Stand-in for the mp4compose library, which no registry here serves: only what WatermarkVideo calls.
package com.daasuu.mp4compose;

public enum VideoFormatMimeType {
    AVC
}
