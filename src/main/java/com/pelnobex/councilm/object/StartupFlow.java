package com.pelnobex.councilm.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A council service that the profile's start-up download offers (a flow), with its services.
 */
public class StartupFlow {
	private final String flowId;
	private final List<FlowService> flowServices = new ArrayList<FlowService>();

	public StartupFlow(String flowId) {
		this.flowId = flowId;
	}

	public String getFlowId() {
		return flowId;
	}

	public List<FlowService> getFlowServices() {
		return flowServices;
	}
}
