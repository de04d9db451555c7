package com.pelnobex.campusm.attendanceV2;

import android.webkit.WebViewClient;

/** The web view client of attendance V2's pages; only its name is used here (TrackEventsHelper's log tag). */
public class AttendanceV2WebViewClient extends WebViewClient {
}
