package com.pelnobex.councilm.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A council service that the profile's start-up download offers (a flow): its services.
 */
public class StartupFlow {
	private final List<FlowService> flowServices = new ArrayList<FlowService>();

	public List<FlowService> getFlowServices() {
		// This is the live list, not a copy: callers fill and change the flow's services through
		// it.
		return flowServices;
	}
}
