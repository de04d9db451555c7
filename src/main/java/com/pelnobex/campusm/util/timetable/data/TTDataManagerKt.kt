package com.pelnobex.campusm.util.timetable.data

import com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment

/**
 * Extension on BeaconInfo with an empty body; it returns Unit.
 */
fun BeaconRegisterFragment.BeaconInfo.getLocCode(){

}
