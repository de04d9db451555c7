package com.pelnobex.campusm;

import android.app.Application;

public class cmApp extends Application {
}
