/*
 * Shows the timetable week of the calendars the user picked. Events are grouped by day under
 * header rows in one flat list that a RecyclerView adapter reads. Loading runs off the UI thread
 * through the timetable engine. Each callback persists the engine's state and posts its result to
 * the main handler, where the fragment checks it is still added and whether a sign-in is asked
 * for. It then stores the events and message and redraws. A finished sign-in restarts everything
 * from start. The picked calendars live in TTStateManager and are changed through a multi-choice
 * dialog.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels.CombiCalendarHeaderItem;
import com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels.CombiCalendarListItem;
import com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels.EventItem;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.AuthorizingFragmentListener;
import com.pelnobex.campusm.fragment.CMAUTHAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket;
import com.pelnobex.campusm.util.timetable.data.TTResponse;
import com.pelnobex.campusm.util.timetable.main.CalendarCache;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.main.TTStateObserver;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The timetable: this week's events of the calendars the user picked, each day under its header. The
 * engine starts from its saved state and refreshes what is stale, then the week is checked; pull to
 * refresh fetches it again. A service that needs a sign-in opens its sign-in page, and the fetch
 * runs again after it. A tap on an event opens its details.
 */
public class CombiCalendarFragment extends Fragment implements TTStateObserver, AuthorizingFragmentListener {
	/** navigate's code for the details, which are given as a fragment (no code opens them by number). */
	private static final int NAVIGATE_DETAILS = 0;

	private cmApp app;
	/**
	 * Engine callbacks arrive off the UI thread; every change to views or lists is posted through
	 * this handler.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/** A day of the week shown: today. */
	private final Calendar shownDate = Calendar.getInstance();
	/**
	 * The last events loaded, which may cover more than the shown week; show filters them each
	 * time.
	 */
	private Collection<CalendarItem> events = new ArrayList<CalendarItem>();
	/**
	 * Text shown above the list; null means none, and an empty list then shows the no-events text.
	 */
	private String message;
	/** The last load was a pull to refresh: a sign-in that it asked for is followed by the refresh again. */
	private boolean pulled;
	/**
	 * Headers and events in display order; the adapter reads it directly, so it must change only
	 * on the UI thread before notifyDataSetChanged.
	 */
	private final ArrayList<CombiCalendarListItem> items = new ArrayList<CombiCalendarListItem>();

