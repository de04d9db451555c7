package com.pelnobex.councilm.helper;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.EmailInputDialog;
import com.pelnobex.councilm.dialog.NotificationPromptDialog;
import com.pelnobex.councilm.object.StartupFlow;

/**
 * The push notifications of a startup flow (a council service of the profile's start-up download),
 * kept on the app's server. Until the person turns them on or asks never to be asked again, they
 * are offered each time the flow's screen opens.
 */
public class FlowServicePushNotifications {
	/**
	 * The key is one per flow, made of this flag and the flow's id. For example, flow "7" is kept
	 * under "_shouldPromptFlow7".
	 */
	private static final String PROMPT_FLAG = "_shouldPromptFlow";

	private final FragmentActivity activity;
	private final FragmentManager fragmentManager;
	private final String flowId;
	private final StartupFlow startupFlow;

	public FlowServicePushNotifications(FragmentActivity activity, FragmentManager fragmentManager, String flowId) {
		this.activity = activity;
		this.fragmentManager = fragmentManager;
		this.flowId = flowId;
		// The flow is looked up once, here. Later changes to the profile's flows are not seen by
		// this object.
		this.startupFlow = app().dh.getStartupFlow(flowId);
		// Only a stored true opens the prompt. "Never" and every switch-on write false.
		if (SharedPreferencesHelper.getBoolean(activity, PROMPT_FLAG + flowId)) {
			tickbox(null, startupFlow, getFlowPos(), Boolean.TRUE);
		}
	}

	private cmApp app() {
		return (cmApp) activity.getApplication();
	}

	public StartupFlow getStartupFlow() {
		return startupFlow;
	}

	/** The flow's position among the profile's flows. */
	public int getFlowPos() {
		// This is -1 when the flow id is not among the profile's flows.
		return app().dh.getStartupFlowIds().indexOf(flowId);
	}

	/**
	 * Turns the flow's notifications on. With prompt the person is asked first: yes turns them on,
	 * no leaves them, never stops the asking.
	 */
	public void tickbox(final String flowComponent, StartupFlow flow, int flowPos, Boolean prompt) {
		// prompt is unboxed, so it must not be null. Without a prompt, notifications go straight
		// on.
		if (!prompt) {
			switchOn(flowComponent);
			return;
		}
		final NotificationPromptDialog dialog = new NotificationPromptDialog();
		dialog.setArguments(TextAndDataHelpers.bundleOfTwoPairs(
				NotificationPromptDialog.ARG_DIALOG_TITLE, DataHelper.getDatabaseString(activity.getString(R.string.lp_push_notification)),
				NotificationPromptDialog.ARG_DIALOG_MESSAGE, DataHelper.getDatabaseString(activity.getString(R.string.lp_flow_push_prompt))));
		dialog.setOnYesClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				switchOn(flowComponent);
			}
		});
		dialog.setOnNoClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnNeverClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Storing false stops the prompt from opening each time the flow's screen opens.
				// Notifications stay as they were.
				SharedPreferencesHelper.saveBoolean(activity, PROMPT_FLAG + flowId, false);
				dialog.dismiss();
			}
		});
		// The tag names this prompt in the fragment manager.
		dialog.show(fragmentManager, "_FLOWPROMPT");
	}

	/** Notifications to the person's e-mail address; a person without one is asked for it first. */
	void switchOn(final String flowComponent) {
		// An address the app already holds goes straight to the server. Otherwise the address
		// typed into the e-mail dialog is used.
		if (!DataHelper.isAnonEmail(app().email)) {
			send(flowComponent, app().email, true);
			return;
		}
		EmailInputDialog emailDialog = new EmailInputDialog();
		emailDialog.setOnEmailInputListener(new EmailInputDialog.OnEmailInputListener() {
			public void onEmailInput(String emailText) {
				send(flowComponent, emailText, true);
			}
		});
		emailDialog.show(fragmentManager, "_FLOWEMAIL");
	}

	public void switchoffservice() {
		send(null, null, false);
	}

	/**
	 * Switching off sends null component and email. "enabled" goes to the server as "Y" or "N".
	 */
	private void send(final String flowComponent, final String email, final boolean enabled) {
		if (enabled) {
			// The flag is cleared before the call and whatever its outcome, so a failed switch-on
			// still stops the prompting. Switching off leaves the flag alone.
			SharedPreferencesHelper.saveBoolean(activity, PROMPT_FLAG + flowId, false);
		}
		// The app is taken on the calling thread so the worker never touches the activity. The
		// server call runs on its own thread and its answer is ignored.
		final cmApp app = app();
		new Thread(new Runnable() {
			public void run() {
				app.callCouncilService(null, null, null, "setFlowPush", "personId", app.personId, "password", app.password,
						"flowId", flowId, "component", flowComponent, "email", email, "enabled", enabled ? "Y" : "N");
			}
		}, "flowPush").start();
	}
}