	private View rootView;
	private TextView tvWeek;
	private TextView tvMessage;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (cmApp) getActivity().getApplication();
		// Registered here and removed in onDestroy, so selection changes redraw the list for the
		// whole life of the fragment.
		TTStateManager.INSTANCE.add(this);
		// With a dateFormat of dd/MM/yyyy, headers read as the weekday name followed by the date.
		CombiCalendarHeaderItem.Companion.setDateFormat("EEEE " + app.defaults.getProperty("dateFormat"));
		EventItem.Companion.setDateFormat(CombiCalendarHelper.makeDateFormatStringTakeUser24hPref(getActivity(), "HH:mm"));
		// Started before any view exists; show returns early until onCreateView has set rootView.
		start();
	}

	@Override
	public void onDestroy() {
		TTStateManager.INSTANCE.remove(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_combi_calendar, container, false);
		tvWeek = rootView.findViewById(R.id.tvWeek);
		tvMessage = rootView.findViewById(R.id.tvMessage);
		refreshLayout = rootView.findViewById(R.id.srlRefresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// A pull always fetches the week, bypassing the check for fresh events.
				loadWeek(true);
			}
		});
		Button calendars = rootView.findViewById(R.id.btnCalendars);
		calendars.setText(DataHelper.getDatabaseString(getString(R.string.lp_calendars)));
		calendars.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickCalendars();
			}
		});
		RecyclerView list = rootView.findViewById(R.id.rvEvents);
		list.setLayoutManager(new CombiLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		adapter = new EventAdapter(inflater);
		list.setAdapter(adapter);
		// Fills the list from whatever has loaded so far, which may be nothing but the loading
		// message.
		show();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that show stops touching views that are gone while loads are still running.
		rootView = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(getArguments() == null ? null : getArguments().getString("title"));
	}

	// ---- The engine ----

	/** The engine's start: its saved state, then the start-up refresh; then the week. */
	private void start() {
		message = DataHelper.getDatabaseString(getString(R.string.lp_loading));
		new Thread(new Runnable() {
			public void run() {
				// The attendance V2 flag is set from the module setting before the engine starts,
				// on the worker thread.
				app.ATM2_ENABLED = "Y".equals(app.dh.getModuleSetting(app.profileId, "attendanceV2", "enabled"));
				// The engine's saved state is loaded before the startup refresh uses it.
				TTStateManager.INSTANCE.init(app);
				TTMain.INSTANCE.timeTableStartupRefresh(app, Calendar.getInstance(), new Function1<TTResponse<Void>, Unit>() {
					public Unit invoke(final TTResponse<Void> response) {
						// Persisted on the callback's thread before the result is posted.
						TTStateManager.INSTANCE.persist(app);
						main.post(new Runnable() {
							public void run() {
								started(response);
							}
						});
						return Unit.INSTANCE;
					}
				});
			}
		}, "timetable").start();
	}

	private void started(TTResponse<Void> response) {
		// The fragment may have been detached while the worker ran; signIn returning true ends the
		// load here, and finishedWebPageAuthorising restarts it.
		if (!isAdded() || signIn(response)) {
			return;
		}
		// Replaces the loading text; null when the startup refresh reported no error.
		message = response.getError();
		if (TTStateManager.INSTANCE.getCalendarTypes().isEmpty()) {
			// Without the calendars there is nothing to fetch.
			show();
		} else {
			// pulled is false on the first start, so a plain check runs; after a sign-in that a
			// pull asked for, the pull's refresh runs again.
			loadWeek(pulled);
		}
	}

	/** The shown week's events: those kept while they are fresh, else fetched (refresh: fetched anyway). */
	private void loadWeek(boolean refresh) {
		// Remembered so that a restart after sign-in repeats the same kind of load.
		pulled = refresh;
		Function1<TTResponse<Collection<CalendarItem>>, Unit> done = new Function1<TTResponse<Collection<CalendarItem>>, Unit>() {
			public Unit invoke(final TTResponse<Collection<CalendarItem>> response) {
				TTStateManager.INSTANCE.persist(app);
				main.post(new Runnable() {
					public void run() {
						loaded(response);
					}
				});
				return Unit.INSTANCE;
			}
		};
		if (refresh) {
			// The refresh's own result, so that a sign-in it asks for is seen.
			TTMain.INSTANCE.refreshEventsForRange(app, TTCalendarUtilKt.getStartOfWeek(shownDate), TTCalendarUtilKt.getEndOfWeek(shownDate), done);
		} else {
			TTMain.INSTANCE.checkEventsForWeekView(app, shownDate, done);
		}
	}

	private void loaded(TTResponse<Collection<CalendarItem>> response) {
		if (!isAdded()) {
			return;
		}
		if (refreshLayout != null) {
			// The spinner stops whatever the outcome, sign-in included; refreshLayout is null
			// before the view is made.
			refreshLayout.setRefreshing(false);
		}
		if (signIn(response)) {
			return;
		}
		if (response.getData() != null) {
			// A response without data keeps the earlier events, so an error shows over the old
			// list rather than emptying it.
			events = response.getData();
		}
		message = response.getError();
		show();
	}

	/**
	 * Opens the sign-in page that the response asks for: the SSO page it names, or the CMAUTH page
	 * of the calendar service; a service without a sign-in page asks the user to sign in again.
	 * False when no sign-in is needed.
	 */
	private boolean signIn(TTResponse<?> response) {
		// Neither a redirect nor an OAuth request means no sign-in is needed.
		if (response.getRedirect() == null && !response.getOAuthRequired()) {
			return false;
		}
		HashMap<String, String> details = app.getDetailsForService("CAL");
		if (response.getRedirect() != null) {
			// A redirect takes precedence over the CMAUTH page; this fragment is passed as the
			// listener, so finishedWebPageAuthorising runs afterwards.
			SSOAuthoriseWebFragment.NavigateToSSOReauth((FragmentHolder) getActivity(), response.getRedirect(), details.get("serviceURL"), this);
		} else if (details.get("authURL") != null) {
			CMAUTHAuthoriseWebFragment.NavigateToCMAUTHReauth((FragmentHolder) getActivity(), details.get("authURL"), details.get("serviceAccessId"), this);
		} else {
			// With no authURL no page can open, so the sign-in-again text replaces the list
			// message.
			message = DataHelper.getDatabaseString(getString(R.string.lp_signInAgain));
			show();
		}
		// True in all three cases, so callers stop their own handling.
		return true;
	}

	@Override
	public void finishedWebPageAuthorising() {
		// Runs the whole start again, the startup refresh included, and then loadWeek with the
		// remembered pulled flag.
		start();
	}

	@Override
	public void onCalTypesUpdated() {
	}

	@Override
	public void onSelectedCalTypesUpdated() {
		// Posted because the engine may report this off the UI thread.
		main.post(new Runnable() {
			public void run() {
				show();
			}
		});
	}

	@Override
	public void onBucketStateChange(List<CalendarBucket> buckets) {
	}

	// ---- The list ----

	/** Lists the shown week's events of the picked calendars, each day under its header. */
	private void show() {
		if (rootView == null) {
			return;
		}
		Calendar weekStart = TTCalendarUtilKt.getStartOfWeek(shownDate);
		Calendar weekEnd = TTCalendarUtilKt.getEndOfWeek(shownDate);
		SimpleDateFormat format = new SimpleDateFormat(app.defaults.getProperty("dateFormat"));
		tvWeek.setText(format.format(weekStart.getTime()) + " - " + format.format(weekEnd.getTime()));
		// Rebuilt from scratch on every call.
		items.clear();
		CombiCalendarHeaderItem header = null;
		for (CalendarItem item : events) {
			// Events outside the week or from unpicked calendars are dropped; an event exactly at
			// the week's start or end is kept.
			if (item.getStart().before(weekStart.getTime()) || item.getStart().after(weekEnd.getTime())
					|| !TTStateManager.INSTANCE.isCalTypeSelected(item.getCalendarName())) {
				continue;
			}
			Calendar day = TTCalendarUtilKt.getMidnight(TTCalendarUtilKt.toCalendar(item.getStart().getTime()));
			// A new header starts whenever an event's day differs from the last header's. Events
			// must therefore come in start order for each day to get one header: Mon 9:00, Mon
			// 11:00, Tue 10:00 give header 0, events 1 and 2, header 3, event 4.
			if (header == null || !header.getDate().equals(day)) {
				// A header's index is its own position in items.
				header = new CombiCalendarHeaderItem(day, items.size());
				items.add(header);
			}
			// Each event keeps its own position and its header's index.
			items.add(new EventItem(getActivity(), item, items.size(), header.getIndex()));
		}
		adapter.notifyDataSetChanged();
		// A message takes precedence over the no-events text; an empty string hides the view
		// below.
		String text = message != null ? message
				: items.isEmpty() ? DataHelper.getDatabaseString(getString(R.string.lp_noEventsThisWeek)) : "";
		tvMessage.setText(text);
		tvMessage.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/** The user picks the calendars shown from the profile's calendars. */
	private void pickCalendars() {
		// A fixed copy, so the dialog's positions map to the same calendars while it is open.
		final ArrayList<CalendarCache> views = new ArrayList<CalendarCache>(TTStateManager.INSTANCE.getCalendarViews());
		String[] names = new String[views.size()];
		// Starts from the current selection and is updated in place by the dialog, so OK reads the
		// final state.
		final boolean[] checked = new boolean[views.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = views.get(i).getDesc();
			checked[i] = TTStateManager.INSTANCE.isCalTypeSelected(views.get(i).getCalType());
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_calendars)))
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<String> chosen = new ArrayList<String>();
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) {
								chosen.add(views.get(i).getCalType());
							}
						}
						// Only OK applies the choice; closing the dialog any other way leaves the
						// selection as it was.
						TTStateManager.INSTANCE.setSelectedCalTypes(chosen);
						// Persisted at once, so the choice is kept across restarts.
						TTStateManager.INSTANCE.persist(app);
					}
				}).show();
	}

	private void openDetails(EventItem event) {
		Bundle args = new Bundle();
		// The event and its list colour travel in the arguments.
		args.putSerializable(CombiCalendarDetailsFragment.ARG_CALENDAR_ITEM, event.getCalendarItem());
		args.putInt(CombiCalendarDetailsFragment.ARG_COLOUR, event.getColor());
		((FragmentHolder) getActivity()).navigate(NAVIGATE_DETAILS, new CombiCalendarDetailsFragment(), args);
	}

	private class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final LayoutInflater inflater;

		EventAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is an event row and 0 a header row; onCreateViewHolder chooses the layout by
			// this.
			return items.get(position) instanceof EventItem ? 1 : 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(viewType == 1 ? R.layout.listitem_combi_event : R.layout.listitem_combi_header, parent, false);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			View view = holder.itemView;
			// Header rows set only their title.
			if (!(items.get(position) instanceof EventItem)) {
				((TextView) view.findViewById(R.id.tvTitle)).setText(((CombiCalendarHeaderItem) items.get(position)).getTitle());
				return;
			}
			final EventItem event = (EventItem) items.get(position);
			view.findViewById(R.id.vColour).setBackgroundColor(event.getColor());
			((TextView) view.findViewById(R.id.tvTitle)).setText(event.getTitle());
			((TextView) view.findViewById(R.id.tvDescription)).setText(event.getDescription());
			((TextView) view.findViewById(R.id.tvDate)).setText(event.getDate());
			((TextView) view.findViewById(R.id.tvCalendar)).setText(event.getCalendarName());
			// Set on every bind, so a recycled row opens the event it now shows.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openDetails(event);
				}
			});
		}
	}
}
